/*
 * Checks the stage objects frame by frame on loaded stages with the loop thread stopped, finding
 * each object through Phone.object by slot and, in slot 1, by kind. settings starts the MIDlet and
 * resets the saved stats before each test. release lets go of LEFT and RIGHT after each test,
 * since a failed assertion can leave a key held. touch puts the player's feet inside an object and
 * runs one frame so the game handles the contact.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Key pieces and the exit, switches and gates, the platform, items, the walker and the stage's end. */
public class ObjectsTest {
	@Before
	public void settings() throws Exception {
		Phone.start();
		Phone.game.resetSettings();
	}

	@After
	public void release() {
		Phone.hold(Canvas.LEFT, false);
		Phone.hold(Canvas.RIGHT, false);
	}

	static void touch(Panel object) {
		// x is two pixels inside the object's left edge and the bottom is one above its bottom
		// edge, so the player's rectangle overlaps the object.
		Phone.place(object.left + 2, object.bottom - 1);
		Phone.frames(1);
	}

	@Test
	public void fourKeyPiecesFillThePanelAndOpenTheExit() throws Exception {
		Phone.play(1);
		Ornament exit = (Ornament) Phone.object(2, 0);
		// At x 320 the nearest slot 2 gate is the exit until all the pieces are in.
		Phone.place(320, 159);
		assertSame(exit, Phone.screen.findNearestGate(Phone.player(), 2));
		// Kinds 2 to 5 are the four pieces: each touch raises collected by one, puts kind-2 in
		// slotValues[kind-2] and counts stats[kind+8], so stats[10] through stats[13].
		for (int kind = 2; kind <= 5; kind++) {
			assertFalse(exit.hidden);
			touch(Phone.object(1, kind));
			assertEquals(kind - 1, Phone.screen.collected);
			assertEquals(kind - 2, StageScreen.slotValues[kind - 2]);
			assertEquals(1, Phone.game.stats[kind + 8]);
		}
		assertTrue(Phone.page(), Phone.page().replace('|', ' ').contains("ALL PIECES FOUND!"));
		// With all four in, the exit is hidden and no longer found as a gate, and walking right
		// for five frames passes the stage.
		assertTrue(exit.hidden);
		Phone.place(320, 159);
		assertNull(Phone.screen.findNearestGate(Phone.player(), 2));
		Phone.hold(Canvas.RIGHT, true);
		Phone.frames(5);
		assertTrue(Phone.screen.passed);
	}

	@Test
	public void keyPieceNamesTheLatestPieceAndBossStagesHaveTheirOwn() throws Exception {
		Phone.play(1);
		// Keeps stage 1's tileset to compare with stage 4's.
		short[] tiles = Phone.screen.tileset;
		touch(Phone.object(1, 3));
		assertTrue(Phone.page(), Phone.page().replace('|', ' ').contains("THE TOP RIGHT PIECE"));
		Phone.play(4);
		// Stage 4 brings a different tileset and counts stats[5]; its piece of kind 3 names a seal
		// and leaves stats[11], counted on stage 1, at 1.
		assertFalse(java.util.Arrays.equals(tiles, Phone.screen.tileset));
		assertEquals(1, Phone.game.stats[5]);
		touch(Phone.object(1, 3));
		assertTrue(Phone.page(), Phone.page().replace('|', ' ').contains("THE SECOND SEAL"));
		assertEquals("boss pieces are not counted", 1, Phone.game.stats[11]);
	}

	@Test
	public void gateOpensForItsSwitchAndShowsItsMessageOtherwise() throws Exception {
		Phone.play(1);
		Ornament gate = (Ornament) Phone.object(4, 0);
		// Walking right from x 260, the player stops one pixel left of the gate, and the message
		// names the purple switch for gate color 1.
		Phone.place(260, 159);
		Phone.hold(Canvas.RIGHT, true);
		Phone.frames(10);
		assertTrue(Phone.screen.objects.contains(gate));
		assertEquals(gate.left - 1, Phone.player().right);
		assertTrue(Phone.page(), Phone.page().replace('|', ' ').contains("THE PURPLE SWITCH"));
		Phone.hold(Canvas.RIGHT, false);
		Bouncer aSwitch = (Bouncer) Phone.object(1, 1);
		touch(aSwitch);
		assertTrue(aSwitch.launched);
		assertEquals(1, Phone.game.stats[9]);
		// With the gate recolored to 2, the message names another switch and the gate stays; back
		// at color 1, which matches the launched switch, the gate and the switch are gone within
		// three frames.
		gate.color = 2;
		Phone.place(260, 159);
		Phone.hold(Canvas.RIGHT, true);
		Phone.frames(10);
		assertTrue(Phone.page(), Phone.page().replace('|', ' ').contains("THE YELLOW SWITCH"));
		assertTrue("a wrong switch leaves the gate shut", Phone.screen.objects.contains(gate));
		gate.color = 1;
		Phone.frames(3);
		assertFalse(Phone.screen.objects.contains(gate));
		assertFalse(Phone.screen.objects.contains(aSwitch));
	}

	@Test
	public void walkingLeftIntoTheClosedExitStopsThePlayer() throws Exception {
		Phone.play(1);
		Ornament exit = (Ornament) Phone.object(2, 0);
		// Moves the exit to x 240..272 and removes the gate, so walking left from x 290 meets the
		// exit first; the text is set to string 117 beforehand, so any gate message would have
		// replaced it.
		exit.setBounds(240, 128, 272, 160);
		Phone.screen.removeObject(Phone.object(4, 0));
		Phone.screen.selectedGate = -1;
		Phone.screen.layoutText(Phone.game.getString(117), true, 89, true, false);
		Phone.place(290, 159);
		Phone.hold(Canvas.LEFT, true);
		Phone.frames(15);
		assertEquals(exit.right + 1, Phone.player().left);
		assertEquals("the exit shows no gate message", "PRESS ANY KEY", Phone.page());
	}

	@Test
	public void platformPausesReversesAndCarriesThePlayer() throws Exception {
		Phone.play(1);
		Patroller platform = (Patroller) Phone.object(3, 0);
		// Records the platform's left over sixty frames: the largest value is expected to be 224,
		// held three frames after it is first reached and lower again by the last frame.
		int[] lefts = new int[60];
		for (int i = 0; i < lefts.length; i++) {
			Phone.frames(1);
			lefts[i] = platform.left;
		}
		int max = 0, turn = 0;
		for (int i = 0; i < lefts.length; i++)
			if (lefts[i] > max) {
				max = lefts[i];
				turn = i;
			}
		assertEquals(224, max);
		assertEquals("pauses at the end", 224, lefts[turn + 3]);
		assertTrue("comes back", lefts[lefts.length - 1] < 224);
		// The player stands on the platform's top; over eight more frames both the distance to its
		// left and the feet one pixel above its top stay the same.
		Phone.place(platform.left + 2, platform.top - 1);
		Phone.frames(1);
		int offset = Phone.player().left - platform.left;
		Phone.frames(8);
		assertEquals(offset, Phone.player().left - platform.left);
		assertEquals(platform.top - 1, Phone.player().bottom);
	}

	@Test
	public void itemsRiseAwayAndGiveTheirEffect() throws Exception {
		Phone.play(1);
		// Kind 7 adds a life, so the three from play become four; the item then bounces, its
		// offsetY step growing by one each frame, and leaves the objects within twenty frames.
		Bouncer life = (Bouncer) Phone.object(1, 7);
		touch(life);
		assertEquals(4, StageScreen.lives);
		assertTrue(life.bouncing);
		int before = life.offsetY;
		Phone.frames(1);
		int step = life.offsetY - before;
		Phone.frames(1);
		assertEquals(step + 1, life.offsetY - before - step);
		Phone.frames(20);
		assertFalse(Phone.screen.objects.contains(life));
		// Kind 8 sets the player's speed field to 4 and counts stats[15]; kind 6 counts stats[14]
		// and reverses the keys, so holding LEFT moves the player right.
		touch(Phone.object(1, 8));
		Phone.frames(1);
		assertEquals(4, Phone.field(Phone.player(), "speed"));
		assertEquals(1, Phone.game.stats[15]);
		touch(Phone.object(1, 6));
		assertEquals(1, Phone.game.stats[14]);
		Phone.hold(Canvas.LEFT, true);
		int left = Phone.player().left;
		Phone.frames(2);
		assertTrue("the keys are reversed", Phone.player().left > left);
	}

	@Test
	public void walkerTurnsAtWallsAndEdges() throws Exception {
		Phone.play(1);
		ItemObject walker = (ItemObject) Phone.object(5, 0);
		// Tracks the walker's range and counts its direction changes, taking animFrame 8 and above
		// as facing right; over 120 frames it should turn at least three times between x 145 and
		// 206.
		int min = walker.left, max = walker.right, turns = 0;
		boolean right = walker.animFrame >= 8;
		for (int i = 0; i < 120; i++) {
			Phone.frames(1);
			min = Math.min(min, walker.left);
			max = Math.max(max, walker.right);
			if (right != walker.animFrame >= 8) {
				right = !right;
				turns++;
			}
		}
		assertTrue(turns >= 3);
		assertEquals(145, min);
		assertEquals(206, max);
	}

	@Test
	public void passingAStageReachedBeforeGoesStraightToTheNextIntro() throws Exception {
		// With stage 6 already reached, passing stage 4 goes straight to stage 5's intro: stats[7]
		// is counted, stats[17] stays at 6, and progress stays at 0.
		Phone.game.stats[17] = 6;
		Phone.pass(4);
		assertEquals(7, Phone.screen.state);
		assertEquals(5, StageScreen.stage);
		assertEquals(1, Phone.game.stats[7]);
		assertEquals(6, Phone.game.stats[17]);
		assertEquals(0, Phone.game.stats[16]);
	}

	@Test
	public void losingAllLivesOnABossStageShowsTheLossAndStartsOverAtStageOne() throws Exception {
		// Lives set to 0 on stage 8 end it within two frames with endState 1, count stats[6] and
		// set the stage back to 1; the left soft key, -6, then returns to state 1.
		Phone.play(8);
		StageScreen.lives = 0;
		Phone.frames(2);
		assertEquals(1, Phone.screen.endState);
		assertEquals(1, Phone.game.stats[6]);
		assertEquals(1, StageScreen.stage);
		Phone.key(-6);
		assertEquals(1, Phone.screen.state);
	}
}
