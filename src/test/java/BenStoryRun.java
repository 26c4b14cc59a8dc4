import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/*
 * Starts "Ben 10" from Main in-process (own record stores under a temporary user.home), goes through the first-run
 * screens and the menu to a new game. The host answers the descriptor property Facebook with "facebook" and records the
 * platform requests (returning false: the host handles them while the MIDlet goes on).
 */
class BenStoryRun {
	static String facebook;
	static java.util.List<String> requests = new ArrayList<String>();
	static ClassLoader loader;
	static DisplayAccess display;

	static void newGame() throws Exception {
		// A fresh temporary home gives empty record stores, so the first-run screens show every
		// time.
		System.setProperty("user.home", Files.createTempDirectory("benstory").toString());
		Headless.main(new String[] { "Main" });
		// Polls for up to 5 s for Main's list of games. display is re-read in the loop, because a
		// value from an earlier run may still be set.
		for (int i = 0; i < 50 && (display == null || !(display.getCurrent() instanceof List)); i++) {
			Thread.sleep(100);
			display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		}
		// The host is wrapped only once Main is up. Every call other than the two handled goes on
		// to the real emulator.
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(host.getClass().getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> {
					// facebook stays null unless a test sets it, as for a descriptor without the
					// property.
					if (method.getName().equals("getAppProperty") && args[0].equals("Facebook")) {
						return facebook;
					}
					if (method.getName().equals("platformRequest")) {
						requests.add((String) args[0]);
						return Boolean.FALSE;
					}
					return method.invoke(host, args);
				}));
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		List games = (List) display.getCurrent();
		// Entry 1 is Ben 10. Entry 0 is Hugo, which HugoDriver picks.
		games.setSelectedIndex(1, true);
		((CommandListener) midlet).commandAction(List.SELECT_COMMAND, games);
		// language, sound, splash and title, then the title animation, Play, Normal: the story picture of a new game
		until(() -> num("GameScreen3", "screenId") >= 300 && num("GameScreen3", "screenId") <= 306, -5, 30000);
	}

	/* Waits for a dialog (screens 16-22), as over a story picture. */
	static void dialog() throws Exception {
		until(() -> num("GameScreen3", "screenId") >= 16 && num("GameScreen3", "screenId") <= 22, 0, 10000);
	}

	/* Presses fire (through dialogs) until a stage plays. */
	static void play() throws Exception {
		// Screen 0 with running true is a stage in play. Fire is pressed for up to 30 s to get
		// there.
		until(() -> num("GameScreen3", "screenId") == 0 && Boolean.TRUE.equals(get("GameScreen3", null, "running")), -5, 30000);
	}

	/* What the exit route (kind 2) of the stage does. */
	static void exit() throws Exception {
		java.lang.reflect.Method m = loader.loadClass("GameScreen3").getDeclaredMethod("setScreen", int.class);
		m.setAccessible(true);
		// Screen 400 is set on the running instance, so the game takes its end-of-stage path.
		m.invoke(get("GameScreen3", null, "instance"), 400);
	}

	static String text(int id) throws Exception {
		return (String) loader.loadClass("GameEngine").getMethod("getText", int.class).invoke(null, id);
	}

	static int[] stats() throws Exception {
		return (int[]) get("GameEngine", null, "playerStats");
	}

	static void key(int code) throws Exception {
		display.keyPressed(code);
		// The key is held for 80 ms, so that a frame sees it down.
		Thread.sleep(80);
		display.keyReleased(code);
	}

	interface Check {
		boolean done() throws Exception;
	}

	/* Waits until the check holds, pressing the key (0 = none) meanwhile. */
	static void until(Check check, int code, int ms) throws Exception {
		// Each round counts as 250 ms: a 170 ms sleep plus the 80 ms key hold. With code 0 the
		// real wait is shorter. Time running out is no failure, so callers assert afterwards.
		for (int t = 0; t < ms && !check.done(); t += 250) {
			if (code != 0) {
				key(code);
			}
			Thread.sleep(170);
		}
	}

	/**
	 * on is null for a static field.
	 */
	static Object get(String cls, Object on, String name) throws Exception {
		Field f = loader.loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(on);
	}

	static int num(String cls, String name) throws Exception {
		// Only for static int fields.
		return ((Integer) get(cls, null, name)).intValue();
	}

	static void set(String cls, String name, Object value) throws Exception {
		Field f = loader.loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		// Static fields only.
		f.set(null, value);
	}
}
