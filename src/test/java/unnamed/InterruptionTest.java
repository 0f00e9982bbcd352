package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * When the phone hides the game (another screen takes over) the music stops; when it shows
 * it again, play opens the pause menu and the title starts its track again.
 */
public class InterruptionTest {

    @Test
    public void hideStopsMusicAndShowPausesOrRestartsTheTitleTrack() throws Exception {
        Phone.start("game.jad", "memory", true);
        Phone.toTitle(true);
        Phone.toFirstPlay();
        assertEquals(6, GameScreen.getPlayingIndex());

        interrupt();
        Phone.waitForState(6, 40, 1000);
        assertEquals(6, GameScreen.resumeIndex);
        Phone.waitForBanner();
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 12, 1000);
        assertEquals(Player.STARTED, GameScreen.players[6].getState());

        // a sound whose player could not be made: hiding still pauses play
        Display display = Display.getDisplay(Phone.midlet);
        Player hit = GameScreen.players[5];
        GameScreen.players[5] = null;
        try {
            SuperMIDlet.controller.playTrack(5, false);
            display.setCurrent(new Form("Call"));
            Phone.waitFor("the game hidden", 1000, () -> AppController.hidden);
            display.setCurrent(SuperMIDlet.controller);
            Phone.waitForState(6, 40, 1000);
        } finally {
            GameScreen.players[5] = hit;
        }
        Phone.waitForBanner();
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 12, 1000);

        Phone.quitToTitle();
        interrupt();
        Phone.waitFor("the title track", 1000, () -> GameScreen.getPlayingIndex() == 1);
        assertEquals(Player.STARTED, GameScreen.players[1].getState());
    }

    /** Another screen is shown and the game's screen comes back; the music stops in between. */
    private static void interrupt() throws Exception {
        Display display = Display.getDisplay(Phone.midlet);
        display.setCurrent(new Form("Call"));
        Phone.waitFor("the game hidden", 1000, () -> AppController.hidden);
        assertEquals(-1, GameScreen.getPlayingIndex());
        for (Player player : GameScreen.players) {
            assertTrue(player.getState() != Player.STARTED);
        }
        display.setCurrent(SuperMIDlet.controller);
        Phone.waitFor("the game shown", 1000, () -> !AppController.hidden);
    }
}
