import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/* The one MIDlet: a list of the two games, each started from its entry. */
public class Main extends MIDlet implements CommandListener {
	private List games;

	protected void startApp() {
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
		if (games.getSelectedIndex() == 1) {
			Display.getDisplay(this).setCurrent(new GameCanvas2(this));
		}
	}
}
