import java.io.InputStream;

import javax.microedition.media.Manager;

/* Hugo's music and jingles: track N is /z/soundN.mid. */
public final class Player {
	private javax.microedition.media.Player current;

	// nothing to prepare: a phone without audio still plays the game
	public final boolean init() {
		return true;
	}

	public final void play(boolean loop, int track) {
		stop();
		if (!GameScreen2.soundOn) {
			return;
		}
		try {
			InputStream in = getClass().getResourceAsStream(ResourceLoader.TagUtil.slashPrefix("/sound" + track + ".mid"));
			current = Manager.createPlayer(in, "audio/midi");
			if (loop) {
				current.setLoopCount(-1);
			}
			current.start();
		} catch (Exception e) {
		}
	}

	public final void stop() {
		if (current != null) {
			try {
				current.close();
			} catch (Exception e) {
			}
			current = null;
		}
	}
}
