/*
 * Starts with a saved game in slot 1 and walks the menu into the boss replay and then the stage
 * replay. Along the way it checks the node ids, the loaded name BEN, replayMode 1 or 2 and the
 * stage chosen. The stage replay ends in GameScreen3 with hard and stage 0 in playerStats.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/* The two replay modes: a slot, a stage its progress unlocks, a difficulty, then GameScreen3. */
public class BenReplayTest extends BenRun {
	@Test
	public void bossAndStageReplays() throws Exception {
		start(null, savedGame());
		toMenu();
		keys(FIRE, UP, UP);
		assertEquals("boss replay", 3, node());
		keys(FIRE, UP, FIRE);
		assertEquals("slot 1 opens the bosses", 4, node());
		assertEquals("BEN", get("GameEngine", "playerName"));
		keys(FIRE);
		assertEquals("then the difficulty", 46, node());
		assertEquals("replay mode 1", 1, get("GameEngine", "replayMode"));
		assertEquals("boss 2 is stage 5", 5, ((int[]) get("GameEngine", "playerStats"))[1]);
		// RSK backs out of the difficulty, and DOWN moves from the boss replay to the stage
		// replay.
		keys(RSK, FIRE, DOWN);
		assertEquals("stage replay", 156, node());
		keys(FIRE, UP, FIRE);
		assertEquals("slot 1 opens the stages", 155, node());
		keys(FIRE, DOWN);
		assertEquals("hard", 47, node());
		keys(FIRE);
		waitState(16, 4000);
		assertEquals(16, state());
		assertNotNull(get("GameScreen3", "instance"));
		assertEquals("replay mode 2", 2, get("GameEngine", "replayMode"));
		assertArrayEquals("hard, stage 0", new int[] { 2, 0, 3, 3, 0, -1 }, (int[]) get("GameEngine", "playerStats"));
	}
}
