/*
 * Hands back an ImageRenderer bound to the given Graphics as the ImageDrawer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class RendererFactory {

	public static ImageDrawer createRenderer(Graphics g) {
		// Renderer implementation for J2ME
		return new ImageRenderer(g);
	}
}
