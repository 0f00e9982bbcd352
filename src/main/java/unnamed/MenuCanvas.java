package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Turns commands into simulated soft-key presses on MenuCanvas.targetCanvas.
 */
public class MenuCanvas extends Canvas implements CommandListener {
    public static int softKeyAction;
    /** The commands for the left (leftSoftKeyAction) and right (rightSoftKeyAction) soft key. */
    public static Command leftSoftKeyCommand, rightSoftKeyCommand;
    public static int leftSoftKeyAction = 1, rightSoftKeyAction = 2;
    public static boolean firstRun = true, simulateSoftKeys = true;
    /** Set just before a simulated left or right soft-key press. */
    public static boolean leftSoftKeySimulated, rightSoftKeySimulated;
    /** The canvas that receives the simulated presses. */
    public static BaseCanvas targetCanvas;

    public MenuCanvas() {
    }

    public synchronized void commandAction(final Command command, final Displayable displayable) {
        try {
            if (command == MenuCanvas.leftSoftKeyCommand) {
                this.runMenuAction(MenuCanvas.leftSoftKeyAction);
            } else if (command == MenuCanvas.rightSoftKeyCommand) {
                this.runMenuAction(MenuCanvas.rightSoftKeyAction);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void runMenuAction(final int action) {
        // On the first call only, the two listed platform names turn simulateSoftKeys off, which
        // disables the simulated presses.
        if (MenuCanvas.firstRun) {
            try {
                final String property = System.getProperty("microedition.platform");
                if (property != null && (property.equals("GX25") || property.equals("GX15"))) {
                    MenuCanvas.simulateSoftKeys = false;
                }
            } catch (Throwable t) {
            }
            MenuCanvas.firstRun = false;
        }
        if (MenuCanvas.simulateSoftKeys) {
            // The thread presses the key of this call's action, even if a later call comes first.
            softKeyAction = action;
            // simulate a soft key press and release on the current canvas
            new Thread(new Runnable() {
                // Runs on its own thread so the 200 ms hold does not block the command callback.
                // Action 1 presses -6, action 2 presses -7, and other values do nothing.
                public void run() {
                    final BaseCanvas targetCanvas = MenuCanvas.targetCanvas;
                    if (action == 1) {
                        MenuCanvas.leftSoftKeySimulated = true;
                        targetCanvas.pressKey(-6);
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        targetCanvas.releaseKey(-6);
                    } else if (action == 2) {
                        MenuCanvas.rightSoftKeySimulated = true;
                        targetCanvas.pressKey(-7);
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException ex2) {
                            ex2.printStackTrace();
                        }
                        targetCanvas.releaseKey(-7);
                    }
                }
            }).start();
        }
    }

    public void paint(final Graphics graphics) {
    }
}
