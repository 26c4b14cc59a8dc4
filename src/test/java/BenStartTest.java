import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The first start of Ben 10 from Main, then a restart, then logo, title and the menu with its music. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BenStartTest extends BenRun {
	/**
	 * Name order runs first, logo, restart, and each test goes on with the emulator the first one
	 * started.
	 */
	@Test
	public void firstStartAsksLanguageThenSound() throws Exception {
		start(null, null);
		// 66 asks for the language, 67 for the sound, and 65 is the logo.
		assertEquals("a first start asks for the language", 66, state());
		key(DOWN);
		key(FIRE); // Español
		waitState(67, 2000);
		assertEquals("then for the sound, in the chosen language", "Sonido sí", text(134));
		key(FIRE); // Sonido sí
		waitState(65, 2000);
		byte[] saved = record();
		// Bytes 1, 2 and 3 of the record hold the language, the sound and the first-run flag.
		assertEquals("language saved", 1, saved[1]);
		assertEquals("sound on saved", 1, saved[2]);
		assertEquals("first-run flag cleared", 0, saved[3]);
	}

	@Test
	public void logoThenTitleThenTheMenuWithItsMusic() throws Exception {
		assertEquals(65, state());
		waitState(64, 5000);
		assertEquals("after the logo the title", 64, state());
		waitState(32, 5000);
		assertEquals("then the menu screen", 32, state());
		assertEquals("on its title animation", 0, menuState());
		Thread.sleep(2500);
		assertEquals("with the menu music", true, call("GameEngine", "isSoundPlaying", 1));
		key(FIRE);
		waitMenu(1, 3000);
		assertEquals("a key opens the menu on Play", 122, node());
	}

	@Test
	public void restartKeepsLanguageAndSound() throws Exception {
		// a new GameCanvas2, as Main makes at each start, reads the record (its statics first set otherwise)
		set("GameEngine", "languageIndex", (byte) 0);
		set("GameEngine", "soundOn", false);
		set("GameEngine", "firstStart", true);
		// Built with the running Main, as a start would do.
		Object again = type("GameCanvas2").getConstructor(type("Main")).newInstance(get(canvas, "GameCanvas2", "midlet"));
		assertEquals("no questions after a restart: the logo", 65, get(again, "GameCanvas2", "state"));
		// Language 1 comes back from the record, replacing the 0 set above.
		assertEquals(Byte.valueOf((byte) 1), get("GameEngine", "languageIndex"));
		assertEquals("Español", text(97));
		assertEquals(true, get("GameEngine", "soundOn"));
	}
}
