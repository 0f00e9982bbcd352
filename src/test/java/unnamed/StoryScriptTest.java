package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The story's script runs from the data: chapter 1 is played through (pages, letterbox and
 * walk, trigger boxes, levels, the pickup wait, shake, flash, the dash wait, camera moves, slots
 * reset), then the jump cheat leads to the training (shuffled levels, the hint level, reset), a
 * capture dialog with its status line, a capture without one, the last save, the bonus with
 * its percent, and the ending with its retry/title menu.
 */
public class StoryScriptTest {

    private final Set<Integer> seen = java.util.Collections.synchronizedSet(new HashSet<Integer>());

    @Test
    public void storyRunsItsCommandsToTheEnding() throws Exception {
        Phone.start("cheat.jad", "memory", true);
        Phone.toTitle(false);
        AppController.frameDelayMs = 10;
        // notes every opcode that stays current for a frame or more
        Thread observer = new Thread(() -> {
            while (true) {
                seen.add((int) AppController.scriptOpcodes[AppController.scriptIndex]);
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        observer.setDaemon(true);
        observer.start();
        Phone.press(Phone.FIRE);
        playUntil(63);
        Phone.waitForScript(68, 2000);
        Phone.waitForState(5, 14, 2000);
        assertEquals(1, LevelManager.currentWorld);
        for (int op : new int[] {3, 4, 5, 6, 8, 13, 17, 18, 22, 23, 24, 25, 29, 31}) {
            assertTrue("opcode " + op, seen.contains(op));
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(AppController.slotMaxValues[i] >> 1, AppController.slotValues[i]);
        }

        Phone.waitForState(5, 14, 2000);
        Phone.jump(75);
        playUntil(78);
        assertTrue(seen.contains(9) && seen.contains(32));
        Phone.press(Phone.SOFT_LEFT);
        playUntil(106);
        assertEquals(null, LevelManager.objectStates);

        // a capture: dialog with its status line, then play goes on
        Phone.jump(123);
        Phone.waitForState(5, 15, 2000);
        assertEquals(123, AppController.stateStartIndex);
        assertEquals(1, AppController.slotIndex);
        Phone.press(Phone.FIRE);
        Phone.waitForScript(125, 2000);

        // a capture without status line
        Phone.jump(356);
        Phone.waitForState(5, 17, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForScript(357, 2000);

        // the last save point, the bonus and the ending
        Phone.jump(419);
        Phone.waitForState(5, 14, 2000);
        assertEquals(419, (Phone.savedRecord()[2] & 0xff) + (Phone.savedRecord()[3] << 8));
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 20, 2000);
        assertTrue(AppController.bonusUnlocked && AppController.bonusMode);
        assertEquals(1, Phone.savedRecord()[22]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 17, 10000);
        assertEquals(AppController.scriptCommands.length - 1, AppController.scriptIndex);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 19, 2000);
        Phone.waitForMenu();
        assertEquals(2, AppController.menuItemCodes.length);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 30, 2000);
    }

    /** Plays on as a player would until the script reaches index. */
    private void playUntil(int index) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (AppController.scriptIndex < index) {
            assertTrue("stuck at " + AppController.scriptIndex, System.currentTimeMillis() < end);
            int op = AppController.scriptOpcodes[AppController.scriptIndex];
            int sub = AppController.subState;
            if (sub == 14 || sub == 15 || sub == 17 || sub == 13) {
                Phone.press(Phone.FIRE);
            } else if (sub == 12 && op == 17 && AppController.triggerBounds != null) {
                short[] box = AppController.triggerBounds;
                int at = AppController.scriptIndex;
                Phone.hold(Phone.RIGHT, "the box", () -> LevelManager.playerX > box[0] + 20 || AppController.scriptIndex != at);
                if (box[4] == 1) {
                    Phone.press(Phone.FIRE);
                }
            } else if (sub == 12 && op == 31) {
                Phone.press(Phone.STAR);
            } else if (sub == 12 && op == 24) {
                Phone.display().keyPressed(Phone.UP);
                Phone.display().keyReleased(Phone.UP);
                Phone.display().keyPressed(Phone.UP);
                Phone.display().keyReleased(Phone.UP);
                Thread.sleep(500);
            }
            Thread.sleep(5);
        }
    }
}
