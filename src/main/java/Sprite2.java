import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * A sprite sheet from the /res.dat pack, named by 4 letters. Its PNG carries one
 * private chunk "spRt" (big-endian):
 *   u16 F; F x {s16 x, y, w, h, ax, ay}    frame rect in the PNG + anchor offset
 *   u16 A; A x {u8 loop; u8 K; K x {u16 frameId; u16 ms; u8 P; P x {s16 px, py}}}
 * loop 1 repeats the anim, 0 holds its last pos.
 */
public class Sprite2 {
	public int[] frameWidths = new int[0];
	public int[] frameHeights = new int[0];
	public int[] frameCounts = new int[0];
	public int[] frameTicks = new int[0];
	public boolean[] flipped = new boolean[0];
	public int[][][] pointsX = new int[0][][];
	public int[][][] pointsY = new int[0][][];

	private Image image;
	private int[] frameX;
	private int[] frameY;
	private int[] anchorX;
	private int[] anchorY;
	private boolean[] looped;
	private int[][] animFrames;
	private int[][] animTimes;
	private boolean autoClip = true;

	public Sprite2(String name) {
		this(name, 0);
	}

	public Sprite2(String name, int colour) {
		this(name, GameEngine.loadImageResource(name, colour));
	}

	public Sprite2(String name, Image sheet) {
		image = sheet != null ? sheet : GameEngine.loadImageResource(name, 0);
		try {
			byte[] png = GameEngine.readResourcesByName(new String[] { name })[0];
			int at = 8;
			while (at + 8 <= png.length) {
				int len = readInt(png, at);
				if (readInt(png, at + 4) == 0x73705274) { // "spRt"
					read(new DataInputStream(new ByteArrayInputStream(png, at + 8, len)));
					break;
				}
				at += len + 12;
			}
		} catch (Exception e) {
		}
	}

	private static int readInt(byte[] b, int at) {
		return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
	}

	private void read(DataInputStream in) throws Exception {
		int n = in.readUnsignedShort();
		frameX = new int[n];
		frameY = new int[n];
		frameWidths = new int[n];
		frameHeights = new int[n];
		anchorX = new int[n];
		anchorY = new int[n];
		for (int f = 0; f < n; f++) {
			frameX[f] = in.readShort();
			frameY[f] = in.readShort();
			frameWidths[f] = in.readShort();
			frameHeights[f] = in.readShort();
			anchorX[f] = in.readShort();
			anchorY[f] = in.readShort();
		}
		n = in.readUnsignedShort();
		looped = new boolean[n];
		frameCounts = new int[n];
		frameTicks = new int[n];
		flipped = new boolean[n];
		animFrames = new int[n][];
		animTimes = new int[n][];
		pointsX = new int[n][][];
		pointsY = new int[n][][];
		for (int a = 0; a < n; a++) {
			looped[a] = in.readUnsignedByte() == 1;
			int k = frameCounts[a] = in.readUnsignedByte();
			animFrames[a] = new int[k];
			animTimes[a] = new int[k];
			pointsX[a] = new int[k][];
			pointsY[a] = new int[k][];
			for (int pos = 0; pos < k; pos++) {
				animFrames[a][pos] = in.readUnsignedShort();
				frameTicks[a] += animTimes[a][pos] = in.readUnsignedShort();
				int p = in.readUnsignedByte();
				pointsX[a][pos] = new int[p];
				pointsY[a][pos] = new int[p];
				for (int i = 0; i < p; i++) {
					pointsX[a][pos][i] = in.readShort();
					pointsY[a][pos][i] = in.readShort();
				}
			}
		}
	}

	public static void reset() {
	}

	public void setAutoClip(boolean clip) {
		autoClip = clip;
	}

	/* The pos of anim a at time t ms: looped anims wrap, the others hold their last pos. */
	public int frameAt(int a, int t) {
		if (t >= frameTicks[a]) {
			if (!looped[a] || frameTicks[a] == 0) {
				return frameCounts[a] - 1;
			}
			t %= frameTicks[a];
		}
		int pos = 0;
		while (pos < frameCounts[a] - 1 && t >= animTimes[a][pos]) {
			t -= animTimes[a][pos++];
		}
		return pos;
	}

	/* {left, top, right, bottom} of the frame at pos of anim a, relative to the anchor, not mirrored. */
	public int[] getFrameBox(int a, int pos) {
		int f = animFrames[a][clamp(a, pos)];
		return new int[] { anchorX[f], anchorY[f], anchorX[f] + frameWidths[f], anchorY[f] + frameHeights[f] };
	}

	/* Frame f with its top-left at (x, y). */
	public void draw(Graphics g, int x, int y, int f) {
		blit(g, f, x, y, Sprite.TRANS_NONE, autoClip);
	}

	/* Frame f with its top-left at (x, y), inside the caller's clip. */
	public void drawTile(Graphics g, int x, int y, int f) {
		blit(g, f, x, y, Sprite.TRANS_NONE, false);
	}

	/* Pos of anim a at the anchor (x, y), mirrored when flipped[a] is set. */
	public void drawAnim(Graphics g, int x, int y, int a, int pos) {
		int f = animFrames[a][clamp(a, pos)];
		if (flipped[a]) {
			blit(g, f, x - anchorX[f] - frameWidths[f], y + anchorY[f], Sprite.TRANS_MIRROR, autoClip);
		} else {
			blit(g, f, x + anchorX[f], y + anchorY[f], Sprite.TRANS_NONE, autoClip);
		}
	}

	private int clamp(int a, int pos) {
		return pos < 0 ? 0 : pos >= frameCounts[a] ? frameCounts[a] - 1 : pos;
	}

	private void blit(Graphics g, int f, int x, int y, int transform, boolean clip) {
		if (clip) {
			g.setClip(x, y, frameWidths[f], frameHeights[f]);
		}
		g.drawRegion(image, frameX[f], frameY[f], frameWidths[f], frameHeights[f], transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
