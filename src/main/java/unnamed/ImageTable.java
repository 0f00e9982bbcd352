/*
 * Holds a two-dimensional grid of images that getTiles returns directly.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageTable {
	private Image[][] tiles;

	public Image[][] getTiles() {
		return tiles;
	}
}
