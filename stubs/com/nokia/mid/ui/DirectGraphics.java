/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the image
 * drawing with flips and counter-clockwise rotations that the game uses, done by MIDP 2.0
 * Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** manipulation: a rotation of 0, 90, 180 or 270 degrees counter-clockwise, or one flip. */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform;
		switch (manipulation) {
			case 90: transform = Sprite.TRANS_ROT270; break;
			case 180: transform = Sprite.TRANS_ROT180; break;
			case 270: transform = Sprite.TRANS_ROT90; break;
			case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
			case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
			default: transform = Sprite.TRANS_NONE;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
