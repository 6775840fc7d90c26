/*
 * Checks the title screen: cursor order, rising bubble sprites, the about and help sub-menus, and
 * what a pause does to the music. Setup starts the game with one volume step, so the pause test
 * finds a playing player.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TitleTest {
	@Before
	public void toTitle() throws Exception {
		if (Phone.canvas == null) {
			Phone.title(1);
		}
	}

	@Test
	public void cursorVisitsEntriesZeroToFiveAndNine() throws Exception {
		Phone.pressUntil(Phone.UP, "pointerIndex", 0);
		// Going down from 0, the cursor visits 1 to 5, then 9, and wraps to 0; going up wraps from
		// 0 to 9 and then to 5, so 6 to 8 are skipped both ways.
		int[] down = {1, 2, 3, 4, 5, 9, 0};
		for (int i = 0; i < down.length; i++) {
			Phone.press(Phone.DOWN);
			assertEquals(down[i], Phone.num("pointerIndex"));
		}
		Phone.press(Phone.UP);
		assertEquals(9, Phone.num("pointerIndex"));
		Phone.press(Phone.UP);
		assertEquals(5, Phone.num("pointerIndex"));
	}

	@Test
	public void titleBubblesRise() throws Exception {
		// The sprite list can be empty when the title first shows, so the loop waits for one
		// before reading its y.
		while (Phone.list("sprites").length == 0) {
			Thread.sleep(10);
		}
		Sprite sprite = (Sprite) Phone.list("sprites")[0];
		int y = sprite.y;
		Thread.sleep(200);
		// y falls within 200 ms, so the sprite moves up the screen.
		assertTrue(sprite.y < y);
	}

	@Test
	public void aboutShowsTheSettingsAboutText() throws Exception {
		Phone.open(5);
		Phone.waitFor("subMenuState", 2);
		// The about sub-menu (state 2) splits the settings' about text at its line breaks into
		// these three lines.
		assertArrayEquals(new String[] {"应用名称：泡泡龙", "开发商：示例工作室", "版本：V1.0.0"},
				(String[]) Phone.get("aboutLines"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(-1, Phone.num("subMenuState"));
		assertTrue(((Boolean) Phone.get("menuActive")).booleanValue());
	}

	@Test
	public void helpScrollsDownAndBack() throws Exception {
		Phone.open(3);
		Phone.waitFor("subMenuState", 0);
		// One DOWN press scrolls help by 10 pixels, and one UP press scrolls it back to 0.
		Phone.press(Phone.DOWN);
		assertEquals(10, Phone.num("helpScrollY"));
		Phone.press(Phone.UP);
		assertEquals(0, Phone.num("helpScrollY"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(-1, Phone.num("subMenuState"));
	}

	@Test
	public void pauseReleasesTheMusicAndTheRightSoftKeyResumes() throws Exception {
		assertTrue(BubbleCanvas.sound.playing);
		// Calls hideNotify directly, as on a pause: the game shows screen 0 and releases the
		// player. FIRE leaves that screen alone, while the right soft key resumes to the title
		// with track 0 playing.
		Phone.canvas.hideNotify();
		assertEquals(0, Phone.num("screen"));
		assertFalse(BubbleCanvas.sound.playing);
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.num("screen"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(3, Phone.num("screen"));
		assertTrue(BubbleCanvas.sound.playing);
		assertEquals(0, BubbleCanvas.sound.mode);
	}
}
