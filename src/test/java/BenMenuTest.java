/*
 * Drives the menu screen with keys through BenRun helpers, in name order, because each test starts
 * where the one before left the menu. The About and Help checks read GameEngine.timeAccum before
 * and after a one-second sleep. The Options check switches sound and language and reads them back
 * from the saved record. The scores check decodes the five saved high scores and then quits, which
 * must stop every GameCanvas2 thread. The last check builds a new GameCanvas2 to show that the
 * saved options come back.
 */
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The menu screen (LevelMapScreen) as a user drives it with keys, after a first start in English with sound on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BenMenuTest extends BenRun {
	/**
	 * Runs once for the class, so all four tests share one running MIDlet and its menu.
	 */
	@BeforeClass
	public static void toTheMenu() throws Exception {
		start(null, null);
		toMenu();
	}

	@Test
	public void aboutAndHelpScrollTheirTexts() throws Exception {
		select(0);
		keys(FIRE);
		assertEquals("About", 2, menuState());
		String about = (String) get("GameEngine", "textAnimName");
		assertTrue(about, about.contains("Version") && about.contains("PROGRAMMING"));
		waitIdle();
		int from = (Integer) get("GameEngine", "timeAccum");
		Thread.sleep(1000);
		// timeAccum is the clock the text scrolls by, so it must grow across one second of wall
		// time.
		assertTrue("the text scrolls", (Integer) get("GameEngine", "timeAccum") > from);
		keys(RSK);
		assertEquals("RSK leaves it", 1, menuState());
		select(88);
		keys(FIRE);
		assertEquals("Help", 5, menuState());
		// The Help text is three text lines joined by single spaces in the order 93, 91, 92, not
		// in index order.
		assertEquals(text(93) + " " + text(91) + " " + text(92), get("GameEngine", "textAnimName"));
		waitIdle();
		from = (Integer) get("GameEngine", "timeAccum");
		Thread.sleep(1000);
		assertTrue("the text scrolls", (Integer) get("GameEngine", "timeAccum") > from);
		keys(RSK);
		assertEquals(1, menuState());
	}

	@Test
	public void optionsSoundLanguageAndTextSpeed() throws Exception {
		select(118);
		keys(FIRE);
		assertEquals("Options open on Sound", 132, node());
		keys(FIRE, DOWN, FIRE); // Sound -> on/off -> off
		assertEquals(false, get("GameEngine", "soundOn"));
		assertEquals(false, call("GameEngine", "isSoundPlaying", 1));
		keys(DOWN);
		assertEquals("then Language (Vibration is hidden)", 102, node());
		keys(FIRE, UP, FIRE); // Language -> English -> Español
		assertEquals("Opciones", text(118));
		keys(DOWN);
		assertEquals(138, node());
		keys(FIRE);
		// holdTimeout is a long in milliseconds, so the expected value must be 1500L for the boxed
		// values to be equal.
		assertEquals("text speed 1.5 s", 1500L, get("GameScreen3", "holdTimeout"));
		byte[] saved = record();
		// Byte 1 of the record holds the language index, 1 after the switch to Español, and byte 2
		// holds the sound flag, 0 for off.
		assertEquals("language saved", 1, saved[1]);
		assertEquals("sound off saved", 0, saved[2]);
		keys(RSK);
	}

	@Test
	public void scoresShowTheSavedFiveThenQuitAsksAndEndsTheMIDlet() throws Exception {
		select(94);
		keys(FIRE);
		assertEquals("high scores", 8, menuState());
		int[] scores = (int[]) get("GameEngine", "highScores");
		byte[] saved = record();
		for (int i = 0; i < 5; i++) {
			// Each high-score entry takes 12 bytes from offset 12, with its score as a
			// little-endian int at offset 8 within the entry. Entry 0's score starts at 20 and
			// entry 4's at 68. Saved entry i matches highScores[i + 1], so the in-memory table has
			// one slot before the five that are saved.
			int at = 12 + 12 * i + 8;
			assertEquals("saved entry " + i, scores[i + 1], (saved[at] & 0xFF) | (saved[at + 1] & 0xFF) << 8 | (saved[at + 2] & 0xFF) << 16 | saved[at + 3] << 24);
		}
		waitIdle();
		keys(RSK);
		assertEquals(1, menuState());
		keys(RSK);
		assertEquals("back on the top ring asks to quit", 112, node());
		keys(FIRE);
		assertEquals("No stays", 122, node());
		keys(RSK, DOWN);
		assertEquals(158, node());
		keys(FIRE);
		// Yes must set finished. The loop below then polls every thread's stack, up to 50 times
		// 100 ms apart, until no frame belongs to GameCanvas2.
		assertEquals("Yes ends the game loop", true, get(canvas, "GameCanvas2", "finished"));
		boolean left = true;
		for (int i = 0; i < 50 && left; i++) {
			Thread.sleep(100);
			left = false;
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement s : e.getValue()) {
					left |= s.getClassName().equals("GameCanvas2");
				}
			}
		}
		assertFalse("no GameCanvas2 thread left", left);
		assertNotEquals("and the MIDlet", "Main", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
	}

	@Test
	public void thenARestartKeepsTheOptions() throws Exception {
		set("GameEngine", "languageIndex", (byte) 0);
		set("GameEngine", "soundOn", true);
		// A new GameCanvas2 on the same Main must load the saved options again, replacing the
		// English and sound on that were just set in memory.
		type("GameCanvas2").getConstructor(type("Main")).newInstance(get(canvas, "GameCanvas2", "midlet"));
		assertEquals(false, get("GameEngine", "soundOn"));
		assertEquals("Opciones", text(118));
	}
}
