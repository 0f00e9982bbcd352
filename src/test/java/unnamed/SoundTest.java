package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The sound question at launch is saved, and with sound on the track of each state is
 * started; pausing play stops the music and resuming starts the paused track again.
 */
public class SoundTest {

    @Test
    public void soundOnPlaysEachStatesTrackAndPauseResumes() throws Exception {
        Phone.start("game.jad", "memory", true);
        Phone.toIntro(true);
        assertEquals(1, Phone.savedRecord()[0]);
        assertTrue(GameScreen.isAudioEnabled());
        assertEquals(0, GameScreen.getPlayingIndex());
        assertEquals(Player.STARTED, GameScreen.players[0].getState());

        AppController.frameDelayMs = 20;
        Phone.waitForState(4, 30, 30000);
        Phone.waitForBanner();

        // new game: the second page (no portrait) plays track 6; pause after it, in play
        Phone.toFirstPlay();
        assertEquals(6, GameScreen.getPlayingIndex());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6, 40, 2000);
        assertEquals(6, GameScreen.resumeIndex);
        assertEquals(Player.PREFETCHED, GameScreen.players[6].getState());

        Phone.waitForBanner();
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 12, 2000);
        assertEquals(Player.STARTED, GameScreen.players[6].getState());

        // back on the title, its track plays
        Phone.quitToTitle();
        Phone.waitFor("the title track", 2000, () -> GameScreen.getPlayingIndex() == 1);
        assertEquals(Player.STARTED, GameScreen.players[1].getState());
    }
}
