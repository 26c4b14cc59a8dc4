/*
 * Seeds the record store through the driver's class loader with ten high scores and four options,
 * commits them, then enters the menu and checks that names, sound, vibration and language match
 * the stored values. A key sequence then starts play, and the level reached must be 4, the stored
 * conGames value.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/* A later start reads what the last run saved: options, high scores, the highest level for Continue. */
public class HugoRestartTest {
	@Test
	public void continueStartsAtTheSavedLevelWithTheSavedOptionsAndScores() throws Exception {
		HugoDriver.start();
		// what the last run left in the store (GameScreen2.saveRecords' keys)
		Class store = HugoDriver.loader.loadClass("RecordStore2");
		for (int i = 0; i < 10; i++) {
			// Row 0 gets SCOOBY with 5000, and rows 1 to 9 get Rit with 4900 down to 4100, so the
			// seeded table is already in descending order.
			store.getMethod("putString", String.class, String.class).invoke(null, "high" + i, i == 0 ? "SCOOBY" : "Rit");
			store.getMethod("putInt", String.class, int.class).invoke(null, "highi" + i, 5000 - i * 100);
		}
		String[] keys = {"vibra", "sound", "lang", "conGames"};
		int[] values = {0, 0, 3, 4};
		for (int i = 0; i < keys.length; i++) {
			store.getMethod("putInt", String.class, int.class).invoke(null, keys[i], values[i]);
		}
		store.getMethod("commit").invoke(null);
		HugoDriver.toMenu(-1);
		assertEquals("SCOOBY", ((String[]) HugoDriver.get(null, "highscoreNames"))[0]);
		assertEquals(Boolean.FALSE, HugoDriver.get("GameScreen2", "soundOn"));
		assertEquals(Boolean.FALSE, HugoDriver.get("GameScreen2", "vibraOn"));
		assertEquals(3, HugoDriver.get("Localizer", "languageIndex"));
		HugoDriver.key(Canvas.KEY_NUM5);
		HugoDriver.key(Canvas.KEY_NUM8);
		HugoDriver.key(Canvas.KEY_NUM5);
		// Play must reach state 8, the same state HugoRulesTest waits for, before the level is
		// read.
		assertTrue(HugoDriver.waitFor("GameScreen", "currentState", 8));
		assertEquals(4, HugoDriver.get("GameLevel", "level"));
	}
}
