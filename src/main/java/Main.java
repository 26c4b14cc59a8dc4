import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import java.util.Random;

/* The one MIDlet: a list of the two games, each started from its entry. */
public class Main extends MIDlet implements CommandListener {
	private List games;

	// Hugo: the MIDlet, its random source, the canvas size and the key state
	public static MIDlet midlet;
	public static Random random = new Random();
	public static int width, height, viewWidth, viewHeight;
	public static final int keyLeft = 0, keyRight = 1, keyUp = 2, keyDown = 3, keyFire = 4, keySoftLeft = 5, keySoftRight = 6;
	public static boolean[] keysHeld = new boolean[7];
	public static boolean[] keysHit = new boolean[7];
	private static boolean[] keysPressed = new boolean[7];
	public static int keyPressCount;
	private static Player player = new Player();
	private static GameScreen2 game;

	protected void startApp() {
		// startApp can run again after a pause. The list is built only once.
		if (games == null) {
			games = new List("Games", Choice.IMPLICIT);
			games.append("Hugo", null);
			games.append("Ben 10", null);
			games.setCommandListener(this);
		}
		Display.getDisplay(this).setCurrent(games);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void commandAction(Command c, Displayable d) {
		// Chosen by list index: 0 is Hugo, 1 is Ben 10.
		if (games.getSelectedIndex() == 0) {
			// Hugo: its life cycle runs on its own thread, then the MIDlet ends
			midlet = this;
			game = new GameScreen2();
			Display.getDisplay(this).setCurrent(game);
			// Loading and the game loop run on a new thread, so commandAction returns at once.
			new Thread() {
				public void run() {
					game.loadAssets();
					// With no stored record, game.updateLoop runs before any language is loaded. A
					// stored record gives the language instead.
					if (RecordStore2.load()) {
						// a later start keeps the language stored by the last run
						Localizer.languageIndex = RecordStore2.getInt("lang");
					} else {
						game.updateLoop();
					}
					Localizer.loadLanguage();
					// the language just chosen on the first screen wins over the stored one
					int language = Localizer.languageIndex;
					game.initStorage();
					Localizer.languageIndex = language;
					if (game.startLoading()) {
						game.gameLoop();
					}
					game.releaseResources();
					// Reached when gameLoop ends or startLoading fails, and ends the MIDlet.
					destroyApp(true);
				}
			}.start();
		}
		if (games.getSelectedIndex() == 1) {
			Display.getDisplay(this).setCurrent(new GameCanvas2(this));
		}
	}

	// Hugo: once a tick, the presses latched since the last tick become this tick's presses
	public static void update() {
		// A press latched between ticks shows in isKeyPressed for exactly one tick, then is gone.
		for (int i = 0; i < keysHit.length; i++) {
			keysPressed[i] = keysHit[i];
			keysHit[i] = false;
		}
	}

	public static boolean isKeyDown(int key) {
		return keysHeld[key];
	}

	public static boolean isKeyPressed(int key) {
		return keysPressed[key];
	}

	public static void onKeyPressed(int key) {
		// the menu and the dialog read presses through isKeyPressed
	}

	// a menu forced open by the game ignores presses made before it showed
	public static void notifyMenu() {
		// Only the latches are cleared. The presses of the current tick stay readable.
		for (int i = 0; i < keysHit.length; i++) {
			keysHit[i] = false;
		}
	}

	public static void updateLoading() {
		// serviceRepaints makes the paint finish before returning, so progress shows while this
		// thread is busy loading.
		game.repaint();
		game.serviceRepaints();
	}

	public static Player getPlayer() {
		return player;
	}

	public static GameScreen2 getGame() {
		return game;
	}
}
