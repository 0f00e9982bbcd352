/*
 * Stand-in for the Nokia UI API's DirectUtils, which MicroEmulator does not provide: it hands out
 * a DirectGraphics that draws through MIDP 2's Graphics.drawRegion with the matching transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean v = (manipulation & FLIP_VERTICAL) != 0;
                if (h && v) {
                    transform = Sprite.TRANS_ROT180;
                } else if (h) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (v) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
