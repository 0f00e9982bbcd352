/*
 * Drives the opening by reading the game's fields by class and name. The first launch, from empty
 * file storage, polls the intro while the game state reads 3, then checks that it ends on the
 * title at script index 13 with byte 43 of the saved record set to 1. The second launch keeps that
 * storage, so fire pressed once the intro has drawn its first frame jumps to the same title index.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The scripted opening plays (banners, map, camera, letterbox) and ends on the title; once a
 * save exists, the next launch lets 5 skip it. Each launch gets fresh classes, as on the phone.
 */
public class IntroTest {

    @Test
    public void introPlaysToTheTitleAndLaterLaunchesSkipIt() throws Exception {
        Phone.clearStorage();
        Phone.start("game.jad", "file", false);
        Phone.toIntro(true);
        // the host repaints the screen on the first frame of a banner
        Phone.set("AppController", "frameDelayMs", 500);
        Phone.waitFor("a banner's first frame", 20000, () -> Phone.getInt("AppController", "bannerTimer") == 30);
        Phone.display().repaint();
        Phone.set("AppController", "frameDelayMs", 100);
        Set<Integer> banners = new HashSet<Integer>();
        boolean letterbox = false;
        int firstCameraY = -1;
        boolean cameraMoved = false;
        while (Phone.getInt("AppController", "gameState") == 3) {
            if (Phone.getInt("AppController", "bannerTimer") > 0) {
                banners.add(Phone.getInt("AppController", "bannerIndex"));
            }
            letterbox |= (Boolean) Phone.get("AppController", "cutsceneActive");
            int cameraY = Phone.getInt("AppController", "cameraY");
            if ((Boolean) Phone.get("AppController", "introDone")) {
                // A camera move counts only between frames after introDone, since the first camera
                // Y is recorded only then.
                cameraMoved |= firstCameraY != -1 && cameraY != firstCameraY;
                firstCameraY = firstCameraY == -1 ? cameraY : firstCameraY;
            }
            Thread.sleep(5);
        }
        // The indices go into a set, so this means three distinct banners, however many frames
        // each one stayed up.
        assertEquals(3, banners.size());
        assertTrue(letterbox);
        assertTrue(cameraMoved);
        assertEquals(6, Phone.getInt("AppController", "loadedMapId"));
        Phone.waitForState(4, 30, 2000);
        assertEquals(13, Phone.getInt("AppController", "scriptIndex"));
        assertEquals(1, Phone.savedRecord()[43]);
        Phone.stop();

        Phone.start("game.jad", "file", false);
        Phone.waitForState(10, -1, 20000);
        Phone.waitForMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForState(3, -1, 5000);
        Phone.waitFor("the first intro frame", 5000, () -> (Boolean) Phone.get("AppController", "introDone"));
        Phone.press(Phone.FIRE);
        Phone.waitForState(4, 30, 1000);
        assertEquals(13, Phone.getInt("AppController", "scriptIndex"));
        Phone.stop();
    }
}
