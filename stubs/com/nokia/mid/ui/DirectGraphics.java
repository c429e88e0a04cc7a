/*
 * Stand-in for the phone's Nokia UI API (not the phone's own code): the pixel and flip drawing
 * calls the game makes, implemented by DirectUtils over a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int TYPE_USHORT_4444_ARGB = 4444;
	int FLIP_HORIZONTAL = 8192;

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format);

	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
