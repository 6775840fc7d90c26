/*
 * Exercises play on level 1 of a new game: aim limits, shot paths, the flight cap, matching and
 * dropping, score goals, new rows, the music key and losing. The @Before step keeps one game
 * across tests and starts a new one only when the screen is not play (6). Phone.arrange replaces
 * the board in each test, so results do not depend on earlier tests.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest {
	/** A pair of colour 0 at the top, and a colour 1 bubble that hangs from the right one only. */
	private static final int[] PAIR_AND_HANGER = {0, 150, 30, 0, 170, 30, 1, 180, 48};

	@Before
	public void toPlay() throws Exception {
		if (Phone.canvas == null) {
			Phone.title(0);
		}
		if (Phone.num("screen") != 6) {
			Phone.open(0);
			Phone.walkToPlay(6);
			assertEquals(1, Phone.num("level"));
			// A fresh level 1 board holds 29 bubbles.
			assertEquals(29, Phone.list("boardBubbles").length);
		}
	}

	@Test
	public void aimStaysWithinTwentyAndOneHundredSixtyDegrees() throws Exception {
		Phone.hold(Phone.LEFT, 300);
		int angle = Phone.num("aimAngle");
		// Holding LEFT for 300 ms turns the aim past straight up (90) in steps that keep the angle
		// even.
		assertTrue(angle > 90 && angle % 2 == 0);
		assertTrue(Phone.list("aimDots").length > 0);
		// Four seconds of LEFT reaches the 160 limit; eight seconds of RIGHT then crosses over to
		// the 20 limit.
		Phone.hold(Phone.LEFT, 4000);
		assertEquals(160, Phone.num("aimAngle"));
		Phone.hold(Phone.RIGHT, 8000);
		assertEquals(20, Phone.num("aimAngle"));
	}

	@Test
	public void shotsFlyStraightUpOrBounceOffTheWallAndStickToTheTop() throws Exception {
		// On an empty board, a shot aimed straight up lands in the top row at (150, 30).
		Phone.arrange(0, new int[0]);
		Phone.fire();
		Bubble b = (Bubble) Phone.list("boardBubbles")[0];
		assertEquals(150, b.x);
		assertEquals(30, b.y);

		Phone.arrange(0, new int[0]);
		// At 40 degrees the shot ends on side 1 and still settles in the top row, somewhere
		// between x 150 and 280.
		Phone.set("aimAngle", new Integer(40));
		Phone.fire();
		b = (Bubble) Phone.list("boardBubbles")[0];
		assertEquals(1, b.side);
		assertEquals(30, b.y);
		assertTrue(b.x > 150 && b.x < 280);
	}

	@Test
	public void atMostFiveShotsFlyAtOnce() throws Exception {
		Phone.arrange(0, new int[0]);
		Phone.set("aimAngle", new Integer(40));
		// The key-handled wait is capped at 16 × 5 ms, so the six presses come faster than shots
		// land. The flight list still holds only 5.
		for (int i = 0; i < 6; i++) {
			Phone.canvas.keyPressed(Phone.FIRE);
			for (int wait = 0; wait < 16 && Phone.num("lastKey") != 0; wait++) {
				Thread.sleep(5);
			}
		}
		assertEquals(5, Phone.list("flyingBubbles").length);
		Phone.canvas.keyReleased(Phone.FIRE);
		// Releasing FIRE and then Phone.fire() lets every shot land before the next test.
		Phone.fire();
	}

	@Test
	public void groupOfThreeClearsForThirtyAndTheBubbleItHeldFallsForTen() throws Exception {
		Phone.set("score", new Integer(0));
		Phone.arrange(0, PAIR_AND_HANGER);
		Phone.fire();
		// The straight shot lands at x 150 next to the pair, making three of colour 0: 3 × 10 = 30
		// for the clear, plus 10 for the hanger that falls, gives 40 and leaves the board empty.
		assertEquals(0, Phone.list("boardBubbles").length);
		assertEquals(40, Phone.num("score"));
	}

	@Test
	public void aBubbleHeldThroughASecondRowBubbleThatLostItsOwnAnchorStays() throws Exception {
		// After the pair clears, B (200, 48) touches no top-row bubble but hangs from C (220, 48),
		// which touches A (240, 30); D (180, 66) hangs from B alone.
		Phone.set("score", new Integer(0));
		// The three of colour 0 clear for 30, and A, C, B and D all stay, so 4 bubbles remain and
		// no drop points are added.
		Phone.arrange(0, new int[] {0, 150, 30, 0, 170, 30, 1, 240, 30, 2, 200, 48, 3, 220, 48, 4, 180, 66});
		Phone.fire();
		assertEquals(4, Phone.list("boardBubbles").length);
		assertEquals(30, Phone.num("score"));
	}

	@Test
	public void fewerThanThreeOfOneColourStay() throws Exception {
		Phone.set("score", new Integer(0));
		Phone.arrange(0, new int[] {1, 150, 30, 0, 170, 30});
		Phone.fire();
		// The shot touches only one bubble of its colour, so the two bubbles of colour 0 stay
		// beside the colour 1 bubble: 3 in all and no points.
		assertEquals(3, Phone.list("boardBubbles").length);
		assertEquals(0, Phone.num("score"));
	}

	@Test
	public void scoreGoalRaisesTheLevel() throws Exception {
		Phone.set("level", new Integer(1));
		// 1170 plus the 30 of one clear gives 1200, enough to raise level 1 while play stays on
		// screen 6.
		Phone.set("score", new Integer(1170));
		Phone.arrange(0, new int[] {0, 150, 30, 0, 170, 30});
		Phone.fire();
		assertTrue(Phone.num("level") > 1);
		assertEquals(6, Phone.num("screen"));
	}

	@Test
	public void aNewRowComesEveryInterval() throws Exception {
		Phone.arrange(0, new int[] {2, 150, 30});
		// With roundTimer 100 short of its limit, a new row comes within the 500 ms wait. The old
		// bubble moves down to y 48 and is last in the list, after a new top row of 14 or 15.
		Phone.set("roundTimer", new Integer(Phone.num("roundTimerLimit") - 100));
		Thread.sleep(500);
		Object[] board = Phone.list("boardBubbles");
		assertTrue(board.length == 15 || board.length == 16);
		assertEquals(48, ((Bubble) board[board.length - 1]).y);
	}

	@Test
	public void zeroKeyTogglesMusicOn() throws Exception {
		// Key code 48 is '0'; each press flips musicOn, from 1 to 0 and back to 1.
		Phone.press(48);
		assertEquals(0, Phone.num("musicOn"));
		Phone.press(48);
		assertEquals(1, Phone.num("musicOn"));
	}

	@Test
	public void boardAtTheBottomLosesAndConfirmReturnsToTheTitle() throws Exception {
		// A bubble at y 192 is low enough to lose (screen 10); FIRE then returns to the title with
		// the menu active.
		Phone.arrange(0, new int[] {0, 150, 192});
		Phone.waitFor("screen", 10);
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.num("screen"));
		assertEquals(Boolean.TRUE, Phone.get("menuActive"));
	}
}
