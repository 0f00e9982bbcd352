package unnamed;

import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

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

    /** Deletes the record stores that "file" RMS keeps under target/home. */
    public static void clearStorage() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** A static field of a game class, from the MIDlet's own class loader. */
    public static Object get(String cls, String field) throws Exception {
        Field f = gameClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public static int getInt(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    /** A field of a game object. */
    public static Object field(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Calls a static method of a game class. */
    public static Object call(String cls, String method) throws Exception {
        Method m = gameClass(cls).getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    static Class<?> gameClass(String cls) throws ClassNotFoundException {
        return midlet.getClass().getClassLoader().loadClass("unnamed." + cls);
    }

    /** The saved record (RMS store "s", record 1), or null. */
    public static byte[] savedRecord() throws Exception {
        return (byte[]) call("BitmapFont", "loadSavedState");
    }

    /**
     * Ends the MIDlet as the host does (destroyApp), and waits for its game thread to finish and
     * for the host's launcher screen that follows, so neither touches the next launch.
     */
    public static void stop() throws Exception {
        Thread game = (Thread) get("AppController", "gameThread");
        Common.dispose();
        game.join(5000);
        waitFor("the launcher", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        Thread.sleep(1000);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private static final java.util.Map<Integer, Long> lastPress = new java.util.HashMap<Integer, Long>();

    /**
     * Presses and releases a key, holding it for two frames. A key pressed again waits out the
     * 350 ms in which the game takes two presses of it for a double tap.
     */
    public static void press(int key) throws Exception {
        Long last = lastPress.get(key);
        while (last != null && System.currentTimeMillis() - last < 400) {
            Thread.sleep(10);
        }
        lastPress.put(key, System.currentTimeMillis());
        display().keyPressed(key);
        int frame = getInt("AppController", "frameDelayMs");
        Thread.sleep(2 * frame + 20);
        display().keyReleased(key);
        Thread.sleep(frame + 20);
    }

    /** Holds a key down until the condition holds, then releases it. */
    public static void hold(int key, String what, Callable<Boolean> until) throws Exception {
        display().keyPressed(key);
        try {
            waitFor(what, 10000, until);
        } finally {
            display().keyReleased(key);
        }
    }

    public static void press(int key, int times) throws Exception {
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
        waitFor("state " + main + "/" + sub, millis, () -> getInt("AppController", "gameState") == main
                && (sub == -1 || getInt("AppController", "subState") == sub));
    }

    /** Waits until the vertical menu box has fully opened and takes keys. */
    public static void waitForMenu() throws Exception {
        waitFor("the menu", 5000, () -> getInt("AppController", "menuHeight") > 0
                && getInt("AppController", "menuAnimY") == getInt("AppController", "menuHeight")
                && (Boolean) get("AppController", "menuAnimating"));
    }

    /** Waits until the sliding banner menu takes keys. */
    public static void waitForBanner() throws Exception {
        waitFor("the banner menu", 10000, () -> getInt("AppController", "menuSlide") == 14
                && getInt("AppController", "bannerHeight") == 36
                && (!(Boolean) get("AppController", "reachedTarget") || getInt("AppController", "gameState") == 6));
    }

    /** Sets a static field of a game class. */
    public static void set(String cls, String field, Object value) throws Exception {
        Field f = gameClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** From the start of a first launch to the intro: the first language, sound on or off. */
    public static void toIntro(boolean sound) throws Exception {
        waitForState(9, -1, 20000);
        waitForMenu();
        press(FIRE);
        waitForState(10, -1, 5000);
        waitForMenu();
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        waitForState(3, -1, 5000);
    }

    /**
     * From the start of a first launch to the title menu; the intro plays five times faster than
     * the phone runs it.
     */
    public static void toTitle(boolean sound) throws Exception {
        toIntro(sound);
        set("AppController", "frameDelayMs", 20);
        waitForState(4, 30, 30000);
        waitForBanner();
    }

    /** From the title: a new game, its first two pages (the second starts track 6 with sound on), then play. */
    public static void toFirstPlay() throws Exception {
        press(FIRE);
        waitForState(5, 14, 10000);
        press(FIRE);
        waitForScript(22, 2000);
        waitForState(5, 14, 2000);
        press(FIRE);
        waitForState(5, 12, 2000);
    }

    /** Walks right to x, picks up the object there with 5 and sets it down again. */
    public static void carryAndSetDown(int x) throws Exception {
        waitForState(5, 12, 5000);
        hold(RIGHT, "x " + x, () -> getInt("LevelManager", "playerX") >= x);
        waitFor("the object", 2000, () -> get("LevelManager", "objectStates") != null
                && ((int[][]) get("LevelManager", "objectStates"))[0][3] > 0);
        press(FIRE);
        waitFor("the carry", 2000, () -> getInt("LevelManager", "grabbedIndex") != -1);
        press(DOWN);
        waitFor("the drop", 2000, () -> getInt("LevelManager", "grabbedIndex") == -1);
    }

    /** From play: the pause menu, quit to title, and yes. */
    public static void quitToTitle() throws Exception {
        press(SOFT_RIGHT);
        waitForBanner();
        press(UP);
        waitForBanner();
        press(FIRE);
        waitForMenu();
        press(UP);
        press(FIRE);
        waitForState(4, 30, 3000);
    }

    /** The jump cheat: #, the digits of index, #. */
    public static void jump(int index) throws Exception {
        press(POUND);
        for (char digit : String.valueOf(index).toCharArray()) {
            press(digit);
        }
        press(POUND);
    }

    /** Waits until the script has reached index (or gone past it). */
    public static void waitForScript(int index, long millis) throws Exception {
        waitFor("script index " + index, millis, () -> getInt("AppController", "scriptIndex") >= index);
    }
}
