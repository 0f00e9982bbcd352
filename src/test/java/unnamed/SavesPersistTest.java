package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * After quitting and starting again, language, sound, progress, best scores and flags come
 * back from RMS store "s", record 1. Each launch gets fresh classes, as on the phone.
 */
public class SavesPersistTest {

    @Test
    public void savedChoicesComeBackAfterARestart() throws Exception {
        Phone.clearStorage();
        Phone.start("cheat.jad", "file", false);
        Phone.waitForState(9, -1, 20000);
        Phone.waitForMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(10, -1, 5000);
        Phone.waitForMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(3, -1, 5000);
        Phone.set("AppController", "frameDelayMs", 5);
        Phone.waitForState(4, 30, 30000);
        Phone.waitForBanner();
        // progress: the first save point
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 14, 10000);
        Phone.jump(141);
        Phone.waitForState(5, 14, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 12, 2000);
        Phone.quitToTitle();
        Phone.waitForBanner();
        // a best score: level 1, both objects set down
        Phone.press(Phone.DOWN);
        Phone.waitForBanner();
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 35, 2000);
        Phone.waitForMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 14, 5000);
        Phone.press(Phone.FIRE);
        Phone.carryAndSetDown(150);
        Phone.carryAndSetDown(690);
        Phone.waitForState(4, 36, 20000);
        int best = Phone.getInt("AppController", "score");
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 30, 2000);
        Phone.waitForBanner();
        byte[] before = Phone.savedRecord();
        Phone.stop();

        Phone.start("cheat.jad", "file", false);
        // the language question is skipped and the saved language shown
        Phone.waitForState(10, -1, 20000);
        assertEquals(1, Phone.getInt("BitmapFont", "mode"));
        assertArrayEquals(before, Phone.savedRecord());
        assertEquals(0, before[0]);
        Phone.waitForMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // a save exists: the intro can be skipped
        Phone.waitForState(3, -1, 5000);
        Phone.waitFor("the first intro frame", 5000, () -> (Boolean) Phone.get("AppController", "introDone"));
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 30, 1000);
        Phone.waitForBanner();
        // progress: continue is offered and the first level is open, with its best score
        assertArrayEquals(AppController.mainMenuWithContinue, (byte[]) Phone.get("AppController", "menuItems"));
        assertEquals(141, Phone.getInt("AppController", "storyProgress"));
        Phone.press(Phone.DOWN);
        Phone.waitForBanner();
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 35, 2000);
        Phone.waitForMenu();
        assertEquals(28, ((byte[]) Phone.get("AppController", "menuItemCodes"))[0]);
        assertEquals(best, ((int[]) Phone.get("AppController", "bestScores"))[0]);
        Phone.stop();
    }
}
