/*
 * Stand-in for the Nokia UI API's DirectGraphics, which MicroEmulator does not provide: only the
 * flipped image drawing that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /**
     * Draws image at (x, y) by anchor, mirrored as manipulation says (FLIP_HORIZONTAL,
     * FLIP_VERTICAL or both).
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
