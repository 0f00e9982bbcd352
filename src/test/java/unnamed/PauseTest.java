package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The right soft key pauses over the frozen world and stops the music; resume starts the
 * paused track again; settings work from the pause menu; exit and quit to title ask first.
 */
public class PauseTest {

    @Test
    public void pauseMenuResumesSetsAndQuits() throws Exception {
        Phone.start("game.jad", "memory", true);
        Phone.toTitle(true);
        Phone.toFirstPlay();
        assertEquals(6, GameScreen.getPlayingIndex());

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6, 40, 1000);
        assertTrue(AppController.transitionActive);
        assertEquals(Player.PREFETCHED, GameScreen.players[6].getState());
        int frame = AppController.frameCounter;
        int x = LevelManager.playerX;
        Thread.sleep(300);
        assertEquals(frame, AppController.frameCounter);
        assertEquals(x, LevelManager.playerX);

        // settings: the language menu opens on the current one, sound off stops nothing more
        Phone.waitForBanner();
        Phone.press(Phone.DOWN);
        Phone.waitForBanner();
        assertEquals(21, AppController.menuItems[2]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6, 42, 1000);
        Phone.waitForMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForState(6, 45, 1000);
        Phone.waitForMenu();
        assertEquals(0, AppController.menuCursor);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6, 42, 1000);
        Phone.waitForMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6, 40, 1000);

        // resume: the world moves and the paused track plays on
        Phone.waitForBanner();
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 12, 1000);
        assertEquals(Player.STARTED, GameScreen.players[6].getState());
        Phone.waitFor("the world to move", 1000, () -> AppController.frameCounter > frame);

        // exit asks, and no returns to the pause menu
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6, 40, 1000);
        Phone.waitForBanner();
        Phone.press(Phone.DOWN);
        Phone.waitForBanner();
        Phone.press(Phone.DOWN);
        Phone.waitForBanner();
        assertEquals(11, AppController.menuItems[2]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6, 43, 1000);
        assertTrue(AppController.quitRequested);
        Phone.waitForMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForState(6, 40, 1000);

        // quit to the title asks, and yes goes there
        Phone.waitForBanner();
        Phone.press(Phone.UP);
        Phone.waitForBanner();
        assertEquals(22, AppController.menuItems[2]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6, 43, 1000);
        Phone.waitForMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 30, 2000);
    }
}
