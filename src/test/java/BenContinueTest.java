/*
 * Starts Ben 10 with a saved game and walks Play, Continue and slot 1 by keys, checking the
 * focused menu node at each step. It then waits for state 16 and checks that the engine took the
 * name, player, mode and stats from the save.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/* Play with a saved game offers New / Continue / the replays; Continue on slot 1 loads it in GameScreen3. */
public class BenContinueTest extends BenRun {
	@Test
	public void continueLoadsTheSavedSlot() throws Exception {
		start(null, savedGame());
		toMenu();
		keys(FIRE);
		assertEquals("with a save, Play opens on New game", 111, node());
		keys(UP);
		assertEquals("then Continue", 104, node());
		keys(FIRE, UP);
		assertEquals("slot 1, used", 57, node());
		keys(FIRE);
		waitState(16, 4000);
		assertEquals(16, state());
		assertNotNull(get("GameScreen3", "instance"));
		assertEquals("BEN", get("GameEngine", "playerName"));
		assertEquals(0, get("GameEngine", "currentPlayer"));
		assertEquals("the campaign", 0, get("GameEngine", "replayMode"));
		assertArrayEquals("normal, stage 13, 3 lives, 3 aliens", new int[] { 1, 13, 3, 3, 0, -1 }, (int[]) get("GameEngine", "playerStats"));
	}
}
