// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// a MIDP 2 Canvas that asks for full-screen mode, with only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are accepted here; Nokia's FullCanvas.addCommand throws.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
