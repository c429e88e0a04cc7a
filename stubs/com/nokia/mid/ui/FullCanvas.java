/*
 * Stand-in for the phone's Nokia UI API (not the phone's own code): a Canvas that takes the whole
 * screen, so the soft keys reach keyPressed as -6 (left) and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
