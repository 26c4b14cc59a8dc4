import static org.junit.Assert.*;

import org.junit.Test;

/* After stage 5 (and its picture) the touch minigame: touching the targets that match the figure wins an alien. */
public class BenStoryMinigameTest extends BenStoryRun {
	@Test
	public void minigameAfterStage5UnlocksAnAlien() throws Exception {
		newGame();
		play();
		stats()[1] = 4;
		exit();
		play();
		assertEquals(5, stats()[1]);
		exit();
		// Screen 353 is the minigame. It is reached with fire pressed through the picture, for up
		// to 20 s.
		until(() -> num("GameScreen3", "screenId") == 353, -5, 20000);
		// No alien is unlocked before the minigame is won.
		assertEquals(0, stats()[3]);
		int kind = num("GameScreen3", "targetKind");
		assertEquals(5, kind);
		until(() -> {
			int[] kinds = (int[]) get("GameScreen3", null, "enemyKind");
			for (int i = 0; kinds != null && i < kinds.length; i++) {
				if (kinds[i] == kind) {
					// A target's screen position is its spawn point plus its current drift.
					int x = ((int[]) get("GameScreen3", null, "spawnX"))[i] + ((int[]) get("GameScreen3", null, "driftX"))[i];
					int y = ((int[]) get("GameScreen3", null, "spawnY"))[i] + ((int[]) get("GameScreen3", null, "driftY"))[i];
					// Only targets inside the 240 by 260 game area that are not hit yet get
					// tapped.
					if (x > 0 && x < 240 && y > 0 && y < 260 && ((int[]) get("GameScreen3", null, "enemyHit"))[i] == 0) {
						display.pointerPressed(x, y);
						display.pointerReleased(x, y);
						// This gives the game a frame or so to read the tap before killCount is
						// read.
						Thread.sleep(60);
						int once = num("GameScreen3", "killCount");
						display.pointerPressed(x, y); // a second tap on a target already hit counts no more
						display.pointerReleased(x, y);
						Thread.sleep(60);
						assertEquals(once, num("GameScreen3", "killCount"));
					}
				}
			}
			// Tapping goes on round after round until screen 355 shows, for up to 60 s.
			return num("GameScreen3", "screenId") == 355;
		}, 0, 60000);
		assertEquals(355, num("GameScreen3", "screenId")); // "Well done!", "New alien unlocked!"
		play();
		assertEquals(1, stats()[3]);
		assertEquals(6, stats()[1]);
	}
}
