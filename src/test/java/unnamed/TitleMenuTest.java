package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The title banner turns one entry per press and 5 opens the middle entry; the menu without
 * continue before any progress, the one with it after, over the scrolling backdrop scene.
 */
public class TitleMenuTest {

    @Test
    public void bannerTurnsAndOpensTheMiddleEntry() throws Exception {
        Phone.start("cheat.jad", "memory", true);
        Phone.toTitle(false);
        assertArrayEquals(AppController.mainMenuWithoutContinue, AppController.menuItems);
        Phone.press(Phone.UP);
        Phone.waitForBanner();
        assertEquals(11, AppController.menuItems[2]);
        Phone.press(Phone.DOWN);
        Phone.waitForBanner();
        assertEquals(7, AppController.menuItems[2]);

        // progress: play on to the first save point, then quit to the title
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 14, 10000);
        Phone.jump(140);
        Phone.waitForScript(144, 5000);
        Phone.waitForState(5, 14, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 12, 2000);
        Phone.quitToTitle();
        assertEquals(6, AppController.loadedMapId);
        int cameraY = AppController.cameraY;
        Phone.waitFor("the backdrop to scroll", 2000, () -> AppController.cameraY < cameraY);
        Phone.waitForBanner();
        assertArrayEquals(AppController.mainMenuWithContinue, AppController.menuItems);

        Phone.press(Phone.DOWN);
        Phone.waitForBanner();
        assertEquals(26, AppController.menuItems[2]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 35, 2000);
        Phone.waitFor("the level list", 2000, () -> AppController.menuItemCodes.length == 7);
    }
}
