/*
 * Checks the stage end without payment: an early save is overwritten by the stage-clear save of
 * level 6. Sending then fails on the offer screen (104), and the test returns to the offer (99)
 * and leaves it for the title.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StageTest {
	/** From play at the last level of stage 1, one clear reaches the stage-clear screen. */
	static void clearStage(int level, int goal) throws Exception {
		// Sets the level and its goal, puts the score 30 short, and fires one shot into a pair of
		// colour 0, so the three-bubble clear reaches the goal exactly.
		Phone.set("level", new Integer(level));
		Phone.set("levelScoreGoal", new Integer(goal));
		Phone.set("score", new Integer(goal - 30));
		Phone.arrange(0, new int[] {0, 150, 30, 0, 170, 30});
		Phone.fire();
	}

	@Test
	public void stageClearOverwritesTheSaveThenTheOfferFailsToSendAndReturnsToTheTitle()
			throws Exception {
		Phone.title(0);
		Phone.open(0);
		Phone.walkToPlay(6);
		// Saves through menu entry 3 at the start and dismisses the notice; the right soft key
		// then closes the menu back to play.
		SaveTest.menu(3);
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(6, Phone.num("screen"));

		clearStage(5, 1200);
		assertEquals(9, Phone.num("screen"));
		assertEquals(6, Phone.num("level"));
		Phone.press(Phone.FIRE);
		assertEquals(19, Phone.num("screen"));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(Boolean.TRUE, Phone.get("saveOk"));
		assertEquals(6, Phone.num("savedLevel"));
		Phone.press(Phone.FIRE);

		Phone.walkToPlay(99);
		Phone.press(Phone.SOFT_LEFT);
		// Screen 104 follows a failed send; the left soft key goes back to the offer (99), and the
		// right soft key leaves it for the title with no sub-menu open.
		Phone.waitFor("screen", 104);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(99, Phone.num("screen"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(3, Phone.num("screen"));
		assertEquals(-1, Phone.num("subMenuState"));
	}
}
