/*
 * Checks the intro: the logo is cached and music starts silent. Each RIGHT press raises the volume
 * by 20 and the first one starts track 0. Six LEFT presses bring the volume back to 0 and stop the
 * player.
 */
import java.util.Hashtable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IntroTest {
	@Test
	public void introShowsLogoThenVolumeScreenWhoseMusicFollowsTheBar() throws Exception {
		Phone.start();
		assertEquals(1, Phone.num("screen"));
		Phone.waitFor("introFrame", 40);
		assertTrue(((Hashtable) Phone.get("imageCache")).containsKey("/logo1"));
		SoundPlayer sound = BubbleCanvas.sound;
		assertEquals(0, sound.volume);
		assertFalse(sound.playing);

		Phone.press(Phone.RIGHT);
		assertEquals(20, sound.volume);
		assertTrue(sound.playing);
		assertEquals(0, sound.mode);
		// 20 plus five more steps of 20 gives 100, the value the next assertion expects.
		for (int i = 0; i < 5; i++) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals(100, sound.volume);

		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.LEFT);
		}
		assertEquals(0, sound.volume);
		assertFalse(sound.playing);

		// FIRE leaves the volume screen for the title, screen 3.
		Phone.press(Phone.FIRE);
		Phone.waitFor("screen", 3);
	}
}
