/*
 * Generates resource files from text sources. main fills an insertion-ordered map with PNG images
 * from readSheets and font and writes it as one pack; texts, stages and tables then each parse
 * their own source and write their own files. tokens, ints, num and range are the parsers shared
 * by every reader, and Pic holds paletted pixels that png encodes, with sheet first packing many
 * frames into one Pic.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the Ben 10 data files in src/main/resources from the sources in tools/ben10/.
 * Run from the repository root: java tools/Ben10Resources.java
 *
 *   res.dat          pack of the images and sheets of sheets.txt and the font images FON0-FON3
 *   FON0.fnt-FON3.fnt  glyph tables (count, then char, x, y, w, h as unsigned bytes)
 *   l101.dat-l106.dat  texts of strings.txt, one file per language (short count, then writeUTF)
 *   *.mid            silent type-0 MIDI clips
 *   MAPZ             the stages of stages.txt
 *   behav.dat, partic.dat, dam  the tables of tables.txt
 */
public class Ben10Resources {
	static final String SRC = "tools/ben10/", OUT = "src/main/resources/";
	static final String FONTS = "/usr/share/fonts/truetype/dejavu/";

	public static void main(String[] args) throws Exception {
		// LinkedHashMap keeps insertion order, which writePack uses for both the index and the
		// blob order: sheet and image entries come first, then FON0 to FON3.
		Map<String, byte[]> pack = new LinkedHashMap<>();
		readSheets(pack);
		for (int i = 0; i < 4; i++) font(i, pack);
		writePack(pack);
		texts();
		stages();
		tables();
		// Each clip is a header chunk of length 6 giving format 0, one track and 96 ticks per
		// quarter note, then a 4-byte track holding a delta of 0x60 and the end-of-track event FF
		// 2F 00.
		for (String m : new String[] {"LOGO", "MENU", "ING1", "ING2", "ING4", "WINL", "TRNS", "LOSE"})
			Files.write(Paths.get(OUT + m + ".mid"), new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
					'M', 'T', 'r', 'k', 0, 0, 0, 4, 0x60, (byte) 0xFF, 0x2F, 0});
	}

	// ---- palette: 0 transparent, 1 black, 2 white, 3 yellow, 4 dark grey, 5..63 hues; variant v turns the hues by v quarters
	static int[] palette(int v) {
		int[] p = new int[64];
		p[0] = 0xFF00FF; p[1] = 0x000000; p[2] = 0xFFFFFF; p[3] = 0xFFD800; p[4] = 0x303030;
		for (int i = 5; i < 64; i++)
			p[i] = java.awt.Color.HSBtoRGB((float) ((i * 0.618 + v * 0.25) % 1), 0.75f, (i & 1) == 0 ? 0.95f : 0.65f) & 0xFFFFFF;
		return p;
	}

	// ---- a paletted picture
	static class Pic {
		int w, h; byte[] px;
		Pic(int w, int h) { this.w = w; this.h = h; px = new byte[w * h]; }
		void box(int x, int y, int bw, int bh, int col, String text) {
			for (int j = 0; j < bh; j++)
				for (int i = 0; i < bw; i++) {
					// Border pixels become black (1) whatever col is; the inside is painted only
					// when col is above 0, so col 0 leaves a hollow frame over what was already
					// there.
					boolean edge = i == 0 || j == 0 || i == bw - 1 || j == bh - 1;
					if (edge) px[(y + j) * w + x + i] = 1;
					else if (col > 0) px[(y + j) * w + x + i] = (byte) col;
				}
			if (text != null && col > 0 && bw > 6 && bh > 6) {
				int size = Math.min(bh - 2, 16);
				BufferedImage m; Font f;
				// The size starts at the smaller of bh - 2 and 16 and drops by one while the text
				// is wider than the inside. The loop exits once the size would reach 5, so size 6
				// is the last one tried unless the start was lower, and the text can still be too
				// wide.
				do {
					f = font("DejaVuSans-Bold.ttf", size);
					m = render(text, f);
				} while (m.getWidth() > bw - 2 && --size > 5);
				int ox = x + (bw - m.getWidth()) / 2, oy = y + (bh - m.getHeight()) / 2;
				// Lit mask pixels are copied only strictly inside the border, which clips text
				// that did not fit; they are white (2) on black or dark-grey boxes and black (1)
				// on any other colour.
				for (int j = 0; j < m.getHeight(); j++)
					for (int i = 0; i < m.getWidth(); i++)
						if ((m.getRGB(i, j) & 0xFFFFFF) != 0 && ox + i > x && ox + i < x + bw - 1 && oy + j > y && oy + j < y + bh - 1)
							px[(oy + j) * w + ox + i] = (byte) (col == 1 || col == 4 ? 2 : 1);
			}
		}
	}

	static Font font(String file, float size) {
		try {
			return Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + file)).deriveFont(size);
		} catch (Exception e) { throw new RuntimeException(e); }
	}

	/** White-on-black text mask, not antialiased, as tall as the font's line. */
	static BufferedImage render(String s, Font f) {
		Graphics2D g0 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		FontMetrics fm = g0.getFontMetrics(f);
		// The width is at least 1 because an empty string measures 0 and BufferedImage rejects a
		// zero width; drawing at the ascent fits the whole line height.
		BufferedImage m = new BufferedImage(Math.max(1, fm.stringWidth(s)), fm.getAscent() + fm.getDescent(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = m.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(f);
		g.drawString(s, 0, fm.getAscent());
		return m;
	}

	// ---- PNG, colour type 3, with the palette variants jAVo.. (CRC over "PLTE") and the sheet chunk spRt
	static byte[] png(Pic p, int variants, byte[] spRt) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
		ByteArrayOutputStream ih = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ih);
		d.writeInt(p.w); d.writeInt(p.h); d.write(new byte[] {8, 3, 0, 0, 0});
		chunk(o, "IHDR", "IHDR", ih.toByteArray());
		chunk(o, "PLTE", "PLTE", rgb(palette(0)));
		for (int v = 1; v <= variants; v++) chunk(o, "jAV" + (char) ('o' + v - 1), "PLTE", rgb(palette(v)));
		// A single tRNS entry of 0 makes index 0 fully transparent; under the PNG rules, indices
		// without an entry stay opaque.
		chunk(o, "tRNS", "tRNS", new byte[] {0});
		if (spRt != null) chunk(o, "spRt", "spRt", spRt);
		byte[] raw = new byte[(p.w + 1) * p.h];
		// Each scanline starts with a filter byte of 0, meaning no filter, hence w + 1 bytes per
		// row; that byte is already 0 in the new array.
		for (int j = 0; j < p.h; j++) System.arraycopy(p.px, j * p.w, raw, j * (p.w + 1) + 1, p.w);
		Deflater z = new Deflater(9);
		z.setInput(raw); z.finish();
		ByteArrayOutputStream zo = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		while (!z.finished()) zo.write(buf, 0, z.deflate(buf));
		chunk(o, "IDAT", "IDAT", zo.toByteArray());
		chunk(o, "IEND", "IEND", new byte[0]);
		return o.toByteArray();
	}

	static byte[] rgb(int[] pal) {
		byte[] b = new byte[pal.length * 3];
		for (int i = 0; i < pal.length; i++) { b[3 * i] = (byte) (pal[i] >> 16); b[3 * i + 1] = (byte) (pal[i] >> 8); b[3 * i + 2] = (byte) pal[i]; }
		return b;
	}

	/**
	 * Writes the length, the type, the data and a CRC-32 over a type name and the data; crcType
	 * lets the checksum use a different type name from the one written.
	 */
	static void chunk(ByteArrayOutputStream o, String type, String crcType, byte[] data) throws Exception {
		DataOutputStream d = new DataOutputStream(o);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		CRC32 c = new CRC32();
		c.update(crcType.getBytes(StandardCharsets.US_ASCII));
		c.update(data);
		d.writeInt((int) c.getValue());
	}

	// ---- sheets.txt: images (boxes) and sheets (frames packed into one PNG, anims in spRt)
	static class Frame { int w, h, ax, ay, col; String text; int x, y; }

	@SuppressWarnings("unchecked")
	static void readSheets(Map<String, byte[]> pack) throws Exception {
		Map<String, Object[]> defs = new LinkedHashMap<>();
		String kind = null, name = null;
		int variants = 0;
		Pic pic = null;
		TreeMap<Integer, Frame> frames = null;
		TreeMap<Integer, List<int[]>> anims = null;
		List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(SRC + "sheets.txt"), StandardCharsets.UTF_8));
		lines.add("end");
		for (String line : lines) {
			List<String> t = tokens(line);
			if (t.isEmpty()) continue;
			String k = t.get(0);
			if (k.equals("image") || k.equals("sheet") || k.equals("end")) {
				// A definition is emitted only when the next image, sheet or end line arrives, so
				// it gets all the box, frame and anim lines in between; the appended end line
				// flushes the last one.
				if ("image".equals(kind)) pack.put(name, png(pic, variants, null));
				if ("sheet".equals(kind)) { pack.put(name, sheet(name, frames, anims, variants)); defs.put(name, new Object[] {frames, anims}); }
				if (k.equals("end")) break;
				kind = k; name = t.get(1);
				// The variants keyword sits after the size for images (image name w h) and right
				// after the name for sheets, and it counts only when a number follows it.
				int n = k.equals("image") ? 4 : 2;
				variants = t.size() > n + 1 && t.get(n).equals("variants") ? Integer.parseInt(t.get(n + 1)) : 0;
				if (k.equals("image")) pic = new Pic(num(t.get(2)), num(t.get(3)));
				frames = new TreeMap<>(); anims = new TreeMap<>();
				if (t.contains("like")) {                      // start from a copy of an earlier sheet
					Object[] o = defs.get(t.get(t.indexOf("like") + 1));
					for (Map.Entry<Integer, Frame> e : ((TreeMap<Integer, Frame>) o[0]).entrySet()) {
						// Frames are copied field by field, so this sheet's frame lines and
						// packing change only the copies, and x and y are left for sheet to set.
						// Anim lists are shared, but an anim line replaces a whole entry.
						Frame f = e.getValue(), c = new Frame();
						c.w = f.w; c.h = f.h; c.ax = f.ax; c.ay = f.ay; c.col = f.col; c.text = f.text;
						frames.put(e.getKey(), c);
					}
					anims.putAll((TreeMap<Integer, List<int[]>>) o[1]);
				}
			} else if (k.equals("box")) {
				pic.box(num(t.get(1)), num(t.get(2)), num(t.get(3)), num(t.get(4)), num(t.get(5)), t.size() > 6 ? t.get(6) : null);
			} else if (k.equals("frame")) {
				int[] r = range(t.get(1));
				for (int id = r[0]; id <= r[1]; id++) {
					Frame f = new Frame();
					f.w = num(t.get(2)); f.h = num(t.get(3)); f.ax = num(t.get(4)); f.ay = num(t.get(5));
					// Colour -1 makes sheet derive a colour from the frame id; hollow maps to 0,
					// which box leaves unfilled.
					f.col = t.size() < 7 || t.get(6).equals("auto") ? -1 : t.get(6).equals("hollow") ? 0 : num(t.get(6));
					f.text = t.size() > 7 ? t.get(7) : null;
					frames.put(id, f);
				}
			} else if (k.equals("anim")) {
				int[] r = range(t.get(1));
				for (int a = r[0]; a <= r[1]; a++) {
					List<int[]> poss = new ArrayList<>();
					poss.add(new int[] {t.get(2).equals("loop") ? 1 : 0});
					for (int i = 3; i < t.size(); i++) {
						String[] at = t.get(i).split("@");
						String[] fm = at[0].split(":");
						// A frame written as i+k counts from the anim's place in its range: for
						// anims 4-6 with i+10, anim 5 uses frame 11.
						int fid = fm[0].startsWith("i+") ? a - r[0] + num(fm[0].substring(2)) : num(fm[0]);
						// A token frame:n@x,y@x,y becomes {frame, n, x1, y1, x2, y2}, two slots
						// per point after the first two.
						int[] pos = new int[2 + 2 * (at.length - 1)];
						pos[0] = fid; pos[1] = num(fm[1]);
						for (int q = 1; q < at.length; q++) {
							String[] xy = at[q].split(",");
							pos[2 * q] = num(xy[0]); pos[2 * q + 1] = num(xy[1]);
						}
						poss.add(pos);
					}
					anims.put(a, poss);
				}
			} else throw new IllegalArgumentException(line);
		}
	}

	static byte[] sheet(String name, TreeMap<Integer, Frame> frames, TreeMap<Integer, List<int[]>> anims, int variants) throws Exception {
		// Ids must run densely from 0 to the highest one used, so gaps are filled: a missing frame
		// becomes a 2x2 black frame, and a missing anim loops on frame 0 with 100 as its second
		// value.
		int nf = frames.lastKey() + 1, na = anims.isEmpty() ? 0 : anims.lastKey() + 1;
		for (int i = 0; i < nf; i++)
			if (!frames.containsKey(i)) { Frame f = new Frame(); f.w = f.h = 2; f.col = 1; frames.put(i, f); }
		for (int a = 0; a < na; a++)
			if (!anims.containsKey(a)) { List<int[]> l = new ArrayList<>(); l.add(new int[] {1}); l.add(new int[] {0, 100}); anims.put(a, l); }
		// Frames are shelf-packed in id order, at least 256 wide or as wide as the widest frame; a
		// row closes when the next frame would pass the edge. Widths 100, 100, 100 with heights
		// 20, 30, 10 put the third frame at x 0, y 30.
		int width = 256;
		for (Frame f : frames.values()) width = Math.max(width, f.w);
		int x = 0, y = 0, rowH = 0;
		for (Frame f : frames.values()) {
			if (x + f.w > width) { x = 0; y += rowH; rowH = 0; }
			f.x = x; f.y = y; x += f.w; rowH = Math.max(rowH, f.h);
		}
		Pic p = new Pic(width, y + rowH);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(nf);
		for (Map.Entry<Integer, Frame> e : frames.entrySet()) {
			Frame f = e.getValue();
			int id = e.getKey();                               // auto colour and label: per sheet and frame id
			// Auto colours fall in the hue range 5 to 63 via 5 + (id + |name hash|) % 59;
			// unlabelled frames show the sheet name's first two letters plus the id, so such a
			// name needs at least two characters.
			p.box(f.x, f.y, f.w, f.h, f.col < 0 ? 5 + (id + Math.abs(name.hashCode())) % 59 : f.col, f.text != null ? f.text : name.substring(0, 2) + id);
			for (int v : new int[] {f.x, f.y, f.w, f.h, f.ax, f.ay}) d.writeShort(v);
		}
		d.writeShort(na);
		for (List<int[]> l : anims.values()) {
			d.writeByte(l.get(0)[0]);
			d.writeByte(l.size() - 1);
			for (int[] pos : l.subList(1, l.size())) {
				if (pos[0] >= nf) throw new IllegalArgumentException("frame " + pos[0]);
				// Each anim writes its loop byte and its position count, which leaves out the flag
				// element. Each position then writes its frame, its second value, a point count
				// and the points; a pos of length 4 has 4 / 2 - 1 = 1 point.
				d.writeShort(pos[0]); d.writeShort(pos[1]); d.writeByte(pos.length / 2 - 1);
				for (int i = 2; i < pos.length; i++) d.writeShort(pos[i]);
			}
		}
		return png(p, variants, b.toByteArray());
	}

	static List<String> tokens(String line) {
		List<String> t = new ArrayList<>();
		int c = line.indexOf('#');
		// A # ends the line only when no double quote comes before it; otherwise the token loop
		// stops at the first bare token starting with #. Quoted tokens give their inner text,
		// spaces included.
		if (c >= 0 && line.lastIndexOf('"', c) < 0) line = line.substring(0, c);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (m.find() && (m.group(1) != null || !m.group(2).startsWith("#"))) t.add(m.group(1) != null ? m.group(1) : m.group(2));
		return t;
	}

	/** The numbers after the first token; "a*n" stands for n times a. */
	static List<Integer> ints(List<String> t) {
		List<Integer> v = new ArrayList<>();
		for (String x : t.subList(1, t.size())) {
			// For example, the tokens row 1*2 5 give 1, 1, 5.
			String[] rep = x.split("\\*");
			for (int i = 0; i < (rep.length > 1 ? num(rep[1]) : 1); i++) v.add(num(rep[0]));
		}
		return v;
	}

	static int num(String s) { return Integer.parseInt(s.trim()); }

	static int[] range(String s) {
		// The search for the dash starts at index 1 so that a leading minus is a sign: "-3" is the
		// single id -3, and "2-5" gives 2 to 5.
		int i = s.indexOf('-', 1);
		return i < 0 ? new int[] {num(s), num(s)} : new int[] {num(s.substring(0, i)), num(s.substring(i + 1))};
	}

	// ---- fonts: glyphs from DejaVu Sans, white (or yellow) with a black outline, packed within 256x256
	static void font(int n, Map<String, byte[]> pack) throws Exception {
		String[] file = {"DejaVuSans-Bold.ttf", "DejaVuSans.ttf", "DejaVuSans-Bold.ttf", "DejaVuSans-Bold.ttf"};
		float[] size = {13, 11, 14, 20};
		int[] colour = {3, 2, 2, 3};           // palette index of the glyph fill
		int last = n < 2 ? 254 : 126;                      // fonts 2-3 (numbers, score) carry ASCII only
		Font f = font(file[n], size[n]);
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(f);
		// Cells are 2 pixels larger than the glyph in each direction, leaving room for a 1-pixel
		// outline on every side.
		int h = fm.getAscent() + fm.getDescent() + 2;
		List<Character> chars = new ArrayList<>();
		// Codes 127 to 160 are skipped, so fonts 0 and 1 hold 95 + 94 = 189 glyphs, and fonts 2
		// and 3 hold 95.
		for (char c = 32; c <= last; c++) if (c < 127 || c > 160) chars.add(c);
		int x = 0, y = 0;
		int[][] cell = new int[chars.size()][];
		for (int i = 0; i < chars.size(); i++) {
			int w = fm.charWidth(chars.get(i)) + 2;
			if (x + w > 256) { x = 0; y += h; }
			cell[i] = new int[] {chars.get(i), x, y, w, h};
			x += w;
		}
		if (y + h > 256) throw new IllegalStateException("font " + n + " does not fit 256x256");
		Pic p = new Pic(256, y + h);
		for (int[] c : cell) {
			BufferedImage m = render(String.valueOf((char) c[0]), f);
			for (int j = 0; j < m.getHeight(); j++)
				for (int i = 0; i < m.getWidth() && i < c[3] - 2; i++)
					if ((m.getRGB(i, j) & 0xFFFFFF) != 0) p.px[(c[2] + 1 + j) * 256 + c[1] + 1 + i] = (byte) colour[n];
			for (int j = 0; j < c[4]; j++)                 // outline
				for (int i = 0; i < c[3]; i++) {
					int at = (c[2] + j) * 256 + c[1] + i;
					if (p.px[at] != 0) continue;
					// An empty cell pixel turns black when any of its eight neighbours inside the
					// cell is glyph fill (index above 1); new black pixels are 1, so the outline
					// never spreads from them.
					for (int dj = -1; dj <= 1 && p.px[at] == 0; dj++)
						for (int di = -1; di <= 1; di++) {
							int jj = j + dj, ii = i + di;
							if (jj >= 0 && ii >= 0 && jj < c[4] && ii < c[3] && p.px[(c[2] + jj) * 256 + c[1] + ii] > 1) { p.px[at] = 1; break; }
						}
				}
		}
		pack.put("FON" + n, png(p, 0, null));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// ByteArrayOutputStream.write keeps only the low 8 bits, so the count and each code, x, y,
		// w and h take one byte; the 256x256 check and the last code of 254 keep codes and
		// coordinates below 256.
		b.write(cell.length);
		for (int[] c : cell) for (int v : c) b.write(v);
		Files.write(Paths.get(OUT + "FON" + n + ".fnt"), b.toByteArray());
	}

	// ---- /res.dat: signed count byte, 12-byte entries (name, size, absolute offset, big-endian), blobs in index order
	static void writePack(Map<String, byte[]> pack) throws Exception {
		// A count above 127 would read back negative from the signed byte.
		if (pack.size() > 127) throw new IllegalStateException("more than 127 entries");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(pack.size());
		// Offsets are absolute: blobs begin after the count byte and 12 bytes per entry, so with
		// three entries the first blob starts at byte 37.
		int off = 1 + 12 * pack.size();
		for (Map.Entry<String, byte[]> e : pack.entrySet()) {
			// writeBytes writes one byte per character with no length, so an entry is 12 bytes
			// only when its name has four characters, as FON0 does.
			d.writeBytes(e.getKey());
			d.writeInt(e.getValue().length);
			d.writeInt(off);
			off += e.getValue().length;
		}
		for (byte[] v : pack.values()) d.write(v);
		Files.write(Paths.get(OUT + "res.dat"), b.toByteArray());
	}

	// ---- strings.txt: "index | en | es | de | fr | it | pt"; "\n" stays a backslash-n sequence (the loader turns it into a newline)
	static void texts() throws Exception {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(SRC + "strings.txt"), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			// The -1 limit keeps trailing empty columns, so a row with empty translations still
			// has seven fields; rows must be numbered from 0 in file order.
			String[] c = line.split("\\|", -1);
			if (c.length != 7 || num(c[0]) != rows.size()) throw new IllegalArgumentException(line);
			rows.add(c);
		}
		for (int lang = 0; lang < 6; lang++) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeShort(rows.size());
			for (String[] c : rows) {
				String s = c[lang + 1].trim();
				// Characters of 255 and up are rejected; writeUTF then writes each text after its
				// 2-byte length.
				for (char ch : s.toCharArray()) if (ch >= 255) throw new IllegalArgumentException("char >= 255 in " + s);
				d.writeUTF(s);
			}
			Files.write(Paths.get(OUT + "l10" + (lang + 1) + ".dat"), b.toByteArray());
		}
	}

	// ---- stages.txt -> /MAPZ: s32 table T[15] (stage s starts at 4(s+1)+T[s]), then per stage:
	// u8 H, header[H] = {0, tileset, music}; u8 cols, u8 rows; s8 tiles[rows][cols];
	// u8 R, R x {u8 A, u8 kind, u8 tile, A x u8 arg+1}; u8 0; u8 N, N x {s8 type, u8 T, T x u8 trait+1, u16 x, u8 depth+128}
	static void stages() throws Exception {
		List<ByteArrayOutputStream> st = new ArrayList<>();
		DataOutputStream d = null;
		List<int[]> rows = new ArrayList<>(), routes = new ArrayList<>(), actors = new ArrayList<>();
		List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(SRC + "stages.txt"), StandardCharsets.UTF_8));
		lines.add("stage");
		for (String line : lines) {
			List<String> t = tokens(line);
			if (t.isEmpty()) continue;
			if (t.get(0).equals("stage")) {
				if (d != null) {
					// The column count comes from the first row alone, so every row needs that
					// many numbers.
					d.writeByte(rows.get(0).length); d.writeByte(rows.size());
					for (int[] r : rows) for (int v : r) d.writeByte(v);
					d.writeByte(routes.size());
					// A route's first two numbers are the kind and the tile; the rest are its
					// args, written plus 1 after their count.
					for (int[] r : routes) { d.writeByte(r.length - 2); d.writeByte(r[0]); d.writeByte(r[1]); for (int i = 2; i < r.length; i++) d.writeByte(r[i] + 1); }
					d.writeByte(0);
					d.writeByte(actors.size());
					for (int[] a : actors) {
						// An actor's numbers are type, x, depth and then its traits; traits are
						// written plus 1 after their count, x as an unsigned short and depth plus
						// 128.
						d.writeByte(a[0]); d.writeByte(a.length - 3);
						for (int i = 3; i < a.length; i++) d.writeByte(a[i] + 1);
						d.writeShort(a[1]); d.writeByte(a[2] + 128);
					}
					// The limit is checked only after writing, and st.size() - 1 is the stage just
					// finished.
					if (actors.size() > 11) throw new IllegalStateException("more than 11 actors in stage " + (st.size() - 1));
				}
				if (t.size() == 1) break;
				if (num(t.get(1)) != st.size()) throw new IllegalArgumentException(line);
				st.add(new ByteArrayOutputStream());
				d = new DataOutputStream(st.get(st.size() - 1));
				d.write(new byte[] {3, 0, (byte) num(t.get(2)), (byte) num(t.get(3))});
				rows.clear(); routes.clear(); actors.clear();
			} else {
				int[] a = ints(t).stream().mapToInt(Integer::intValue).toArray();
				if (t.get(0).equals("row")) rows.add(a);
				else if (t.get(0).equals("route")) routes.add(a);
				else if (t.get(0).equals("actor")) actors.add(a);
				else throw new IllegalArgumentException(line);
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		int off = 0;
		// T[s] = 4(n - (s + 1)) + off, so 4(s + 1) + T[s] = 4n + off, the start of stage s after
		// the table; with 15 stages, stage 0 gets 56 and starts at byte 60.
		for (int s = 0; s < st.size(); s++) { o.writeInt(4 * st.size() - 4 * (s + 1) + off); off += st.get(s).size(); }
		for (ByteArrayOutputStream s : st) b.write(s.toByteArray());
		Files.write(Paths.get(OUT + "MAPZ"), b.toByteArray());
	}

	// ---- tables.txt: "file NAME" starts a file; "a v..." int32 LE count + values (readIntArray),
	// "m n" int32 LE row count of a matrix whose n rows follow as "a" lines, "s v..." s16 count + s16 values (big-endian, /dam)
	static void tables() throws Exception {
		ByteArrayOutputStream b = null;
		String file = null;
		List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(SRC + "tables.txt"), StandardCharsets.UTF_8));
		lines.add("file");
		for (String line : lines) {
			List<String> t = tokens(line);
			if (t.isEmpty()) continue;
			if (t.get(0).equals("file")) {
				if (file != null) Files.write(Paths.get(OUT + file), b.toByteArray());
				if (t.size() == 1) break;
				file = t.get(1);
				b = new ByteArrayOutputStream();
				continue;
			}
			List<Integer> v = ints(t);
			if (t.get(0).equals("s")) {
				DataOutputStream d = new DataOutputStream(b);
				d.writeShort(v.size());
				for (int x : v) d.writeShort(x);
			} else {
				// For an a line the count goes in front; m lines are written as given, their
				// single number being the row count.
				if (t.get(0).equals("a")) v.add(0, v.size());
				else if (!t.get(0).equals("m")) throw new IllegalArgumentException(line);
				// Each int32 goes out low byte first, so 258 becomes 02 01 00 00.
				for (int x : v) for (int i = 0; i < 4; i++) b.write(x >> (8 * i));
			}
		}
	}
}
