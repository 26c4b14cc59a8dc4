/*
 * Loads a language's key/value string table from a UTF-16 little-endian resource and draws text
 * with bitmap fonts whose glyphs are cut from one image sheet per font. loadLanguage fills the
 * parallel key and value vectors, then calls loadFont for font 0 and for fontIndex. loadFont reads
 * glyph metrics and calls setFont to pick the active font and line height. measureWidth,
 * drawString and drawWrapped all index the glyph tables of currentFont, so loadLanguage must run
 * before any text is measured or drawn. drawWrapped keeps the last wrapped text in static buffers,
 * and translate looks strings up by key.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Localizer {
	/**
	 * Indexed by languageIndex, in step with languageNames and languageLabels; the code builds the
	 * resource name "/language_<code>.txt" from it.
	 */
	private static String[] languageCodes;
	public static final String[] languageNames;
	public static final String[] languageLabels;
	/**
	 * Selects the entry of languageCodes that loadLanguage reads, and picks the title image. It
	 * must stay below 6, the length of the three language arrays.
	 */
	public static int languageIndex = 0;
	/**
	 * Parallel to values: the key at position i belongs to the value at position i.
	 */
	private static Vector keys = new Vector();
	private static Vector values = new Vector();
	private static int cachedIndex = -1;
	private static boolean dirty = false;
	private static String cachedText;
	public static int lineSpacing;
	/**
	 * Second font slot loaded by loadLanguage, next to font 0; it is also the start value of
	 * currentFont.
	 */
	public static int fontIndex = 1;
	private static int fontSelector;
	/**
	 * Font whose glyph tables measureWidth, drawString and drawWrapped use; setFont keeps it at 0
	 * or 1.
	 */
	private static int currentFont;
	private static int reserved;
	private static int cachedWrapWidth;
	/**
	 * Number of image slots per font; every slot of a font is created from the same "/FON<n>.png"
	 * file.
	 */
	private static int[] imagesPerFont;
	public static int lineHeight;
	private static int[] glyphCounts;
	/**
	 * Glyph tables are indexed [font][character] with 256 entries per font, so text may only
	 * contain characters below 256.
	 */
	private static short[][] glyphOffsetX;
	private static short[][] glyphOffsetY;
	private static short[][] glyphAdvance;
	private static short[][] glyphHeight;
	private static Image[][] fontImages;
	/**
	 * Holds the lines from the last wrap in drawWrapped; a text must wrap to at most 150 lines.
	 */
	private static String[] wrappedLines;
	private static StringBuffer wrapBuffer;
	private static StringBuffer lineBuffer;
	public static int lineCount;
	private static int drawCount;
	private static int areaHeight;
	private static int cachedWidth;
	/**
	 * Copy of lineHeight taken by setFont; drawWrapped spaces and counts its lines with it.
	 */
	private static int activeLineHeight;

	static {
		Localizer.languageCodes = new String[] { "en", "es", "ge", "fr", "it", "po" };
		languageNames = new String[] { "English", "Español", "Deutsch", "Français", "Italiano", "Português" };
		languageLabels = new String[] { "Language", "Idioma", "Sprache", "Langue", "lingua", "Linguagem" };
		Localizer.lineSpacing = 0;
		Localizer.fontSelector = 0;
		Localizer.currentFont = Localizer.fontIndex;
		Localizer.reserved = 0;
		Localizer.cachedWrapWidth = -1;
		Localizer.imagesPerFont = new int[] { 1, 1 };
		Localizer.lineHeight = 15;
		Localizer.wrappedLines = new String[150];
		Localizer.wrapBuffer = new StringBuffer();
		Localizer.lineBuffer = new StringBuffer();
	}

	public static void loadLanguage() {
		keys = new Vector();
		values = new Vector();
		try {
			// Languages with other indexes read a file named from their code, e.g. index 2 reads
			// "/language_ge.txt".
			final String path = "/language_" + Localizer.languageCodes[Localizer.languageIndex] + ".txt";
			final DataInputStream dataInputStream = new DataInputStream(path.getClass()
					.getResourceAsStream(ResourceLoader.TagUtil.slashPrefix(path)));
			// The file must be UTF-16 little endian with a byte order mark
			if (dataInputStream.readUnsignedShort() != 65534) {
				System.out.println("Not a valid UNICODE file.");
			} else {
				boolean endOfFile = false;
				while (!endOfFile) {
					boolean readingLine = true;
					String line = "";
					Character previous = null;
					while (readingLine) {
						try {
							// Two bytes make one character, low byte first: the bytes 0x41 then
							// 0x00 give 'A'.
							final Character ch = new Character(
									(char) (dataInputStream.readUnsignedByte() + (dataInputStream.readUnsignedByte() << 8)));
							// previous starts as the first character of each entry, so a lone '\n'
							// at the start cannot end the entry.
							if (previous == null) {
								previous = ch;
							}
							// Carriage returns and line feeds are never kept in the entry text.
							if (ch != '\n' && ch != '\r') {
								// An escaped "\n" becomes a real line break
								if (ch == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
									line = line.substring(0, line.length() - 1);
									line += '\n';
								} else {
									line += ch;
								}
							}
							// Only a "\r\n" pair ends an entry; a bare '\n' or '\r' is dropped and
							// the following text joins the same entry.
							if (ch == '\n' && previous == '\r') {
								readingLine = false;
							}
							previous = ch;
						} catch (Exception ex) {
							readingLine = false;
							endOfFile = true;
						}
					}
					if (line != null) {
						final String entry = line.trim();
						if (!entry.equals("")) {
							// The key is the trimmed text before the first '=', and the value is
							// the trimmed rest with its first and last characters (the quotes)
							// removed: K_OK = "OK" gives key K_OK and value OK. A non-empty entry
							// without '=' throws, which jumps to the outer catch and skips loading
							// the fonts.
							final String key = entry.substring(0, entry.indexOf("=")).trim();
							final String quotedValue;
							final String value = (quotedValue = entry.substring(entry.indexOf("=") + 1, entry.length()).trim())
									.substring(1, quotedValue.length() - 1);
							Localizer.keys.addElement(key);
							Localizer.values.addElement(value);
						}
					}
				}
			}
			dataInputStream.close();
			// Each loadFont call ends in setFont(fontSelector), so the active font after loading
			// is font 0.
			loadFont(0);
			loadFont(Localizer.fontIndex);
		} catch (Exception e) {
			System.out.println(e);
		}
		try {
			// Index 1 (es) and index 5 (po) have their own title images; all other languages share
			// the default one. If loading fails, the previous logo is kept.
			if (Localizer.languageIndex == 1) {
				GameScreen.logoImage = Image.createImage(ResourceLoader.TagUtil.slashPrefix("/title_es.png"));
			} else if (Localizer.languageIndex == 5) {
				GameScreen.logoImage = Image.createImage(ResourceLoader.TagUtil.slashPrefix("/title_pt.png"));
			} else {
				GameScreen.logoImage = Image.createImage(ResourceLoader.TagUtil.slashPrefix("/title.png"));
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The font file holds one byte with the glyph count, then five bytes per glyph: character
	 * code, x and y of the glyph in the sheet, advance, and height. Glyphs that are not listed
	 * keep zero metrics and draw with no width.
	 */
	private static void loadFont(final int font) {
		// The per-font tables are created once for both fonts; later calls only refill the slot of
		// the given font.
		if (Localizer.glyphCounts == null) {
			Localizer.glyphCounts = new int[2];
			Localizer.glyphOffsetX = new short[2][];
			Localizer.glyphOffsetY = new short[2][];
			Localizer.glyphAdvance = new short[2][];
			Localizer.glyphHeight = new short[2][];
			Localizer.fontImages = new Image[2][];
		}
		Localizer.fontImages[font] = new Image[Localizer.imagesPerFont[font]];
		for (int i = 0; i < Localizer.imagesPerFont[font]; ++i) {
			try {
				Localizer.fontImages[font][i] = Image
						.createImage(ResourceLoader.TagUtil.slashPrefix("/FON" + font + ".png"));
			} catch (Exception ex) {
			}
		}
		final DataInputStream dataInputStream = new DataInputStream(new StringBuffer().getClass()
				.getResourceAsStream(ResourceLoader.TagUtil.slashPrefix("/FON" + font + ".fnt")));
		try {
			Localizer.glyphCounts[font] = dataInputStream.readUnsignedByte();
			Localizer.glyphOffsetX[font] = new short[256];
			Localizer.glyphOffsetY[font] = new short[256];
			Localizer.glyphAdvance[font] = new short[256];
			Localizer.glyphHeight[font] = new short[256];
			for (int j = 0; j < Localizer.glyphCounts[font]; ++j) {
				final int glyph = dataInputStream.readUnsignedByte();
				Localizer.glyphOffsetX[font][glyph] = (short) dataInputStream.readUnsignedByte();
				Localizer.glyphOffsetY[font][glyph] = (short) dataInputStream.readUnsignedByte();
				Localizer.glyphAdvance[font][glyph] = (short) dataInputStream.readUnsignedByte();
				Localizer.glyphHeight[font][glyph] = (short) dataInputStream.readUnsignedByte();
			}
			// The line height becomes the height of 'A' (code 65) in the font just loaded, until
			// setFont replaces it.
			Localizer.lineHeight = Localizer.glyphHeight[font][65];
			dataInputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		setFont(Localizer.fontSelector);
	}

	public static void setFont(int font) {
		// Indexes of 2 or more are clamped to 1. The line height is then taken from the 'A' glyph
		// of the chosen font.
		if (font >= 2) {
			font = 1;
		}
		Localizer.currentFont = font;
		if (Localizer.currentFont >= 2) {
			Localizer.lineHeight = Localizer.glyphHeight[Localizer.currentFont][48];
		} else {
			Localizer.lineHeight = Localizer.glyphHeight[Localizer.currentFont][65];
		}
		Localizer.activeLineHeight = Localizer.lineHeight;
	}

	/**
	 * Sums the advance of every character, from the last one back to the first. An empty string
	 * gives 0; advances of 5 and 7 give 12.
	 */
	public static final int measureWidth(final String text) {
		final short[] advances = Localizer.glyphAdvance[Localizer.currentFont];
		int width = 0;
		int index = text.length();
		while (index-- > 0) {
			width += advances[text.charAt(index)];
		}
		return width;
	}

	/**
	 * Flags: 0x1 centres the text on x, 0x2 ends it at x and draws from the last character
	 * backwards, 0x4 clips inside the current clip and restores it, 0x8 puts the bottom at y, and
	 * 0x10 centres it vertically. It returns the x after the last glyph drawn, or -1 for empty
	 * text. Without 0x4 the clip is left on the last glyph's box.
	 */
	public static final int drawString(final String text, int x, int y, int flags, final Graphics graphics) {
		if (text.length() == 0) {
			return -1;
		}
		final Image image = Localizer.fontImages[Localizer.currentFont][0];
		int index = 0;
		boolean forward = true;
		boolean replaceClip = true;
		final int length = text.length();
		if (flags > 0) {
			if ((flags & 0x4) != 0x0) {
				replaceClip = false;
			}
			if ((flags & 0x1) != 0x0) {
				// Centring shifts x left by half the total width: a width of 40 moves x from 100
				// to 80.
				x -= measureWidth(text) >> 1;
			} else if ((flags & 0x2) != 0x0) {
				forward = false;
				index = length - 1;
				// Right alignment puts the last glyph just left of x. Tracing "ab" with advances 5
				// and 7 from x=100, 'b' is drawn at 93, 'a' at 88, and 88 is returned.
				x -= Localizer.glyphAdvance[Localizer.currentFont][text.charAt(index)];
			}
			if ((flags & 0x8) != 0x0) {
				y -= Localizer.lineHeight;
			} else if ((flags & 0x10) != 0x0) {
				y -= Localizer.lineHeight >> 1;
			}
		}
		while (true) {
			final char ch = text.charAt(index);
			final short advance = Localizer.glyphAdvance[Localizer.currentFont][ch];
			if (replaceClip) {
				// Clipping to the glyph's box and drawing the whole sheet shifted by the glyph's
				// offsets shows only that glyph.
				graphics.setClip(x, y, advance, Localizer.glyphHeight[Localizer.currentFont][ch]);
				graphics.drawImage(image, x - Localizer.glyphOffsetX[Localizer.currentFont][ch],
						y - Localizer.glyphOffsetY[Localizer.currentFont][ch], 0);
			} else {
				final int clipX = graphics.getClipX();
				final int clipY = graphics.getClipY();
				final int clipWidth = graphics.getClipWidth();
				final int clipHeight = graphics.getClipHeight();
				graphics.clipRect(x, y, advance, Localizer.glyphHeight[Localizer.currentFont][ch]);
				graphics.drawImage(image, x - Localizer.glyphOffsetX[Localizer.currentFont][ch],
						y - Localizer.glyphOffsetY[Localizer.currentFont][ch], 0);
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			if (forward) {
				x += advance;
				if (++index >= length) {
					break;
				}
			} else {
				if (--index < 0) {
					break;
				}
				x -= Localizer.glyphAdvance[Localizer.currentFont][text.charAt(index)];
			}
		}
		return x;
	}

	/**
	 * left and style are not read. Wrapping uses the advances of currentFont, and lines are drawn
	 * one activeLineHeight apart starting from top.
	 */
	public static final boolean drawWrapped(final String text, int left, int top, final int width, final int height,
			int style, final Graphics graphics) {
		final int alignment = 1;
		final int scrollOffset = 0;
		int x = 0;
		int y = top;
		if (text != null) {
			// Re-wrap only when the text or the wrap width changed
			if (Localizer.cachedText != text || width != Localizer.cachedWidth) {
				for (int k = 0; k < Localizer.wrappedLines.length; ++k) {
					Localizer.wrappedLines[k] = null;
				}
				Localizer.wrapBuffer.delete(0, Localizer.wrapBuffer.length());
				Localizer.lineBuffer.delete(0, Localizer.lineBuffer.length());
				Localizer.lineCount = 0;
				Localizer.drawCount = 0;
				Localizer.cachedText = null;
				Localizer.cachedWrapWidth = -1;
				Localizer.cachedIndex = -1;
				int index = 0;
				int lineWidth = 0;
				for (Localizer.lineCount = index; index < text.length(); ++index) {
					final char ch = text.charAt(index);
					lineWidth += Localizer.glyphAdvance[Localizer.currentFont][ch];
					// A line ends when the next character would make it wider than width, or at
					// '\n'. That character is not added to the line, so a space or '\n' there is
					// dropped.
					if (lineWidth > width || ch == '\n') {
						// Step back to the last space so words are not split
						if (ch != ' ' && ch != '\n') {
							if (Localizer.lineBuffer.toString().indexOf(' ') >= 0) {
								// Removes characters from the buffer while stepping back to the
								// last space. Tracing "ab cde" overflowing at 'e': "ab" is stored
								// and the loop's increment restarts at 'c'.
								while (text.charAt(index) != ' ' && index > 0) {
									--index;
									Localizer.lineBuffer.deleteCharAt(Localizer.lineBuffer.length() - 1);
								}
							} else if (Localizer.lineBuffer.length() > 0) {
								// A word wider than the line has no space to step back to: it is split here
								--index;
							}
						}
						lineWidth = 0;
						Localizer.wrappedLines[Localizer.lineCount] = Localizer.lineBuffer.toString();
						++Localizer.lineCount;
						Localizer.lineBuffer.delete(0, Localizer.lineBuffer.length());
					} else {
						Localizer.lineBuffer.append(ch);
					}
				}
				// The remaining text is always stored as the last line, so an empty text gives one
				// empty line.
				Localizer.wrappedLines[Localizer.lineCount] = Localizer.lineBuffer.toString();
				++Localizer.lineCount;
				Localizer.lineBuffer.delete(0, Localizer.lineBuffer.length());
				Localizer.cachedText = text;
			}
			Localizer.areaHeight = height;
			Localizer.cachedWidth = width;
			// Only whole lines that fit are drawn: a height of 60 with a line height of 15 shows
			// at most 4 lines, fewer if the text has fewer.
			final int visibleLines = Localizer.areaHeight / Localizer.activeLineHeight;
			int line = scrollOffset / Localizer.activeLineHeight;
			final int firstLine = line;
			int lastLine = firstLine + visibleLines;
			if (lastLine > Localizer.lineCount) {
				lastLine = Localizer.lineCount;
			}
			// With the fixed alignment of 1, each line is centred on half the width, measured from
			// x=0.
			int flags = alignment;
			if (flags > 0) {
				if ((flags & 0x1) != 0x0) {
					x += width >> 1;
				} else if ((flags & 0x2) != 0x0) {
					x += width;
				}
				if ((flags & 0x10) != 0x0) {
					final int shownLines = lastLine - firstLine;
					if (shownLines != visibleLines) {
						// Shift binds looser than minus, so half of the unused height is added:
						// with height 60, 4 visible and 2 shown, y grows by (60-30)>>1 = 15. The
						// bit is then cleared so drawString does not centre each line again.
						y += height - height * shownLines / visibleLines >> 1;
					}
					flags &= 0xFFFFFFEF;
				}
				if ((flags & 0x4) != 0x0) {
					graphics.setClip(0, y, Main.width, height);
				}
			}
			while (line < lastLine) {
				drawString(Localizer.wrappedLines[line], x, y + line * Localizer.activeLineHeight, flags, graphics);
				++line;
			}
			Localizer.dirty = false;
			if (Localizer.activeLineHeight * Localizer.lineCount < 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear search in which the first matching key wins. It returns null when no language is
	 * loaded or the key is absent.
	 */
	public static String translate(final String key) {
		if (Localizer.keys == null) {
			return null;
		}
		final int size = Localizer.keys.size();
		for (int i = 0; i < size; ++i) {
			if (((String) Localizer.keys.elementAt(i)).equals(key)) {
				if ((String) Localizer.values.elementAt(i) == null) {
					System.out.println("Could not find '" + key + "'");
				}
				return (String) Localizer.values.elementAt(i);
			}
		}
		return null;
	}
}
