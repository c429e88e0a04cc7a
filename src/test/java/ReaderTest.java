/*
 * Tests game and screen routines directly with the loop thread stopped, using the running MIDlet's
 * Game and StageScreen, which are copied into fields before each test. Levels are loaded after the
 * object list is cleared. Settings are written to and read from the record store, so these tests
 * change what the following tests load.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The level reader and map lookups, the text layout, the settings record and the time format. */
public class ReaderTest {
	StageScreen screen;
	Game game;

	@Before
	public void phone() throws Exception {
		Phone.manual();
		screen = Phone.screen;
		game = Phone.game;
	}

	@Test
	public void levelReaderFillsMapCameraSpawnAndObjectsWithTheirLinks() throws Exception {
		// The list is emptied first, so the 13 objects counted are the ones stage 3 loads.
		screen.objects.removeAllElements();
		screen.loadLevel(3);
		// tiles is indexed by column and then row, 24 columns of 12 rows.
		assertEquals(24, screen.tiles.length);
		assertEquals(12, screen.tiles[0].length);
		assertEquals(23, screen.tiles[0][0]);
		assertEquals(21, screen.tiles[11][6]);
		assertEquals(27, screen.tiles[13][11]);
		assertEquals(0, screen.viewport.left);
		assertEquals(96, screen.viewport.bottom);
		assertEquals(13, screen.objects.size());
		Panel player = (Panel) screen.objects.elementAt(0);
		assertEquals(0, player.slot);
		assertEquals(45, PlayerActor.spawnPoint.right);
		assertEquals(87, PlayerActor.spawnPoint.bottom);
		Panel platform = (Panel) screen.objects.elementAt(7);
		assertEquals(3, platform.slot);
		assertEquals("[1, 2, 1, 208, 240, 1]", platform.items.toString());
	}

	@Test
	public void resourcesAreReadWholeWhenTheStreamDeliversThemInChunks() throws Exception {
		// Reads both resources whole, then reopens resource 0 and wraps the stream so each read
		// returns at most 100 bytes; readResource must loop over these short reads to return the
		// same bytes.
		byte[] sheet = game.readResource(0), overlay = game.readResource(1);
		game.closeResource();
		game.openResource(0);
		game.readResourceTable();
		game.stream = new FilterInputStream(game.stream) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 100));
			}
		};
		assertArrayEquals(sheet, game.readResource(0));
		assertArrayEquals(overlay, game.readResource(1));
	}

	@Test
	public void tileAtIsStrictAtTheEdgesAndCountTilesStopsAtTheNextTileOrMax() throws Exception {
		screen.objects.removeAllElements();
		screen.loadLevel(1);
		// x or y of exactly 0 give -1 while x 5 in the same column gives 24, and x 384 (24 columns
		// of 16 pixels) lies past the map.
		assertEquals(-1, screen.tileAt(0, 40));
		assertEquals(-1, screen.tileAt(40, 0));
		assertEquals(-1, screen.tileAt(24 * 16, 40));
		assertEquals(24, screen.tileAt(5, 40));
		assertEquals(0, screen.tileAt(40, 20));
		// The last argument caps the count: the same call gives 6 with a cap of 10 and 3 with a
		// cap of 3.
		assertEquals(6, screen.countTiles(0, 40, 90, 10));
		assertEquals(3, screen.countTiles(0, 40, 90, 3));
		assertEquals(12, screen.countTiles(3, 180, 40, 20));
		assertEquals(7, screen.countTiles(1, 40, 22, 20));
		assertEquals(0, screen.countTiles(2, 0, 40, 20));
	}

	@Test
	public void layoutWrapsAtSpacesWithinTheWidthClearsAddsSpacersAndKeepsImageLines() {
		// Wraps at width 50: each line measures at most 50, there are more than two lines, and
		// rejoined with spaces they give back the words in order.
		byte[] text = game.encode("ONE TWO THREE FOUR FIVE SIX SEVEN");
		screen.layoutText(text, false, 50, true, false);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < screen.messages.size(); i++) {
			byte[] line = (byte[]) screen.messages.elementAt(i);
			assertTrue(Phone.text(line), game.measureText(line, false) <= 50);
			joined.append(i > 0 ? " " : "").append(Phone.text(line));
		}
		assertTrue(screen.messages.size() > 2);
		assertEquals("ONE TWO THREE FOUR FIVE SIX SEVEN", joined.toString());
		// -2 followed by 3 starts an image line with id 3, and -1 ends the codes; a one-space
		// spacer is expected before it, and the line stays whole even at width 20.
		screen.layoutText(new byte[] { -2, 3, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, -1 }, false, 20, false, true);
		assertEquals(" ", Phone.text((byte[]) screen.messages.elementAt(screen.messages.size() - 2)));
		assertEquals("[3]ABCDEFGHIJKLMN", Phone.text((byte[]) screen.messages.lastElement()));
		// addText with string 117 leaves only PRESS ANY KEY, so the earlier lines are cleared.
		screen.addText(117, true, 124, true, true);
		assertEquals("PRESS ANY KEY", Phone.page());
	}

	@Test
	public void settingsAreSavedAndReadBackWithDefaultsForAnEmptyOrBrokenStore() throws Exception {
		// Round trip of all 18 stats and the sound flag; with the store then deleted, loading
		// gives the defaults stats[3] 0, stats[17] 1 and sound on.
		for (int i = 0; i < 18; i++)
			game.stats[i] = 100 + i;
		game.soundOn = false;
		game.saveSettings();
		game.resetSettings();
		game.loadSettings();
		for (int i = 0; i < 18; i++)
			assertEquals(100 + i, game.stats[i]);
		assertFalse(game.soundOn);
		RecordStore.deleteRecordStore("BP17");
		game.loadSettings();
		assertEquals(0, game.stats[3]);
		assertEquals(1, game.stats[17]);
		assertTrue(game.soundOn);
		RecordStore store = RecordStore.openRecordStore("BP17", true);
		// The record is 14 bytes, and its third line is not a number; it is expected to be dropped
		// whole, so stats[17], set to 9, reads back as the default 1.
		store.addRecord("off\n12\nbroken\n".getBytes(), 0, 14);
		store.closeRecordStore();
		game.stats[17] = 9;
		game.loadSettings();
		assertEquals(0, game.stats[0]);
		assertEquals(1, game.stats[17]);
		assertTrue(game.soundOn);
	}

	@Test
	public void timeIsHoursMinutesAndSeconds() {
		// 3725 seconds is 1:02:05; hours are not padded, so 36000 shows as 10:00:00 and 0 as
		// 0:00:00.
		int[] seconds = { 0, 59, 61, 3725, 36000 };
		String[] shown = { "0:00:00", "0:00:59", "0:01:01", "1:02:05", "10:00:00" };
		for (int i = 0; i < seconds.length; i++) {
			game.stats[0] = seconds[i];
			assertEquals(shown[i], game.formatTime());
		}
	}
}
