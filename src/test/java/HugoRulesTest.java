/*
 * Drives one shared game, which newGame starts with a temporary resource folder and brings to
 * state 8. Each test reaches private methods and fields by reflection through the driver's class
 * loader. Several tests change live game state, so each test sees whatever the earlier ones left
 * behind.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/* The rules the jobs rest on, checked on a game that waits at the start of level 1 (menu 8, play frozen). */
public class HugoRulesTest {
	@BeforeClass
	public static void newGame() throws Exception {
		// a language file with a line of spaces only between two keys, for the language test
		java.io.File dir = java.nio.file.Files.createTempDirectory("hugo").toFile();
		new java.io.File(dir, "z").mkdir();
		// The text is UTF-16LE with a leading byte-order mark and CRLF line ends, and its middle
		// line holds four spaces and nothing else.
		java.nio.file.Files.write(new java.io.File(dir, "z/language_spaces.txt").toPath(),
				("\uFEFFFirst=\"before\"\r\n    \r\nSecond=\"after\"\r\n").getBytes("UTF-16LE"));
		HugoDriver.start(dir);
		HugoDriver.toMenu(0);
		// From the menu, two presses of key 5 must bring play to state 8; if they do not, the
		// failure in this setup fails every test in the class.
		HugoDriver.key(Canvas.KEY_NUM5);
		HugoDriver.key(Canvas.KEY_NUM5);
		assertTrue(HugoDriver.waitFor("GameScreen", "currentState", 8));
	}

	// a method of the game by name, private ones too
	private static Method method(String className, String name, Class... types) throws Exception {
		// getDeclaredMethod finds only methods declared in that exact class, which is why
		// inherited ones such as getState and draw are looked up on Actor.
		Method m = HugoDriver.loader.loadClass(className).getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m;
	}

	@Test
	public void everyShippedLevelDecodesAndTheTwentiethEndsTheGame() throws Exception {
		// A fresh GameLevel made with the no-argument constructor, not the instance that
		// HugoDriver.target returns.
		Object level = HugoDriver.loader.loadClass("GameLevel").getConstructor().newInstance();
		Method load = method("GameLevel", "loadLevel", int.class);
		for (int i = 0; i < 20; i++) {
			assertTrue((Boolean) load.invoke(level, i));
			java.lang.reflect.Field f = level.getClass().getDeclaredField("player");
			f.setAccessible(true);
			assertNotNull("Hugo in level " + i, f.get(level));
			f = level.getClass().getDeclaredField("enemies");
			f.setAccessible(true);
			assertTrue("enemies in level " + i, ((Object[]) f.get(level)).length > 0);
			f = level.getClass().getDeclaredField("collectibles");
			f.setAccessible(true);
			// diamondTotal is read again after each load, so each level's collectible count must
			// equal the total as it stands after that load.
			assertEquals(HugoDriver.get("GameScreen2", "diamondTotal"), ((Object[]) f.get(level)).length);
		}
		assertFalse((Boolean) load.invoke(level, 20));
	}

	@Test
	public void eachItemHasItsEffect() throws Exception {
		Object gameLevel = HugoDriver.target("gameLevel");
		Class item = HugoDriver.loader.loadClass("PowerUp");
		Method collect = method("GameLevel", "onCollectible", item);
		// before holds each counter's value just ahead of its own item; counters maps sprite
		// indices 0, 3, 5 and 6 to the field they raise, while null entries and indices 7 to 9
		// record 0.
		int[] before = new int[10];
		String[] counters = {"blackDiamondCount", null, null, "goldCoinCount", null, "diamondCount", "lives"};
		int score = (Integer) HugoDriver.get("GameScreen2", "score");
		// After all ten items, timeLeft must read 16000, which is 15000 above the 1000 set here.
		HugoDriver.set("gameLevel", "timeLeft", 1000L);
		for (int i = 0; i < 10; i++) {
			Object p = item.getConstructor().newInstance();
			item.getField("spriteIndex").setInt(p, i);
			item.getField("state").setInt(p, 1);
			before[i] = i < counters.length && counters[i] != null ? (Integer) HugoDriver.get("GameScreen2", counters[i]) : 0;
			collect.invoke(gameLevel, p);
		}
		assertEquals(before[0] + 1, HugoDriver.get("GameScreen2", "blackDiamondCount"));
		assertEquals(Boolean.TRUE, HugoDriver.get("GameLevel", "hasBoots"));
		assertEquals(before[3] + 1, HugoDriver.get("GameScreen2", "goldCoinCount"));
		assertEquals(16000L, HugoDriver.get("gameLevel", "timeLeft"));
		assertEquals(before[5] + 1, HugoDriver.get("GameScreen2", "diamondCount"));
		assertEquals(before[6] + 1, HugoDriver.get("GameScreen2", "lives"));
		assertEquals(score + 10 + 30, HugoDriver.get("GameScreen2", "score"));
		Object[] enemies = (Object[]) HugoDriver.get("gameLevel", "enemies");
		Method state = method("Actor", "getState");
		assertEquals(32, state.invoke(enemies[0]));
		assertEquals(Boolean.TRUE, HugoDriver.get("GameLevel", "hasGoldenWhip"));
	}

	@Test
	public void aHighscoreIsInsertedAtItsRank() throws Exception {
		Method has = method("GameScreen2", "hasHighscore");
		Method insert = method("GameScreen2", "insertHighscore", String.class);
		// A score of 100 must not qualify and 3200 must; hasHighscore is an instance method
		// invoked on HugoDriver.game, while insertHighscore is static.
		HugoDriver.set("GameScreen2", "score", 100);
		assertFalse((Boolean) has.invoke(HugoDriver.game));
		HugoDriver.set("GameScreen2", "score", 3200);
		assertTrue((Boolean) has.invoke(HugoDriver.game));
		assertTrue((Boolean) insert.invoke(null, "NEW"));
		String[] names = (String[]) HugoDriver.get(null, "highscoreNames");
		int[] scores = (int[]) HugoDriver.get(null, "highscoreScores");
		assertEquals("NEW", names[2]);
		// 3200 lands at index 2, between 3500 and 3000, the lower scores move down one place, and
		// the table stays ten long.
		assertArrayEquals(new int[] {4000, 3500, 3200, 3000, 2500, 2000, 1500, 1000, 750, 500}, scores);
	}

	// Hugo whipping, facing left (1, the frame drawn mirrored) and right (2), into an image with 100 px room round the level
	@Test
	public void theWhipIsDrawnOnTheSideHugoFaces() throws Exception {
		Object hugo = HugoDriver.get("gameLevel", "player");
		Method draw = method("Actor", "draw", javax.microedition.lcdui.Graphics.class, HugoDriver.loader.loadClass("GameLevel"));
		java.lang.reflect.Field state = HugoDriver.field("Actor", "state");
		java.lang.reflect.Field facing = HugoDriver.field("Actor", "facing");
		java.lang.reflect.Field screenPos = HugoDriver.field("Actor", "screenPos");
		int oldState = state.getInt(hugo), oldFacing = facing.getInt(hugo);
		for (int side = 1; side <= 2; side++) {
			javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(600, 600);
			javax.microedition.lcdui.Graphics g = image.getGraphics();
			g.setColor(0);
			// The image is filled with black, so any pixel the draw touches reads non-zero in its
			// low 24 bits.
			g.fillRect(0, 0, 600, 600);
			// The 100-pixel translation lets parts drawn at negative coordinates still land in the
			// image; the reads below add that offset back.
			g.translate(100, 100);
			state.setInt(hugo, 16);
			facing.setInt(hugo, side);
			draw.invoke(hugo, g, HugoDriver.target("gameLevel"));
			int[] at = (int[]) screenPos.get(hugo);
			int[] pixel = new int[2];
			// 30 px to Hugo's left and to his right, in the whip's rows
			image.getRGB(pixel, 0, 1, 70 + at[0], 90 + at[1], 1, 1);
			image.getRGB(pixel, 1, 1, 130 + at[0], 90 + at[1], 1, 1);
			// Side 1 expects the left sample lit and the right one black, and side 2 expects the
			// reverse, through the indices side - 1 and 2 - side.
			assertTrue("facing " + side, (pixel[side - 1] & 0xFFFFFF) != 0);
			assertEquals("facing " + side, 0, pixel[2 - side] & 0xFFFFFF);
		}
		state.setInt(hugo, oldState);
		facing.setInt(hugo, oldFacing);
	}

	// a word wider than the line (Help, Hugo's dialog) is split where it overflows, and no letter is lost
	@Test
	public void aWordWiderThanTheLineIsSplit() throws Exception {
		String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
		Method wrap = method("Localizer", "drawWrapped", String.class, int.class, int.class, int.class, int.class, int.class, javax.microedition.lcdui.Graphics.class);
		Method measure = method("Localizer", "measureWidth", String.class);
		StringBuffer all = new StringBuffer();
		synchronized (HugoDriver.game) { // no paint wraps its own text meanwhile
			// The word is 40 Ws and each line must measure at most 60, so the word needs at least
			// two lines besides the one that holds Go.
			wrap.invoke(null, "Go " + word, 0, 0, 60, 300, 1, javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
			String[] lines = (String[]) HugoDriver.get("Localizer", "wrappedLines");
			int count = (Integer) HugoDriver.get("Localizer", "lineCount");
			assertTrue(count > 2);
			for (int i = 0; i < count; i++) {
				assertTrue(lines[i], (Integer) measure.invoke(null, lines[i]) <= 60);
				all.append(lines[i]);
			}
		}
		// Joining the lines gives Go followed directly by the word, so only the space at the break
		// is dropped.
		assertEquals("Go" + word, all.toString());
	}

	// a language file line of spaces only is passed over and the keys after it load (the file newGame writes)
	@Test
	public void aLineOfSpacesInALanguageFileIsPassedOver() throws Exception {
		String[] codes = (String[]) HugoDriver.get("Localizer", "languageCodes");
		int index = (Integer) HugoDriver.get("Localizer", "languageIndex");
		String code = codes[index];
		Method load = method("Localizer", "loadLanguage");
		Method translate = method("Localizer", "translate", String.class);
		synchronized (HugoDriver.game) {
			// languageCodes is changed in place so that loadLanguage reads the spaces file; the
			// finally block restores the code and reloads, so later tests get the usual texts even
			// after a failure.
			codes[index] = "spaces";
			try {
				load.invoke(null);
				assertEquals("after", translate.invoke(null, "Second"));
			} finally {
				codes[index] = code;
				load.invoke(null);
			}
		}
	}

	// a power-up with no sprite (the clock has none) still falls and lands; a group that is not preloaded is released on quit
	@Test
	public void whatHasNoSpriteStillFallsAndIsReleased() throws Exception {
		Class item = HugoDriver.loader.loadClass("PowerUp");
		Object clock = item.getConstructor().newInstance();
		item.getField("spriteIndex").setInt(clock, 2);
		method("PowerUp", "loadSprite").invoke(clock);
		int[] at = ((int[]) method("Actor", "getPosition").invoke(HugoDriver.get("gameLevel", "player"))).clone();
		// The launch point is moved 30 << 8 = 7680 position units up the y axis from a copy of
		// Hugo's position, leaving the array that getPosition returned untouched.
		at[1] -= 30 << 8;
		method("PowerUp", "launch", int[].class).invoke(clock, at);
		Method update = method("PowerUp", "update", HugoDriver.loader.loadClass("GameLevel"), HugoDriver.loader.loadClass("Actor"));
		for (int i = 0; i < 60; i++) {
			// Sixty updates with no actor argument must be enough for the item to report
			// hitGround.
			update.invoke(clock, HugoDriver.target("gameLevel"), null);
		}
		assertEquals(Boolean.TRUE, HugoDriver.field("PowerUp", "hitGround").get(clock));
		SpriteBank.init();
		SpriteBank.loadGroup(9, false);
		SpriteBank.clearAll();
		assertFalse(SpriteBank.isLoaded(9));
	}
}
