// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Unlike the Nokia interface, declares only this method and none of its flip and rotate constants.
 */
public interface DirectGraphics {

	/**
	 * Draws the image, mirrored left to right when manipulation is 8192 (FLIP_HORIZONTAL).
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
