import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts the game in MicroEmulator's headless host, as the phone starts it, and plays it with
 * keys. The state the game keeps in fields is read by name.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static BubbleCanvas canvas;
	/** What the host has told the user, such as the URLs it was asked to open. */
	static final StringBuffer messages = new StringBuffer();

	/** Starts the host once per JVM and waits for the game's canvas. */
	static synchronized BubbleCanvas start() throws Exception {
		if (canvas == null) {
			Message.addListener(new MessageListener() {
				public void showMessage(int level, String title, String text, Throwable e) {
					messages.append(text).append('\n');
				}
			});
			Headless.main(new String[] {"--resizableDevice", "320", "240", "--rms", "memory",
					"--appclassloader", "system", "MainMIDlet"});
			long end = System.currentTimeMillis() + 20000;
			while (canvas == null && System.currentTimeMillis() < end) {
				if (MainMIDlet.instance != null) {
					canvas = (BubbleCanvas) Display.getDisplay(MainMIDlet.instance).getCurrent();
				}
				Thread.sleep(20);
			}
		}
		return canvas;
	}

	/** Starts the game and passes the intro at the given number of volume steps. */
	static void title(int volumeSteps) throws Exception {
		start();
		waitFor("introFrame", 40);
		for (int i = 0; i < volumeSteps; i++) {
			press(RIGHT);
		}
		press(FIRE);
		waitFor("screen", 3);
	}

	/** Moves the title cursor to the entry and opens it. */
	static void open(int entry) throws Exception {
		pressUntil(DOWN, "pointerIndex", entry);
		press(FIRE);
	}

	/**
	 * Walks from the map loading (screen 15) through the tip, the story and the map with the
	 * stage name, then waits for the screen that follows the fade-in.
	 */
	static void walkToPlay(int playScreen) throws Exception {
		waitFor("screen", 16);
		press(FIRE);
		assertEquals(17, num("screen"));
		pressUntil(FIRE, "screen", 14);
		press(FIRE);
		assertEquals(Boolean.TRUE, get("stageNameShown"));
		press(FIRE);
		waitFor("screen", playScreen);
	}

	/**
	 * Pauses play so that the game thread leaves the board alone, lays the board out from (kind,
	 * x, y) triples, loads a shot of the given kind aimed straight up, and resumes.
	 */
	static void arrange(int shot, int[] board) throws Exception {
		canvas.hideNotify();
		Thread.sleep(100);
		Object[] items = new Object[board.length / 3];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Bubble((byte) board[3 * i], board[3 * i + 1], board[3 * i + 2]);
		}
		((BubbleList) get("boardBubbles")).items = items;
		((Bubble) get("currentBubble")).kind = (byte) shot;
		set("aimAngle", new Integer(90));
		set("roundTimer", new Integer(0));
		press(SOFT_RIGHT);
	}

	/** Fires and waits until no shot is in flight or falling. */
	static void fire() throws Exception {
		press(FIRE);
		long end = System.currentTimeMillis() + 10000;
		while (list("flyingBubbles").length + list("fallingBubbles").length > 0
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Thread.sleep(100);
	}

	static Object[] list(String name) throws Exception {
		return ((BubbleList) get(name)).items;
	}

	/** Waits until the host has ended the game's MIDlet, having asked it to open url. */
	static void waitForEnd(String url) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (MIDletBridge.getCurrentMIDlet() == MainMIDlet.instance
				|| (url != null && messages.toString().indexOf(url) == -1)) {
			if (System.currentTimeMillis() > end) {
				fail("the game did not end, or did not open " + url + ": " + messages);
			}
			Thread.sleep(10);
		}
	}

	/** Presses a key and releases it once the game has handled it (or after a second). */
	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		long end = System.currentTimeMillis() + 1000;
		while (num("lastKey") != 0 && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		canvas.keyReleased(key);
		Thread.sleep(60);
	}

	static void hold(int key, long millis) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(millis);
		canvas.keyReleased(key);
		Thread.sleep(60);
	}

	static Object get(String name) throws Exception {
		return field(name).get(canvas);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(canvas, value);
	}

	private static Field field(String name) throws Exception {
		Field f = BubbleCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Waits until the numeric field holds the value. */
	static void waitFor(String name, int value) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (num(name) != value) {
			if (System.currentTimeMillis() > end) {
				assertEquals(name, value, num(name));
			}
			Thread.sleep(10);
		}
	}

	/** Presses the key until the numeric field holds the value. */
	static void pressUntil(int key, String name, int value) throws Exception {
		for (int i = 0; i < 30 && num(name) != value; i++) {
			press(key);
		}
		assertEquals(name, value, num(name));
	}

	private Phone() {
	}
}
