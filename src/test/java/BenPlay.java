import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Drives "Ben 10" in-process, as a player does: Main's list, the first-run
 * language and sound screens, the title, the menu's Play and difficulty, the
 * story, then stage 0. Keys are the phone's digits (2/4/6/8 move, 5 fire) and
 * soft keys (-6 left, -7 right). Game state is read from the MIDlet's classes.
 */
class BenPlay {
	static DisplayAccess display;
	static ClassLoader cl;

	static void newGame() throws Exception {
		open(null);
		menu('5'); // Play, then Normal: a new game
	}

	/* A later start with save slot 1 ("BEN", normal, 3 lives) at the stage: the menu's Play, Continue, slot 1. */
	static void continueGame(int stage) throws Exception {
		byte[] record = BenRun.savedGame();
		// Writes the stage into the copied record at byte 72 + 12 before the game reads it.
		record[72 + 12] = (byte) stage;
		open(record);
		menu(-1, '5', -1, '5'); // Play, up to Continue, up to slot 1
	}

	/* The first-run screens, splash and title, then Play and the keys given. */
	static void menu(int... keys) throws Exception {
		key('5'); // English
		key('5'); // sound on
		Object canvas = display.getCurrent();
		// Splash and title may take up to 12 s before the canvas state reaches 32.
		waitFor(() -> field(canvas.getClass(), "state").getInt(canvas) == 32, 12000); // splash and title
		Thread.sleep(1500);
		key('5'); // title animation -> menu
		Thread.sleep(800);
		key('5'); // Play
		for (int k : keys) {
			Thread.sleep(800);
			key(k);
		}
		toStage();
	}

	static void open(byte[] record) throws Exception {
		// With a memory record store each open starts empty. The record is added before Ben 10 is
		// chosen, so the game finds it on its first read.
		Headless.main(new String[] { "--rms", "memory", "Main" });
		for (int i = 0; i < 50 && (display == null || !(display.getCurrent() instanceof List)); i++) {
			Thread.sleep(100);
			display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		}
		if (record != null) {
			RecordStore rs = RecordStore.openRecordStore("gamerec", true);
			rs.addRecord(record, 0, record.length);
			rs.closeRecordStore();
		}
		// -2 moves down to Ben 10 and -5 selects it.
		key(-2);
		key(-5);
		Displayable game = null;
		for (int i = 0; i < 50 && !(game = display.getCurrent()).getClass().getName().equals("GameCanvas2"); i++) {
			Thread.sleep(100);
		}
		// All reflection goes through the MIDlet's own class loader.
		cl = game.getClass().getClassLoader();
	}

	static void toStage() throws Exception {
		// At most 60 presses, about 0.68 s apart, until screen 0 shows with a player.
		for (int i = 0; i < 60 && !(screen() == 0 && get("Actor2", "player") != null); i++) {
			key('5'); // story and dialog pages
			Thread.sleep(500);
		}
	}

	static int screen() throws Exception {
		return num("GameScreen3", "screenId");
	}

	static void key(int code) throws Exception {
		display.keyPressed(code);
		// Held 60 ms, then 120 ms for the game to act before the next key.
		Thread.sleep(60);
		display.keyReleased(code);
		Thread.sleep(120);
	}

	static void hold(int code, int ms) throws Exception {
		display.keyPressed(code);
		Thread.sleep(ms);
		display.keyReleased(code);
		Thread.sleep(120);
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String cls, String name) throws Exception {
		return field(cl.loadClass(cls), name).get(null);
	}

	static void set(String cls, String name, Object v) throws Exception {
		field(cl.loadClass(cls), name).set(null, v);
	}

	static int num(String cls, String name) throws Exception {
		Object v = get(cls, name);
		// Numbers give their int value, null gives 0 and any other object gives 1.
		return v instanceof Number ? ((Number) v).intValue() : v == null ? 0 : 1;
	}

	static int num(Object owner, String name) throws Exception {
		Object v = field(owner.getClass(), name).get(owner);
		// A char field is read as its char code.
		return v instanceof Character ? (Character) v : ((Number) v).intValue();
	}

	static void set(Object actor, String name, Object v) throws Exception {
		field(actor.getClass(), name).set(actor, v);
	}

	static Object player() throws Exception {
		return get("Actor2", "player");
	}

	static Object actor(int index) throws Exception {
		return ((Object[]) get("Actor2", "actors"))[index];
	}

	static boolean alive(Object actor) throws Exception {
		return field(actor.getClass(), "alive").getBoolean(actor);
	}

	/* Puts the player at world pixel (x, depth y), as Actor2.setPosition does. */
	static void place(int x, int y) throws Exception {
		Method m = cl.loadClass("Actor2").getDeclaredMethod("setPosition", int.class, int.class);
		m.setAccessible(true);
		m.invoke(player(), x, y);
		Thread.sleep(300);
	}

	/* An enemy's death as the game deals it after a blow (52): health gone and the hit script run from its death (56, then 65). */
	static void kill(Object actor) throws Exception {
		// Up to three tries until state 56 or 65. Each empties health and runs hitScript one step
		// from its start.
		for (int k = 0; k < 3 && num(actor, "state") != 56 && num(actor, "state") != 65; k++) {
			set(actor, "health", (short) 0);
			set(actor, "actionScript", get("Actor2", "hitScript"));
			set(actor, "scriptPos", (byte) 0);
			actor.getClass().getDeclaredMethod("advanceScript").invoke(actor);
			Thread.sleep(100);
		}
	}

	static boolean waitFor(Check c, int ms) throws Exception {
		// Polls every 50 ms. The final check after the timeout still counts a late success.
		for (int t = 0; t < ms; t += 50) {
			if (c.ok()) {
				return true;
			}
			Thread.sleep(50);
		}
		return c.ok();
	}

	interface Check {
		boolean ok() throws Exception;
	}
}
