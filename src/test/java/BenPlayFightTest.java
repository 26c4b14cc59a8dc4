/*
 * Plays a new game's stage 0 through real key presses and reflection from BenPlay. The tests run
 * in name order a, b, c, d, e, f, g, so e runs before f and g, and each continues from the state
 * the previous one left. Tests steer by placing the player with place, forcing enemy deaths with
 * kill and polling with waitFor. GameScreen3.screenId tells which screen is up. play clears any
 * pending dialog, and die empties the player's health and sets state 56.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* A new game's stage 0 through Main: grab and throw, the pause menu, lives, Continue? and game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BenPlayFightTest extends BenPlay {
	/**
	 * One new game serves the whole class, and d restarts its stage only through Continue.
	 */
	@BeforeClass
	public static void start() throws Exception {
		newGame();
	}

	@Test
	public void a_aStunnedFoeIsGrabbed_letGo_andThrown() throws Exception {
		place(230, 64); // wave 0 and its dialog
		play();
		kill(actor(2));
		kill(actor(3)); // the reserve waits for actor 1
		Object foe = actor(1);
		assertTrue(waitFor(() -> alive(foe), 1000));
		set(foe, "health", (short) 12);
		// Each round stands 30 px left of the foe, because worldX is in 1/1024 px, then steps
		// right and holds fire. It then polls every 2 ms, for up to about 90 polls, until the foe
		// reaches state 47.
		for (int k = 0; k < 40 && num(foe, "state") != 47; k++) { // punches bring it below 10: stunned
			place(num(foe, "worldX") / 1024 - 30, num(foe, "worldY") / 1024);
			key('6');
			display.keyPressed('5');
			for (int t = 0; t < 90 && num(foe, "state") != 47; t++) {
				Thread.sleep(2);
			}
			if (num(foe, "state") == 47) { // out of reach at once: the punch still running would hit the stunned foe again
				place(num(foe, "worldX") / 1024 - 100, num(foe, "worldY") / 1024);
			}
			display.keyReleased('5');
			Thread.sleep(120);
		}
		assertEquals(47, num(foe, "state"));
		// Standing still beside the stunned foe is what starts the grab, and state 68 must follow
		// within a second.
		place(num(foe, "worldX") / 1024 - 30, num(foe, "worldY") / 1024); // still, facing it
		assertTrue("grabbed", waitFor(() -> num(player(), "state") == 68, 1000));
		display.keyPressed('8');
		// states keeps each distinct player state once, space-separated and in order, so " 68 3 "
		// means 3 came straight after 68.
		String states = " ";
		for (int t = 0; t < 100 && !states.contains(" 68 3 "); t++, Thread.sleep(4)) {
			String st = num(player(), "state") + " ";
			states += states.endsWith(" " + st) ? "" : st;
		}
		display.keyReleased('8');
		assertTrue("down lets go: " + states, states.contains(" 68 3 "));
		int[] x = new int[1];
		// the throw's blow lands only in its frame's 100 ms window: a slow frame misses it and Ben holds the foe again
		for (int attempt = 0; attempt < 3 && !states.contains("/45 "); attempt++) {
			// Each attempt places the player again and waits to be holding the foe, then taps
			// right twice 100 ms apart. x is a one-element array so the lambda can read the foe's
			// starting x.
			place(num(foe, "worldX") / 1024 - 30, num(foe, "worldY") / 1024);
			assertTrue(waitFor(() -> num(player(), "state") == 68, 1000));
			x[0] = num(foe, "worldX");
			display.keyPressed('6');
			display.keyReleased('6');
			Thread.sleep(100);
			display.keyPressed('6'); // twice within 500 ms
			display.keyReleased('6');
			states = " ";
			// Samples player/foe state pairs every 5 ms until the foe's state reaches 56 or 300
			// samples pass. "/45 " shows up once the foe has been in state 45.
			for (int t = 0; t < 300 && num(foe, "state") < 56; t++, Thread.sleep(5)) {
				String st = num(player(), "state") + "/" + num(foe, "state") + " ";
				states += states.endsWith(" " + st) ? "" : st;
			}
		}
		assertTrue("thrown: " + states, states.contains("/45 "));
		// 150 * 1024 is 150 px in worldX units, and state 56 or above means the foe is down.
		assertTrue("flies off and falls", waitFor(() -> num(foe, "worldX") > x[0] + 150 * 1024 && num(foe, "state") >= 56, 3000));
	}

	@Test
	public void b_theRightSoftKeyPauses_resumes_switchesSound() throws Exception {
		// The right soft key (-7) opens screen 65, and fire on its first entry returns to play,
		// screen 0.
		key(-7);
		assertTrue(waitFor(() -> screen() == 65, 2000));
		key('5'); // Continue
		assertTrue(waitFor(() -> screen() == 0, 2000));
		key(-7);
		assertTrue(waitFor(() -> screen() == 65, 2000));
		key('8');
		assertEquals(1, num(get("GameScreen3", "instance"), "menuSel"));
		key('5'); // Options: sound
		assertEquals(66, screen());
		key('5');
		assertEquals(false, get("GameEngine", "soundOn"));
		key(-7);
		assertEquals(65, screen());
		key('2'); // round to Quit
		key('5'); // Quit: No / Yes
		assertEquals(69, screen());
		key('5'); // No
		assertEquals(65, screen());
		key(-7);
		assertTrue(waitFor(() -> screen() == 0, 2000));
	}

	@Test
	public void c_aDeathWithLivesLeftGetsUpWithOneLess() throws Exception {
		// Lives must drop by exactly one, and health must come back to maxHealth[0]. State 66 or 1
		// counts as back on his feet.
		int lives = num("Actor2", "lives");
		die();
		assertTrue("gets up", waitFor(() -> num(player(), "state") == 66 || num(player(), "state") == 1, 6000));
		assertEquals(lives - 1, num("Actor2", "lives"));
		assertTrue(waitFor(() -> num(player(), "health") == ((short[]) get("Actor2", "maxHealth"))[0], 2000));
	}

	@Test
	public void d_noLivesLeft_continueYesRestartsTheStageWith3() throws Exception {
		set("Actor2", "lives", 0);
		die();
		// Screen 15000 is Continue?. After Yes, screens numbered 256 and up come before the stage,
		// and toStage pages through them.
		assertTrue("Continue?", waitFor(() -> screen() == 15000, 8000));
		key('5'); // Yes
		assertTrue(waitFor(() -> screen() >= 256, 4000));
		toStage();
		// playerStats[1] is the stage, back to 0, and lives are reset to 3.
		assertEquals(0, ((int[]) get("GameEngine", "playerStats"))[1]);
		assertEquals(3, num("Actor2", "lives"));
	}

	@Test
	public void g_noLivesLeft_continueNoEndsInGameOverNameEntryAndTheHighScore() throws Exception {
		play(); // the stage's first dialog
		set("GameEngine", "score", 7000);
		// Lives are set to 0 only after the sleep, so the extra life earned by 7000 points cannot
		// leave a life over.
		Thread.sleep(300); // and its extra life
		set("Actor2", "lives", 0);
		die();
		assertTrue("Continue?", waitFor(() -> screen() == 15000, 8000));
		// Down switches Continue? to its No screen, 16000, and game over follows as 19000.
		key('8');
		assertEquals(16000, screen());
		key('5'); // No
		assertTrue("game over", waitFor(() -> screen() == 19000, 4000));
		key('5');
		// Name entry runs in the menu screen, which comes back as GameCanvas2.menuScreen in state
		// 6. The sleep after it lets the screen settle before keys arrive.
		assertTrue("name entry", waitFor(() -> get("GameCanvas2", "menuScreen") != null && num(get("GameCanvas2", "menuScreen"), "state") == 6, 4000));
		Thread.sleep(1000);
		key('2'); // A
		key('5');
		key(-6); // done
		// State 8 is the high-score list, and the profile is printed if this fails. The table is
		// ascending, so 7000 in the last slot means it is on top.
		assertEquals("" + get("GameEngine", "profile"), 8, num(get("GameCanvas2", "menuScreen"), "state"));
		assertEquals("A", get("GameEngine", "playerName"));
		int[] table = (int[]) get("GameEngine", "highScores");
		assertEquals("the score on top", 7000, table[table.length - 1]);
	}

	@Test
	public void e_scriptControlCodes_blockStartGotoRandomSkipLabelDialog() throws Exception {
		play();
		Object foe = actor(1); // asleep in its wave
		set(foe, "actionScript", new int[] { 1024, 3, 1127 + 4, 12, 10, 2253 + 1, 7, 1026 + 7, 12, 1228 + 19, 4 });
		set(foe, "scriptPos", (byte) -1);
		// With scriptPos -1 the first advanceScript reads entry 0, and each call runs control
		// codes until it reaches a plain state. In this script, 1024 is passed and 3 is set. Then
		// 1131 jumps to index 4, skipping the 12 at index 3, and 10 is set. Then 2254 skips and 7
		// is set. Then 1033 is passed and 12 is set. Then 1247 opens dialog 19 and 4 is set.
		assertEquals("the block start is passed over", 3, script(foe));
		assertEquals("goto index 4", 10, script(foe));
		assertEquals("a skip of 0..0 entries", 7, script(foe));
		assertEquals("a label is passed over", 12, script(foe));
		assertEquals("a dialog with text 19", 4, script(foe));
		// Screens 17 to 22 are taken as a dialog on screen.
		assertTrue(screen() >= 17 && screen() <= 22);
		assertEquals("past the end: back to the block start", 3, script(foe));
		set(foe, "scriptPos", (byte) 10);
		Method seek = foe.getClass().getDeclaredMethod("seekScript", int.class);
		seek.setAccessible(true);
		seek.invoke(foe, 1026);
		assertEquals("seek 1026: back to the last label", 12, num(foe, "state"));
		// Clears the dialog the script opened.
		play();
	}

	@Test
	public void f_bensDamageByComboHit_andTheComboLasts2s() throws Exception {
		// weights[k] is the damage of combo hit k. Each round resets the foe to 100 health and
		// calls attack in state 12 + k, so the health lost equals weights[k].
		short[] weights = (short[]) get("Actor2", "weights");
		Object foe = actor(2), p = player();
		setState(foe, 1);
		set("Actor2", "comboHits", 0);
		Method attack = p.getClass().getDeclaredMethod("attack", p.getClass(), int.class, p.getClass());
		attack.setAccessible(true);
		for (int k = 0; k < 3; k++) {
			set(foe, "health", (short) 100);
			setState(p, 12 + k);
			attack.invoke(p, foe, 0, null);
			assertEquals("Ben's combo hit " + k, 100 - weights[k], num(foe, "health"));
		}
		assertEquals(3, num("Actor2", "comboHits"));
		// The count must still be 3 after 1.5 s and fall to 0 within one more second.
		Thread.sleep(1500);
		assertEquals("the combo goes on within 2 s", 3, num("Actor2", "comboHits"));
		assertTrue("and ends after", waitFor(() -> num("Actor2", "comboHits") == 0, 1000));
	}

	static int script(Object actor) throws Exception {
		actor.getClass().getDeclaredMethod("advanceScript").invoke(actor);
		return num(actor, "state");
	}

	static void setState(Object actor, int state) throws Exception {
		actor.getClass().getDeclaredMethod("setState", int.class).invoke(actor, state);
	}

	/* Past a dialog the game may be showing. */
	static void play() throws Exception {
		// Gives a dialog up to a second to appear, then presses fire up to ten times, 300 ms
		// apart, until screen 0 returns.
		waitFor(() -> screen() != 0, 1000);
		for (int k = 0; k < 10 && screen() != 0; k++) {
			key('5');
			Thread.sleep(300);
		}
	}

	/* The player's health gone as an enemy's blow leaves it (Actor2.attack). */
	static void die() throws Exception {
		set(player(), "health", (short) 0);
		// State 56 after zero health follows the path an enemy blow takes, so lives, Continue? and
		// game over follow from it.
		setState(player(), 56);
	}
}
