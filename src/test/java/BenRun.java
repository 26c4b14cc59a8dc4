import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Not a test: starts Main in MicroEmulator, picks "Ben 10" and reaches the game's classes and keys. */
public class BenRun {
	static final int UP = -1, DOWN = -2, FIRE = -5, LSK = -6, RSK = -7;
	static final String DEVICE = "org/microemu/device/large/device.xml"; // the 240x320 phone the emulator runs
	static DisplayAccess display;
	static Object canvas;

	/* Main's list, then "Ben 10"; appDir (or null) holds extra MIDlet resources; record (or null) is a gamerec written before. */
	static void start(File appDir, byte[] record) throws Exception {
		Headless.main(appDir == null ? new String[] { "--device", DEVICE, "Main" } : new String[] { "--device", DEVICE, "--appclasspath", appDir.getPath(), "Main" });
		// Up to 5 s for Main's List.
		for (int i = 0; i < 50 && (display == null || !(display.getCurrent() instanceof List)); i++) {
			Thread.sleep(100);
			display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		}
		// Written while Main's list shows, before "Ben 10" starts, so the game finds it when it
		// reads the record.
		if (record != null) {
			RecordStore rs = RecordStore.openRecordStore("gamerec", true);
			rs.addRecord(record, 0, record.length);
			rs.closeRecordStore();
		}
		// Selects the second entry of Main's list.
		key(DOWN);
		key(FIRE);
		// canvas is reassigned at each check. After 5 s the loop gives up, leaving canvas on
		// whatever is current.
		for (int i = 0; i < 50 && !(canvas = display.getCurrent()).getClass().getName().equals("GameCanvas2"); i++) {
			Thread.sleep(100);
		}
	}

	/* A gamerec of a later start (English, sound on) with slot 1 used: "BEN", normal, at the last stage, 3 lives. */
	static byte[] savedGame() {
		// Byte 1 is the language (0, English), byte 2 is sound on, and byte 3 is the first-run
		// flag, left at 0. Bytes 12..71 hold five 12-byte high-score entries, so slot 1 starts at
		// 72.
		byte[] r = new byte[168];
		r[0] = 1;
		r[2] = 1;
		// An 8-byte name padded with zeros, then six little-endian ints that become playerStats:
		// 1, 13, 3, 3, 0, -1.
		byte[] slot = { 'B', 'E', 'N', 0, 0, 0, 0, 0, 1, 0, 0, 0, 13, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1 };
		System.arraycopy(slot, 0, r, 72, 32);
		return r;
	}

	static void key(int code) throws Exception {
		display.keyPressed(code);
		display.keyReleased(code);
		// The 50 ms pause lets a frame see the press.
		Thread.sleep(50);
	}

	/* Menu keys wait for the panel to slide. */
	static void keys(int... codes) throws Exception {
		for (int code : codes) {
			key(code);
			Thread.sleep(700);
		}
	}

	static Class<?> type(String name) throws Exception {
		// The game's classes come from the MIDlet's class loader. A class of the same name loaded
		// by the test's own loader would be a different class.
		return canvas.getClass().getClassLoader().loadClass(name);
	}

	/**
	 * owner is null for static fields.
	 */
	static Object get(Object owner, String cls, String name) throws Exception {
		Field f = type(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static Object get(String cls, String name) throws Exception {
		return get(null, cls, name);
	}

	static void set(String cls, String name, Object value) throws Exception {
		Field f = type(cls).getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object call(String cls, String name, Object... args) throws Exception {
		for (Method m : type(cls).getDeclaredMethods()) {
			// Matched by name and argument count only. The first such method wins, and it is
			// invoked as static.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static String text(int id) throws Exception {
		return (String) call("GameEngine", "getText", id);
	}

	static int state() throws Exception {
		return (Integer) get(canvas, "GameCanvas2", "state");
	}

	/* LevelMapScreen's own state (0 title, 1 menu, 2 about, 5 help, 8 high scores, 9 fade). */
	static int menuState() throws Exception {
		return (Integer) get(get("GameCanvas2", "menuScreen"), "LevelMapScreen", "state");
	}

	/* The id of the selected menu node. */
	static int node() throws Exception {
		return ((int[]) get(get("GameCanvas2", "menuScreen"), "LevelMapScreen", "current"))[0];
	}

	/* Until the menu panel has stopped sliding open or shut. */
	static void waitIdle() throws Exception {
		for (int t = 0; t < 4000 && (Boolean) get(get("GameCanvas2", "menuScreen"), "LevelMapScreen", "transitioning"); t += 50) {
			Thread.sleep(50);
		}
	}

	/* Down the ring of the menu until the node is selected. */
	static void select(int id) throws Exception {
		for (int i = 0; i < 8 && node() != id; i++) {
			keys(DOWN);
		}
	}

	static void waitState(int state, int ms) throws Exception {
		// Gives up silently after ms, so callers assert the state themselves.
		for (int t = 0; t < ms && state() != state; t += 50) {
			Thread.sleep(50);
		}
	}

	static void waitMenu(int state, int ms) throws Exception {
		for (int t = 0; t < ms && (get("GameCanvas2", "menuScreen") == null || menuState() != state); t += 50) {
			Thread.sleep(50);
		}
	}

	static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("gamerec", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		return b;
	}

	/* From the first start (English, sound on) through logo and title to the menu, state 1 on node 122 "Play". */
	static void toMenu() throws Exception {
		key(FIRE);
		Thread.sleep(300);
		key(FIRE);
		// Up to 12 s for state 32, the menu screen.
		waitState(32, 12000);
		Thread.sleep(1500);
		key(FIRE);
		waitMenu(1, 3000);
		Thread.sleep(800);
	}
}
