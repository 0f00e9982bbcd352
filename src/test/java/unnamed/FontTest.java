package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The font and texts: in each of the five language packs every line the code and the script
 * draw exists and every character of it has a glyph, and so do the strings the code builds; the
 * first-launch language menu shows its five entries and the footer; wrapped lines fit their
 * width.
 */
public class FontTest {

    @Test
    public void everyDrawnLineExistsInEachLanguage() throws Exception {
        Phone.start("game.jad", "memory", true);
        Phone.waitForState(9, -1, 20000);
        Phone.waitForMenu();
        Thread.sleep(300);
        // five white entries of boxes above the footer "5/OK": four boxes in the last text row
        assertEquals(4, InfoPagesTest.boxesInRow(Phone.screen, 212, 0xffffff));

        int[] needed = {47, 45, 0, 194};
        byte[][] script = AppController.scriptCommands;
        for (int i = 0; i < script.length; i++) {
            byte[] c = script[i];
            switch (AppController.scriptOpcodes[i]) {
            case 6:
                needed[3] = Math.max(needed[3], id(c, 0) + 1);
                break;
            case 7:
                needed[2] = Math.max(needed[2], Math.max(id(c, 0), id(c, 4)) + 1);
                needed[1] = Math.max(needed[1], Math.max(id(c, 2), id(c, 6)) + 1);
                break;
            case 30:
                needed[1] = Math.max(needed[1], Math.max(Math.max(id(c, 0), id(c, 2)), id(c, 6)) + 1);
                needed[2] = Math.max(needed[2], id(c, 4) + 1);
                break;
            case 20:
                needed[1] = Math.max(needed[1], Math.max(id(c, 0), id(c, 2)) + 1);
                break;
            default:
                break;
            }
        }
        BitmapFont font = new BitmapFont();
        font.initialize();
        assertTrue(((byte[][]) Phone.field(font, "table0")).length >= 47);
        for (int mode = 0; mode < 5; mode++) {
            font.setMode((byte) mode);
            for (int t = 0; t < 4; t++) {
                byte[][] table = (byte[][]) Phone.field(font, "table" + t);
                assertNotNull(table);
                assertTrue("table " + t + " of language " + mode, table.length >= needed[t]);
                for (byte[] line : table) {
                    for (byte glyph : line) {
                        assertTrue(glyph != -1);
                    }
                }
            }
        }
        // wrapped page texts: every line but the last fits the width
        Graphics g = Image.createImage(176, 208).getGraphics();
        for (int line = 0; line < needed[3]; line++) {
            byte[][] wrapped = font.wrapText(3, line, 100);
            for (int i = 0; i < wrapped.length - 1; i++) {
                assertTrue("page text " + line, font.drawText(g, 3, 0, wrapped[i], 0, 0, 0) <= 100);
            }
        }
        String[][] built = {{"5/OK", "+25", "-7", "0:59", "0123456789"}, {"1:02.3", "-99%"}, {}, {"V1.0.0", "+10", "-"}};
        for (int t = 0; t < 4; t++) {
            for (String text : built[t]) {
                for (byte glyph : font.mapCharacters(t, text.getBytes())) {
                    assertTrue(text, glyph != -1);
                }
            }
        }
    }

    private static int id(byte[] command, int at) {
        return (command[at] & 0xff) + ((command[at + 1] & 0xff) << 8);
    }
}
