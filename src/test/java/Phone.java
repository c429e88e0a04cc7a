import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet from its jar and JAD in MicroEmulator's headless mode, as the phone starts it,
 * and drives its screen through the key methods.
 */
public class Phone {
	static Game game;
	static StageScreen screen;
	static boolean looping = true;
	static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+,-./:;(=)!\"%&?@' ";

	static synchronized void start() throws Exception {
		if (game != null)
			return;
		Headless.main(new String[] { "--appclassloader", "system", "Game", "--propertiesjad", "target/Game.jad" });
		await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Game
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
		game = (Game) MIDletBridge.getCurrentMIDlet();
		screen = (StageScreen) Display.getDisplay(game).getCurrent();
	}

	/** Waits up to ten seconds for the loop thread to bring the condition about. */
	static void await(String what, Condition condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			if (condition.holds())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** The main menu, entered and slid in, with the loop thread running. */
	static void menu() throws Exception {
		start();
		if (screen.state == 2 || screen.state == 3 || screen.state == 4 || screen.state == 6)
			key(-7);
		else if (screen.state > 1)
			manual();
		if (!looping) {
			screen.start();
			looping = true;
		}
		await("the main menu", () -> screen.state == 1 && screen.timer == 0);
	}

	/** Presses and releases a key, then lets the loop thread act on it. */
	static void choose(int keyCode) throws Exception {
		key(keyCode);
		Thread.sleep(120);
	}

	static void key(int keyCode) {
		screen.keyPressed(keyCode);
		screen.keyReleased(keyCode);
	}

	static int code(int gameAction) {
		return screen.getKeyCode(gameAction);
	}

	static void hold(int gameAction, boolean down) {
		if (down)
			screen.keyPressed(code(gameAction));
		else
			screen.keyReleased(code(gameAction));
	}

	/** Stops the loop thread, so that a test runs the frames itself. */
	static void manual() throws Exception {
		start();
		if (looping) {
			screen.stop();
			looping = false;
			await("the loop thread to end", () -> {
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
					for (StackTraceElement frame : stack)
						if (frame.getClassName().equals("BaseScreen") && frame.getMethodName().equals("run"))
							return false;
				return true;
			});
		}
	}

	/** Enters the play state of a stage, loads it as its first frame does and lets the panel slide in. */
	static void play(int stage) throws Exception {
		manual();
		StageScreen.stage = stage;
		StageScreen.lives = 3;
		PlayerActor.deathTimer = -1;
		screen.state = 5;
		screen.timer = 0;
		frames(26);
	}

	/** Plays a stage to its end: all four pieces taken, the player walks into the exit. */
	static void pass(int stage) throws Exception {
		play(stage);
		screen.collected = 4;
		screen.openGate();
		place(330, 159);
		frames(60);
	}

	/** Runs frames as the loop thread does: a tick, then a paint (headless, nothing else paints). */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			screen.tick();
			paint();
		}
	}

	static PlayerActor player() {
		return (PlayerActor) screen.objects.lastElement();
	}

	/** The first object of the slot; in slot 1, of the kind. */
	static Panel object(int slot, int kind) {
		for (int i = 0; i < screen.objects.size(); i++) {
			Panel panel = (Panel) screen.objects.elementAt(i);
			if (panel.slot == slot && (slot != 1 || ((Bouncer) panel).kind == kind))
				return panel;
		}
		return null;
	}

	/** Puts the player with its feet (inclusive bottom edge) at x, bottom. */
	static void place(int x, int bottom) {
		player().setBounds(x, bottom - 23, x + 11, bottom);
	}

	static Image paint() {
		Image image = Image.createImage(128, 128);
		screen.paint(image.getGraphics());
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] argb = new int[1];
		image.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0] & 0xffffff;
	}

	/** The text of glyph codes; an image line shows as its id in brackets. */
	static String text(byte[] codes) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; codes[i] != -1; i++)
			text.append(codes[i] == -2 ? "[" + codes[++i] + "]" : "" + GLYPHS.charAt(codes[i]));
		return text.toString();
	}

	/** The laid out lines of the current page, joined by '|'. */
	static String page() {
		StringBuffer page = new StringBuffer();
		for (int i = 0; i < screen.messages.size(); i++)
			page.append(i > 0 ? "|" : "").append(text((byte[]) screen.messages.elementAt(i)));
		return page.toString();
	}

	/** A private field of the owner's class or of one it extends. */
	static Object field(Object owner, String name) throws Exception {
		for (Class type = owner.getClass();; type = type.getSuperclass())
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				if (type.getSuperclass() == null)
					throw e;
			}
	}
}
