import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* The frames of one image strip, drawn at a position; source images face right. */
public final class Sprite {
	public static int screenWidth, screenHeight;
	public Vector frames;
	public int width, height;
	public int frameCount;
	public int frame;
	private int x, y;

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void draw(Graphics g) {
		g.drawImage((Image) frames.elementAt(frame), x, y, Graphics.TOP | Graphics.LEFT);
	}

	// draws the current frame at pos - offset, or mirrored about pos when mirror is set
	public final void draw(Graphics g, int[] pos, int[] offset, boolean mirror) {
		Image image = (Image) frames.elementAt(frame);
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				mirror ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
				mirror ? pos[0] + offset[0] - image.getWidth() : pos[0] - offset[0], pos[1] - offset[1], Graphics.TOP | Graphics.LEFT);
	}

	public final void release() {
		frames = null;
	}
}
