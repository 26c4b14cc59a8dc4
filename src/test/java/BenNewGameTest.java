/*
 * Starts with no saved game, picks Hard at the difficulty prompt and checks four things:
 * GameScreen3 replaces the menu screen, the menu's five particle emitters stop, playerStats
 * describe a fresh game, and slot 1 is marked used.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/* Play with no saved game: the difficulty, then GameScreen3 loads a new game in slot 1. */
public class BenNewGameTest extends BenRun {
	@Test
	public void playAsksTheDifficultyThenLoadsANewGame() throws Exception {
		start(null, null);
		toMenu();
		keys(FIRE);
		assertEquals("Play with no saves asks the difficulty, on Normal", 43, node());
		Object menu = get("GameCanvas2", "menuScreen");
		Object[] sprites = (Object[]) get("GameEngine", "objectSprite");
		// Keeps each emitter's sprite index and the sprite it holds now. An emitter counts as
		// stopped when its slot is inactive or holds a different sprite, so a reused slot still
		// passes.
		int[] emitters = new int[5];
		Object[] emitted = new Object[5];
		String[] names = { "topEmitter", "bottomEmitter", "leftEmitter", "rightEmitter", "titleEmitter" };
		for (int i = 0; i < 5; i++) {
			emitters[i] = (Integer) get(menu, "LevelMapScreen", names[i]);
			emitted[i] = sprites[emitters[i]];
		}
		keys(DOWN, FIRE); // Hard
		waitState(16, 4000);
		assertEquals("GameScreen3 takes over", 16, state());
		assertNotNull(get("GameScreen3", "instance"));
		assertNull("the menu screen is gone", get("GameCanvas2", "menuScreen"));
		boolean[] active = (boolean[]) get("GameEngine", "objectActive");
		for (int i = 0; i < 5; i++) {
			assertFalse("and its particle emitters", active[emitters[i]] && sprites[emitters[i]] == emitted[i]);
		}
		assertArrayEquals("hard, the intro story, no score", new int[] { 2, -1, 0, 0, 0, -1 }, (int[]) get("GameEngine", "playerStats"));
		assertEquals(0, get("GameEngine", "replayMode"));
		assertEquals(true, ((boolean[]) get("GameEngine", "slotUsed"))[0]);
	}
}
