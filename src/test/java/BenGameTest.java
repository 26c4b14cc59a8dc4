/*
 * Starts Main headless with a temporary classpath that holds a one-sheet pack, and picks Ben 10
 * from the list by keys. It checks that GameCanvas2 is shown and that its run loop keeps going. It
 * also checks that Sprite2 reads the frame, timing and point data from the sheet's spRt chunk. The
 * pack and the PNG are built in code, so every expected number follows from sheet().
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * "Ben 10" chosen from Main's list, with a tiny /res.dat on the MIDlet classpath:
 * one 8x4 sheet TEST with frames 0..3 (2x4 each) and two anims of 3 pos x 100 ms,
 * anim 0 looped, anim 1 held.
 */
public class BenGameTest {
	private static Displayable game;

	@BeforeClass
	public static void chooseBen10() throws Exception {
		File dir = Files.createTempDirectory("ben10").toFile();
		write(new File(dir, "res.dat"), pack("TEST", sheet()));
		write(new File(dir, "FON1.fnt"), new byte[] { 0 });
		Headless.main(new String[] { "--appclasspath", dir.getPath(), "Main" });
		DisplayAccess display = null;
		// Polls for up to 50 x 100 ms until the MIDlet shows its List.
		for (int i = 0; i < 50 && (display == null || !(display.getCurrent() instanceof List)); i++) {
			Thread.sleep(100);
			display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		}
		display.keyPressed(-2); // down to "Ben 10"
		display.keyReleased(-2);
		display.keyPressed(-5); // select
		display.keyReleased(-5);
		for (int i = 0; i < 50 && !(game = display.getCurrent()).getClass().getName().equals("GameCanvas2"); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void ben10ShowsGameCanvas2AndItsLoopRuns() throws Exception {
		assertEquals("GameCanvas2", game.getClass().getName());
		// Checked twice, a second apart, so a loop that started and then ended fails.
		Thread.sleep(1000);
		assertTrue("the game thread runs GameCanvas2.run", gameLoopRuns());
		Thread.sleep(1000);
		assertTrue("and is still in its loop", gameLoopRuns());
	}

	@Test
	public void sprite2ReadsASheetFromThePack() throws Exception {
		// Sprite2 is loaded through the canvas's class loader, which reads the MIDlet classpath
		// given to Headless.
		Class<?> sprite2 = game.getClass().getClassLoader().loadClass("Sprite2");
		Object sheet = sprite2.getConstructor(String.class).newInstance("TEST");
		java.lang.reflect.Method frameAt = sprite2.getMethod("frameAt", int.class, int.class);
		assertArrayEquals(new int[] { 2, 2, 2, 2 }, (int[]) sprite2.getField("frameWidths").get(sheet));
		assertArrayEquals(new int[] { 300, 300 }, (int[]) sprite2.getField("frameTicks").get(sheet));
		// Each anim is 3 x 100 ms. At 150 ms, 100 ms pass pos 0 and 50 remain in pos 1.
		assertEquals(1, frameAt.invoke(sheet, 0, 150));
		assertEquals(0, frameAt.invoke(sheet, 0, 320)); // looped: 320 ms is pos 0 again
		// Looped: 520 % 300 = 220, which passes pos 0 and pos 1 with 20 left, so pos 2.
		assertEquals(2, frameAt.invoke(sheet, 0, 520));
		assertEquals(1, frameAt.invoke(sheet, 1, 150));
		assertEquals(2, frameAt.invoke(sheet, 1, 320)); // held on its last pos
		assertEquals(2, frameAt.invoke(sheet, 1, 5000));
		// Pos 2 of anim 1 carries one point, written as pos + 3 = 5.
		assertEquals(5, ((int[][][]) sprite2.getField("pointsX").get(sheet))[1][2][0]);
	}

	private static boolean gameLoopRuns() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement s : e.getValue()) {
				if (s.getClassName().equals("GameCanvas2") && s.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	/* An 8x4 PNG with the spRt chunk after IHDR. */
	private static byte[] sheet() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		ByteArrayOutputStream def = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(def);
		d.writeShort(4);
		// Frame f is the 2x4 rect at x = 2f, anchored at (-1, -4).
		for (int f = 0; f < 4; f++) {
			d.writeShort(2 * f); d.writeShort(0); d.writeShort(2); d.writeShort(4); d.writeShort(-1); d.writeShort(-4);
		}
		d.writeShort(2);
		for (int a = 0; a < 2; a++) {
			d.writeByte(a == 0 ? 1 : 0);
			d.writeByte(3);
			for (int pos = 0; pos < 3; pos++) {
				// Anim a shows frames a to a + 2, each for 100 ms with one point (pos + 3, -pos).
				d.writeShort(pos + a); d.writeShort(100);
				d.writeByte(1); d.writeShort(pos + 3); d.writeShort(-pos);
			}
		}
		byte[] in = png.toByteArray();
		byte[] body = def.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(out);
		// 8 bytes of signature plus IHDR's 4 length, 4 type, 13 data and 4 CRC bytes make 33.
		// Sprite2 starts at 8, reads IHDR's length 13 and moves to 8 + 13 + 12 = 33, the spRt
		// chunk.
		o.write(in, 0, 33); // signature + IHDR
		o.writeInt(body.length);
		byte[] typed = new byte[4 + body.length];
		System.arraycopy("spRt".getBytes("US-ASCII"), 0, typed, 0, 4);
		System.arraycopy(body, 0, typed, 4, body.length);
		o.write(typed);
		CRC32 crc = new CRC32();
		// The CRC covers the type and the data, as PNG requires.
		crc.update(typed);
		o.writeInt((int) crc.getValue());
		o.write(in, 33, in.length - 33);
		return out.toByteArray();
	}

	/* res.dat: count byte, 12-byte entries (name, size, absolute offset; big-endian), blobs. */
	private static byte[] pack(String name, byte[] blob) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(out);
		o.writeByte(1);
		o.write(name.getBytes("US-ASCII"));
		o.writeInt(blob.length);
		// The blob starts after the count byte and the one 12-byte entry: 1 + 12 = 13.
		o.writeInt(13);
		o.write(blob);
		return out.toByteArray();
	}

	private static void write(File f, byte[] b) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(b);
		out.close();
	}
}
