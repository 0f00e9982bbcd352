/*
 * Stand-in for the Nokia UI API's FullCanvas, which MicroEmulator does not provide: a Canvas that
 * fills the whole screen, soft keys included, so they reach keyPressed as raw key codes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // Before any getWidth/getHeight call, or MicroEmulator keeps the normal canvas size.
        setFullScreenMode(true);
    }
}
