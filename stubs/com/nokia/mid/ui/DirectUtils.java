/*
 * Stand-in for the phone's Nokia UI API (not the phone's own code). Pixels are 4444 ARGB shorts;
 * they are drawn through MIDP images, so the Graphics' translation and clip apply, and read back
 * from the image the Graphics draws on: the emulator's Graphics gives it by getImage().
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics graphics) {
		return new Direct(graphics);
	}

	/** A mutable image whose pixels all start as argb, alpha included. */
	public static Image createImage(int width, int height, int argb) {
		return new AlphaImage(width, height, argb);
	}

	private static class Direct implements DirectGraphics {
		private final Graphics graphics;

		Direct(Graphics graphics) {
			this.graphics = graphics;
		}

		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
				int width, int height, int manipulation, int format) {
			int[] argb = new int[width * height];
			for (int row = 0; row < height; row++)
				for (int col = 0; col < width; col++) {
					int p = pixels[offset + row * scanlength + col];
					int alpha = transparency ? (p >> 12 & 15) * 17 : 255;
					argb[row * width + col] = alpha << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8
							| (p & 15) * 17;
				}
			graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
		}

		public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
				int format) {
			int[] argb = new int[width * height];
			Image target;
			if (graphics instanceof AlphaGraphics)
				target = ((AlphaGraphics) graphics).image;
			else
				try {
					target = (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
				} catch (Exception e) {
					throw new IllegalStateException("no image behind this Graphics: " + e);
				}
			target.getRGB(argb, 0, width, x + graphics.getTranslateX(), y + graphics.getTranslateY(), width, height);
			for (int row = 0; row < height; row++)
				for (int col = 0; col < width; col++) {
					int p = argb[row * width + col];
					pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | (p >> 20 & 15) << 8
							| (p >> 12 & 15) << 4 | (p >> 4 & 15));
				}
		}

		public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
			if (manipulation == FLIP_HORIZONTAL)
				graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y,
						anchor);
			else
				graphics.drawImage(image, x, y, anchor);
		}
	}

	/** The emulator's own mutable images have no alpha, so this one keeps its ARGB pixels. */
	private static class AlphaImage extends Image {
		final int width, height;
		final int[] argb;

		AlphaImage(int width, int height, int color) {
			this.width = width;
			this.height = height;
			argb = new int[width * height];
			for (int i = 0; i < argb.length; i++)
				argb[i] = color;
		}

		public Graphics getGraphics() {
			return new AlphaGraphics(this);
		}

		public boolean isMutable() {
			return true;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int w, int h) {
			for (int row = 0; row < h; row++)
				System.arraycopy(argb, (y + row) * width + x, rgbData, offset + row * scanlength, w);
		}
	}

	/** Draws images on an AlphaImage, blending by their alpha; its origin is the top-left corner. */
	private static class AlphaGraphics extends Graphics {
		final AlphaImage image;

		AlphaGraphics(AlphaImage image) {
			this.image = image;
		}

		public void drawImage(Image source, int x, int y, int anchor) {
			int w = source.getWidth(), h = source.getHeight();
			int[] pixels = new int[w * h];
			source.getRGB(pixels, 0, w, 0, 0, w, h);
			for (int row = 0; row < h; row++)
				for (int col = 0; col < w; col++) {
					int tx = x + col, ty = y + row;
					if (tx < 0 || ty < 0 || tx >= image.width || ty >= image.height)
						continue;
					int src = pixels[row * w + col], a = src >>> 24, i = ty * image.width + tx, dst = image.argb[i];
					int outA = a + (dst >>> 24) * (255 - a) / 255;
					int rgb = 0;
					for (int shift = 0; shift < 24; shift += 8)
						rgb |= ((src >> shift & 255) * a + (dst >> shift & 255) * (255 - a)) / 255 << shift;
					image.argb[i] = outA << 24 | rgb;
				}
		}
	}
}
