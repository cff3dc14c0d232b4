/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no package registry
 * serves: a full-screen MIDP Canvas with the left soft key code. Only what the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	/** The code MicroEmulator sends for the left soft key (F1). */
	public static final int KEY_SOFT_LEFT = -6;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
