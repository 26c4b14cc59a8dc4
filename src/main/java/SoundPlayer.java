import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/* Music from the jar resource "/" + name + ".mid". Every media exception is caught: one would end the game loop. */
public class SoundPlayer {
	private Player player;

	public void load(String name) {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
			player.realize();
			player.prefetch();
		} catch (Exception e) {
			player = null;
		}
	}

	public void play(boolean loop) {
		try {
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	public void close() {
		try {
			player.close();
		} catch (Exception e) {
		}
		player = null;
	}
}
