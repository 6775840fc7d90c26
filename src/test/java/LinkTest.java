/*
 * Checks that title entry 2 makes the host open the settings' exit URL and then end the game's
 * MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertSame;

public class LinkTest {
	@Test
	public void linkEntryOpensTheExitUrlAndEndsTheGame() throws Exception {
		Phone.title(0);
		// Confirms the host is running this MIDlet before the link, so waitForEnd can see it
		// change.
		assertSame(MainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
		Phone.open(2);
		Phone.waitForEnd("http://localhost/");
	}
}
