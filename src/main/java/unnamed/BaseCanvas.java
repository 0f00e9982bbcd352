/*
 * Canvas base that switches to full-screen mode when constructed, using the static default
 * fullScreenMode of true. getHeight reports a fixed 204 once setFullScreenMode has run and 182
 * before that. pressKey and releaseKey feed codes into the canvas's own key handlers, which is how
 * MenuCanvas delivers its simulated soft-key presses.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas {
    public static boolean fullScreenMode;
    private boolean fullScreenSet;

    static {
        BaseCanvas.fullScreenMode = true;
    }

    public BaseCanvas() {
        this.fullScreenSet = false;
        this.setFullScreenMode(BaseCanvas.fullScreenMode);
    }

    public void paint(final Graphics graphics) {
    }

    public void pressKey(final int keyCode) {
        this.keyPressed(keyCode);
    }

    public void releaseKey(final int keyCode) {
        this.keyReleased(keyCode);
    }

    public void setFullScreenMode(final boolean fullScreenMode) {
        this.fullScreenSet = true;
        super.setFullScreenMode(fullScreenMode);
    }

    public int getHeight() {
        if (this.fullScreenSet) {
            return 204;
        }
        return 182;
    }
}
