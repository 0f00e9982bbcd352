/*
 * Walks the title's exit question twice through the Phone helper: the first answer is taken at the
 * cursor's opening choice and returns to the title; the second moves up first, ends the game
 * thread and releases the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first; no returns to the title, yes ends the MIDlet. */
public class QuitTest {

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone.start("game.jad", "memory", true);
        Phone.toTitle(false);
        Phone.press(Phone.UP);
        Phone.waitForBanner();
        assertEquals(11, AppController.menuItems[2]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 34, 2000);
        Phone.waitForMenu();
        // The question opens on its second choice, so firing without moving takes the answer that
        // goes back to state 4/30.
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 30, 2000);
        Phone.waitForBanner();

        Phone.press(Phone.UP);
        Phone.waitForBanner();
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 34, 2000);
        Phone.waitForMenu();
        // UP moves the cursor to the first choice before firing.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8, -1, 2000);
        AppController.gameThread.join(2000);
        assertFalse(AppController.gameThread.isAlive());
        // The host swaps its current MIDlet only after the game thread ends, so this waits beyond
        // the join.
        Phone.waitFor("the MIDlet to end", 2000, () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
