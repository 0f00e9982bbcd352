package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The * key opens the pickup view, which cycles the selectable objects with left and right; 7 in
 * action mode 0 opens free look, whose arrows move the view; in indices 63 to 103 the left soft
 * key skips to 104.
 */
public class ViewsTest {

    @Test
    public void pickupViewFreeLookAndSkip() throws Exception {
        Phone.start("cheat.jad", "memory", true);
        Phone.toTitle(false);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 14, 10000);
        Phone.jump(70);
        Phone.waitFor("three selectable objects", 5000, () -> LevelManager.currentLevel == 5
                && LevelManager.objectStates != null && LevelManager.objectStates[2][3] == 2);

        Phone.press(Phone.STAR);
        Phone.waitForState(5, 13, 1000);
        int first = AppController.pickupIndex;
        assertTrue(first != -1);
        assertTrue(AppController.timeLeftSeconds > 0);
        Phone.press(Phone.RIGHT);
        int second = AppController.pickupIndex;
        assertNotEquals(first, second);
        Phone.press(Phone.LEFT);
        assertEquals(first, AppController.pickupIndex);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 12, 1000);

        assertEquals(0, AppController.actionMode);
        int cameraX = AppController.cameraX;
        Phone.press(Phone.KEY_7);
        Phone.waitForState(5, 18, 1000);
        Phone.hold(Phone.RIGHT, "the view to move", () -> AppController.cameraX > cameraX + 32);
        Phone.press(Phone.KEY_7);
        Phone.waitForState(5, 12, 1000);

        assertTrue(AppController.scriptIndex > 62 && AppController.scriptIndex < 104);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScript(104, 1000);
        assertTrue(AppController.scriptIndex < 107);
    }
}
