/*
 * Checks the in-game menu and the save slot. menu() opens the menu from play with the left soft
 * key (screen 4), moves menuCursor to the entry and confirms it. Across these tests entries 0 to 4
 * resume, show help, set the sound, save and quit.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SaveTest {
	@Before
	public void toTitle() throws Exception {
		if (Phone.canvas == null) {
			// One volume step makes the title play music, so the sound assertions find a player.
			Phone.title(1);
		}
	}

	/** Opens the in-game menu and its entry. */
	static void menu(int entry) throws Exception {
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(4, Phone.num("screen"));
		Phone.pressUntil(Phone.DOWN, "menuCursor", entry);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void inGameMenuResumesHelpsSetsSavesAndGoesBackToTheTitle() throws Exception {
		SoundPlayer sound = BubbleCanvas.sound;
		Phone.open(0);
		Phone.walkToPlay(6);
		// Play uses track 1.
		assertEquals(1, sound.mode);

		menu(0);
		assertEquals(6, Phone.num("screen"));
		menu(1);
		assertEquals(0, Phone.num("subMenuState"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(-1, Phone.num("subMenuState"));

		Phone.pressUntil(Phone.DOWN, "menuCursor", 2);
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.num("subMenuState"));
		// From one step, LEFT drops the volume to 0 and stops the music; RIGHT restarts it on
		// play's track 1, not the title's track.
		Phone.press(Phone.LEFT);
		assertEquals(0, sound.volume);
		assertFalse(sound.playing);
		Phone.press(Phone.RIGHT);
		assertTrue(sound.playing);
		assertEquals(1, sound.mode);
		Phone.press(Phone.FIRE);
		assertEquals(-1, Phone.num("subMenuState"));

		Phone.pressUntil(Phone.DOWN, "menuCursor", 3);
		Phone.press(Phone.FIRE);
		assertEquals(5, Phone.num("subMenuState"));
		// The left soft key confirms the save, setting saveOk and hasSave; FIRE dismisses the
		// notice and clears saveOk.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(Boolean.TRUE, Phone.get("saveOk"));
		assertEquals(Boolean.TRUE, Phone.get("hasSave"));
		Phone.press(Phone.FIRE);
		assertEquals(Boolean.FALSE, Phone.get("saveOk"));

		Phone.pressUntil(Phone.DOWN, "menuCursor", 4);
		Phone.press(Phone.FIRE);
		// Quit asks on screen 12 and the right soft key returns to the menu (4); FIRE reopens the
		// prompt, and the left soft key confirms, reaching the title with track 0.
		assertEquals(12, Phone.num("screen"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(4, Phone.num("screen"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, Phone.num("screen"));
		assertEquals(0, sound.mode);
	}

	@Test
	public void oneKeySavesAndContinueRestoresLevelBoardAndScore() throws Exception {
		Phone.open(0);
		Phone.walkToPlay(6);
		int[] board = {0, 150, 30, 1, 170, 30, 2, 160, 48};
		// Lays out three bubbles with a shot of kind 3 and sets level 3 and score 70; key 49 ('1')
		// then saves straight from play.
		Phone.arrange(3, board);
		Phone.set("level", new Integer(3));
		Phone.set("score", new Integer(70));
		Phone.press(49);
		assertEquals(Boolean.TRUE, Phone.get("hasSave"));

		menu(4);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, Phone.num("screen"));
		// Title entry 1 continues from the save, restoring the level, the score and each bubble's
		// kind and position in the same list order.
		Phone.open(1);
		Phone.walkToPlay(6);
		assertEquals(3, Phone.num("level"));
		assertEquals(70, Phone.num("score"));
		Object[] items = Phone.list("boardBubbles");
		assertEquals(3, items.length);
		for (int i = 0; i < items.length; i++) {
			Bubble b = (Bubble) items[i];
			assertEquals(board[3 * i], b.kind);
			assertEquals(board[3 * i + 1], b.x);
			assertEquals(board[3 * i + 2], b.y);
		}
	}
}
