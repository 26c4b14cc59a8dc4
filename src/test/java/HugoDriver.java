import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Runs Main in the headless emulator, picks "Hugo" and presses keys on GameScreen2 as a user does.
   The MIDlet's classes live in the emulator's own class loader, so their fields are reached by name. */
public class HugoDriver {
	static ClassLoader loader;
	/**
	 * The shown canvas, which is GameScreen2 once Hugo runs.
	 */
	static Object game;

	// starts Main up to its list of games, with no record store left from an earlier run
	static void start() throws Exception {
		start(null);
	}

	// the same, with a folder of extra MIDlet resources (or null)
	static void start(java.io.File appDir) throws Exception {
		Headless.main(appDir == null ? new String[] { "Main" } : new String[] { "--appclasspath", appDir.getPath(), "Main" });
		// Waits up to 5 s for the list of games.
		for (int i = 0; i < 50 && !(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof List); i++) {
			Thread.sleep(100);
		}
		try {
			// Deleting a missing store throws. That is ignored, since only the store's absence
			// matters.
			RecordStore.deleteRecordStore("hugo");
		} catch (Exception e) {
		}
		// The MIDlet's classes have to be loaded through this loader, not the test's.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	// picks "Hugo", then the language on the first start (language -1: a later start, no choice shown),
	// the intro skipped with fire, up to the main menu over the demo
	static void toMenu(int language) throws Exception {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		List games = (List) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		// Entry 0 is Hugo.
		games.setSelectedIndex(0, true);
		((CommandListener) midlet).commandAction(List.SELECT_COMMAND, games);
		// game is static: once an earlier call has set it, this loop is skipped.
		for (int i = 0; i < 50 && !(game instanceof Canvas); i++) {
			Thread.sleep(100);
			game = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		}
		if (language >= 0) {
			// State 9 is the language choice. Each Down (8) moves one language and fire (5) picks.
			waitFor("GameScreen", "currentState", 9);
			for (int i = 0; i < language; i++) {
				key(Canvas.KEY_NUM8);
			}
			key(Canvas.KEY_NUM5);
		}
		// Fire at game state 4 skips the intro, and state 1 is the menu over the demo.
		waitFor(null, "state", 4);
		key(Canvas.KEY_NUM5);
		waitFor(null, "state", 1);
	}

	// keys and touches go the way the emulator passes them to the shown canvas
	static void key(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		// The key is held 120 ms and followed by a 120 ms pause, so the game loop sees the press
		// and the release.
		Thread.sleep(120);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(120);
	}

	// a field of a class (static), of the game (className null) or of GameLevel's instance ("gameLevel")
	static Field field(String className, String name) throws Exception {
		// A named class is read for its static field. A null name reads the game's own class.
		Class c = className == null ? game.getClass() : loader.loadClass(className);
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * The object a field is read on: the game for null, its current gameLevel for "gameLevel", and
	 * null (static) for a class name.
	 */
	static Object target(String className) throws Exception {
		if ("gameLevel".equals(className)) {
			return field(null, "gameLevel").get(game);
		}
		return className == null ? game : null;
	}

	static Object get(String className, String name) throws Exception {
		// "gameLevel" reads fields declared in GameLevel on the game's current level.
		return field("gameLevel".equals(className) ? "GameLevel" : className, name).get(target(className));
	}

	static void set(String className, String name, Object value) throws Exception {
		field("gameLevel".equals(className) ? "GameLevel" : className, name).set(target(className), value);
	}

	static Object call(Object on, String name) throws Exception {
		// Only no-argument methods declared on the object's own class can be called.
		java.lang.reflect.Method m = on.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(on);
	}

	// waits up to 15 s for a field to hold a value; true when it does
	static boolean waitFor(String className, String name, Object value) throws Exception {
		// 150 tries of 100 ms each. A null value waits for the field to be null.
		for (int i = 0; i < 150; i++) {
			Object got = get(className, name);
			if (value == null ? got == null : value.equals(got)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	// what a level needs to be finished: every diamond taken, every enemy caught
	static void clearLevel() throws Exception {
		Object[] items = (Object[]) get("gameLevel", "collectibles");
		for (int i = 0; i < items.length; i++) {
			// PowerUp state 0 counts as taken, and Actor active false counts as caught.
			loader.loadClass("PowerUp").getField("state").setInt(items[i], 0);
		}
		Object[] enemies = (Object[]) get("gameLevel", "enemies");
		for (int i = 0; i < enemies.length; i++) {
			loader.loadClass("Actor").getField("active").setBoolean(enemies[i], false);
		}
		// Captured enemies are emptied as well, so none are left for the level to wait on.
		java.util.Arrays.fill((Object[]) get("gameLevel", "capturedEnemies"), null);
	}
}
