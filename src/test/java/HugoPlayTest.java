import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/* One Hugo session in the emulator, job after job, as a user plays it (the methods run in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HugoPlayTest {
	/**
	 * There is one start for all jobs, and each method goes on from the screen the previous one
	 * left.
	 */
	@BeforeClass
	public static void firstStart() throws Exception {
		HugoDriver.start();
	}

	@Test
	public void a_startShowsIntroThenMenuOverDemoWithWelcome() throws Exception {
		// 0 picks the first language, with no Down pressed.
		HugoDriver.toMenu(0);
		assertEquals(1, HugoDriver.get("GameScreen", "currentState"));
		assertEquals(Boolean.TRUE, HugoDriver.get("gameLevel", "demoMode"));
		assertNotNull(HugoDriver.get("Dialog", "text"));
		// Fire closes the welcome dialog over the demo.
		HugoDriver.key(Canvas.KEY_NUM5);
		assertNull(HugoDriver.get("Dialog", "text"));
	}

	@Test
	public void b_newGameStartsLevelOneAndHugoWalks() throws Exception {
		// Fire on the menu's first entry starts a new game in state 8. A second fire enters the
		// level, state 0.
		HugoDriver.key(Canvas.KEY_NUM5);
		assertTrue(HugoDriver.waitFor("GameScreen", "currentState", 8));
		// A new game starts with 2 lives.
		assertEquals(2, HugoDriver.get("GameScreen2", "lives"));
		HugoDriver.key(Canvas.KEY_NUM5);
		assertTrue(HugoDriver.waitFor("GameScreen", "currentState", 0));
		Object hugo = HugoDriver.get("gameLevel", "player");
		// Positions are fixed point with 8 fraction bits, as the x << 8 in later jobs shows.
		int[] pos = (int[]) HugoDriver.call(hugo, "getPosition");
		int x = pos[0];
		Thread.sleep(1000);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Canvas.KEY_NUM6);
		Thread.sleep(600);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Canvas.KEY_NUM6);
		assertTrue(((int[]) HugoDriver.call(hugo, "getPosition"))[0] > x);
	}

	@Test
	public void c_pauseResumes() throws Exception {
		// -7 pauses (state 5) and marks the screen as switched. Fire resumes.
		HugoDriver.key(-7);
		assertEquals(5, HugoDriver.get("GameScreen", "currentState"));
		assertEquals(Boolean.TRUE, HugoDriver.get("GameScreen2", "screenSwitched"));
		HugoDriver.key(Canvas.KEY_NUM5);
		assertEquals(0, HugoDriver.get("GameScreen", "currentState"));
		assertEquals(Boolean.FALSE, HugoDriver.get("GameScreen2", "screenSwitched"));
	}

	@Test
	public void d_touchFireWhipsAndKeysStillWalk() throws Exception {
		DisplayAccess screen = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// A tap at x 200 gives fire, which is no longer held after its release.
		screen.pointerPressed(200, 100);
		screen.pointerReleased(200, 100);
		Thread.sleep(120);
		assertFalse(((boolean[]) HugoDriver.get("Main", "keysHeld"))[Main.keyFire]);
		// A press at x 60 dragged right holds Right for as long as it stays down.
		screen.pointerPressed(60, 100);
		screen.pointerDragged(100, 100);
		Thread.sleep(120);
		assertTrue(((boolean[]) HugoDriver.get("Main", "keysHeld"))[Main.keyRight]);
		screen.pointerReleased(100, 100);
	}

	@Test
	public void dd_whipStunsAnEnemyTwiceThenHugoCatchesIt() throws Exception {
		Class actor = HugoDriver.loader.loadClass("Actor");
		Object hugo = HugoDriver.get("gameLevel", "player");
		Object enemy = ((Object[]) HugoDriver.get("gameLevel", "enemies"))[0];
		java.lang.reflect.Method getState = actor.getMethod("getState");
		java.lang.reflect.Method setPosition = actor.getMethod("setPosition", int.class, int.class);
		java.lang.reflect.Method setVelocityX = actor.getMethod("setVelocityX", int.class);
		HugoDriver.key(Canvas.KEY_NUM6); // face right
		int[] pos = (int[]) HugoDriver.call(hugo, "getPosition");
		// 36 px away: inside the whip's reach, and far enough that an enemy walking at Hugo does not touch him before the whip lands
		// frames run slower on a busy machine: each whip starts once the last has ended, and the hit is awaited
		for (int hit = 1; hit <= 2; hit++) {
			// State 16 is Hugo's whip. Waits up to 1 s for the last whip to end.
			for (int i = 0; i < 20 && Integer.valueOf(16).equals(getState.invoke(hugo)); i++) {
				Thread.sleep(50);
			}
			// The enemy is set 36 px to the right, the way Hugo faces.
			setPosition.invoke(enemy, pos[0] + (36 << 8), pos[1]);
			setVelocityX.invoke(enemy, 0); // still knocked away by the last hit
			HugoDriver.key(Canvas.KEY_NUM5);
			// The enemy is in state 32 after the first hit and 64 after the second.
			Integer stunned = Integer.valueOf(hit == 1 ? 32 : 64);
			for (int i = 0; i < 20 && !stunned.equals(getState.invoke(enemy)); i++) {
				Thread.sleep(50);
			}
			assertEquals("whip hit " + hit, stunned, getState.invoke(enemy));
		}
		// Set onto Hugo's position, the twice-stunned enemy is caught and turns inactive.
		setPosition.invoke(enemy, pos[0], pos[1]);
		setVelocityX.invoke(enemy, 0);
		for (int i = 0; i < 20 && actor.getField("active").getBoolean(enemy); i++) {
			Thread.sleep(50);
		}
		assertFalse("caught", actor.getField("active").getBoolean(enemy));
	}

	// level 1's ladder up from the bottom floor stands in column 19; Hugo climbs on its right edge, x 240,
	// from inside that column (x 232) and from the column right of it (x 246), and comes back down
	@Test
	public void de_hugoClimbsTheLadderFromItsLeftAndItsRight() throws Exception {
		Object hugo = HugoDriver.get("gameLevel", "player");
		java.lang.reflect.Method setPosition = hugo.getClass().getMethod("setPosition", int.class, int.class);
		DisplayAccess screen = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// The bottom floor's y, 408, in fixed point.
		int floor = 408 << 8;
		// x 232, then 246.
		for (int x = 232; x <= 246; x += 14) {
			setPosition.invoke(hugo, x << 8, floor);
			screen.keyPressed(Canvas.KEY_NUM2);
			Thread.sleep(600);
			screen.keyReleased(Canvas.KEY_NUM2);
			int[] pos = (int[]) HugoDriver.call(hugo, "getPosition");
			assertEquals("climb line from x " + x, 240, pos[0] >> 8);
			// He has to be at least 12 px higher than the floor.
			assertTrue("climbed from x " + x, pos[1] < floor - (12 << 8));
			screen.keyPressed(Canvas.KEY_NUM8);
			Thread.sleep(1500);
			screen.keyReleased(Canvas.KEY_NUM8);
			assertEquals("down again from x " + x, floor, pos[1]);
		}
		// Right steps him off the ladder's foot, facing right again
		HugoDriver.key(Canvas.KEY_NUM6);
		assertEquals(2, hugo.getClass().getField("facing").get(hugo));
	}

	@Test
	public void e_levelCompleteAddsBonusAndWorldChangesAfterThree() throws Exception {
		// From level 2, a clear leads to level 3 and to world 1.
		HugoDriver.set("GameLevel", "level", 2);
		HugoDriver.set("GameScreen2", "goldCoinCount", 2);
		HugoDriver.clearLevel();
		// State 7 is level complete.
		assertTrue(HugoDriver.waitFor("GameScreen", "currentState", 7));
		// the score so far (a money bag a caught enemy dropped may have been taken) plus the bonus
		int bonus = (Integer) HugoDriver.get("GameScreen2", "score") + (Integer) HugoDriver.get("GameScreen2", "secondsLeft") * 5 + 2 * 50;
		HugoDriver.key(Canvas.KEY_NUM5);
		assertTrue(HugoDriver.waitFor("GameScreen", "currentState", 8));
		assertEquals(3, HugoDriver.get("GameLevel", "level"));
		assertEquals(bonus, HugoDriver.get("GameScreen2", "score"));
		assertEquals(1, HugoDriver.get("GameLevel", "worldIndex"));
		HugoDriver.key(Canvas.KEY_NUM5);
	}

	@Test
	public void f_gameOverSavesTheNewHighscore() throws Exception {
		HugoDriver.set("GameScreen2", "score", 600);
		HugoDriver.set("GameScreen2", "lives", 0);
		// With no lives left, player state 1024 ends the game in state 2.
		HugoDriver.loader.loadClass("Actor").getMethod("setState", int.class).invoke(HugoDriver.get("gameLevel", "player"), 1024);
		assertTrue(HugoDriver.waitFor("GameScreen", "currentState", 2));
		// Continue offers the level reached, 3.
		assertEquals(3, HugoDriver.get("GameScreen", "continueLevel"));
		Class store = HugoDriver.loader.loadClass("RecordStore2");
		// The store is read back before its values are checked.
		store.getMethod("load").invoke(null);
		assertEquals("SCOOBY", store.getMethod("getString", String.class).invoke(null, "high8"));
		HugoDriver.key(Canvas.KEY_NUM5);
		HugoDriver.key(Canvas.KEY_NUM5);
	}

	@Test
	public void g_winningAfterTheLastLevelAsksForTheName() throws Exception {
		HugoDriver.key(Canvas.KEY_NUM5);
		assertTrue(HugoDriver.waitFor("GameScreen", "currentState", 8));
		HugoDriver.key(Canvas.KEY_NUM5);
		// 19 is the last level, and clearing it leads to state 6, the name entry.
		HugoDriver.set("GameLevel", "level", 19);
		HugoDriver.set("GameScreen2", "score", 5000);
		HugoDriver.clearLevel();
		assertTrue(HugoDriver.waitFor("GameScreen", "currentState", 7));
		HugoDriver.key(Canvas.KEY_NUM5);
		assertTrue(HugoDriver.waitFor("GameScreen", "currentState", 6));
		// Continue then offers the last level, not one past it
		assertEquals(19, HugoDriver.get("GameScreen", "continueLevel"));
		HugoDriver.key(Canvas.KEY_NUM5);
		HugoDriver.key(Canvas.KEY_NUM5);
		assertEquals(2, HugoDriver.get("GameScreen", "currentState"));
		// Two fires take the name without change. Score 5000 is the highest, so it is in slot 0.
		assertEquals("AAAAAA", ((String[]) HugoDriver.get(null, "highscoreNames"))[0]);
		HugoDriver.key(Canvas.KEY_NUM5);
	}

	@Test
	public void h_optionsAreSaved() throws Exception {
		// From entry 0, three Downs reach entry 3, Options.
		HugoDriver.key(Canvas.KEY_NUM8);
		HugoDriver.key(Canvas.KEY_NUM8);
		HugoDriver.key(Canvas.KEY_NUM8);
		HugoDriver.key(Canvas.KEY_NUM5);
		assertEquals(4, HugoDriver.get("GameScreen", "currentState"));
		// These steps leave sound 0, vibra 0 and language 2. -7 then leaves the options, and the
		// store holds them.
		HugoDriver.key(Canvas.KEY_NUM5);
		HugoDriver.key(Canvas.KEY_NUM8);
		HugoDriver.key(Canvas.KEY_NUM5);
		HugoDriver.key(Canvas.KEY_NUM8);
		HugoDriver.key(Canvas.KEY_NUM5);
		HugoDriver.key(Canvas.KEY_NUM5);
		HugoDriver.key(-7);
		Class store = HugoDriver.loader.loadClass("RecordStore2");
		store.getMethod("load").invoke(null);
		java.lang.reflect.Method getInt = store.getMethod("getInt", String.class);
		assertEquals(0, getInt.invoke(null, "sound"));
		assertEquals(0, getInt.invoke(null, "vibra"));
		assertEquals(2, getInt.invoke(null, "lang"));
		// Language 2 is German.
		assertEquals("Neues Spiel", HugoDriver.loader.loadClass("Localizer").getMethod("translate", String.class).invoke(null, "MenuNewGame"));
	}

	// the screen y of a main menu entry, a few pixels into its button
	private static int entryY(int entry) throws Exception {
		java.lang.reflect.Method entryTop = HugoDriver.loader.loadClass("GameScreen").getDeclaredMethod("entryTop");
		entryTop.setAccessible(true);
		// Entries are a button's height plus 2 px apart, and the +4 lands inside the button.
		int step = ((javax.microedition.lcdui.Image) HugoDriver.get("GameScreen", "tileNormal")).getHeight() + 2;
		// For example, entryTop 100 with 20 px buttons puts entry 3 at 100 + 66 + 4 = 170.
		return (Integer) entryTop.invoke(null) + entry * step + 4;
	}

	// a tap and the frames the game takes to read it
	private static void tap(int y) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(120, y);
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(120, y);
		// 300 ms gives the frames time to read the tap.
		Thread.sleep(300);
	}

	// a tap picks the main menu's entry 3, Options; a touch held while the screen changes counts on neither screen
	@Test
	public void ha_aTapPicksTheMenuEntryUnderIt() throws Exception {
		int y = entryY(3);
		tap(y);
		DisplayAccess screen = MIDletBridge.getMIDletAccess().getDisplayAccess();
		assertEquals(4, HugoDriver.get("GameScreen", "currentState"));
		// The press lands on Options, -7 goes back to the menu, and the release must not pick the
		// menu entry now under it.
		screen.pointerPressed(120, y);
		HugoDriver.key(-7);
		screen.pointerReleased(120, y);
		Thread.sleep(300);
		assertEquals(1, HugoDriver.get("GameScreen", "currentState"));
	}

	// a drag in Help scrolls it and its release is no tap; a tap then closes it
	@Test
	public void hb_aDragThatScrollsHelpLeavesItOpen() throws Exception {
		tap(entryY(4));
		DisplayAccess screen = MIDletBridge.getMIDletAccess().getDisplayAccess();
		assertEquals(3, HugoDriver.get("GameScreen", "currentState"));
		// A 100 px drag up scrolls the list, making listScroll negative.
		screen.pointerPressed(120, 250);
		screen.pointerDragged(120, 150);
		screen.pointerReleased(120, 150);
		Thread.sleep(300);
		assertEquals(3, HugoDriver.get("GameScreen", "currentState"));
		assertTrue((Integer) HugoDriver.get("GameScreen", "listScroll") < 0);
		tap(150);
		assertEquals(1, HugoDriver.get("GameScreen", "currentState"));
	}

	@Test
	public void i_quitEndsTheMidlet() throws Exception {
		HugoDriver.key(Canvas.KEY_NUM2);
		HugoDriver.key(Canvas.KEY_NUM5);
		// levelData becomes null once the MIDlet has ended.
		assertTrue(HugoDriver.waitFor("GameScreen2", "levelData", null));
	}
}
