package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The first launch asks for the language; the choice is saved and its text pack shown, and the
 * next launch skips the question. Each launch gets fresh classes, as on the phone.
 */
public class LanguageTest {

    @Test
    public void firstLaunchAsksAndLaterLaunchesRestore() throws Exception {
        Phone.clearStorage();
        Phone.start("game.jad", "file", false);
        Phone.waitForState(9, -1, 20000);
        Phone.waitForMenu();
        assertEquals(5, ((byte[]) Phone.get("AppController", "menuItemCodes")).length);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitForState(10, -1, 5000);
        byte[] saved = Phone.savedRecord();
        assertEquals(2, saved[1]);
        assertEquals(1, saved[44]);
        assertEquals(2, Phone.getInt("BitmapFont", "mode"));
        assertArrayEquals(textLine("SOUND ON 333"), soundOnLine());
        Phone.stop();

        Phone.start("game.jad", "file", false);
        // no key is pressed: the sound question follows the loading at once
        Phone.waitForState(10, -1, 20000);
        assertEquals(2, Phone.getInt("BitmapFont", "mode"));
        assertArrayEquals(textLine("SOUND ON 333"), soundOnLine());
        Phone.stop();
    }

    /** Line 5 of text table 0, as the game holds it. */
    private static byte[] soundOnLine() throws Exception {
        Object font = Phone.field(Phone.get("SuperMIDlet", "controller"), "saveStore");
        return ((byte[][]) Phone.field(font, "table0"))[5];
    }

    /** The text mapped to glyphs the way the game maps it. */
    private static byte[] textLine(String text) throws Exception {
        Object font = Phone.field(Phone.get("SuperMIDlet", "controller"), "saveStore");
        return (byte[]) font.getClass().getMethod("mapCharacters", int.class, byte[].class).invoke(font, 0, text.getBytes());
    }
}
