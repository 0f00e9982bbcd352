package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Turns commands into simulated soft-key presses on MenuCanvas.levelCaps.
 */
public class MenuCanvas extends Canvas implements CommandListener {
    public static int softKeyAction;
    /** The commands for the left (hudImages) and right (frameData) soft key. */
    public static Command animTimer, grabType;
    public static int hudImages = 1, frameData = 2;
    public static boolean firstRun = true, grabOffset = true;
    /** Set just before a simulated left or right soft-key press. */
    public static boolean grabbedIndex, spriteImages;
    /** The canvas that receives the simulated presses. */
    public static BaseCanvas levelCaps;

    public MenuCanvas() {
    }

    public synchronized void commandAction(final Command command, final Displayable displayable) {
        try {
            if (command == MenuCanvas.animTimer) {
                this.runMenuAction(MenuCanvas.hudImages);
            } else if (command == MenuCanvas.grabType) {
                this.runMenuAction(MenuCanvas.frameData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void runMenuAction(final int action) {
        // On the first call only, the two listed platform names turn grabOffset off, which
        // disables the simulated presses.
        if (MenuCanvas.firstRun) {
            try {
                final String property = System.getProperty("microedition.platform");
                if (property != null && (property.equals("GX25") || property.equals("GX15"))) {
                    MenuCanvas.grabOffset = false;
                }
            } catch (Throwable t) {
            }
            MenuCanvas.firstRun = false;
        }
        if (MenuCanvas.grabOffset) {
            // The thread presses the key of this call's action, even if a later call comes first.
            softKeyAction = action;
            // simulate a soft key press and release on the current canvas
            new Thread(new Runnable() {
                // Runs on its own thread so the 200 ms hold does not block the command callback.
                // Action 1 presses -6, action 2 presses -7, and other values do nothing.
                public void run() {
                    final BaseCanvas levelCaps = MenuCanvas.levelCaps;
                    if (action == 1) {
                        MenuCanvas.grabbedIndex = true;
                        levelCaps.pressKey(-6);
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        levelCaps.releaseKey(-6);
                    } else if (action == 2) {
                        MenuCanvas.spriteImages = true;
                        levelCaps.pressKey(-7);
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException ex2) {
                            ex2.printStackTrace();
                        }
                        levelCaps.releaseKey(-7);
                    }
                }
            }).start();
        }
    }

    public void paint(final Graphics graphics) {
    }
}
