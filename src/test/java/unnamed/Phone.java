package unnamed;

import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the game in MicroEmulator in-process, as the phone does, and plays it with
 * the phone's key codes.
 */
public class Phone {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int KEY_0 = 48, KEY_5 = 53, KEY_7 = 55, STAR = 42, POUND = 35;

    static MIDlet midlet;
    static volatile BufferedImage screen;

    /**
     * Starts the MIDlet with the properties of src/test/resources/&lt;jad&gt;. rms is "memory" or
     * "file"; the system class loader lets tests reach the game's classes, a MIDlet class loader
     * gives each start fresh classes, as a new launch has.
     */
    public static void start(String jad, String rms, boolean systemLoader) throws Exception {
        final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        displayComponent.addDisplayRepaintListener(image -> screen = copy(image));
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", rms, "--propertiesjad",
                "src/test/resources/" + jad, "--quiet"));
        if (systemLoader) {
            params.addAll(Arrays.asList("--appclassloader", "system"));
        }
        params.add("unnamed.SuperMIDlet");
        Common emulator = new Common(context);
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        assertNotNull(midlet);
        waitFor("the game screen", 5000, () -> Display.getDisplay(midlet).getCurrent() != null);
    }

    private static BufferedImage copy(MutableImage image) {
        BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** Ends the MIDlet as the host does (destroyApp). */
    public static void stop() {
        Common.dispose();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, holding it for two frames. */
    public static void press(int key) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(2 * AppController.frameDelayMs + 20);
        display().keyReleased(key);
        Thread.sleep(AppController.frameDelayMs + 20);
    }

    public static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the game is in the given main state and sub state (-1: any). */
    public static void waitForState(int main, int sub, long millis) throws Exception {
        waitFor("state " + main + "/" + sub, millis,
                () -> AppController.gameState == main && (sub == -1 || AppController.subState == sub));
    }

    /** Waits until the vertical menu box has fully opened and takes keys. */
    public static void waitForMenu() throws Exception {
        waitFor("the menu", 5000, () -> AppController.menuAnimY == AppController.menuHeight && AppController.menuAnimating);
    }

    /** Waits until the sliding banner menu takes keys. */
    public static void waitForBanner() throws Exception {
        waitFor("the banner menu", 10000, () -> AppController.menuSlide == 14 && AppController.bannerHeight == 36
                && (!AppController.reachedTarget || AppController.gameState == 6));
    }

    /** Writes the last frame the emulator showed, for a look by eye. */
    public static void saveScreen(String name) throws Exception {
        new File("target/screens").mkdirs();
        ImageIO.write(screen, "png", new File("target/screens/" + name + ".png"));
    }
}
