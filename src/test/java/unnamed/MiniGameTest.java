package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The level list keeps locked levels closed; each unlocked level plays from its start index
 * to its capture and shows its results; a better score is saved; the stats view shows the best
 * scores and returns to the title.
 */
public class MiniGameTest {

    @Test
    public void levelsPlayToTheirResults() throws Exception {
        Phone.start("cheat.jad", "memory", true);
        Phone.toTitle(false);
        openLevelList();
        assertArrayEquals(new byte[] {27, 27, 27, 27, 27, 41, 33}, AppController.menuItemCodes);
        Phone.press(Phone.FIRE);
        Thread.sleep(200);
        assertEquals(35, AppController.subState);
        Phone.waitForMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 30, 2000);
        Phone.waitForBanner();

        // play the story to its last save point (index 419): every level unlocks
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 14, 10000);
        Phone.jump(419);
        Phone.waitForScript(423, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 20, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 12, 2000);
        Phone.quitToTitle();
        Phone.waitForBanner();

        AppController.frameDelayMs = 5;
        for (int level = 0; level < 5; level++) {
            openLevelList();
            assertEquals(28 + level, AppController.menuItemCodes[level]);
            Phone.press(Phone.DOWN, level);
            Phone.press(Phone.FIRE);
            Phone.waitForState(5, -1, 2000);
            assertTrue(AppController.inMiniGame);
            assertTrue(AppController.scriptIndex >= AppController.levelStartIndices[level]);
            if (level == 0) {
                Phone.waitForState(5, 14, 2000);
                Phone.press(Phone.FIRE);
                Phone.carryAndSetDown(150);
                Phone.carryAndSetDown(690);
            }
            while (AppController.gameState == 5) {
                if (AppController.subState == 14) {
                    Phone.press(Phone.FIRE);
                }
                Thread.sleep(20);
            }
            Phone.waitForState(4, 36, 2000);
            assertEquals(level, AppController.currentLevel);
            assertTrue(AppController.elapsedTime > 0);
            if (level == 0) {
                // the results state is set before the bonus is added and the best score saved
                Phone.waitFor("the best score saved", 2000, () -> {
                    byte[] saved = Phone.savedRecord();
                    return saved != null && AppController.score == (saved[23] & 0xff) + ((saved[24] & 0xff) << 8) + ((saved[25] & 0xff) << 16);
                });
                assertEquals(2, AppController.upCount);
                assertTrue(AppController.bonusScore > 0);
                assertEquals(AppController.score, AppController.bestScores[0]);
            }
            Phone.press(Phone.FIRE);
            Phone.waitForState(4, 30, 2000);
            Phone.waitForBanner();
        }

        // the stats view pans over map 1 and returns to the title
        openLevelList();
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 39, 2000);
        assertEquals(1, AppController.loadedMapId);
        Phone.waitForState(4, 30, 20000);
    }

    private static void openLevelList() throws Exception {
        while (AppController.menuItems[2] != 26) {
            Phone.press(Phone.DOWN);
            Phone.waitForBanner();
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 35, 2000);
        Phone.waitForMenu();
    }
}
