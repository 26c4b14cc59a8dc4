/*
 * Starts the emulator on the Main MIDlet, polls every 100 ms, at most 50 times, for the display's
 * current screen, and requires a List of exactly two entries: Hugo, then Ben 10.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class MainTest {
	@Test
	public void mainShowsTheListOfGames() throws Exception {
		Headless.main(new String[] { "Main" });
		Displayable current = null;
		for (int i = 0; i < 50 && current == null; i++) {
			Thread.sleep(100);
			current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		}
		assertTrue(current instanceof List);
		List games = (List) current;
		assertEquals(2, games.size());
		assertEquals("Hugo", games.getString(0));
		assertEquals("Ben 10", games.getString(1));
	}
}
