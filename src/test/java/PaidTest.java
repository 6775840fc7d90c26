/*
 * With the SMS centre set to accept, plays the paid path through to the end. It clears stage 1 and
 * saves, then pays on the offer screen 99 until screen 103 unlocks play. It clears the next stage
 * without saving, and finally reaches the final screen 18 and returns to the title.
 */
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import static org.junit.Assert.assertEquals;

public class PaidTest {
	@Test
	public void paidOfferPlaysOnThroughLaterStagesToTheFinalScreen() throws Exception {
		Connection.accept = true;
		Phone.title(0);
		Phone.open(0);
		Phone.walkToPlay(6);
		StageTest.clearStage(5, 1200);
		assertEquals(9, Phone.num("screen"));
		Phone.press(Phone.FIRE);
		assertEquals(Boolean.TRUE, Phone.get("saveOk"));
		assertEquals(Boolean.TRUE, Phone.get("hasSave"));
		Phone.press(Phone.FIRE);

		Phone.walkToPlay(99);
		ButtonItem open = (ButtonItem) Phone.get("openButton");
		// On the first two presses the offer stays on screen 99 with first at 0 and then 1; the
		// third press reaches screen 103.
		int[] paid = {0, 1};
		for (int i = 0; i < paid.length; i++) {
			Phone.press(Phone.SOFT_LEFT);
			Phone.waitFor("smsStatus", 0);
			assertEquals(99, Phone.num("screen"));
			assertEquals(1, Phone.num("smsModel"));
			assertEquals(paid[i], open.first);
		}
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("screen", 103);
		Phone.press(Phone.FIRE);
		assertEquals(6, Phone.num("screen"));

		StageTest.clearStage(10, 1500);
		assertEquals(9, Phone.num("screen"));
		// The right soft key on the stage-clear screen skips saving, so the saved level stays 6
		// while play goes on at level 11.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(6, Phone.num("savedLevel"));
		Phone.walkToPlay(6);
		assertEquals(11, Phone.num("level"));

		StageTest.clearStage(40, 5000);
		assertEquals(18, Phone.num("screen"));
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.num("screen"));
		assertEquals(Boolean.TRUE, Phone.get("menuActive"));
	}
}
