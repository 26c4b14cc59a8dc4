/*
 * Generates a game's resource files into one output directory. The inputs are two text files,
 * constant sprite tables and system TrueType fonts. main creates the directory and then runs each
 * generator in turn: language tables, two bitmap fonts, the packed level file and placeholder
 * images. It finishes with three identical silent MIDI files. The generators share only the output
 * path, the language order and the font directory. The level file is written only after every
 * level passes the map rules and decodes back to its source.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes Hugo's resources under src/main/resources/z/ from tools/hugo/strings.txt and tools/hugo/levels.txt:
 * language files, fonts FON0/FON1, LevelDataInka.cin, placeholder images and silent MIDI clips.
 * Run from the repository root: java tools/HugoResources.java
 */
public class HugoResources {
	static final Path OUT = Path.of("src/main/resources/z");
	/**
	 * The position of each code here is the column index used for that language in the table
	 * languages() builds.
	 */
	static final String[] LANGS = { "en", "es", "ge", "fr", "it", "po" };
	/**
	 * An absolute system path, so fonts and label images need these font files installed.
	 */
	static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";

	public static void main(String[] args) throws Exception {
		Files.createDirectories(OUT);
		languages();
		font(0, "DejaVuSans.ttf", 11f, 0xFFFFFF, 0x101010);
		font(1, "DejaVuSans-Bold.ttf", 14f, 0xFFD200, 0x402000);
		levels();
		images();
		// A Standard MIDI header chunk followed by one 4-byte track chunk; -1 is the signed form
		// of the byte 0xFF.
		byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, -1, 0x2F, 0 };
		for (int track : new int[] { 0, 2, 3 }) {
			Files.write(OUT.resolve("sound" + track + ".mid"), midi);
		}
	}

	// strings.txt: blocks of "key" then "lang value" lines ("all value" for every language)
	static void languages() throws Exception {
		// A LinkedHashMap keeps keys in file order, so every language file lists them alike. A
		// repeated key gets a fresh array but keeps its first position.
		Map<String, String[]> table = new LinkedHashMap<>();
		String[] values = null;
		for (String line : Files.readAllLines(Path.of("tools/hugo/strings.txt"), StandardCharsets.UTF_8)) {
			// A comment or blank line closes the block, so the next text line is read as a key.
			if (line.startsWith("#") || line.isBlank()) {
				values = null;
			} else if (values == null) {
				table.put(line.trim(), values = new String[LANGS.length]);
			} else {
				// The line splits at its first space: "es Hola mundo" gives lang "es" and value
				// "Hola mundo". A line without a space makes substring throw.
				String lang = line.substring(0, line.indexOf(' ')), value = line.substring(line.indexOf(' ') + 1);
				for (int i = 0; i < LANGS.length; i++) {
					// Later lines overwrite earlier ones. So "all x" followed by "fr y" gives
					// every language x except French, which gets y.
					if (lang.equals("all") || lang.equals(LANGS[i])) {
						values[i] = value;
					}
				}
			}
		}
		for (int i = 0; i < LANGS.length; i++) {
			// The BOM encodes as FF FE in UTF-16LE, marking the file's byte order.
			StringBuilder text = new StringBuilder("\uFEFF");
			for (Map.Entry<String, String[]> e : table.entrySet()) {
				String value = e.getValue()[i];
				// Limiting characters to 254 or below keeps text inside the glyph range the fonts
				// are built for.
				if (value == null || value.chars().anyMatch(c -> c > 254)) {
					throw new IllegalStateException(e.getKey() + " in " + LANGS[i] + ": missing or a character above 254");
				}
				text.append(e.getKey()).append(" = \"").append(value).append("\"\r\n");
			}
			Files.write(OUT.resolve("language_" + LANGS[i] + ".txt"), text.toString().getBytes(StandardCharsets.UTF_16LE));
		}
	}

	// FONn.png: glyphs with a 1 px outline, 4 px apart, in rows at most 256 px wide; FONn.fnt: count, then char, x, y, advance, height
	static void font(int n, String file, float size, int fill, int outline) throws Exception {
		Font f = Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU + file)).deriveFont(size);
		// The 1x1 image exists only to supply a FontRenderContext and metrics.
		Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		FontMetrics fm = probe.getFontMetrics(f);
		int top = 0, bottom = 0;
		// Pixel bounds are relative to a baseline at y=0. top becomes the tallest rise above it
		// and bottom the deepest drop below, over every code 32 to 254.
		for (int c = 32; c < 255; c++) {
			java.awt.Rectangle r = f.createGlyphVector(probe.getFontRenderContext(), String.valueOf((char) c)).getPixelBounds(null, 0, 0);
			top = Math.max(top, -r.y);
			bottom = Math.max(bottom, r.y + r.height);
		}
		// The two extra rows hold the outline, which is drawn up to one pixel past the glyph.
		int h = top + bottom + 2;
		List<int[]> glyphs = new ArrayList<>();
		int x = 0, y = 0;
		for (int c = 32; c < 255; c++) {
			// Skipping 127 to 159 leaves 95 + 95 = 190 glyphs, so the count fits the single byte
			// written for it.
			if (c == 127) {
				c = 160;
			}
			// The extra pixel covers the outline's right edge.
			int w = fm.charWidth(c) + 1;
			// A glyph moves to a new row when it plus its 4 px gap would pass x=256. At x=240 a
			// glyph with w=13 wraps, since 240+13+4 = 257.
			if (x + w + 4 > 256) {
				x = 0;
				y += h;
			}
			// The record holds char, left edge, row top, width and height. The left edge sits 2 px
			// in, so the outline drawn one pixel left stays inside the cell.
			glyphs.add(new int[] { c, x + 2, y, w, h });
			x += w + 4;
		}
		// The sheet is as tall as the rows used.
		BufferedImage img = new BufferedImage(256, y + h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setFont(f);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		ByteArrayOutputStream fnt = new ByteArrayOutputStream();
		// ByteArrayOutputStream.write keeps only the low 8 bits, so every value written here must
		// stay below 256 to read back intact.
		fnt.write(glyphs.size());
		for (int[] gl : glyphs) {
			String s = String.valueOf((char) gl[0]);
			g.setColor(new Color(outline));
			// The nine draws cover offsets -1..1 in x and 0..2 in y around the glyph. The fill at
			// y+1 then sits on the middle draw (d=4).
			for (int d = 0; d < 9; d++) {
				g.drawString(s, gl[1] + d % 3 - 1, gl[2] + d / 3 + top);
			}
			g.setColor(new Color(fill));
			g.drawString(s, gl[1], gl[2] + 1 + top);
			for (int v : gl) {
				fnt.write(v);
			}
		}
		ImageIO.write(img, "png", OUT.resolve("FON" + n + ".png").toFile());
		Files.write(OUT.resolve("FON" + n + ".fnt"), fnt.toByteArray());
	}

	// levels.txt: "level N kinds K0 K1 K2 time T" then 21 rows of 36 tiles ('.' empty)
	static void levels() throws Exception {
		List<String> lines = new ArrayList<>();
		// Only '#' lines are dropped; blank lines still count toward each 22-line level.
		for (String line : Files.readAllLines(Path.of("tools/hugo/levels.txt"))) {
			if (!line.startsWith("#")) {
				lines.add(line);
			}
		}
		// Each level is one header line plus 21 rows. Leftover lines short of 22 are ignored.
		int count = lines.size() / 22;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int[] offsets = new int[count];
		List<char[]> maps = new ArrayList<>();
		for (int l = 0; l < count; l++) {
			// Splitting on runs of spaces gives head[1]=N, head[3..5]=K0..K2 and head[7]=T.
			String[] head = lines.get(l * 22).split(" +");
			// Slots 0-755 hold the 21x36 tiles, 756-758 the three kinds and 760 the time. Slot 759
			// is never set and stays 0.
			char[] map = new char[761];
			for (int r = 0; r < 21; r++) {
				// Empty tiles are stored as spaces, which the counting and checking code tests
				// for.
				String row = lines.get(l * 22 + 1 + r).replace('.', ' ');
				if (row.length() != 36) {
					throw new IllegalStateException("level " + head[1] + " row " + r + " is not 36 tiles");
				}
				row.getChars(0, 36, map, r * 36);
			}
			for (int k = 0; k < 3; k++) {
				map[756 + k] = (char) Integer.parseInt(head[3 + k]);
			}
			map[760] = (char) Integer.parseInt(head[7]);
			check(head[1], map);
			maps.add(map);
			// The offset is 2 header bytes, plus 2 per table entry, plus the body written so far.
			// With 3 levels the first offset is 8.
			offsets[l] = 2 + 2 * count + body.size();
			// Run-length encoding: three or more equal chars, up to 127, become 0x80|run and then
			// the char. Five spaces become 0x85 0x20. Literal bytes must stay below 128, or they
			// would read back as run markers.
			for (int i = 0; i < 761;) {
				int run = 1;
				while (i + run < 761 && run < 127 && map[i + run] == map[i]) {
					run++;
				}
				if (run > 2) {
					body.write(0x80 | run);
				} else {
					// A pair is sent as two literals, which costs the same two bytes as a marker.
					run = 1;
				}
				body.write(map[i]);
				i += run;
			}
			// The seven count bytes follow each encoded map.
			for (int v : counts(map)) {
				body.write(v);
			}
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(count);
		file.write(0);
		for (int o : offsets) {
			// Offsets are stored little-endian.
			file.write(o & 0xFF);
			file.write(o >> 8);
		}
		body.writeTo(file);
		byte[] data = file.toByteArray();
		if (data.length > 4075) {
			throw new IllegalStateException("LevelDataInka.cin has " + data.length + " bytes, more than 4075");
		}
		// read it back the way GameLevel.loadLevel does
		for (int l = 0; l < count; l++) {
			// (l+1)<<1 = 2+2l, the table entry for level l. The 4075-byte cap keeps offsets small
			// enough that the sign-extended high byte stays positive.
			int pos = (l + 1) << 1;
			pos = (data[pos + 1] << 8) + (data[pos] & 0xFF);
			char[] map = new char[761];
			for (int i = 0; i < 761;) {
				byte value = data[pos++];
				if ((value & 0x80) == 0x80) {
					int run = value & 0x7F;
					value = data[pos++];
					for (; run > 0; run--) {
						map[i++] = (char) value;
					}
					continue;
				}
				map[i++] = (char) value;
			}
			int[] expected = counts(maps.get(l));
			// pos now points just past the decoded map, where the count bytes must match.
			for (int k = 0; k < 7; k++) {
				if (data[pos + k] != expected[k]) {
					throw new IllegalStateException("level " + (l + 1) + " count byte " + k);
				}
			}
			if (!new String(map).equals(new String(maps.get(l)))) {
				throw new IllegalStateException("level " + (l + 1) + " does not decode to its map");
			}
		}
		// The file is written only after every level has round-tripped.
		Files.write(OUT.resolve("LevelDataInka.cin"), data);
		System.out.println("LevelDataInka.cin: " + count + " levels, " + data.length + " of 4075 bytes");
	}

	// The 7 counts GameLevel.loadLevel reads after the map: platform runs, H in platform rows,
	// A+B, enemies, diamonds, spawners, distinct run lengths
	static int[] counts(char[] map) {
		// Rows come in bands of three; row y%3==2 is the band's platform row and the other two
		// hold actors and items.
		int[] c = new int[7];
		List<Integer> lengths = new ArrayList<>();
		for (int y = 0; y < 21; y++) {
			for (int x = 0; x < 36; x++) {
				char t = map[y * 36 + x];
				if (y % 3 != 2) {
					c[2] += t == 'A' || t == 'B' ? 1 : 0;
					c[3] += t >= '0' && t <= '2' ? 1 : 0;
					c[4] += t >= 'a' && t <= 't' ? 1 : 0;
					c[5] += t == 'S' ? 1 : 0;
					continue;
				}
				char prev = x > 0 ? map[y * 36 + x - 1] : ' ', next = x < 35 ? map[y * 36 + x + 1] : ' ';
				c[1] += t == 'H' ? 1 : 0;
				// A run of '=' or 'H' is counted where it starts after a space or the left edge
				// and has a non-space next tile. So a lone single tile is never counted.
				if ((t == '=' || t == 'H') && prev == ' ' && next != ' ') {
					int length = 0;
					for (int i = x; i < 36 && (map[y * 36 + i] == '=' || map[y * 36 + i] == 'H'); i++) {
						length++;
					}
					c[0]++;
					if (!lengths.contains(length)) {
						lengths.add(length);
					}
				}
			}
		}
		c[6] = lengths.size();
		return c;
	}

	// The rules the loader relies on
	static void check(String level, char[] map) {
		// m excludes the kind and time slots, so searches only see tiles.
		String m = new String(map, 0, 756);
		int[] c = counts(map);
		// Rows 0-1 (indices 0-71) are the top band's non-platform rows, where B is rejected.
		// Indices 720 and up form row 20, the last platform row. "HH" is searched in the flat
		// string, so it also matches across a row end.
		String error = m.indexOf('P') < 0 || m.indexOf('K') < 0 ? "needs P and K"
				: c[3] == 0 ? "needs enemies" : m.substring(0, 72).indexOf('B') >= 0 ? "B in band 0"
				: m.substring(720).indexOf('H') >= 0 ? "H in the bottom row" : m.indexOf("HH") >= 0 ? "a ladder is one H wide" : map[760] < 1 || map[760] > 127 ? "time 1-127" : null;
		for (int i = 0; i < 756 && error == null; i++) {
			// Platform rows allow only '=', space and 'H'. Other rows may hold anything except
			// '='.
			if (i / 36 % 3 == 2 ? "= H".indexOf(map[i]) < 0 : "=".indexOf(map[i]) >= 0) {
				error = "tile '" + map[i] + "' in row " + i / 36;
			}
		}
		// every ladder joins its floor to the one below; Hugo, walking, falling and climbing from P, reaches each diamond, enemy and K
		for (int i = 0; i < 720 && error == null; i++) {
			int y = i / 36 % 3;
			// On a platform row a ladder needs H in both rows below and a floor tile a band lower
			// (+108). Elsewhere it needs H on the platform row above its band; from row 4 (y=1)
			// that is i-72, row 2.
			if (map[i] == 'H' && (y == 2 ? map[i + 36] != 'H' || map[i + 72] != 'H' || "=H".indexOf(map[i + 108]) < 0 : map[i - 36 * (y + 1)] != 'H')) {
				error = "the ladder in row " + i / 36 + ", column " + i % 36 + " does not join two floors";
			}
		}
		// This is a depth-first flood over platform tiles. Each tile is pushed at most once, so a
		// stack of 756 cannot overflow.
		boolean[] reached = new boolean[756];
		int[] todo = new int[756];
		int n = 0;
		todo[n++] = floor(m.indexOf('P'));
		reached[todo[0]] = true;
		while (n > 0 && error == null) {
			int t = todo[--n];
			// The neighbours are left, right, down a ladder from this tile and up a ladder
			// standing on the platform one band above.
			int[] next = { t % 36 > 0 ? t - 1 : -1, t % 36 < 35 ? t + 1 : -1, map[t] == 'H' ? t + 108 : -1, t >= 108 && map[t - 108] == 'H' ? t - 108 : -1 };
			for (int u : next) {
				// A step onto a non-floor tile falls a band at a time until it lands on floor. A
				// fall past the bottom is dropped.
				while (u >= 0 && u < 756 && "=H".indexOf(map[u]) < 0) {
					u += 108;
				}
				if (u >= 0 && u < 756 && !reached[u]) {
					reached[u] = true;
					todo[n++] = u;
				}
			}
		}
		for (int i = 0; i < 756 && error == null; i++) {
			// Diamonds a-t, enemies 0-2 and the key K must stand above a reached floor tile. Other
			// tiles are not tested.
			if ((map[i] >= 'a' && map[i] <= 't' || map[i] >= '0' && map[i] <= '2' || map[i] == 'K') && !reached[floor(i)]) {
				error = "Hugo cannot reach '" + map[i] + "' in row " + i / 36 + ", column " + i % 36;
			}
		}
		if (error != null) {
			throw new IllegalStateException("level " + level + ": " + error);
		}
	}

	// the platform tile under an actor standing at tile i
	static int floor(int i) {
		// Rounds the row down to its band and adds 2. i=40 (row 1, column 4) gives (1-1+2)*36+4 =
		// 76, row 2 column 4.
		return (i / 36 - i / 36 % 3 + 2) * 36 + i % 36;
	}

	// Placeholder images: name:WxH:colour:frames[:label]; sprite frames are base + index + "_F" + n + ".png"
	static final String[][] SPRITES = {
			{ "/splas_", "splashKiloo:160x60:3050a0:1:Kiloo", "splashITE1:160x60:a03050:1:ITE", "cn_mobile:160x60:30a050:1:CN" },
			{ "/hugoIntr_", "introBank:240x40:806040:1", "introBlink:48x64:e0a060:1", "introBubble:200x100:fff8d0:1",
					"introHugo:48x64:c08040:1:Hugo", "logo:200x60:2040c0:1:HUGO" },
			{ "/levelCommo_", "introArrow:12x12:ffffff:1", "PowerUpBlackDiamond:14x14:404050:2", "PowerUpBoots:14x14:8b4513:1",
					"PowerUpCoinGold:12x12:ffd700:1", "PowerUpCoinSilver:12x12:c0c0c0:1", "PowerUpDiamond:14x14:40e0ff:2",
					"PowerUpLife:14x14:ff3040:1", "PowerUpMoneyBag:14x14:c8a060:1", "PowerUpPotion:12x14:a040ff:1",
					"PowerUpWhip:14x14:ff8000:1", "KikuDance:20x36:ff80c0:4", "KikuFree:20x36:ff80c0:3",
					"KikuTrapped:24x40:a06080:2", "HugoClimb:20x36:c08040:2", "HugoDead:20x36:806060:3", "HugoFall:20x36:c08040:1",
					"HugoLand:20x36:c08040:2", "HugoPWhip:64x40:ffc040:4", "HugoWalk:20x36:c08040:3", "HugoWhip:56x40:e09040:4",
					"HugoWhiplash:24x24:ffffa0:3", "scoreLives:18x18:c08040:1", "scoreTime:16x16:60c060:1", "digits:104x12:000000:1",
					"10:20x12:ffffff:4:10", "20:20x12:ffffff:4:20", "30:20x12:ffffff:4:30", "50:20x12:ffffff:4:50",
					"Time:12x14:40c040:2", "Buttons:40x16:305090:1" },
			{ "/levelInk_", "InkaLadder:24x60:a07030:1", "InkaLadderHalf:24x30:a07030:1", "InkaLight:8x10:ffe060:2",
					"InkaOrnament:8x12:c0a000:1", "InkaSpawnerBlink:24x48:603060:2", "InkaSpawnerOpen:24x48:a040a0:2" },
			{ "/themeInk_", "InkaBackground:60x60:203020:1", "InkaPlatform:12x12:40a040:1" },
			{ "/themeDungeo_", "DungeonBackground:60x60:202838:1", "DungeonPlatform:12x12:8080a0:1" },
			{ "/themeEgyp_", "EgyptBackground:60x60:3a3020:1", "EgyptPlatform:12x12:d0b060:1" },
			{ "/actorCro_", "Blue:28x24:4060ff:3", "Move:28x24:30c030:4", "Red:28x24:e03030:4", "Spawn:28x24:60e060:2" },
			{ "/actorGhos_", "Blue:20x24:4060ff:3", "Move:20x24:e0e0ff:2", "Red:20x24:ff6060:2", "Spawn:20x24:ffffff:2" },
			{ "/actorMumm_", "Blue:18x34:4060ff:3", "Move:18x34:d8c8a0:2", "Red:18x34:e04040:2", "Spawn:18x34:f0e8d0:2" } };
	static final String[] SINGLES = { "touchJoy:24x24:d0d0d0:1", "touchImage:64x64:505050:1", "touchFire:48x48:e03030:1",
			"touchFire_p:48x48:801010:1", "buttoncenter:4x22:305090:1", "buttonborder:6x22:204070:1",
			"buttoncenterp:4x22:d08020:1", "buttonborderp:6x22:a06010:1", "gflogochico:120x40:4080c0:1:GF",
			"cn:160x60:202020:1:CN", "titlebig:240x120:2040c0:1:HUGO", "title:200x60:2040c0:1:HUGO",
			"title_es:200x60:2040c0:1:HUGO", "title_pt:200x60:2040c0:1:HUGO" };

	static void images() throws Exception {
		for (String[] group : SPRITES) {
			for (int i = 1; i < group.length; i++) {
				String[] s = group[i].split(":");
				for (int n = 0; n < Integer.parseInt(s[3]); n++) {
					// The leading '/' is dropped and the entry's place in its group becomes the
					// index. introArrow's first frame is "levelCommo_0_F0".
					image(group[0].substring(1) + (i - 1) + "_F" + n, s, n);
				}
			}
		}
		for (String single : SINGLES) {
			// Singles keep their own name and are drawn as frame 0.
			image(single.split(":")[0], single.split(":"), 0);
		}
	}

	// A rectangle with a darker border, each further frame a bit lighter; digits get 0-9 : - / in 8x12 cells
	static void image(String file, String[] s, int frame) throws Exception {
		int w = Integer.parseInt(s[1].split("x")[0]), h = Integer.parseInt(s[1].split("x")[1]);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Color c = new Color(Integer.parseInt(s[2], 16));
		// Each frame adds 40 per channel, clamped at 255. Frame 1 of 404050 becomes 687890.
		for (int n = 0; n < frame; n++) {
			c = new Color(Math.min(255, c.getRed() + 40), Math.min(255, c.getGreen() + 40), Math.min(255, c.getBlue() + 40));
		}
		g.setColor(c.darker());
		g.fillRect(0, 0, w, h);
		g.setColor(c);
		g.fillRect(1, 1, w - 2, h - 2);
		Font bold = Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU + "DejaVuSans-Bold.ttf"));
		if (s[0].equals("digits")) {
			g.setFont(bold.deriveFont(11f));
			g.setColor(Color.WHITE);
			// Thirteen 8 px cells fill exactly the 104 px width given for digits.
			for (int d = 0; d < 13; d++) {
				g.drawString("0123456789:-/".substring(d, d + 1), d * 8 + 1, 10);
			}
		} else if (s.length > 4) {
			// The font size is the smallest of 70% of the height, 36, and 1.4 times the width per
			// character. "HUGO" at 200x60 gets min(42, 36, 70) = 36.
			g.setFont(bold.deriveFont(Math.min(Math.min(h * 0.7f, 36f), w * 1.4f / s[4].length())));
			// Light colours (channel sum over 500) get black text for contrast.
			g.setColor(c.getRed() + c.getGreen() + c.getBlue() > 500 ? Color.BLACK : Color.WHITE);
			FontMetrics fm = g.getFontMetrics();
			// The x value centres the label; ascent minus descent centres it vertically about the
			// baseline.
			g.drawString(s[4], (w - fm.stringWidth(s[4])) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
		}
		ImageIO.write(img, "png", OUT.resolve(file + ".png").toFile());
	}
}
