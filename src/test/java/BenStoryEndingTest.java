/*
 * Drives one new story game to its ending: the stage counter is set to 13 and the exit route
 * forced, then held keys carry the canvas through dialogs to the menu screen, whose state must
 * pass 6, 8 and 2 in that order.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/* After stage 13 the ending picture (text 14), then name entry, high scores and the credits. */
public class BenStoryEndingTest extends BenStoryRun {
	@Test
	public void endingAfterStage13ThenCredits() throws Exception {
		newGame();
		play();
		// Marks the running stage as stage 13, so the forced exit ends the last stage.
		stats()[1] = 13;
		exit();
		dialog();
		assertEquals(6, num("GameScreen3", "storyIndex"));
		assertEquals(2, text(14).indexOf(((String[]) get("GameScreen3", null, "dialogLines"))[0]));
		Object canvas = display.getCurrent();
		until(() -> ((Integer) get("GameCanvas2", canvas, "state")).intValue() == 32, -5, 20000);
		Object menu = get("GameCanvas2", null, "menuScreen");
		assertEquals(6, get("LevelMapScreen", menu, "state")); // name entry
		// Key -1 is held until the name has a letter.
		until(() -> ((String) get("GameEngine", null, "profile").getClass().getMethod("getText").invoke(get("GameEngine", null, "profile"))).length() > 0, -1, 5000); // a letter
		until(() -> Integer.valueOf(8).equals(get("LevelMapScreen", menu, "state")), -6, 5000);
		assertEquals(8, get("LevelMapScreen", menu, "state")); // high scores
		until(() -> Integer.valueOf(2).equals(get("LevelMapScreen", menu, "state")), -6, 5000);
		assertEquals(2, get("LevelMapScreen", menu, "state")); // credits
	}
}
