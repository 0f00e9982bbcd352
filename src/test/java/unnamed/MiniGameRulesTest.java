package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the mini-games rest on: which levels the saved progress (or the bonus) unlocks, how a
 * level's score, hits and time bonus are counted, and when a best score is saved.
 */
public class MiniGameRulesTest {

    @BeforeClass
    public static void toTitle() throws Exception {
        Phone.start("game.jad", "memory", true);
        Phone.toTitle(false);
        // the host hides the game: its loop stops and the test drives it
        AppController.hidden = true;
        Thread.sleep(300);
    }

    @Before
    public void clearSave() {
        save(0, 0);
    }

    @Test
    public void progressPastEachThresholdUnlocksItsLevel() {
        assertArrayEquals(new byte[] {27, 27, 27, 27, 27, 41, 33}, levelList(134, 0));
        assertArrayEquals(new byte[] {28, 27, 27, 27, 27, 41, 33}, levelList(135, 0));
        assertArrayEquals(new byte[] {28, 29, 30, 31, 27, 41, 33}, levelList(418, 0));
        assertArrayEquals(new byte[] {28, 29, 30, 31, 32, 41, 33}, levelList(419, 0));
        assertArrayEquals(new byte[] {28, 29, 30, 31, 32, 41, 33}, levelList(0, 1));
    }

    @Test
    public void scoreCountsHitsAndTheBonusPaysTimeUnderPar() {
        AppController.inMiniGame = true;
        AppController.score = 0;
        AppController.upCount = 0;
        AppController.downCount = 0;
        AppController.addScore(10);
        AppController.addScore(-4);
        assertEquals(6, AppController.score);
        assertEquals(1, AppController.upCount);
        assertEquals(1, AppController.downCount);

        // 10 ticks under par with a capture: 1000 points more, and a new best is saved
        results(2, 6, AppController.parTimes[2] - 10, true);
        assertEquals(1000, AppController.bonusScore);
        assertEquals(1006, AppController.score);
        assertEquals(1006, savedBest(2));
        // at par: no bonus, and a lower score keeps the best
        results(2, 500, AppController.parTimes[2], true);
        assertEquals(500, AppController.score);
        assertEquals(1006, savedBest(2));
        // a level ended by opcode 30 (no capture) gets no bonus
        results(4, 0, 0, false);
        assertEquals(0, AppController.score);
    }

    private static void save(int progress, int bonus) {
        byte[] data = new byte[46];
        boolean[] flags = new boolean[46];
        data[2] = (byte) progress;
        data[3] = (byte) (progress >> 8);
        data[22] = (byte) bonus;
        flags[2] = flags[3] = flags[22] = true;
        BitmapFont.saveState(data, flags);
    }

    /** The level list as the title shows it for this saved progress and bonus flag. */
    private static byte[] levelList(int progress, int bonus) {
        save(progress, bonus);
        AppController.bonusUnlocked = false;
        SuperMIDlet.controller.setState(5, 12);
        SuperMIDlet.controller.setState(4, 30);
        SuperMIDlet.controller.setState(4, 35);
        return AppController.menuItemCodes;
    }

    /** The results of a level with this score and time. */
    private static void results(int level, int score, int elapsed, boolean capture) {
        AppController.currentLevel = level;
        AppController.score = score;
        AppController.elapsedTime = elapsed;
        AppController.captureMode = capture;
        AppController.bonusScore = 0;
        SuperMIDlet.controller.setState(4, 30);
        SuperMIDlet.controller.setState(4, 36);
    }

    private static int savedBest(int level) {
        byte[] saved = BitmapFont.loadSavedState();
        int at = 23 + 4 * level;
        return (saved[at] & 0xff) + ((saved[at + 1] & 0xff) << 8) + ((saved[at + 2] & 0xff) << 16) + (saved[at + 3] << 24);
    }
}
