package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Settings change the language (saved, texts switch at once) and the sound (saved; on
 * restarts the title track, off stops the music); back returns to the title.
 */
public class SettingsTest {

    @Test
    public void languageAndSoundAreChangedAndSaved() throws Exception {
        Phone.start("game.jad", "memory", true);
        Phone.toTitle(false);
        Phone.press(Phone.DOWN);
        Phone.waitForBanner();
        Phone.press(Phone.DOWN);
        Phone.waitForBanner();
        assertEquals(21, AppController.menuItems[2]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 33, 2000);

        // language: five choices; the fifth is saved and its texts shown
        Phone.waitForMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 38, 2000);
        Phone.waitForMenu();
        assertEquals(5, AppController.menuItemCodes.length);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 33, 2000);
        assertEquals(4, Phone.savedRecord()[1]);
        AppController game = SuperMIDlet.controller;
        byte[][] table0 = (byte[][]) Phone.field(game.saveStore, "table0");
        assertArrayEquals(game.saveStore.mapCharacters(0, "NEW GAME 55555".getBytes()), table0[7]);

        // sound on: saved, and the title track starts
        Phone.waitForMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 37, 2000);
        Phone.waitForMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 33, 2000);
        assertEquals(1, Phone.savedRecord()[0]);
        assertTrue(GameScreen.isAudioEnabled());
        assertEquals(1, GameScreen.getPlayingIndex());
        assertEquals(Player.STARTED, GameScreen.players[1].getState());

        // sound off: saved, and the music stops
        Phone.waitForMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 37, 2000);
        Phone.waitForMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 33, 2000);
        assertEquals(0, Phone.savedRecord()[0]);
        assertFalse(GameScreen.isAudioEnabled());
        assertEquals(Player.PREFETCHED, GameScreen.players[1].getState());

        // back
        Phone.waitForMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 30, 2000);
    }
}
