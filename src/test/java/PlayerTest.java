/*
 * Checks the player's movement on stage 1 frame by frame, with each test loading the stage fresh
 * through Phone.play and holding keys by game action. bottoms records the player's bottom edge
 * after each of a given number of frames. release lets go of all four direction keys after each
 * test, and the walker test reuses JobsTest's walkUntil and waitUntil.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The player's fall, walk, wall stop, ladder and deaths, frame by frame on stage 1. */
public class PlayerTest {
	PlayerActor player;

	@Before
	public void stage() throws Exception {
		Phone.play(1);
		player = Phone.player();
	}

	@After
	public void release() {
		for (int key : new int[] { Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN })
			Phone.hold(key, false);
	}

	int[] bottoms(int frames) {
		int[] bottoms = new int[frames];
		for (int i = 0; i < frames; i++) {
			Phone.frames(1);
			bottoms[i] = player.bottom;
		}
		return bottoms;
	}

	@Test
	public void fallGrowsFourEightTenAndLandsOnTheFloor() {
		// Dropped from bottom 40, the player falls 4, then 8, then 10 per frame (44, 52, 62, 72)
		// and rests at 95, still there three frames later.
		Phone.place(60, 40);
		int[] bottoms = bottoms(8);
		assertEquals(44, bottoms[0]);
		assertEquals(52, bottoms[1]);
		assertEquals(62, bottoms[2]);
		assertEquals(72, bottoms[3]);
		assertEquals(95, bottoms[7]);
		assertEquals(95, bottoms(3)[2]);
	}

	@Test
	public void walkAcceleratesStopsOnReleaseAndAtAWall() {
		Phone.place(20, 95);
		Phone.hold(Canvas.RIGHT, true);
		int[] steps = new int[7];
		// Each step is the left edge's change over one frame: 1, 2, then 3, reaching 4 on the
		// seventh held frame.
		for (int i = 0, left = player.left; i < steps.length; left = player.left, i++) {
			Phone.frames(1);
			steps[i] = player.left - left;
		}
		assertArrayEquals(new int[] { 1, 2, 3, 3, 3, 3, 4 }, steps);
		Phone.hold(Canvas.RIGHT, false);
		int left = player.left;
		// Release stops the player at once; held for 60 frames, the player ends against the walls
		// at right 191 and at left 16.
		Phone.frames(3);
		assertEquals(left, player.left);
		Phone.hold(Canvas.RIGHT, true);
		Phone.frames(60);
		assertEquals(191, player.right);
		Phone.hold(Canvas.RIGHT, false);
		Phone.hold(Canvas.LEFT, true);
		Phone.frames(60);
		assertEquals(16, player.left);
	}

	@Test
	public void ladderTakesThePlayerDownCentredAndBackUp() {
		// Removes the walker so it cannot meet the player on the ladder; DOWN at x 180 centres the
		// player to left 179 and moves the feet down 2.
		Phone.screen.removeObject(Phone.object(5, 0));
		Phone.place(180, 95);
		Phone.hold(Canvas.DOWN, true);
		Phone.frames(1);
		assertEquals(179, player.left);
		assertEquals(97, player.bottom);
		Phone.frames(40);
		assertEquals(159, player.bottom);
		Phone.hold(Canvas.DOWN, false);
		Phone.frames(2);
		assertEquals(159, player.bottom);
		// UP for part of the way and then release leaves the player hanging between 95 and 159,
		// and going on up ends at 95.
		Phone.hold(Canvas.UP, true);
		Phone.frames(10);
		assertTrue(player.bottom < 159 && player.bottom > 95);
		Phone.hold(Canvas.UP, false);
		Phone.frames(2);
		assertTrue("hangs on the ladder", player.bottom < 159 && player.bottom > 95);
		Phone.hold(Canvas.UP, true);
		Phone.frames(40);
		Phone.hold(Canvas.UP, false);
		Phone.frames(3);
		assertEquals(95, player.bottom);
	}

	@Test
	public void hazardKillsBlinksAndRespawnsWhileLivesLast() throws Exception {
		// Removes the platform so the player dropped at x 212 falls into the pit: bottom 175 after
		// four frames, and the fifth starts the death timer at 40 and counts a death in stats[8].
		Phone.screen.removeObject(Phone.object(3, 0));
		Phone.place(212, 150);
		Phone.frames(4);
		assertEquals(175, player.bottom);
		Phone.frames(1);
		assertEquals(40, PlayerActor.deathTimer);
		assertEquals(1, Phone.game.stats[8]);
		boolean blinked = false;
		// Runs frames until the timer runs out, noting any frame where the player's visible field
		// is false; one frame later lives have gone from 3 to 2 and the player is back at
		// spawnPoint.
		while (PlayerActor.deathTimer > 0) {
			Phone.frames(1);
			blinked |= !((Boolean) Phone.field(player, "visible")).booleanValue();
		}
		assertTrue(blinked);
		Phone.frames(1);
		assertEquals(2, StageScreen.lives);
		assertEquals(PlayerActor.spawnPoint.left, player.left);
		assertEquals(PlayerActor.spawnPoint.bottom, player.bottom);
		// With one life left, a second fall ends the stage within fifty frames in state 8 with
		// endState 1, and lives are back at 3.
		StageScreen.lives = 1;
		Phone.place(212, 150);
		Phone.frames(50);
		assertEquals(8, Phone.screen.state);
		assertEquals(1, Phone.screen.endState);
		assertEquals("the loss screen gives the lives back", 3, StageScreen.lives);
	}

	/** Steps down from the ladder once the walker has passed under it; the walker comes back and reaches the player. */
	@Test
	public void walkerKills() throws Exception {
		// The death timer stays at -1 until the walker comes back and reaches the player standing
		// at bottom 159.
		ItemObject walker = (ItemObject) Phone.object(5, 0);
		Phone.place(180, 95);
		JobsTest.walkUntil(Canvas.DOWN, () -> player.bottom == walker.top - 1);
		JobsTest.waitUntil(() -> walker.animFrame < 8 && walker.right < player.left);
		JobsTest.walkUntil(Canvas.DOWN, () -> player.bottom == 159);
		assertEquals(-1, PlayerActor.deathTimer);
		JobsTest.waitUntil(() -> PlayerActor.deathTimer == 40);
		assertEquals(159, player.bottom);
	}
}
