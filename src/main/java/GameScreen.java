/*
 * Runs the menus and overlays as one numbered state in currentState. update turns keys and the
 * last touch release into cursor moves, scrolling, setting changes and state changes, and returns
 * what the caller must do next. paint draws the same state. Both take the rows from entries() and
 * the row positions from entryTop(), so a tap lands on the row drawn. setState resets the cursor,
 * the scroll and any pending tap on each change. loadStrings fills texts, and runs again after a
 * language change.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* The menus and overlays drawn over GameScreen2: one state at a time, 0 = none. */
public final class GameScreen {
	public static int continueLevel;
	public static boolean continueChosen;
	public static int currentState;
	public static int listScroll;
	public static Image logoImage;
	public static Image tileNormal, capNormal, tilePressed, capPressed;
	public static Sprite digitsSprite;
	public static int[] lightColors = {0xE8B048, 0x8C9CB8, 0xF0D890};
	public static int[] darkColors = {0x6C3C10, 0x2C3448, 0x7C5C20};
	public static int lightColor, darkColor;
	public static boolean hideBars;
	private static final String[] keys = {"MenuNewGame", "MenuContinue", "MenuHighscores", "MenuOptions", "MenuHelp",
			"MenuAbout", "MenuQuit", "MenuResume", "MenuBack", "MenuSound", "MenuVibration", "MenuLanguage", "On", "Off",
			"LevelStart", "LevelComplete", "TimeBonus", "Paused", "HelpText", "AboutText", "EnterName"};
	/**
	 * Holds the translation of keys[i] at index i. The code below picks strings by these indices
	 * (12 and 13 for on and off, 14 for the level start, and so on), so keys must keep its order.
	 */
	private String[] texts = new String[keys.length];
	private int cursor;
	private int scrollMax;
	private char[] name = {'A', 'A', 'A', 'A', 'A', 'A'};
	private int namePos;
	/**
	 * Set when a touch was still held as the screen changed, so that its release is dropped and
	 * does not tap the new screen; the next release seen clears it.
	 */
	private boolean dropTap;

	public final void resetScreen() {
		digitsSprite = SpriteBank.findSprite("digits.kspr");
		setState(0);
	}

	public final void enterScreen() {
		setState(0);
	}

	public final void loadStrings() {
		for (int i = 0; i < keys.length; i++) {
			texts[i] = Localizer.translate(keys[i]);
		}
	}

	public final void setState(int state) {
		currentState = state;
		cursor = 0;
		listScroll = 0;
		// a tap counts on the screen it began on
		GameScreen2.releaseY = -100;
		dropTap = GameScreen2.touchHeld;
	}

	/**
	 * The rows of the states drawn as buttons or a list: 1, 4, 5 and 9. Every other state gets
	 * null. The option rows are rebuilt on each call, so they show the current on or off and the
	 * current language.
	 */
	private String[] entries() {
		switch (currentState) {
		case 1:
			return new String[] {texts[0], texts[1], texts[2], texts[3], texts[4], texts[5], texts[6]};
		case 4:
			return new String[] {texts[9] + " " + texts[GameScreen2.soundOn ? 12 : 13],
					texts[10] + " " + texts[GameScreen2.vibraOn ? 12 : 13],
					texts[11] + " " + Localizer.languageNames[Localizer.languageIndex], texts[8]};
		case 5:
			return new String[] {texts[7], texts[4], texts[6]};
		case 9:
			return Localizer.languageNames;
		}
		return null;
	}

	// 0 stay, -1 quit, 1 title, 2 play; input is false while the game itself runs
	public final int update(boolean input) {
		// a tap released on GameScreen2 picks the entry under it; on a screen without entries it is fire; a scroll drag is none
		int tapY = dropTap || GameScreen2.touchScrolled ? -100 : GameScreen2.releaseY;
		if (GameScreen2.releaseY != -100) {
			dropTap = false;
		}
		// The release is consumed on every call, even with input off, so a tap made while the game
		// runs never reaches a later menu.
		GameScreen2.releaseX = -100;
		GameScreen2.releaseY = -100;
		if (!input) {
			return 0;
		}
		// An open dialog takes all input: a tap closes it, and the keys go only to Dialog.update.
		if (Dialog.isOpen()) {
			if (tapY != -100) {
				Dialog.reset();
			}
			Dialog.update();
			return 0;
		}
		boolean fire = Main.isKeyPressed(Main.keyFire) || Main.isKeyPressed(Main.keySoftLeft);
		boolean back = Main.isKeyPressed(Main.keySoftRight);
		boolean up = Main.isKeyPressed(Main.keyUp);
		boolean down = Main.isKeyPressed(Main.keyDown);
		String[] entries = entries();
		if (tapY != -100) {
			// Rows are 24 px apart in the language list and a button height plus 2 elsewhere, the
			// steps paint draws with. For example, a top of 40 and a tap at 90 pick row (90 - 40)
			// / 24 = 2. The tapY >= entryTop test is needed: division rounds toward zero, so a tap
			// just above the list would give row 0.
			int entry = (tapY - entryTop()) / (currentState == 9 ? 24 : tileNormal.getHeight() + 2);
			if (entries == null) {
				fire = true;
			} else if (tapY >= entryTop() && entry < entries.length) {
				cursor = entry;
				fire = true;
			}
		}
		if (entries != null) {
			if (up) {
				// Wraps around: up from row 0 of seven gives (0 + 7 - 1) % 7 = 6.
				cursor = (cursor + entries.length - 1) % entries.length;
			}
			if (down) {
				cursor = (cursor + 1) % entries.length;
			}
		} else if (currentState == 6) {
			if (up || down) {
				// Down adds 25, the same as minus 1 modulo 26. 'A' down gives (0 + 25) % 26 = 25,
				// which is 'Z'; 'Z' up gives 0, which is 'A'.
				name[namePos] = (char) ((name[namePos] - 'A' + (up ? 1 : 25)) % 26 + 'A');
			}
			if (Main.isKeyPressed(Main.keyLeft) && namePos > 0) {
				namePos--;
			}
			if (Main.isKeyPressed(Main.keyRight) && namePos < name.length - 1) {
				namePos++;
			}
		} else {
			// The other states without rows scroll their text; paint applies the limits.
			if (up) {
				listScroll += Localizer.lineHeight;
			}
			if (down) {
				listScroll -= Localizer.lineHeight;
			}
		}
		switch (currentState) {
		case 1:
			if (fire) {
				if (cursor < 2) {
					continueChosen = cursor == 1;
					return 2;
				}
				if (cursor == 6) {
					return -1;
				}
				// Rows 2 to 5 open states 2, 4, 3 and 10; for example, row 3 takes index 1, which
				// is state 4, the options.
				setState(new int[] {2, 4, 3, 10}[cursor - 2]);
			}
			break;
		case 2:
		case 3:
		case 10:
			if (fire || back) {
				setState(1);
			}
			break;
		case 11:
			if (fire || back) {
				setState(5);
			}
			break;
		case 4:
			if (fire && cursor == 0) {
				GameScreen2.soundOn = !GameScreen2.soundOn;
				if (GameScreen2.soundOn) {
					Main.getPlayer().play(true, 0);
				} else {
					Main.getPlayer().stop();
				}
			} else if (fire && cursor == 1) {
				GameScreen2.vibraOn = !GameScreen2.vibraOn;
			} else if (fire && cursor == 2) {
				Localizer.languageIndex = (Localizer.languageIndex + 1) % Localizer.languageNames.length;
				Localizer.loadLanguage();
				loadStrings();
			} else if (fire || back) {
				Main.getGame().saveRecords();
				setState(1);
			}
			break;
		case 5:
			if (fire && cursor == 1) {
				setState(11);
			} else if (fire || back) {
				// resume, or quit to the title
				GameScreen2.screenSwitched = false;
				boolean quit = fire && cursor == 2;
				// Resuming shows no menu, unless the game reports state 1, in which case the main
				// menu shows.
				setState(quit || Main.getGame().getState() == 1 ? 1 : 0);
				if (quit) {
					return 1;
				}
			}
			break;
		case 6:
			if (fire) {
				GameScreen2.insertHighscore(new String(name));
				Main.getGame().saveRecords();
				setState(2);
			}
			break;
		case 7:
			if (fire) {
				// The seconds bonus plus the gold coins. For example, 20 seconds at a value of 10
				// and 3 coins at 50 add 200 + 150 = 350. The banner shows only the seconds part.
				GameScreen2.score += GameScreen2.secondsLeft * GameLevel.scoreSecValue + GameScreen2.goldCoinCount * GameLevel.coinGoldValue;
				GameLevel.phase = GameLevel.phaseEnd;
				setState(0);
			}
			break;
		case 8:
			if (fire) {
				GameLevel.state = GameLevel.stateDone;
				setState(0);
			}
			break;
		case 9:
			if (fire) {
				Localizer.languageIndex = cursor;
				setState(0);
			}
			break;
		}
		return 0;
	}

	public final void paint(Graphics g) {
		int w = Main.width;
		int h = Main.height;
		int lh = Localizer.lineHeight;
		int top = 8;
		String[] entries = entries();
		if (currentState == 9) {
			// no language and so no image font is loaded yet: the system font shows the names
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.setColor(0xFFFFFF);
			g.drawString(Localizer.languageLabels[cursor], w >> 1, top, Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; i < entries.length; i++) {
				g.setColor(i == cursor ? 0xFFD040 : 0xA0A0A0);
				g.drawString(entries[i], w >> 1, entryTop() + i * 24, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		if (currentState == 0) {
			return;
		}
		if (Dialog.isOpen()) {
			Dialog.paint(g);
			return;
		}
		if (currentState == 7 || currentState == 8) {
			// a banner over the level
			g.setColor(darkColor);
			g.fillRect(0, (h >> 1) - lh * 2, w, lh * 4);
			if (currentState == 8) {
				// Levels count from 0, so level 0 is shown as 1.
				Localizer.drawString(texts[14] + " " + (GameLevel.level + 1), w >> 1, (h - lh) >> 1, 1, g);
			} else {
				Localizer.drawString(texts[15], w >> 1, (h >> 1) - lh - 2, 1, g);
				// The full-screen clip is restored after each Localizer call, before anything else
				// is drawn.
				g.setClip(0, 0, w, h);
				Localizer.drawString(texts[16] + " " + GameScreen2.secondsLeft * GameLevel.scoreSecValue, w >> 1, (h >> 1) + 2, 1, g);
			}
			g.setClip(0, 0, w, h);
			return;
		}
		if (currentState == 1) {
			g.drawImage(logoImage, (w - logoImage.getWidth()) >> 1, top, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, w, h);
		}
		top = entryTop();
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				top = drawButton(g, entries[i], top, i == cursor);
			}
		} else {
			// the lists scroll by listScroll (keys and touch drags)
			if (listScroll < -scrollMax) {
				listScroll = -scrollMax;
			}
			if (listScroll > 0) {
				listScroll = 0;
			}
			int contentHeight = 0;
			if (currentState == 2) {
				GameScreen2 game = Main.getGame();
				for (int i = 0; i < game.highscoreNames.length; i++) {
					int y = top + listScroll + i * (lh + 4);
					Localizer.drawString((i + 1) + ". " + game.highscoreNames[i], 8, y, 0, g);
					g.setClip(0, 0, w, h);
					Localizer.drawString(String.valueOf(game.highscoreScores[i]), w - 8, y, 2, g);
					g.setClip(0, 0, w, h);
				}
				contentHeight = game.highscoreNames.length * (lh + 4);
			} else if (currentState == 6) {
				String entered = new String(name);
				int x = (w - Localizer.measureWidth(entered)) >> 1;
				Localizer.drawString(entered, x, top + lh, 0, g);
				g.setClip(0, 0, w, h);
				g.setColor(0xFFFFFF);
				// The bar under the letter at namePos starts after the width of the letters before
				// it and is as wide as that letter.
				g.fillRect(x + Localizer.measureWidth(entered.substring(0, namePos)), top + lh * 2 + 2,
						Localizer.measureWidth(entered.substring(namePos, namePos + 1)), 2);
			} else {
				// The height grows as listScroll goes negative, so the lines drawn still reach the
				// bottom of the screen.
				Localizer.drawWrapped(texts[currentState == 10 ? 19 : 18], 0, top + listScroll, w, h - top - listScroll, 1, g);
				g.setClip(0, 0, w, h);
				contentHeight = Localizer.lineCount * lh;
			}
			// For example, 10 lines of 12 px under a top of 40 on a 120 px screen give 120 - 80 =
			// 40, so listScroll stays between -40 and 0. The name entry leaves contentHeight at 0.
			scrollMax = Math.max(0, contentHeight - (h - top));
			// the title stays above the scrolled lines
			g.setColor(0);
			g.fillRect(0, 0, w, top);
		}
		String title = null;
		switch (currentState) {
		case 2:
			title = texts[2];
			break;
		case 3:
		case 11:
			title = texts[4];
			break;
		case 4:
			title = texts[3];
			break;
		case 5:
			title = texts[17];
			break;
		case 6:
			title = texts[20];
			break;
		case 10:
			title = texts[5];
			break;
		}
		if (title != null) {
			Localizer.drawString(title, w >> 1, 8, 1, g);
			g.setClip(0, 0, w, h);
		}
	}

	// where the first entry (or the text) is drawn: below the logo on the main menu, below the title elsewhere
	private static int entryTop() {
		if (currentState == 9) {
			return 40;
		}
		return currentState == 1 ? logoImage.getHeight() + 12 : Localizer.lineHeight * 2 + 8;
	}

	// a button: the border image, the centre image tiled under the text, the border mirrored
	private static int drawButton(Graphics g, String text, int y, boolean selected) {
		Image tile = selected ? tilePressed : tileNormal;
		Image cap = selected ? capPressed : capNormal;
		// Half the width of the tiled centre: the text width plus 8 px on each side. A text 48 px
		// wide gives 32, so on a 176 px screen the tiles run from 56 to 120.
		int half = (Localizer.measureWidth(text) + 16) >> 1;
		int x = Main.width >> 1;
		// The tiles come first, so the borders, drawn after them, lie over both ends of the run.
		for (int i = x - half; i < x + half; i += tile.getWidth()) {
			g.drawImage(tile, i, y, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(cap, x - half - cap.getWidth(), y, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(cap, 0, 0, cap.getWidth(), cap.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
				x + half, y, Graphics.TOP | Graphics.LEFT);
		Localizer.drawString(text, x, y + ((tile.getHeight() - Localizer.lineHeight) >> 1), 1, g);
		g.setClip(0, 0, Main.width, Main.height);
		return y + tile.getHeight() + 2;
	}
}
