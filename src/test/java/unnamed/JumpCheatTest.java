package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * With JumpCheat: true in the descriptor, # opens a number box and # again jumps the script
 * to the typed index; an empty or too large entry only closes the box; without the attribute #
 * opens nothing. Each launch gets fresh classes, as on the phone.
 */
public class JumpCheatTest {

    @Test
    public void poundJumpsToTheTypedIndexOnlyWithTheAttribute() throws Exception {
        Phone.start("cheat.jad", "memory", false);
        Phone.toTitle(false);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 14, 10000);
        Phone.press(Phone.POUND);
        assertEquals(true, Phone.get("AppController", "textInputMode"));
        Phone.press('7');
        Phone.press('0');
        assertEquals("70", Phone.get("AppController", "textInput"));
        Phone.press(Phone.POUND);
        Phone.waitForScript(70, 1000);
        assertEquals(false, Phone.get("AppController", "textInputMode"));
        int index = Phone.getInt("AppController", "scriptIndex");

        Phone.press(Phone.POUND);
        Phone.press(Phone.POUND);
        assertEquals(false, Phone.get("AppController", "textInputMode"));
        Phone.jump(9999);
        assertEquals(false, Phone.get("AppController", "textInputMode"));
        assertEquals(index, Phone.getInt("AppController", "scriptIndex"));
        Phone.stop();

        Phone.start("game.jad", "memory", false);
        Phone.toTitle(false);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 14, 10000);
        Phone.press(Phone.POUND);
        assertFalse((Boolean) Phone.get("AppController", "textInputMode"));
        Phone.stop();
    }
}
