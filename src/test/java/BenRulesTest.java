/*
 * Checks low-level GameEngine rules inside the running MIDlet by calling its static methods
 * through reflection: the res.dat index and PNG palette patching, six language text tables, the
 * save record and high-score table, sine and cosine at negative angles, and word wrapping. The
 * setup runs once and waits for canvas state 65 before any call. Several tests set engine fields
 * such as language, sound or graphics directly before calling the method they check.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/* Rules the game rests on (pack index, palettes, texts, save record, sine table, wrapping), inside the MIDlet as Main starts it, on the shipped resources. */
public class BenRulesTest extends BenRun {
	@BeforeClass
	public static void startBen10() throws Exception {
		start(null, null);
		key(FIRE);
		key(FIRE); // English, sound on: the canvas goes on to its logo
		waitState(65, 2000);
	}

	@Test
	public void packIndexAndPaletteVariants() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole pack is read byte by byte through the game's own class, to compare against the
		// engine's index.
		try (InputStream in = canvas.getClass().getResourceAsStream("/res.dat")) {
			for (int b; (b = in.read()) >= 0;) {
				out.write(b);
			}
		}
		byte[] pack = out.toByteArray();
		String[] names = (String[]) get("GameEngine", "resourceNames");
		int[] sizes = (int[]) get("GameEngine", "resourceSizes");
		int[] offsets = (int[]) get("GameEngine", "resourceOffsets");
		// Byte 0 of res.dat is the entry count, and the index after it takes 12 bytes per entry.
		// So blob 0 starts at 1 + 12 × count, and each later blob starts right after the one
		// before: with 12 entries, blob 0 starts at 13.
		assertEquals(pack[0], names.length);
		assertTrue(Arrays.asList(names).containsAll(Arrays.asList("LOGC", "LOGO", "CMND", "TBR1", "MENU", "LOAD", "OMNI", "BACK", "FON0", "FON1", "FON2", "FON3")));
		// The cast to Object passes the array as one argument rather than spreading it as varargs.
		byte[][] blobs = (byte[][]) call("GameEngine", "readResourcesByName", (Object) names.clone());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], i == 0 ? 1 + 12 * names.length : offsets[i - 1] + sizes[i - 1], offsets[i]);
			assertArrayEquals(names[i], Arrays.copyOfRange(pack, offsets[i], offsets[i] + sizes[i]), blobs[i]);
		}
		// BACK 1 is BACK 0 drawn with its jAVo palette, which patchPngChunks renames to PLTE
		Image back0 = (Image) call("GameEngine", "loadImageResource", "BACK", 0);
		Image back1 = (Image) call("GameEngine", "loadImageResource", "BACK", 1);
		int[] p0 = new int[1], p1 = new int[1];
		// Pixel (5, 5) is read from both images. Variant 1 must be 240 px wide and differ in
		// colour at that pixel.
		back0.getRGB(p0, 0, 1, 5, 5, 1, 1);
		back1.getRGB(p1, 0, 1, 5, 5, 1, 1);
		assertEquals(240, back1.getWidth());
		assertNotEquals(p0[0], p1[0]);
		// The BACK blob is cloned so that blobs keeps the pack's bytes whatever patchPngChunks
		// does with its input. ISO-8859-1 maps each byte to one char, so chunk names can be
		// searched as text.
		byte[] png = blobs[Arrays.asList(names).indexOf("BACK")].clone();
		String chunks = new String((byte[]) call("GameEngine", "patchPngChunks", png, 0), "ISO-8859-1");
		assertTrue(chunks.contains("PLTE") && !chunks.contains("jAVo") && !chunks.contains("tRSH"));
	}

	@Test
	public void textsInSixLanguages() throws Exception {
		String[] english = { "English", "Español", "Deutsch", "Français", "Italiano", "Português" };
		for (int language = 0; language < 6; language++) {
			call("GameEngine", "loadLanguage", (byte) language);
			assertEquals(Byte.valueOf((byte) language), get("GameEngine", "languageIndex"));
			// Each table must hold at least 168 lines, and none of the first 168 may still contain
			// a backslash followed by n.
			assertTrue(((String[]) get("GameEngine", "textLines")).length >= 168);
			String[] lines = (String[]) get("GameEngine", "textLines");
			assertEquals("each language names itself", english[language], lines[96 + language]);
			for (int i = 0; i < 168; i++) {
				assertFalse(language + ":" + i, lines[i].contains("\\n"));
			}
		}
		// Index 9 is past the six languages, and text 118 then reads the English word.
		call("GameEngine", "loadLanguage", (byte) 9);
		assertEquals("an unknown language is English", "Options", text(118));
	}

	@Test
	public void saveRecordRoundTripAndHighScores() throws Exception {
		set("GameEngine", "languageIndex", (byte) 2);
		set("GameEngine", "soundOn", false);
		set("GameEngine", "vibrationOn", false);
		((boolean[]) get("GameEngine", "slotUsed"))[1] = true;
		set("GameEngine", "currentPlayer", 1);
		set("GameEngine", "replayMode", 0);
		set("GameEngine", "playerName", "ZOE");
		set("GameEngine", "playerStats", new int[] { 2, 7, 4, 3, 12345, -1 });
		// addHighScore returns false for a score too low to enter. After 2500 and 9000 go in, the
		// ascending table reads 2000, 2500, 3000, 4000, 5000, 9000.
		assertEquals("too low for the table", false, call("GameEngine", "addHighScore", "LOW", 400));
		assertEquals(true, call("GameEngine", "addHighScore", "MID", 2500));
		assertEquals(true, call("GameEngine", "addHighScore", "TOP", 9000));
		call("GameEngine", "saveGame");
		byte[] saved = record();
		int[] top = new int[5];
		for (int i = 0; i < 5; i++) {
			// Uses the same layout as the menu test: 12-byte entries from offset 12 with the score
			// at offset 8. Entry 4, the highest, starts with its name at 12 + 48 = 60.
			int at = 12 + 12 * i + 8;
			top[i] = (saved[at] & 0xFF) | (saved[at + 1] & 0xFF) << 8 | (saved[at + 2] & 0xFF) << 16 | saved[at + 3] << 24;
		}
		assertArrayEquals("the five highest are saved", new int[] { 2500, 3000, 4000, 5000, 9000 }, top);
		assertEquals("TOP", new String(saved, 12 + 48, 3, "ISO-8859-1"));

		set("GameEngine", "languageIndex", (byte) 0);
		set("GameEngine", "soundOn", true);
		set("GameEngine", "vibrationOn", true);
		// The options were just set opposite to the saved ones, so start must reload all three
		// from the record, vibration included.
		call("GameEngine", "start", canvas); // as at each start of the game
		assertEquals(Byte.valueOf((byte) 2), get("GameEngine", "languageIndex"));
		assertEquals(false, get("GameEngine", "soundOn"));
		assertEquals("vibration is kept", false, get("GameEngine", "vibrationOn"));
		assertEquals(true, ((boolean[]) get("GameEngine", "slotUsed"))[1]);
		int[] slot = new int[6];
		// readSaveSlot fills the six stats of slot 1 and returns its name.
		assertEquals("ZOE", call("GameEngine", "readSaveSlot", slot, 1));
		assertArrayEquals(new int[] { 2, 7, 4, 3, 12345, -1 }, slot);
		assertArrayEquals("the table, ascending", new int[] { 2000, 2500, 3000, 4000, 5000, 9000 }, (int[]) get("GameEngine", "highScores"));
	}

	// particles turn through angles below zero (a slow frame): the sine table is read at the same angle plus 360
	@Test
	public void negativeAnglesHaveASineAndCosine() throws Exception {
		// Angles -350 to -10, in steps of 20, must give the same values as the angle plus 360.
		for (int angle = -350; angle < 0; angle += 20) {
			assertEquals("sin " + angle, call("GameEngine", "sinDegrees", angle + 360), call("GameEngine", "sinDegrees", angle));
			assertEquals("cos " + angle, call("GameEngine", "cosDegrees", angle + 360), call("GameEngine", "cosDegrees", angle));
		}
	}

	// a word wider than the line is split where it overflows, and no letter is lost
	@Test
	public void aWordWiderThanTheLineIsSplit() throws Exception {
		String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
		StringBuilder all = new StringBuilder();
		// Draws the word after "Go " in a 60 px wide box, and wrapLines and wrapLineCount then
		// hold the lines.
		synchronized (canvas) { // no paint draws through GameCanvas2.graphics meanwhile
			set("GameCanvas2", "graphics", Image.createImage(240, 320).getGraphics());
			call("GameEngine", "drawWrappedText", "Go " + word, 0, 0, 60, 300, 0, 0);
			String[] lines = (String[]) get("GameEngine", "wrapLines");
			int count = (Integer) get("GameEngine", "wrapLineCount");
			assertTrue(count > 2);
			for (int i = 0; i < count; i++) {
				assertTrue(lines[i], (Integer) call("GameEngine", "measureText", lines[i]) <= 60);
				all.append(lines[i]);
			}
		}
		// The joined lines equal the input minus its one space: the break at the space drops it,
		// and no letter of the long word is lost or doubled.
		assertEquals("Go" + word, all.toString());
	}
}
