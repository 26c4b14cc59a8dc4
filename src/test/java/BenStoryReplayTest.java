import static org.junit.Assert.*;

import org.junit.Test;

/* A stage replay (mode 2) goes on through stage 4 and ends after stage 5, its chapter's last: back to the menu, no name entry. */
public class BenStoryReplayTest extends BenStoryRun {
	@Test
	public void replayChapterEndsAfterItsLastStage() throws Exception {
		newGame();
		play();
		set("GameEngine", "replayMode", 2);
		stats()[1] = 4;
		exit();
		play();
		assertEquals(5, stats()[1]);
		exit();
		Object canvas = display.getCurrent();
		until(() -> ((Integer) get("GameCanvas2", canvas, "state")).intValue() == 32, 0, 10000);
		// The game screen's instance is gone once the chapter ends.
		assertNull(get("GameScreen3", null, "instance"));
		// The menu screen's state 0 is the title.
		assertEquals(0, get("LevelMapScreen", get("GameCanvas2", null, "menuScreen"), "state")); // title, then the menu
	}
}
