import static org.junit.Assert.*;

import org.junit.Test;

/* With Facebook=1 in the descriptor, the boss of stage 1 offers the share screen after the picture; LSK saves and asks the host. */
public class BenStoryShareTest extends BenStoryRun {
	@Test
	public void shareScreenAfterTheBoss() throws Exception {
		// This is set before newGame, because the proxy answers getAppProperty from it when the
		// MIDlet reads it.
		facebook = "1";
		newGame();
		assertEquals(1, num("GameEngine", "facebookShare"));
		play();
		exit();
		play();
		assertEquals(1, stats()[1]);
		set("GameScreen3", "sharePending", Boolean.TRUE); // what the boss's death sets when facebookShare is 1
		exit();
		// Screen 74 is the share screen. Fire (-5) is pressed through the picture before it.
		until(() -> num("GameScreen3", "screenId") == 74, -5, 20000);
		key(-6);
		until(() -> !requests.isEmpty(), 0, 5000);
		assertEquals("http://m.facebook.com/sharer.php?u=http://www.studio.example/game.html", requests.get(0));
		// The counter already points past the bonus stage's id when the request is made.
		assertEquals(14, stats()[1]); // continue: a bonus stage, then stage 2
		assertEquals(1, stats()[5]);
		// This gives the game time to move on after the request.
		Thread.sleep(500);
		assertEquals("GameCanvas2", display.getCurrent().getClass().getName()); // the game goes on
	}
}
