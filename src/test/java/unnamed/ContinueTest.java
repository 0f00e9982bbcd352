package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Continue resumes play at the last save point with its slots, player position and state,
 * and past index 247 in the boss phase.
 */
public class ContinueTest {

    @Test
    public void continueResumesAtTheSavePoint() throws Exception {
        Phone.start("cheat.jad", "memory", true);
        Phone.toTitle(false);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 14, 10000);
        Phone.jump(136);
        Phone.waitForScript(145, 5000);
        Phone.waitForState(5, 14, 2000);
        byte[] saved = Phone.savedRecord();
        assertEquals(141, (saved[2] & 0xff) + (saved[3] << 8));
        int x = (saved[14] & 0xff) + ((saved[15] & 0xff) << 8);
        int y = (saved[16] & 0xff) + ((saved[17] & 0xff) << 8);
        int[] slots = AppController.slotValues.clone();
        toTitleAndContinue();
        Phone.waitForScript(145, 5000);
        Phone.waitForState(5, 14, 5000);
        assertEquals(145, AppController.scriptIndex);
        assertEquals(x, LevelManager.playerX);
        assertEquals(y, LevelManager.playerY);
        // standing (1) turns idle (2) on the first frame, as standing long does
        assertEquals(saved[21] == 1 ? 2 : saved[21], LevelManager.playerState);
        for (int i = 0; i < slots.length; i++) {
            assertEquals(slots[i], AppController.slotValues[i]);
        }

        Phone.press(Phone.FIRE);
        Phone.jump(261);
        Phone.waitForScript(274, 5000);
        toTitleAndContinue();
        Phone.waitForState(5, -1, 2000);
        assertTrue(LevelManager.bossPhase);
    }

    /** Closes the page before a level, pauses, quits to the title and chooses continue. */
    private static void toTitleAndContinue() throws Exception {
        Phone.waitForState(5, 14, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("a level", 2000, () -> AppController.scriptOpcodes[AppController.scriptIndex] == 8);
        Phone.quitToTitle();
        Phone.waitForBanner();
        assertEquals(8, AppController.menuItems[2]);
        Phone.press(Phone.FIRE);
    }
}
