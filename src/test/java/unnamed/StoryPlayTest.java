package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In the story the player walks, carries (with its score popup, slot and percent), jumps,
 * climbs, dashes on a double tap, uses the three action modes, rides and rams, with the keys a
 * player uses.
 */
public class StoryPlayTest {

    @Test
    public void playerMovesCarriesAttacksRidesAndRams() throws Exception {
        Phone.start("cheat.jad", "memory", true);
        Phone.toTitle(false);
        AppController.frameDelayMs = 100;
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 14, 10000);
        Phone.jump(115);
        Phone.waitForState(5, 14, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level", 2000, () -> LevelManager.currentLevel == 0 && LevelManager.objectStates != null);

        // walk to the object, carry it and set it down: +16 on slot 0 shows and moves the percent
        Phone.hold(Phone.RIGHT, "the walk", () -> LevelManager.playerX >= 150);
        Phone.waitFor("the object", 2000, () -> LevelManager.objectStates[0][3] == 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the carry", 2000, () -> LevelManager.grabbedIndex == 0);
        Phone.press(Phone.DOWN);
        Phone.waitFor("the drop and its popup", 2000,
                () -> LevelManager.objectStates[0][3] == 4 && AppController.speechBubbles[0] != null);
        assertEquals(16, AppController.slotValues[0]);
        assertEquals(64, AppController.percentValue);

        // a single up press lifts the player off the ground; up then climbs
        Phone.waitFor("standing", 2000, () -> LevelManager.playerState <= 2);
        int ground = LevelManager.playerY;
        Phone.press(Phone.UP);
        Phone.waitFor("the jump", 2000, () -> LevelManager.playerState == 5);
        assertEquals(ground - 8, LevelManager.playerY);
        Phone.hold(Phone.UP, "the climb", () -> LevelManager.playerY < ground - 100);

        // a double tap dashes
        int x = LevelManager.playerX;
        Phone.display().keyPressed(Phone.LEFT);
        Phone.display().keyReleased(Phone.LEFT);
        Phone.display().keyPressed(Phone.LEFT);
        Phone.display().keyReleased(Phone.LEFT);
        Phone.waitFor("the dash", 2000, () -> LevelManager.playerState == 22);
        Phone.waitFor("the dash to end", 3000, () -> LevelManager.playerState != 22);
        assertTrue(LevelManager.playerX < x - 48);

        // 0 turns the action mode; 7 then beams (mode 1) or shoots (mode 2)
        Phone.press(Phone.KEY_0);
        assertEquals(1, AppController.actionMode);
        Phone.hold(Phone.KEY_7, "the beam", () -> LevelManager.playerState == 46);
        Phone.press(Phone.KEY_0);
        assertEquals(2, AppController.actionMode);
        Phone.waitFor("floating", 2000, () -> LevelManager.playerState == 5);
        Phone.press(Phone.KEY_7);
        Phone.waitFor("the shot", 2000, () -> LevelManager.playerState == 44);
        Phone.press(Phone.KEY_0);
        assertEquals(0, AppController.actionMode);

        // the ride: run up, board, and stop it with 5
        Phone.waitFor("floating", 2000, () -> LevelManager.playerState == 5);
        Phone.jump(223);
        Phone.waitForState(5, 14, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the ride", 15000, () -> LevelManager.playerState == 55);
        int slot = AppController.slotValues[AppController.slotIndex];
        while (LevelManager.objectStates[0][3] == 2) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(LevelManager.rideOver);
        Phone.waitFor("the ride's score", 2000, () -> AppController.slotValues[AppController.slotIndex] == slot + 50);

        // the boss: float up to it, ram it with 5 and keep pressing 5 to push the surface down
        Phone.waitFor("standing", 5000, () -> LevelManager.playerState <= 2 || LevelManager.playerState == 5);
        Phone.jump(247);
        Phone.waitForState(5, 14, 3000);
        Phone.jump(254);
        Phone.waitForState(5, 14, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the boss", 2000, () -> LevelManager.currentLevel == 13 && LevelManager.objectStates != null);
        Phone.hold(Phone.RIGHT, "the walk", () -> LevelManager.playerX > 790);
        Phone.waitFor("standing", 2000, () -> LevelManager.playerState == 1);
        Phone.press(Phone.UP);
        Phone.waitFor("the jump", 2000, () -> LevelManager.playerState == 5);
        Phone.display().keyPressed(Phone.UP);
        Phone.waitFor("the boss in reach", 3000, () -> LevelManager.bossActive);
        Phone.display().keyPressed(Phone.FIRE);
        Phone.display().keyReleased(Phone.FIRE);
        Phone.display().keyReleased(Phone.UP);
        Phone.waitFor("the ram", 2000, () -> LevelManager.ramming);
        while (!LevelManager.bossPhase) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the boss to land", 2000, () -> LevelManager.objectStates[0][3] == 4);
        assertTrue(LevelManager.riseOffset < 80);
    }
}
