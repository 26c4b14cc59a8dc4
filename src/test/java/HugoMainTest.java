import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class HugoMainTest {
	// the emulator loads the MIDlet's classes with its own class loader
	private static ClassLoader loader;

	private static int staticInt(String className, String field) throws Exception {
		// Public static int fields only, read on the MIDlet's loaded class.
		return loader.loadClass(className).getField(field).getInt(null);
	}

	@Test
	public void choosingHugoRunsGameScreen2Loop() throws Exception {
		Headless.main(new String[] { "Main" });
		Displayable current = null;
		// Polls for up to 5 s for Main's list of games.
		for (int i = 0; i < 50 && !(current instanceof List); i++) {
			Thread.sleep(100);
			current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		}
		// the language choice shows on a first start: no record store from an earlier run
		try {
			javax.microedition.rms.RecordStore.deleteRecordStore("hugo");
		} catch (Exception e) {
		}
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// The MIDlet's classes are read through its own loader, since the test's copies are other
		// classes.
		loader = midlet.getClass().getClassLoader();
		List games = (List) current;
		games.setSelectedIndex(0, true);
		((CommandListener) midlet).commandAction(List.SELECT_COMMAND, games);
		// Waits up to 10 s for menu state 9, the language choice.
		for (int i = 0; i < 100 && staticInt("GameScreen", "currentState") != 9; i++) {
			Thread.sleep(100);
		}
		// GameScreen2 is shown and its update loop runs the first screen (menu state 9)
		Object game = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		assertEquals("GameScreen2", game.getClass().getName());
		assertEquals(9, staticInt("GameScreen", "currentState"));
		// the loop passes key presses to that screen: Down, then fire picks the second language and ends it
		game.getClass().getMethod("keyPressed", int.class).invoke(game, Canvas.KEY_NUM8);
		Thread.sleep(300);
		game.getClass().getMethod("keyPressed", int.class).invoke(game, Canvas.KEY_NUM5);
		// State 0 means the language screen has ended.
		for (int i = 0; i < 50 && staticInt("GameScreen", "currentState") != 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, staticInt("GameScreen", "currentState"));
		// Down once from the first language gives index 1.
		assertEquals(1, staticInt("Localizer", "languageIndex"));
	}
}
