/*
 * Runs the MIDlet. It loads the saved sound flag and stats from a record store, reads the strings
 * and glyph widths from strings.dat, and reads two font sheets from a packed resource archive. It
 * then hands control to a StageScreen. Text is held as byte arrays of glyph codes ended by -1:
 * encode builds them, getString slices them from stringData, and measureText and drawText turn
 * codes into column ranges of 4444 ARGB pixel strips. Resource reads share the stream, readPos and
 * currentFile state, so readResource skips forward in the open file and reopens it only to go back
 * or to change file.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet {

	public void pauseApp() {
	}

	/**
	 * On first start no screen is current, so a StageScreen is built and started; on a later call
	 * the existing static screen is shown again without restarting it.
	 */
	public void startApp() {
		if (display.getCurrent() == null) {
			screen = new StageScreen(this, display);
			display.setCurrent(screen);
			screen.start();
		} else
			display.setCurrent(screen);

	}

	public void destroyApp(boolean unconditional) {

		if (screen != null) {
			screen.stop();
		}
	}

	public void exitGame() {
		destroyApp(false);
		notifyDestroyed();
	}

	public String title = "Backstage Pass";
	private Display display = null;
	private static StageScreen screen = null;
	/**
	 * Read from the application descriptor; null if the property is not defined.
	 */
	public String licenseeName = getAppProperty("Atatio-Licencee-Name");
	public String version = getAppProperty("MIDlet-Version");
	/**
	 * Saved and restored as text lines; formatTime reads stats[0] as seconds, and resetSettings
	 * sets stats[17] to 1 and zeroes the rest.
	 */
	public int[] stats = new int[18];

	public Image sheetImage, overlayImage;
	public byte[] stringData;
	/**
	 * Start index in stringData of each of the 133 strings, filled by the constructor from the -1
	 * terminators.
	 */
	public int[] stringStarts = new int[133];

	/**
	 * One short per pixel of each font sheet (336x8 and 415x12); each glyph is a column range of
	 * its sheet.
	 */
	short[] smallFontPixels = new short[336 * 8], largeFontPixels = new short[415 * 12];
	/**
	 * The value of a font's solid pixels, which is the value the colour setters search for; 0xf000
	 * is opaque black in 4444 ARGB.
	 */
	short largeFontColor = (short) 0xf000, smallFontColor = (short) 0xf000;
	/**
	 * Cumulative x positions: glyph c spans columns offsets[c] up to offsets[c+1], so its width is
	 * their difference.
	 */
	int[] smallGlyphOffsets, largeGlyphOffsets;

	public boolean soundOn = true;
	private static Random random = new Random();

	/**
	 * Recolours in place by replacing each pixel equal to the current font colour, so pixels with
	 * any other value, such as transparent ones, stay as they are; the int is cut to 16 bits.
	 */
	public void setLargeFontColor(int color) {
		short sColor = (short) color;

		if (largeFontColor == sColor)
			return;

		for (int i = 0; i < largeFontPixels.length; i++)
			if (largeFontPixels[i] == largeFontColor)
				largeFontPixels[i] = sColor;

		largeFontColor = sColor;
	}

	/**
	 * Same scheme as setLargeFontColor, on the small sheet.
	 */
	public void setSmallFontColor(int color) {
		short sColor = (short) color;

		if (smallFontColor == sColor)
			return;

		for (int i = 0; i < smallFontPixels.length; i++)
			if (smallFontPixels[i] == smallFontColor)
				smallFontPixels[i] = sColor;

		smallFontColor = sColor;
	}

	/**
	 * Settings are loaded first. strings.dat holds a data size, a glyph count, the string bytes,
	 * and then one width byte per glyph for the small font followed by one for the large font.
	 */
	public Game() {
		display = Display.getDisplay(this);
		loadSettings();

		try {
			InputStream sheetStream = getClass().getResourceAsStream("/strings.dat");
			DataInputStream dataStream = new DataInputStream(sheetStream);
			int dataSize = dataStream.readInt();
			int glyphCount = dataStream.readInt();
			stringData = new byte[dataSize];
			smallGlyphOffsets = new int[glyphCount + 1];
			largeGlyphOffsets = new int[glyphCount + 1];

			dataStream.readFully(stringData);

			smallGlyphOffsets[0] = 0;
			// Running sum of widths; e.g. widths 3 and 5 give offsets 0, 3 and 8.
			for (int i = 1; i < smallGlyphOffsets.length; i++)
				smallGlyphOffsets[i] = smallGlyphOffsets[i - 1] + dataStream.readByte();

			largeGlyphOffsets[0] = 0;
			for (int i = 1; i < largeGlyphOffsets.length; i++)
				largeGlyphOffsets[i] = largeGlyphOffsets[i - 1] + dataStream.readByte();

			sheetStream.close();
			sheetStream = null;
			dataStream = null;

			// The resource table must be read before loadImage, because readResource looks up each
			// offset and length in it.
			openResource(0);
			readResourceTable();

			sheetImage = loadImage(0);
			overlayImage = loadImage(1);
		} catch (Exception ex) {
		}

		// Each -1 ends a string, so the next one begins just after it; e.g. bytes 4,7,-1,2,-1 give
		// starts 0, 3 and 5. The scan stops once 133 starts are set.
		stringStarts[0] = 0;
		for (int j = 0, i = 1; j < stringData.length; j++)
			if (stringData[j] == -1) {
				stringStarts[i] = j + 1;
				if (++i == stringStarts.length)
					break;
			}

		// Draws the sheet onto an offscreen image of the same size, created with ARGB 0, and reads
		// it back as 4444 ARGB shorts with a row stride of 336, so drawText can copy glyphs
		// straight from the array.
		DirectGraphics fontGraphics = DirectUtils.getDirectGraphics(DirectUtils.createImage(336, 8, 0).getGraphics());
		fontGraphics.drawImage(sheetImage, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
		fontGraphics.getPixels(smallFontPixels, 0, 336, 0, 0, 336, 8, DirectGraphics.TYPE_USHORT_4444_ARGB);

		// Once their pixels are copied the images are dropped; only the arrays are used after
		// this.
		sheetImage = null;
		fontGraphics = null;

		fontGraphics = DirectUtils.getDirectGraphics(DirectUtils.createImage(415, 12, 0).getGraphics());
		fontGraphics.drawImage(overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
		fontGraphics.getPixels(largeFontPixels, 0, 415, 0, 0, 415, 12, DirectGraphics.TYPE_USHORT_4444_ARGB);

		overlayImage = null;
		fontGraphics = null;
	}

	/**
	 * Sums glyph widths up to the -1 terminator, which text must contain; each code must be a
	 * valid glyph index.
	 */
	public int measureText(byte[] text, boolean useSmallFont) {
		int charCode = 0, i = 0, width = 0;

		while ((charCode = text[i++]) != -1)
			width += useSmallFont ? (smallGlyphOffsets[charCode + 1] - smallGlyphOffsets[charCode])
					: (largeGlyphOffsets[charCode + 1] - largeGlyphOffsets[charCode]);

		return width;
	}

	/**
	 * Drops the terminator of a and appends all of b, including its terminator; e.g. a of length 4
	 * and b of length 3 give length 6.
	 */
	public byte[] concatEncoded(byte[] a, byte[] b) {
		byte[] combined = new byte[a.length + b.length - 1];

		System.arraycopy(a, 0, combined, 0, a.length - 1);
		System.arraycopy(b, 0, combined, a.length - 1, b.length);

		return combined;
	}

	/**
	 * Maps each char and adds the -1 terminator; a char with no code also becomes -1, so the text
	 * ends there when it is measured or drawn.
	 */
	public byte[] encode(String str) {
		byte[] chars = new byte[str.length() + 1];

		for (int i = 0; i < chars.length - 1; i++)
			chars[i] = charToCode(str.charAt(i));

		chars[chars.length - 1] = -1;

		return chars;
	}

	// "character" to "code" .. not super efficient but it works.
	public byte charToCode(char c) {
		// The position of a char in this table is its glyph code, so it indexes the offset arrays
		// directly.
		char[] map = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
				'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', ',', '-', '.', '/',
				':', ';', '(', '=', ')', '!', '"', '%', '&', '?', '@', '\'', ' ' };

		for (int i = 0; i < map.length; i++)
			if (map[i] == c)
				return (byte) i;

		return -1;
	}

	// 53 is the code of ' '
	public byte[] truncateAtMarker(byte[] str, int linesAllowed) {
		int length = 0, index = 0;
		byte charCode = -1;

		while ((charCode = str[index]) != -1)
			if (charCode == 53 && --linesAllowed <= 0)
				break;
			else {
				length++;
				index++;
			}

		byte[] newString = new byte[length + 1];
		System.arraycopy(str, 0, newString, 0, length);
		newString[newString.length - 1] = -1;

		return newString;
	}

	/**
	 * Measures up to the -1, then copies into a new terminated array, so changing the result
	 * leaves stringData untouched; index must be below 133.
	 */
	public byte[] getString(int index) {
		byte[] string = null;

		int charCode = -1, i = stringStarts[index], length = 0;

		while ((charCode = stringData[i++]) != -1)
			length++;

		string = new byte[length + 1];
		System.arraycopy(stringData, stringStarts[index], string, 0, length);
		string[string.length - 1] = -1;

		return string;
	}

	public int measureString(int index, boolean useSmallFont) {
		return measureText(getString(index), useSmallFont);
	}

	public void drawString(Graphics g, int index, int x, int y, int dock, boolean useSmallFont) {
		drawText(g, getString(index), x, y, dock, useSmallFont);
	}

	/**
	 * dock uses Graphics anchor bits: HCENTER or RIGHT moves x left by half or all of the measured
	 * width, and BOTTOM raises y by the font height. Without these bits the point is the top-left
	 * corner.
	 */
	public void drawText(Graphics g, byte[] text, int x, int y, int dock, boolean useSmallFont) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		int charCode = -1, glyphWidth = 0, glyphHeight = 0, scanLength = 0, glyphOffset = 0, i = 0;
		short[] glyphPixels = null;
		boolean transparency = true;

		int textWidth = measureText(text, useSmallFont);

		try {
			if ((dock & Graphics.HCENTER) != 0)
				x -= textWidth / 2;
			else if ((dock & Graphics.RIGHT) != 0)
				x -= textWidth;

			if ((dock & Graphics.BOTTOM) != 0)
				y -= useSmallFont ? 8 : 12;

			while ((charCode = text[i++]) != -1) {
				if (useSmallFont) {
					glyphWidth = smallGlyphOffsets[charCode + 1] - smallGlyphOffsets[charCode];
					glyphHeight = 8;
					scanLength = 336;
					glyphPixels = smallFontPixels;
					glyphOffset = smallGlyphOffsets[charCode];
				} else {
					glyphWidth = largeGlyphOffsets[charCode + 1] - largeGlyphOffsets[charCode];
					glyphHeight = 12;
					scanLength = 415;
					glyphPixels = largeFontPixels;
					glyphOffset = largeGlyphOffsets[charCode];
				}

				// The glyph's column offset together with the sheet width as scan length makes
				// drawPixels read glyphWidth columns from each of glyphHeight rows; transparency
				// lets the sheet's alpha show what lies beneath.
				dg.drawPixels(glyphPixels, transparency, glyphOffset, scanLength, x, y, glyphWidth, glyphHeight, 0,
						DirectGraphics.TYPE_USHORT_4444_ARGB);
				x += glyphWidth;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 
	 * @param n
	 *            Exclusive upper bound of the returned value. Note: 0 may be
	 *            returned.
	 */
	public static int randomInt(int n) {
		// A negative draw is negated before the remainder; e.g. -17 with n 5 gives 2.
		int value = random.nextInt();

		if (value < 0)
			value *= -1;

		return value % n;
	}

	/**
	 * Formats stats[0] as h:mm:ss with unpadded hours; 3725 gives 62 min 5 s, then 1 h 2 min, so
	 * "1:02:05".
	 */
	public String formatTime() {
		int sec = stats[0], min = 0, hr = 0;
		String s = "", m = "";

		if (sec >= 60) {
			min = sec / 60;
			sec %= 60;
		}

		if (min >= 60) {
			hr = min / 60;
			min %= 60;
		}

		s += sec;
		if (s.length() == 1)
			s = "0" + s;
		m += min;
		if (m.length() == 1)
			m = "0" + m;

		return "" + hr + ":" + m + ":" + s;
	}

	public void resetSettings() {
		for (int i = 0; i < stats.length; i++)
			stats[i] = 0;
		stats[17] = 1;
		soundOn = true;
	}

	/**
	 * Parses the text written by saveSettings. A store that does not hold exactly one record, or
	 * any read or parse error, falls back to resetSettings.
	 */
	public void loadSettings() {
		try {
			RecordStore info = RecordStore.openRecordStore("BP17", true);

			if (info.getNumRecords() == 1) {
				byte[] data = info.getRecord(1);
				String prefs = new String(data);
				int lastLinebreakPos = -1, linebreakPos = lastLinebreakPos + 1;
				String str;

				// Walks newline-ended lines, with i counting from 1; the first line sets soundOn,
				// and line i after it goes to stats[i-2]. Text after the last newline is ignored.
				for (int i = 1; (linebreakPos = prefs.indexOf('\n', lastLinebreakPos + 1)) != -1; i++) {
					str = prefs.substring(lastLinebreakPos + 1, linebreakPos);

					switch (i) {
					case 1:
						if (str.equals("on"))
							soundOn = true;
						else
							soundOn = false;
						break;

					default:
						stats[i - 2] = Integer.parseInt(str);
						break;
					}

					lastLinebreakPos = linebreakPos;
				}
			} else
				resetSettings();

			info.closeRecordStore();
		} catch (Exception ex) {
			resetSettings();
		}
	}

	/**
	 * Writes "on" or "off", then each stat, one per line, into record 1, adding the record when
	 * the store is empty. Failures are ignored.
	 */
	public void saveSettings() {
		try {
			RecordStore info = RecordStore.openRecordStore("BP17", true);
			String prefs = "";

			if (soundOn)
				prefs += "on\n";
			else
				prefs += "off\n";

			for (int i = 0; i < stats.length; i++)
				prefs += "" + stats[i] + "\n";

			byte[] data = prefs.getBytes();
			int numRecords = info.getNumRecords();

			if (numRecords < 1)
				info.addRecord(data, 0, data.length);
			else
				info.setRecord(1, data, 0, data.length);

			info.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * readPos counts the bytes consumed since currentFile was opened, which lets readResource skip
	 * forward instead of reopening.
	 */
	InputStream stream = null;
	int readPos = 0, currentFile = 0;
	/**
	 * An [offset, length] pair per resource. Offsets count from the start of the resource's file,
	 * or from the end of the header in file 0.
	 */
	int[][] resourceTable = new int[103][2];
	/**
	 * Boundary indexes between files: readResource counts the boundaries at or below index, so
	 * {40, 80} puts index 50 in file 1.
	 */
	int[] resourceOffsets;

	/**
	 * Only resets the position; readResource calls closeResource before it reopens a file.
	 */
	public void openResource(int index) throws Exception {
		stream = getClass().getResourceAsStream("/res" + index + ".dat");
		currentFile = index;
		readPos = 0;
	}

	public void closeResource() throws Exception {
		if (stream != null)
			stream.close();
		stream = null;
	}

	/**
	 * Reads a count, that many boundaries, and then 103 offset/length pairs, each from four bytes.
	 * readPos goes back to 0 so that file 0 offsets count from the end of this header.
	 */
	public void readResourceTable() throws Exception {
		int totalResources = 0;

		// read resource offsets
		totalResources = (stream.read() << 32) + (stream.read() << 16) + (stream.read() << 8) + stream.read();
		resourceOffsets = new int[totalResources];

		for (int i = 0; i < resourceOffsets.length; i++)
			resourceOffsets[i] = (stream.read() << 32) + (stream.read() << 16) + (stream.read() << 8) + stream.read();

		for (int i = 0; i < 103; i++) {
			// read each resource table entry
			resourceTable[i][0] = (stream.read() << 32) + (stream.read() << 16) + (stream.read() << 8) + stream.read();
			resourceTable[i][1] = (stream.read() << 32) + (stream.read() << 16) + (stream.read() << 8) + stream.read();
		}

		readPos = 0;
	}

	public Image loadImage(int index) throws Exception {
		byte[] imgData = readResource(index);
		Image img = Image.createImage(imgData, 0, imgData.length);
		byte[] backupData = null;

		// Index 6 also builds BaseScreen.background from a patched copy of its bytes, so loading
		// it reads resource 7 too and moves the stream past it.
		if (index == 6) {
			backupData = new byte[imgData.length];
			System.arraycopy(imgData, 0, backupData, 0, imgData.length);
		}

		imgData = null;

		if (index == 6) {
			// resource 7 overwrites the start of a copy of resource 6
			imgData = readResource(7);
			System.arraycopy(imgData, 0, backupData, 0, imgData.length);
			BaseScreen.background = Image.createImage(backupData, 0, backupData.length);
			imgData = null;
			backupData = null;
		}

		return img;
	}

	/**
	 * Packs byte pairs big-endian with the low byte masked; e.g. 0x12, 0xF0 give 0x12F0. An odd
	 * last byte is dropped.
	 */
	public short[] bytesToShorts(byte[] data) {
		int numShorts = data.length / 2, index = 0;
		short[] shorts = new short[numShorts];
		int ch1, ch2;

		for (int i = 0; i < numShorts; i++) {
			ch1 = data[index++] << 8;
			ch2 = 0xff & data[index++];
			shorts[i] = (short) (ch1 | ch2);
		}

		return shorts;
	}

	/**
	 * Picks the file from the boundaries and skips forward from readPos. Going backwards, changing
	 * file, or having no stream reopens the file, skipping the header for file 0, and skips from
	 * its start.
	 */
	public byte[] readResource(int index) throws Exception {
		int offset = resourceTable[index][0], length = resourceTable[index][1];
		int toSkip, file = 0;

		for (int i = 0; i < resourceOffsets.length; i++)
			if (index >= resourceOffsets[i])
				file++;

		toSkip = offset - readPos;

		if (file != currentFile || toSkip < 0 || stream == null) {
			closeResource();
			openResource(file);
			if (file == 0)
				stream.skip(4 + (resourceOffsets.length * 4) + (103 * 8));
			readPos = 0;
			toSkip = offset;
		}

		stream.skip(toSkip);

		byte[] data = null;

		// Indexes 92 to 102 give null without reading any data.
		if ((index >= 92 && index <= 102))
			return null;

		data = new byte[length];
		new DataInputStream(stream).readFully(data);
		// e.g. readPos 100, offset 150 and length 20 mean a skip of 50, leaving readPos at 170.
		readPos += toSkip + length;

		return data;
	}
}
