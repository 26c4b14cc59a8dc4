import static org.junit.Assert.*;

import org.junit.Test;

/* A new game opens with story picture BRI0 and text 8; stages 1-4 end with the pictures of texts 9-12 (5: minigame test). */
public class BenStoryPicturesTest extends BenStoryRun {
	@Test
	public void storyPicturesAtTheStartAndAfterStages() throws Exception {
		newGame();
		// s is both the story index and the offset from text 8. At s 4 the picture after stage 4
		// is checked but not played past.
		for (int s = 0; s <= 4; s++) {
			dialog();
			assertNotNull(get("GameScreen3", null, "storyImage"));
			assertEquals(s, num("GameScreen3", "storyIndex"));
			assertEquals(2, text(8 + s).indexOf(((String[]) get("GameScreen3", null, "dialogLines"))[0])); // after "<X"
			if (s < 4) {
				play();
				if (s == 0) {
					exit(); // stage 0 ends without a picture
					// After stage 0 the next stage starts straight away, with no dialog to wait
					// for.
					until(() -> stats()[1] == 1 && num("GameScreen3", "screenId") == 0, 0, 20000);
				}
				assertEquals(s + 1, stats()[1]);
				exit();
			}
		}
	}
}
