/*
 * Checks the exit prompt. Title entry 9 opens screen 13, and the right soft key returns to the
 * title (3). Confirming shows the settings' exit message on screen 110 and ends the game without
 * opening any URL.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ExitTest {
	@Test
	public void exitPromptNoReturnsToTitleYesShowsTheMessageAndEnds() throws Exception {
		Phone.title(0);
		Phone.open(9);
		assertEquals(13, Phone.num("screen"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(3, Phone.num("screen"));

		Phone.press(Phone.FIRE);
		assertEquals(13, Phone.num("screen"));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(110, Phone.num("screen"));
		assertEquals("感谢您的游玩！\n更多精彩游戏，敬请期待。", Phone.get("exitMessage"));
		Phone.press(Phone.SOFT_RIGHT);
		// With null it waits only for the game to end; the next line then checks that no "http:"
		// text reached the host's messages.
		Phone.waitForEnd(null);
		assertEquals(-1, Phone.messages.toString().indexOf("http:"));
	}
}
