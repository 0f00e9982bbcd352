package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Five help pages and eight about pages turn with up and down without wrapping, the first
 * about page shows "V" and the MIDlet-Version, and 5 returns to the menu that opened them.
 */
public class InfoPagesTest {

    @Test
    public void helpAndAboutPagesTurnAndReturn() throws Exception {
        Phone.start("game.jad", "memory", true);
        Phone.toTitle(false);
        Phone.press(Phone.UP);
        Phone.waitForBanner();
        Phone.press(Phone.UP);
        Phone.waitForBanner();
        assertEquals(10, AppController.menuItems[2]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 32, 2000);
        Thread.sleep(200);
        assertEquals("1.0.0", AppController.appVersion);
        // the version line of the first about page: one box per character of "V1.0.0"
        assertEquals(6, boxesInRow(Phone.screen, 50, 0x90ff90));
        turnPages(7);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 30, 2000);
        Phone.waitForBanner();

        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.UP);
            Phone.waitForBanner();
        }
        assertEquals(9, AppController.menuItems[2]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 31, 2000);
        turnPages(4);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 30, 2000);
        Phone.waitForBanner();

        // from the pause menu, help returns to the pause menu
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 14, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 14, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 12, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6, 40, 2000);
        Phone.waitForBanner();
        Phone.press(Phone.UP);
        Phone.waitForBanner();
        Phone.press(Phone.UP);
        Phone.waitForBanner();
        assertEquals(9, AppController.menuItems[2]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6, 41, 2000);
        turnPages(4);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6, 40, 2000);
    }

    /** Down past the last page and up past the first: the index stops at both ends. */
    private static void turnPages(int last) throws Exception {
        assertEquals(last, AppController.optionMax);
        for (int i = 0; i <= last; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(last, AppController.optionIndex);
        for (int i = 0; i <= last; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(0, AppController.optionIndex);
    }

    static int boxesInRow(BufferedImage image, int y, int rgb) {
        int boxes = 0;
        boolean inBox = false;
        for (int x = 0; x < image.getWidth(); x++) {
            boolean match = (image.getRGB(x, y) & 0xffffff) == rgb;
            if (match && !inBox) {
                boxes++;
            }
            inBox = match;
        }
        return boxes;
    }
}
