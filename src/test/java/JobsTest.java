/*
 * Drives the running MIDlet through the shared Phone helper. Menu jobs run by key presses while
 * the loop thread runs, and stage play runs frame by frame once Phone.manual or Phone.play has
 * stopped that thread. row and page steer the menu and wait on it, and walkUntil and waitUntil
 * step frames until a condition holds. Phone.start returns at once when the MIDlet is already up,
 * so each test begins wherever the previous one left the screen, and row first goes back to the
 * menu through Phone.menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** One test a job of the game, each started from the main menu or a stage as a player gets there. */
public class JobsTest {
	/**
	 * Raw key codes of the two soft keys, passed to the screen as they are rather than mapped from
	 * a game action.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@Before
	public void start() throws Exception {
		Phone.start();
	}

	/**
	 * Moves the highlight one choose at a time until the cursor equals row, then presses fire;
	 * with the cursor at 0 and row 3 that is three DOWN presses and FIRE. Each choose sleeps so
	 * the loop thread acts on the key before the cursor is read again.
	 */
	static void row(int row) throws Exception {
		Phone.menu();
		while (Phone.screen.cursor > row)
			Phone.choose(Phone.code(Canvas.UP));
		while (Phone.screen.cursor < row)
			Phone.choose(Phone.code(Canvas.DOWN));
		Phone.choose(Phone.code(Canvas.FIRE));
	}

	/**
	 * A page counts as slid in once its state is reached and its timer is back at 0.
	 */
	static void page(int state) throws Exception {
		Phone.await("page " + state, () -> Phone.screen.state == state && Phone.screen.timer == 0);
	}

	@Test
	public void mainMenuMovesTheHighlightAndChooses() throws Exception {
		Phone.menu();
		// Eight presses are more than the six rows, so the highlight is expected to stop at row 0
		// going up and at row 5 going down, not wrap.
		for (int i = 0; i < 8; i++)
			Phone.choose(Phone.code(Canvas.UP));
		assertEquals(0, Phone.screen.cursor);
		for (int i = 0; i < 8; i++)
			Phone.choose(Phone.code(Canvas.DOWN));
		assertEquals(5, Phone.screen.cursor);
		Phone.choose(Phone.code(Canvas.UP));
		Phone.choose(Phone.code(Canvas.UP));
		Phone.choose(Phone.code(Canvas.UP));
		assertEquals(2, Phone.screen.cursor);
		// On row 2 the left soft key opens the same page, state 2, as fire would; the right soft
		// key then leaves it.
		Phone.choose(LEFT_SOFT);
		page(2);
		Phone.choose(RIGHT_SOFT);
		row(3);
		page(3);
		Phone.choose(RIGHT_SOFT);
	}

	@Test
	public void soundRowSwapsLabelMusicAndSavedSetting() throws Exception {
		Phone.menu();
		// Sound state 0 is playing; choosing row 1 turns sound off, changing that row's label id
		// to 3 and stopping the music.
		assertTrue(Phone.game.soundOn);
		assertEquals(0, Phone.screen.sound.getState());
		row(1);
		// menuIds is read once by reflection, and the second row(1) is checked through this same
		// array.
		int[] labels = (int[]) Phone.field(Phone.screen, "menuIds");
		assertEquals(3, labels[1]);
		assertTrue(Phone.screen.sound.getState() != 0);
		// soundOn is forced true before loadSettings, so the false that follows can only come from
		// the saved record.
		Phone.game.soundOn = true;
		Phone.game.loadSettings();
		assertFalse(Phone.game.soundOn);
		row(1);
		assertEquals(4, labels[1]);
		assertEquals(0, Phone.screen.sound.getState());
	}

	@Test
	public void statisticsShowTimeCountsAndProgressThenGoBack() throws Exception {
		Phone.game.resetSettings();
		// stats[0] holds seconds: 3725 is 1 hour, 2 minutes and 5 seconds, shown as 1:02:05;
		// stats[8] appears as DEATHS and stats[16] as the PROGRESS percentage.
		Phone.game.stats[0] = 3725;
		Phone.game.stats[8] = 7;
		Phone.game.stats[16] = 45;
		row(2);
		page(2);
		String page = Phone.page();
		// Page lines are joined by '|', and a lone space is a spacer line.
		assertTrue(page, page.startsWith("TIME PLAYED|1:02:05| |STAGE|STARTS|0| |"));
		assertTrue(page, page.contains("|DEATHS|7|"));
		assertTrue(page, page.endsWith("|PROGRESS|45%"));
		// Down, down, up leaving the scroll at 1 shows that each press moves the page by one line.
		Phone.choose(Phone.code(Canvas.DOWN));
		Phone.choose(Phone.code(Canvas.DOWN));
		Phone.choose(Phone.code(Canvas.UP));
		assertEquals(1, Phone.field(Phone.screen, "scroll"));
		Phone.choose(RIGHT_SOFT);
		assertEquals(1, Phone.screen.state);
	}

	@Test
	public void helpShowsHeadingTextAndImageLinesAndScrolls() throws Exception {
		row(3);
		page(3);
		String page = Phone.page();
		assertTrue(page, page.startsWith("HOW TO PLAY| |LEFT AND|RIGHT WALK."));
		assertTrue(page, page.contains("|[0]THIS IS YOU.|"));
		// A hundred presses are more than the help page has lines, so the scroll is expected to
		// stop at the line count minus 6.
		for (int i = 0; i < 100; i++)
			Phone.key(Phone.code(Canvas.DOWN));
		assertEquals(Phone.screen.messages.size() - 6, Phone.field(Phone.screen, "scroll"));
		Phone.choose(RIGHT_SOFT);
		assertEquals(1, Phone.screen.state);
	}

	@Test
	public void aboutShowsVersionAndNoLicensee() throws Exception {
		row(4);
		page(4);
		// Line joins and spacer lines become single spaces, so the text can be matched as running
		// sentences.
		String page = Phone.page().replace("|", " ").replace("  ", " ");
		assertTrue(page, page.startsWith("VERSION (1.0.0) A SMALL PLATFORM GAME"));
		assertTrue(page, page.endsWith("GET OUT. NOT LICENSED TO ANYONE."));
		Phone.choose(RIGHT_SOFT);
	}

	@Test
	public void stageSelectLocksStagesPastTheHighestReached() throws Exception {
		// stats[17] is the highest stage reached; with 2, stages after the second are locked.
		Phone.game.stats[17] = 2;
		row(0);
		page(6);
		assertEquals(0, Phone.screen.cursor);
		for (int i = 0; i < 5; i++)
			Phone.choose(Phone.code(Canvas.DOWN));
		assertEquals(2, Phone.screen.page);
		// After five DOWN presses the page field is 2, and fire there leaves the screen in state
		// 6.
		Phone.choose(Phone.code(Canvas.FIRE));
		assertEquals("a locked stage can't be chosen", 6, Phone.screen.state);
		Phone.choose(RIGHT_SOFT);
		assertEquals(1, Phone.screen.state);
		row(0);
		// Back on the select page, one DOWN from the first stage and fire opens the intro, state
		// 7, for stage 2.
		Phone.choose(Phone.code(Canvas.DOWN));
		Phone.choose(Phone.code(Canvas.FIRE));
		assertEquals(7, Phone.screen.state);
		assertEquals(2, StageScreen.stage);
	}

	@Test
	public void stageIntroShowsNameTextAndHintThenAnyKeyStarts() throws Exception {
		row(0);
		page(6);
		Phone.choose(Phone.code(Canvas.FIRE));
		// The intro's timer going negative marks its text and hint image as laid out.
		Phone.await("the intro", () -> Phone.screen.timer < 0);
		assertEquals(7, Phone.screen.state);
		assertTrue(Phone.page(), Phone.page().startsWith("STAGE 1: FIND THE|FOUR KEY PIECES,|"));
		assertNotNull(Phone.screen.hintImage);
		// Stops the loop thread so the key and the next frame run here; any key, LEFT in this
		// case, moves to state 5, and the first frame loads the tileset and the map.
		Phone.manual();
		Phone.key(Phone.code(Canvas.LEFT));
		assertEquals(5, Phone.screen.state);
		Phone.frames(1);
		assertNotNull(Phone.screen.tileset);
		assertNotNull(Phone.screen.tiles);
	}

	/** Stage 1 played through: walk, ladder past the walker, platform over the hazard pit, gate, keys and exit. */
	@Test
	public void playStageOneThrough() throws Exception {
		Phone.play(1);
		Patroller platform = (Patroller) Phone.object(3, 0);
		ItemObject walker = (ItemObject) Phone.object(5, 0);
		// Right 191 is where the wall stops the player, above the ladder; the player then climbs
		// down until standing one pixel above the walker's top.
		walkUntil(Canvas.RIGHT, () -> Phone.player().right == 191);
		walkUntil(Canvas.DOWN, () -> Phone.player().bottom == walker.top - 1);
		// Hangs on the ladder above the walker until it has passed under on its way to the wall
		// and the platform is coming back to the near edge of the pit.
		waitUntil(() -> walker.animFrame < 8 && walker.right < Phone.player().left && platform.direction == 1 && platform.left > 210 && platform.left < 220);
		// The player waits at the near edge of the pit until the platform's left is 208, steps on
		// at left 211, and rides it until its left reaches 224, where the rectangle check confirms
		// the feet are on it.
		walkUntil(Canvas.DOWN, () -> Phone.player().bottom == 159);
		walkUntil(Canvas.RIGHT, () -> Phone.player().right >= 200);
		waitUntil(() -> platform.left == 208);
		walkUntil(Canvas.RIGHT, () -> Phone.player().left >= 211);
		waitUntil(() -> platform.left == 224);
		assertTrue(platform.intersects(new Rect(Phone.player().left, 160, Phone.player().right, 161)));
		walkUntil(Canvas.RIGHT, () -> Phone.screen.passed);
		// Lives of 4 are the three Phone.play sets plus one from the life item picked up on the
		// way.
		assertEquals(4, Phone.screen.collected);
		assertEquals(4, StageScreen.lives);
		assertNull("the gate is open", Phone.object(4, 0));
		waitUntil(() -> Phone.screen.state == 8);
		assertEquals(2, StageScreen.stage);
	}

	static void walkUntil(int key, Phone.Condition done) throws Exception {
		Phone.hold(key, true);
		waitUntil(done);
		Phone.hold(key, false);
	}

	static void waitUntil(Phone.Condition done) throws Exception {
		// Runs at most 300 frames, stopping as soon as the condition holds; the failure message
		// gives the player's left and bottom where it got stuck.
		for (int i = 0; i < 300 && !done.holds(); i++)
			Phone.frames(1);
		assertTrue("stuck at " + Phone.player().left + "," + Phone.player().bottom, done.holds());
	}

	@Test
	public void softKeysPauseResumeAndGiveUp() throws Exception {
		Phone.play(2);
		// The left soft key toggles pause, and hideNotify pauses as well; the right soft key while
		// paused gives up, and two frames later the stage has ended with endState 1.
		Phone.key(LEFT_SOFT);
		assertTrue(Phone.screen.paused);
		Phone.key(LEFT_SOFT);
		assertFalse(Phone.screen.paused);
		Phone.screen.hideNotify();
		assertTrue(Phone.screen.paused);
		Phone.key(RIGHT_SOFT);
		Phone.frames(2);
		assertEquals(8, Phone.screen.state);
		assertEquals(1, Phone.screen.endState);
		assertEquals(1, Phone.game.stats[4]);
	}

	@Test
	public void stageEndLeadsToBonusThenNextIntroAndTheWinToTheMenu() throws Exception {
		// With 1 as the highest stage reached, passing stage 1 raises it to 2 and progress to 9,
		// and the left soft key leads to stage 2's intro.
		Phone.game.stats[17] = 1;
		Phone.pass(1);
		assertEquals(3, Phone.screen.endState);
		assertEquals(2, Phone.game.stats[17]);
		assertEquals(9, Phone.game.stats[16]);
		Phone.key(LEFT_SOFT);
		assertEquals(7, Phone.screen.state);
		assertEquals(2, StageScreen.stage);
		// Passing stage 11 gives endState 2 and progress 100, and the left soft key then returns
		// to the menu.
		Phone.pass(11);
		assertEquals(2, Phone.screen.endState);
		assertEquals(100, Phone.game.stats[16]);
		Phone.key(LEFT_SOFT);
		assertEquals(1, Phone.screen.state);
	}

	@Test
	public void progressIsSavedInTheRecordStoreAndReadAtTheNextStart() throws Exception {
		Phone.game.stats[17] = 1;
		Phone.pass(1);
		RecordStore store = RecordStore.openRecordStore("BP17", false);
		String saved = new String(store.getRecord(1));
		store.closeRecordStore();
		// The record's last two lines are progress 9 and highest stage 2; resetting and loading
		// again brings both back.
		assertTrue(saved, saved.endsWith("\n9\n2\n"));
		Phone.game.resetSettings();
		Phone.game.loadSettings();
		assertEquals(2, Phone.game.stats[17]);
		assertEquals(1, Phone.game.stats[3]);
	}
}
