package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Turns commands into simulated soft-key presses on LevelManager.levelCaps.
 */
public class MenuCanvas extends Canvas implements CommandListener {
    public static int softKeyAction;

    public MenuCanvas() {
    }

    public synchronized void commandAction(final Command command, final Displayable displayable) {
        try {
            if (command == LevelManager.animTimer) {
                this.runMenuAction(LevelManager.hudImages);
            } else if (command == LevelManager.grabType) {
                this.runMenuAction(LevelManager.frameData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void runMenuAction(final int action) {
        // On the first call only, the two listed platform names turn grabOffset off, which
        // disables the simulated presses.
        if (LevelManager.firstRun) {
            try {
                final String property = System.getProperty("microedition.platform");
                if (property != null && (property.equals("GX25") || property.equals("GX15"))) {
                    LevelManager.grabOffset = false;
                }
            } catch (Throwable t) {
            }
            LevelManager.firstRun = false;
        }
        if (LevelManager.grabOffset) {
            // The thread reads softKeyAction when it runs, so a later call made before then
            // changes the key it presses.
            softKeyAction = action;
            // simulate a soft key press and release on the current canvas
            new Thread(new Runnable() {
                // Runs on its own thread so the 200 ms hold does not block the command callback.
                // Action 1 presses -6, action 2 presses -7, and other values do nothing.
                public void run() {
                    final BaseCanvas levelCaps = LevelManager.levelCaps;
                    if (MenuCanvas.softKeyAction == 1) {
                        LevelManager.grabbedIndex = true;
                        levelCaps.pressKey(-6);
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        levelCaps.releaseKey(-6);
                    } else if (MenuCanvas.softKeyAction == 2) {
                        LevelManager.spriteImages = true;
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
