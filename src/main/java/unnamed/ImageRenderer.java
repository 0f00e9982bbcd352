package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws images rotated counter-clockwise by 0, 90, 180 or 270, or flipped with 8192 (horizontal)
 * or 16384 (vertical).
 */
public class ImageRenderer implements ImageDrawer {
	public Graphics graphics;

	public ImageRenderer(Graphics graphics) {
		this.graphics = graphics;
	}

	private int flags = 0;

	/**
	 * The tile grid of an image kept split, or null for an ordinary one. Nothing in this build
	 * splits an image.
	 */
	static Image[][] getSplitImages(Image image) {
		return null;
	}

	public void drawTransformed(Image image, int x, int y, int anchor,
			int transform) {
		// Split images are drawn tile by tile. The tile grid is rearranged here and each tile is
		// then transformed on its own. Images without slices are drawn whole.
		Image[][] slices = getSplitImages(image);
		if (slices != null) {
			int rows = slices.length;
			int cols = slices[0].length;
			Image[][] transformed = new Image[rows][cols];
			if (((transform & 0x5a) == 90 || (transform & 0x10e) == 270) && rows != cols) {
				System.out
						.println("To manipulate split images: ROTATE_90, ROTATE_270, the height and width of the image matrix must be equal");
				return;
			}

			// The single codes 0, 90, 180, 270, 8192 and 16384 rearrange the grid here; a flip
			// combined with a rotation or with the other flip is applied after the rotation, as
			// drawRegionTransformed applies it to each tile.
			if (transform == 8192) { // (Horizontal Flip)
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < cols; j++) {
						transformed[i][j] = slices[i][cols - 1 - j];
					}
				}
			}

			if (transform == 16384) { // (Vertical Flip)
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < cols; j++) {
						transformed[i][j] = slices[rows - 1 - i][j];
					}
				}
			}

			if (transform == 0) {
				transformed = slices;
			}

			if ((transform & 0x5a) == 90) {
				// rotate the image matrix 90 degrees counter-clockwise
				for (int i = 0; i < rows; i++) {
					// Example: [[A, B], [C, D]] becomes [[B, D], [A, C]].
					for (int j = 0; j < cols; j++) {
						transformed[i][j] = slices[j][rows - 1 - i];
					}
				}
			}

			if ((transform & 0xb4) == 180) {
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < cols; j++) {
						transformed[i][j] = slices[rows - 1 - i][cols - 1 - j];
					}
				}
			}

			if ((transform & 0x10e) == 270) {
				// rotate the image matrix 90 degrees clockwise
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < cols; j++) {
						transformed[i][j] = slices[cols - 1 - j][i];
					}
				}
			}

			if (transform != 8192 && transform != 16384 && (transform & 0x6000) != 0) {
				Image[][] rotated = (transform & 0x1fe) == 0 ? slices : transformed;
				transformed = new Image[rows][cols];
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < cols; j++) {
						transformed[i][j] = rotated[(transform & 0x4000) != 0 ? rows - 1 - i : i][(transform & 0x2000) != 0 ? cols - 1 - j : j];
					}
				}
			}

			drawTiles(graphics, transformed, x, y, anchor, transform);
		} else {
			drawRegionTransformed(image, x, y, anchor, transform);
		}
	}

	/**
	 * Draws the grid row by row from its top-left, which the anchor places at (x, y), each tile
	 * from its own top-left. Each tile is clipped to the part of the current clip it covers, and
	 * the original clip is restored at the end.
	 */
	private void drawTiles(Graphics g, Image[][] slices, int x, int y,
			int anchor, int transform) {
		// Store current clipping region
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipHeight = g.getClipHeight();
		int clipWidth = g.getClipWidth();

		boolean turned = (transform & 0x5a) == 90 || (transform & 0x10e) == 270;
		int gridWidth = 0;
		int gridHeight = 0;
		for (int j = 0; j < slices[0].length; j++) {
			gridWidth += turned ? slices[0][j].getHeight() : slices[0][j].getWidth();
		}
		for (int i = 0; i < slices.length; i++) {
			gridHeight += turned ? slices[i][0].getWidth() : slices[i][0].getHeight();
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= gridWidth / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= gridWidth;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= gridHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= gridHeight;
		}

		int stepY = 0;
		int stepX = 0;
		int tileX = x;
		int tileY = y;

		for (int i = 0; i < slices.length; i++) {
			for (int j = 0; j < slices[i].length; j++) {
				Image slice = slices[i][j];
				// stepX is the horizontal step and stepY the vertical step; for 90 and 270 a tile's
				// height becomes its drawn width.
				if (turned) {
					stepY = slice.getWidth();
					stepX = slice.getHeight();
				} else {
					stepY = slice.getHeight();
					stepX = slice.getWidth();
				}

				// Only horizontal overlap with the clip is tested here; tiles outside the clip
				// vertically are skipped by the drawHeight check.
				boolean cond1 = tileX <= clipX && tileX + stepX >= clipX;
				boolean cond2 = tileX >= clipX && tileX <= clipX + clipWidth;

				if (cond1 || cond2) {
					int drawX = Math.max(tileX, clipX);
					int drawY = Math.max(tileY, clipY);

					int clipX2 = tileX + stepX - clipX;
					int clipWidth2 = clipWidth;
					// Example: clip at x 10 with width 50 and 32-pixel tiles from x 0. Tile 0
					// draws 10 to 32 (width 22). Tile 1 draws 32 to 60 (width 28) and ends the
					// row, because it crosses the clip's right edge.
					int drawWidth = Math.min(clipWidth, tileX + stepX - clipX);
					int drawHeight = Math.min(clipHeight, tileY + stepY - clipY);
					if (tileX > clipX) {
						drawWidth = Math.min(clipWidth, clipX + clipWidth
								- tileX);
					}
					if (tileY > clipY) {
						drawHeight = Math.min(clipHeight, clipY + clipHeight
								- tileY);
					}

					if (drawHeight > 0 && drawWidth > 0) {
						g.setClip(drawX, drawY, drawWidth, drawHeight);
						drawRegionTransformed(slice, tileX, tileY,
								Graphics.TOP | Graphics.LEFT, transform);
					}

					if (!(tileX <= clipX + clipWidth && tileX + stepX >= clipX
							+ clipWidth)) {
						tileX += stepX;
						continue;
					} else {
						break;
					}
				} else {
					tileX += stepX;
					continue;
				}
			}
			tileX = x;
			tileY += stepY;
		}
		// Reset clip back to original value
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private void drawRegionTransformed(Image image, int x, int y, int anchor,
			int transform) {
		int spriteTransform = Sprite.TRANS_NONE;

		// 0x5a, 0xb4 and 0x10e pick out the bits of 90, 180 and 270; a code matching more than one
		// rotation is rejected.
		if (((transform & 0x5a) == 90)
				&& ((transform & 0xb4) == 180)
				|| (((transform & 0x5a) == 90) && ((transform & 0x10e) == 270))
				|| (((transform & 0xb4) == 180) && ((transform & 0x10e) == 270))) {
			throw new IllegalArgumentException(
					"Can only have at most one rotation, at most one horizontal flip, and at most one vertical flip");
		}

		// Rotations given here are counter-clockwise, Sprite rotations are clockwise
		if ((transform & 0x5a) == 90) {
			spriteTransform = Sprite.TRANS_ROT270;
		} else if ((transform & 0xb4) == 180) {
			spriteTransform = Sprite.TRANS_ROT180;
		} else if ((transform & 0x10e) == 270) {
			spriteTransform = Sprite.TRANS_ROT90;
		}

		// Flips are applied after the rotation. For example, 90 + 8192 gives TRANS_ROT270 and then
		// TRANS_MIRROR_ROT90, and 8192 + 16384 gives TRANS_MIRROR and then TRANS_ROT180.
		if ((transform & 0x2000) == 0x2000) {
			// Flip horizontally
			switch (spriteTransform) {
			case Sprite.TRANS_NONE:
				spriteTransform = Sprite.TRANS_MIRROR;
				break;
			case Sprite.TRANS_ROT180:
				spriteTransform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case Sprite.TRANS_ROT90:
				spriteTransform = Sprite.TRANS_MIRROR_ROT270;
				break;
			case Sprite.TRANS_ROT270:
				spriteTransform = Sprite.TRANS_MIRROR_ROT90;
				break;
			}
		}

		if ((transform & 0x4000) == 0x4000) {
			// Flip vertically
			switch (spriteTransform) {
			case Sprite.TRANS_NONE:
				spriteTransform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case Sprite.TRANS_MIRROR_ROT180:
				spriteTransform = Sprite.TRANS_NONE;
				break;
			case Sprite.TRANS_MIRROR:
				spriteTransform = Sprite.TRANS_ROT180;
				break;
			case Sprite.TRANS_ROT180:
				spriteTransform = Sprite.TRANS_MIRROR;
				break;
			case Sprite.TRANS_MIRROR_ROT270:
				spriteTransform = Sprite.TRANS_ROT270;
				break;
			case Sprite.TRANS_ROT90:
				spriteTransform = Sprite.TRANS_MIRROR_ROT90;
				break;
			case Sprite.TRANS_ROT270:
				spriteTransform = Sprite.TRANS_MIRROR_ROT270;
				break;
			case Sprite.TRANS_MIRROR_ROT90:
				spriteTransform = Sprite.TRANS_ROT90;
				break;
			}
		}

		if (transform == 0) {
			spriteTransform = Sprite.TRANS_NONE;
		}

		// The whole image is drawn as one region.
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				spriteTransform, x, y, anchor);
	}

}
