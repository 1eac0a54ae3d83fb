// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that takes the whole screen, so that the soft keys (-6, -7) reach keyPressed.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Unlike Nokia's FullCanvas, this stub lacks the KEY_SOFTKEY constants and does not refuse
	 * addCommand.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
