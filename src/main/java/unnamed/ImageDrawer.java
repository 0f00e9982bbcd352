/*
 * Draws an image at a point using an anchor and a transform code.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageDrawer {
    void drawTransformed(Image image, int x, int y, int anchor, int transform);
}
