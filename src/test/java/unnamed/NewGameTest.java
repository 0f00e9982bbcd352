package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A new game starts the story right after the first opcode 14; with progress saved, a yes/no
 * question comes first (on no), and yes clears the progress.
 */
public class NewGameTest {

    @Test
    public void newGameStartsTheStoryAndAsksOverProgress() throws Exception {
        Phone.start("cheat.jad", "memory", true);
        Phone.toTitle(false);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, -1, 2000);
        assertEquals(0, AppController.loadedMapId);
        Phone.waitForState(5, 14, 10000);
        assertEquals(21, AppController.scriptIndex);

        Phone.jump(141);
        Phone.waitForState(5, 14, 5000);
        assertEquals(141, (Phone.savedRecord()[2] & 0xff) + (Phone.savedRecord()[3] << 8));
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 12, 2000);
        Phone.quitToTitle();
        Phone.waitForBanner();

        // new game over progress: the question starts on no, and no goes back
        Phone.press(Phone.UP);
        Phone.waitForBanner();
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 34, 2000);
        Phone.waitForMenu();
        assertEquals(1, AppController.menuCursor);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 30, 2000);
        Phone.waitForBanner();
        Phone.press(Phone.UP);
        Phone.waitForBanner();
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 34, 2000);
        Phone.waitForMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 14, 10000);
        assertEquals(21, AppController.scriptIndex);
        byte[] saved = Phone.savedRecord();
        assertEquals(0, saved[2] | saved[3] | saved[45]);
    }
}
