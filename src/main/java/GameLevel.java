/*
 * Loads one level from the packed bytes in GameScreen2.levelData into a 36 by 21 tile map and
 * builds its enemies, collectibles, spawners, ladders and platform images from that map. Each
 * frame, updateFrame runs play, the exit sequence, the spring camera, the countdown timer and the
 * loss of a life, and render draws everything relative to the camera plus the bottom bar. Actors
 * and power-ups call back into findFloorY, floorYAt, landOnPlatform, onCollectible and
 * resolveActors during their own updates. Level progress is shared with GameScreen and GameScreen2
 * through static fields. unloadLevel runs before each loadLevel after the first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {
	//---variables---

	public static int level; //index of the current level
	public static boolean hasBoots = false; //level state variable, set when the boots were picked: Hugo moves faster
	public static boolean hasGoldenWhip = false; //level state variable, set when the golden whip was picked: it reaches further

	/**
	 * Theme index 0 to 2 whose sprite group is loaded; loadLevel compares it with the new level's
	 * world to decide whether SpriteBank slot 4 plus index must be swapped.
	 */
	private static int worldIndex = 0;
	//--spawning related :
	public static int spawnCounter = 0;
	//----

	public static int phaseStart = 1, phaseEnd = 2;
	/**
	 * 0 while playing; updateFrame sets it to phaseStart when the completion screen opens, and
	 * once it reads phaseEnd it loads the next level and sets it back to 0. Render hides the
	 * bottom bar while it is nonzero.
	 */
	public static int phase = 0;

	//score related
	private static int pendingBonus = 0;

	//Constants
	// level states
	public static int stateRunning = 1, stateDone = 2, stateOver = 3;
	/**
	 * loadLevel sets stateRunning for normal play; updateFrame turns stateDone back to 0 after
	 * playing sound 2 on a call with updated false.
	 */
	public static int state = 0; //current state

	/*score bonuses values*/
	private static int diamondBouncingValue = 0,
						diamondValue = 0;
	public static int coinGoldValue = 0;
	public static int moneyBagValue = 0;
	private static int coinSilverValue = 0;

	//events scores and bonuses
	public static int scoreSecValue = 0;

	//---algorythm related---
	private boolean loaded;

	//---intro state related---
	public boolean inUpdate;
	/**
	 * True after loading a non-demo level until the camera first comes within half a screen of its
	 * target; until then the gameplay block of updateFrame is skipped.
	 */
	private boolean waitingStart;

	//---demo state
	private boolean demoMode;
	/**
	 * Set at the end of loadLevel and cleared at the start of unloadLevel, so render draws only
	 * the black fill while arrays and sprites are rebuilt.
	 */
	private boolean ready;
	/**
	 * demoTimer counts the 100 frames the demo camera stays on one enemy; countdown is the
	 * 50-frame delay between the player entering state 1024 and the loss of a life.
	 */
	private int demoTimer, countdown;
	/**
	 * Index into enemies of the actor the demo camera follows; null entries are skipped when it
	 * advances.
	 */
	private int demoTarget;

	//---game graphics y offset constants
	private static final int[] rowOffsets = { 0, 12*2, 12*4 };

	/**
	 * frameCounter grows once per render call and drives ornament animation, the Kiku blink and
	 * the score popup; blinkTimer is re-rolled into 0..63 whenever it drops below zero.
	 */
	private int frameCounter, blinkTimer;

	//---level timer stuff
	private long timeLeft;
	/**
	 * totalTime is the level length in seconds from tileMap[760]; lastTick is the previous clock
	 * reading in units of two milliseconds.
	 */
	private long totalTime, lastTick;
	/**
	 * Makes the next timer step take lastTick from the current clock, so the first frame after
	 * loading or losing a life subtracts nothing.
	 */
	private boolean firstTick;
	/**
	 * Cleared when the exit sequence starts, which freezes timeLeft so it can be reported as
	 * secondsLeft.
	 */
	private boolean timerRunning;
	private long elapsed;

	//---spawn stuff
	private boolean canSpawnWhip;
	/**
	 * Each flag lets its power-up drop from a defeated enemy at most once; whip and boots are
	 * re-enabled after a lost life, the extra life only by loadLevel.
	 */
	private boolean canSpawnBoots;
	private boolean canSpawnLife;
	//---effect stuff
	private int hitFlash, warnFlash; //screen flash effects frames left
	private int messageStart = -1; //frame at which the floating score popup started, -1 if none
	/**
	 * Fixed-point (8.8) world position of the item that started the popup; render shifts it right
	 * by 8 for pixels.
	 */
	private int messageX, messageY;

	//---level data arrays
	/**Tile map, one char per tile, 36 columns by 21 rows,
	*followed by the level settings. */
	private char tileMap[] = new char[761];

	//player start, and the object counts read after the map
	private int playerStart[] = new int[2];
	/**
	 * Counts read from the bytes after the map and used to size the arrays; several are then
	 * zeroed and reused as fill indices, and tiledImageCount becomes the number of distinct
	 * platform strips.
	 */
	private int tiledImageCount, tiledImageMax, ladderCount, ornamentCount, enemyCount, collectibleCount, spawnerCount;

	//---render
	private boolean positionChanged = true; //if the value has been changed, used to update coordinates
	public int[] cameraPos = new int[2]; //the position of the camera in space
	/**
	 * Camera top-left, its target and its velocity, all in 8.8 fixed point with 256 per pixel;
	 * cameraPos receives the pixel value after each update.
	 */
	private int[] cameraPosFixed = new int[2],
						targetPos = new int[2], cameraVelocity = new int[2];
	/**
	 * Each entry packs a pixel position: x in bits 0 to 11, y in bits 12 to 23, a type or strip
	 * index from bit 24, e.g. x 60, y 108, strip 2 gives (2 << 24) | (108 << 12) | 60.
	 * spawnerTimers holds each spawner's animation counter.
	 */
	private int[] tiledCopyPositions = null, ladderPositions = null,
					ornamentPositions = null, spawnerPositions = null, spawnerTimers = null;

	/**
	 * Per spawner, the enemy it is currently releasing, or null when free; indices match
	 * spawnerPositions.
	 */
	private Actor[] capturedEnemies = null;
	private Sprite platformSprite = null, ladderSprite = null, ladderHalfSprite = null, 
				ornamentSprites[] = new Sprite[2], backgroundSprite = null,
				kikuTrappedSprite = null, kikuFreeSprite = null, kikuDanceSprite = null, 
				spawnerBlinkSprite = null, spawnerOpenSprite = null;

	/**
	 * Platform strips built by getCopyTiledHorizontally, one per distinct segment length, indexed
	 * by the top byte of tiledCopyPositions entries.
	 */
	private Sprite[] tiledImages = null;

	private Sprite whiplashSprite = null;
	/**
	 * Score popup sprites; messageSprite points at whichever one onCollectible chose last.
	 */
	private Sprite diamondSprite = null, popup10Sprite = null, popup20Sprite = null, 
		popup30Sprite = null, popup50Sprite = null, messageSprite = null;
	/**
	 * Its height sets the bottom bar: startLevel makes Sprite.screenHeight Main.height minus it.
	 */
	public static Sprite scoreHud = null;
	private Sprite timeSprite = null;

	//---objects
	private Actor player = null;
	/**
	 * The update and draw loops call methods on every entry without null checks, so the enemy
	 * count in the level data must match the number of digit tiles.
	 */
	private Actor enemies[] = null;
	/**
	 * Raised one at a time by activateCollectible, lowest type first.
	 */
	private PowerUp collectibles[] = null;
	/**
	 * Fixed pool of eight drops; a slot with state 0 is free for resolveActors to reuse.
	 */
	private PowerUp bonusItems[] = new PowerUp[8];
	/**
	 * Pixel position of the 'K' tile standing on its floor; the camera aims here while exiting and
	 * Kiku is drawn from it.
	 */
	private int exitPos[] = new int[2];
	/**
	 * Counts updates inside exit stages 1 and 2; both animations advance every second update.
	 */
	private int exitTimer;
	private boolean exiting, exitDone;
	/**
	 * Render picks the Kiku sprite from this; updateFrame moves it from 1 to 2, loadLevel resets
	 * it to 0.
	 */
	private int exitStage; //0==trapped, 1==free, 2==dance
	private boolean whiplashActive;
	private int[] whiplashPos = new int[2];
	private int whiplashFrame;
	/**
	 * Actor kinds for tiles '0' to '2', read from tileMap[756] to tileMap[758].
	 */
	private int enemyKinds[] = new int[3];

	// -- constructor --
	public GameLevel() {
	}

    //--------------
    //---start/resume level
    public final void startLevel(boolean demoMode) {
    	//read bonus values from the localized settings
    	diamondBouncingValue = Integer.parseInt(Localizer.translate("addDiamondBouncing"));
		// Values come from Localizer as decimal text; Integer.parseInt throws
		// NumberFormatException if an entry is not a plain integer.
		diamondValue = Integer.parseInt(Localizer.translate("addDiamond"), 10);
		coinGoldValue = Integer.parseInt(Localizer.translate("addCoinGold"), 10);
		moneyBagValue = Integer.parseInt(Localizer.translate("addMoneyBag"), 10);
		coinSilverValue = Integer.parseInt(Localizer.translate("addCoinSilver"), 10);

		//event scores and bonuses
		scoreSecValue = Integer.parseInt(Localizer.translate("addScoreSec"), 10);
	
    	// A chosen continue resumes at the stored level once and clears the flag; otherwise play
    	// starts at level 0. Phase and power-up flags reset either way.
    	if (GameScreen.continueChosen) {
    		level = GameScreen.continueLevel; //get the last/current level
    		GameScreen.continueChosen = false;
    	} else {
			level = 0; state = 0;
    	}
    	phase = 0;
		hasBoots = false;
		hasGoldenWhip = false;

   		this.demoMode = demoMode;
   		// The demo uses the whole screen; normal play reserves the bottom bar, so the scoreLives
   		// sprite must be looked up before Sprite.screenHeight is set.
   		if (demoMode) {
   			Sprite.screenWidth = Main.width; Sprite.screenHeight = Main.height;

   			demoTarget = 0;
   			demoTimer = 100;
   			loadLevel(0);
   		} else {
			scoreHud = SpriteBank.findSprite("scoreLives.kspr");
			Sprite.screenWidth = Main.width; Sprite.screenHeight = Main.height - scoreHud.height;
   			loadLevel(level);
   		}

		GameScreen2.paused = true;
    }

    //---exit level
   public final void exitLevel() {
   		// Stores the furthest level reached as the continue point, capped at 19, the last index
   		// loadLevel accepts, before saving and freeing the level.
   		if (level > GameScreen.continueLevel) {
   			GameScreen.continueLevel = Math.min(level, 19);
   		}
		Main.getGame().saveRecords();
   		unloadLevel();
   }

    //--------------
    //---method for loading objects for certain level
    //--------------
    private boolean loadLevel(int level) {
    	// Decodes the level, builds every object and sprite for it and returns false only for
    	// level 20 or more, which updateFrame treats as the game being won.
    	int i, x, y, previousWorld;

		// Per-level counters shown on the bar and the completion screen start from zero.
		GameScreen2.goldCoinCount = 0;
		GameScreen2.moneyBagCount = 0;
		GameScreen2.sequenceIndex = 0;
		GameScreen2.bouncingDiamondCount = 0;
		GameScreen2.diamondCount = 0;
		GameScreen2.secondsLeft = 0;
		loaded = false;
    	
   		if (level < 20) {
   			int pos, run;
   			byte value;

   			//the first two bytes hold the number of stored levels
   			if (level < (short) ((GameScreen2.levelData[1] << 8) + GameScreen2.levelData[0])) {
   				// The offset table follows the header: level n's offset sits at byte 2 * (n + 1)
   				// as a little-endian 16-bit value, e.g. level 0 reads bytes 2 and 3.
   				pos = (level + 1) << 1;
   				pos = (GameScreen2.levelData[pos+1] << 8) + (GameScreen2.levelData[pos] & 0xFF);

   				//run-length encoded tile map, a set high bit marks a run of the next byte
   				i = 0;
   				// Decodes exactly 761 chars, 756 map tiles plus five settings; a byte 0x85
   				// followed by a value writes that value five times, a byte without the high bit is
   				// stored as is.
   				while (i < 761) {
   					value = GameScreen2.levelData[pos++];
   					if ((value & 0x80) == 0x80) {
   						run = value & 0x7F;
   						value = GameScreen2.levelData[pos++];
   						for (; run > 0; run--) {
   							tileMap[i++] = (char) value;
   						}
   						continue;
   					}
   					tileMap[i++] = (char) value;
   				}

   				// Object counts follow the map, one byte each in this fixed order;
   				// collectibleCount also becomes the bar's diamond total.
   				tiledImageCount = GameScreen2.levelData[pos++];
   				ladderCount = GameScreen2.levelData[pos++];
   				ornamentCount = GameScreen2.levelData[pos++];
   				enemyCount = GameScreen2.levelData[pos++];
				collectibleCount = GameScreen2.levelData[pos++]; GameScreen2.diamondTotal = collectibleCount;

   				spawnerCount = GameScreen2.levelData[pos++];

   				tiledImageMax = GameScreen2.levelData[pos];
   			}
    	} else {
	    	return false;
	    }

		GameScreen2.transitioning = true;

		//---set default values---
		exiting = false; exitDone = false;
		exitTimer = 0; exitStage = 0;

		// Every drop is allowed again on a fresh level; demo levels skip waiting for the camera to
		// settle.
		canSpawnWhip = true; canSpawnBoots = true; canSpawnLife = true;
		hitFlash = 0; warnFlash = 0;
		if (demoMode) {
			waitingStart = false;
		} else {
			waitingStart = true;
		}

		whiplashActive = false;
		countdown = 50;

		//---prepare rendering stuff---
		cameraPosFixed[0] = 0; cameraPosFixed[1] = 0;
   		cameraPos[0] = 0; cameraPos[1] = 0;
   		cameraVelocity[0] = 0; cameraVelocity[1] = 0;

		//---prepare level
		for (x = 0; x < 3; x++) {
			// Settings after the 756 map tiles: indices 756 to 758 choose the actor kind for enemy
			// tiles '0' to '2'.
			enemyKinds[x] = tileMap[756 + x];
		}
		//level time in seconds is stored after the enemy kinds
		totalTime = tileMap[756+4];
		// Seconds times 1000; levelMillis keeps the full length for the time bar ratio.
		timeLeft = totalTime * 1000; //convert to milis
		GameScreen2.levelMillis = timeLeft;
		firstTick = true;
		timerRunning = true;

		// Arrays are sized from the header counts, then the counts are zeroed so the scan below
		// uses them as insertion indices.
		ladderPositions = new int[ladderCount];
		tiledCopyPositions = new int[tiledImageCount];
		ornamentPositions = new int[ornamentCount];
		collectibles = new PowerUp[collectibleCount];
		spawnerPositions = new int[spawnerCount];
		spawnerTimers = new int[spawnerCount];
		capturedEnemies = new Actor[spawnerCount];
		enemies = new Actor[enemyCount];

		ornamentCount = 0; enemyCount = 0; collectibleCount = 0; spawnerCount = 0;

		//search through whole tileMap to find some things
		loop: for (y = 0; y < 21; y++) {
			for (x = 0; x < 36; x++) {
				// Row 2 of each three-row floor is the platform row, and continue loop skips all
				// of it at once; objects in the other rows stand on the floor found by findFloorY.
				if (y % 3 == 2) continue loop; //platform rows hold no objects
				
				char tile; tile = tileAtRaw(x, y);
				if (tile == 'A' || tile == 'B') {
					// 'A' is type 0 at floor top, 2 px into its tile; 'B' is type 1, 5 px higher
					// and 4 px in, and selects ornamentSprites[1].
					if (tile == 'A') { ornamentPositions[ornamentCount] = ((y / 3 * 60) << 12) | (x * 12 + 2) | (tile - 'A') << 24; } else { ornamentPositions[ornamentCount] = ((y / 3 * 60 - 5) << 12) | (x * 12 + 4) | (tile - 'A') << 24; }
					ornamentCount++;
				}

				if (tile == 'S') { spawnerPositions[spawnerCount] = ((y / 3 * 60) << 12) | (x * 12); spawnerCount++; }

				if (tile == '0' || tile == '1' || tile == '2') {
					// Subtracting 48 turns '0' to '2' into an enemyKinds index, and the actor kind
					// is that value plus 128.
					enemies[enemyCount] = Actor.create(128 + enemyKinds[tile - 48], x * 12, findFloorY(x, y));
					enemyCount++;
				}

				if (tile >= 'a' && tile <= 't') {
					// Letters 'a' to 't' give 0 to 19; the item is placed one tile to the right of
					// its map column.
					collectibles[collectibleCount] = PowerUp.create(5, 1, tile - 'a', (x + 1) * 12, findFloorY(x, y));
					collectibleCount++;
				}
				// No player is created in demo mode.
				if (tile == 'P' && !demoMode) {
					playerStart[0] = x * 12; playerStart[1] = findFloorY(x, y);
					player = Actor.create(1, playerStart[0], playerStart[1]);
				}
				if (tile == 'K') {
					exitPos[0] = x * 12; exitPos[1] = findFloorY(x, y);
				}
			}
		}

		//some things are based on current world in game
		previousWorld = worldIndex; worldIndex = ((level / 3) % 3);

		// Only a change of world frees the old group's slot and loads the new one, so levels in
		// one world keep their sprites.
		if (worldIndex != previousWorld) {
			//replace the world sprites
			GameScreen2.transitioning = true;
			SpriteBank.sprites[previousWorld+4] = null;
			SpriteBank.loadGroup(4+worldIndex, true);
			GameScreen2.transitioning = false;
		}
		String backgroundFile; if (worldIndex == 0) {
			backgroundFile = "InkaBackground.kspr";
		} else if (worldIndex == 1) {
			backgroundFile = "DungeonBackground.kspr";
		} else {
			backgroundFile = "EgyptBackground.kspr";
		}
		String platformFile; if (worldIndex == 0) {
			platformFile = "InkaPlatform.kspr";
		} else if (worldIndex == 1) {
			platformFile = "DungeonPlatform.kspr";
		} else {
			platformFile = "EgyptPlatform.kspr";
		}

		GameScreen.lightColor = GameScreen.lightColors[worldIndex]; GameScreen.darkColor = GameScreen.darkColors[worldIndex];
		platformSprite = SpriteBank.findSprite(platformFile);
		ladderSprite = SpriteBank.findSprite("InkaLadder.kspr");
		ladderHalfSprite = SpriteBank.findSprite("InkaLadderHalf.kspr");
		ornamentSprites[0] = SpriteBank.findSprite("InkaOrnament.kspr");
		ornamentSprites[1] = SpriteBank.findSprite("InkaLight.kspr");
		backgroundSprite = SpriteBank.findSprite(backgroundFile);
		spawnerBlinkSprite = SpriteBank.findSprite("InkaSpawnerBlink.kspr");
		spawnerOpenSprite = SpriteBank.findSprite("InkaSpawnerOpen.kspr");
		kikuTrappedSprite = SpriteBank.findSprite("KikuTrapped.kspr");
		kikuFreeSprite = SpriteBank.findSprite("KikuFree.kspr");
		kikuDanceSprite = SpriteBank.findSprite("KikuDance.kspr");
		whiplashSprite = SpriteBank.findSprite("HugoWhiplash.kspr");
		SpriteBank.findSprite("PowerUpBlackDiamond.kspr");
		diamondSprite = SpriteBank.findSprite("PowerUpDiamond.kspr");
		popup10Sprite = SpriteBank.findSprite("10.kspr");
		popup20Sprite = SpriteBank.findSprite("20.kspr");
		popup30Sprite = SpriteBank.findSprite("30.kspr");
		popup50Sprite = SpriteBank.findSprite("50.kspr");
		messageSprite = null;
		timeSprite = SpriteBank.findSprite("Time.kspr");

		// Actors load their own sprites after the world group is in place.
		if (player != null) {
			player.loadSprites();
		}
		for (x = 0; x < enemies.length; x++) {
			if (enemies[x] != null) {
				enemies[x].loadSprites();
			}
		}

		//pass through platform rows, collecting ladders and platform segments
		int[] tiledImageSizes = new int[tiledImageCount];
		tiledImages = new Sprite[tiledImageMax];
		int length, j, isNew;
		int tiledIndex = 0, laddersIndex = 0;
		tiledImageCount = 0;
		for (y = 0; y < 7; y++) {
			for (x = 0; x < 36; x++) { 

				int row; row = y * 3 + 2;
				char prev = ' ', current, next = ' ';
	
				current = tileAtRaw(x, row);
				if (x < 35) { next = tileAtRaw(x+1, row); }
				if (x > 0) { prev = tileAtRaw(x-1, row); }
				// A ladder is type 0, drawn full, when the tile two rows below is also 'H', else
				// type 1, drawn half; both sit at the 48 px platform offset of their floor.
				if (current == 'H') {
					if (tileAtRaw(x, y * 3 + 4) == 'H') {
						ladderPositions[laddersIndex] = (0) + ((y * 60 + rowOffsets[2]) << 12) + (x * 12);
					} else {
						ladderPositions[laddersIndex] = (0x01 << 24) + ((y * 60 + rowOffsets[2]) << 12) + (x * 12);
					}
					laddersIndex++;
				}

				//only the first tile of a platform segment is examined
				if (!((current == '=' || current == 'H') && prev == ' ' && next != ' ')) {
					continue;
				}

				char temp;
				// Counts consecutive '=' or 'H' tiles from x, e.g. '=', '=', 'H', '=' then a blank
				// gives 4.
				for (length = 0, i = x; i < 36 && ((temp = tileAtRaw(i, row)) == '=' || temp == 'H'); i++) {
					length++;
				}
				//check if already exists
				for (isNew = 1, j = 0; j < tiledImageCount; j++) { if (tiledImageSizes[j] == length) { isNew = 0; } }
				// A length seen before reuses strip j, so platforms of equal width share one
				// image.
				if (isNew == 0) {
					for (j = 0; j < tiledImageCount; j++) {
						if (tiledImageSizes[j] == length) {
							tiledCopyPositions[tiledIndex++] = (0) + ((y * 60 + rowOffsets[2]) << 12) + (x * 12) + (j << 24);
							break;
						}
					}

					continue;
				}
				// First segment of this length: remember the length and build its strip.
				tiledImageSizes[tiledImageCount] = length;
				tiledImages[tiledImageCount] = getCopyTiledHorizontally(platformSprite, length);
				tiledCopyPositions[tiledIndex++] = (0) + ((y * 60 + rowOffsets[2]) << 12) + (x * 12) + (tiledImageCount << 24);
				tiledImageCount++;
			}
		}
		
		//create array with bonus items that enemies can drop
		for (i = 0; i < bonusItems.length; i++) {
			// Recreated on each load because unloadLevel releases and nulls every slot.
			bonusItems[i] = new PowerUp();
		}

		// Raises the lowest-ranked collectible so the first diamond is live from the start.
		activateCollectible();
		
		if (demoMode) {
		
		} else {
			state = stateRunning;
			GameScreen2.showLevelStart(true);
		}

		GameScreen2.transitioning = false;
	
    	ready = true;
    	return true;
    } //end

   /**
    * Drops references to level sprites and objects, releasing power-ups and clearing actor sprites
    * first; the paired gc and short sleep give the collector a chance to run before the next level
    * allocates.
    */
   private void unloadLevel() {
		ready = false;
		//free resources!
		GameScreen2.transitioning = true;

		Main.getPlayer().stop();
		System.gc();
		try { Thread.sleep(60); } catch (Exception e) { };

		kikuTrappedSprite = null; kikuFreeSprite = null; kikuDanceSprite = null;
		spawnerBlinkSprite = null; spawnerOpenSprite = null;
		backgroundSprite = null; platformSprite = null; whiplashSprite = null; scoreHud = null;
		diamondSprite = null; timeSprite = null;

		if (collectibles != null) {
			int i;
			for (i = 0; i < collectibles.length; i++) {
				if (collectibles[i] != null) {
					collectibles[i].release();
					collectibles[i] = null;
				}
			}
		}
		collectibles = null;
		int i;
		for (i = 0; i < bonusItems.length; i++) {
			if (bonusItems[i] != null) { bonusItems[i].release(); bonusItems[i] = null; }
		}
		if (tiledImages != null) {
			int x; for (x = 0; x < tiledImages.length; x++) { if (tiledImages[x] != null) { tiledImages[x] = null; } }
		}
		tiledImages = null;

		if (player != null) { player.clearSprites(); player = null; }
		if (enemies != null) { for (i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) { enemies[i].clearSprites(); enemies[i] = null; }
		} }
		enemies = null;

		spawnerTimers = null;
		spawnerPositions = null; capturedEnemies = null; collectibles = null; ornamentPositions = null; tiledCopyPositions = null; ladderPositions = null;

		System.gc();
		try { Thread.sleep(60); } catch (Exception e) { };

   }

    //--------------
    //---method that handles logic for the level
    //--------------
	public final int updateFrame(boolean updated) {
		// Advances one frame and returns 1 when the game ends, by winning the last level or losing
		// the last life, or 2 otherwise; updated decides whether flashes tick and the pause key is
		// read.
		inUpdate = updated;
		
		long currentMillis;
		int x, y;

		if (updated) {
			if (hitFlash > 0) { hitFlash--; }
			if (warnFlash > 0) { warnFlash--; }

			if (Main.isKeyPressed(Main.keySoftRight)) {
				GameScreen2.pauseGame(true);
			}
		} else if (state == stateDone) {
			if (!demoMode) { Main.getPlayer().play(false, 2); }
			state = 0;
		}
		
		// The gameplay block runs only when the start wait is over and state is not stateRunning;
		// its inner part also skips demo mode and screen switches.
		if (waitingStart || state == stateRunning) { }
		else {
			//---if demo or switching screen
			if (demoMode || GameScreen2.screenSwitched) { }
			else {
				//---if no collectible is left to raise
				if (!hasActiveCollectible()) {
					//---check if anything else is still active
					boolean clearScreen = true; int i;
	
					for (i = 0; i < enemies.length; i++) {
						if (enemies[i].active == true) { clearScreen = false; }
					}
					for (i = 0; i < capturedEnemies.length; i++) {
						if (capturedEnemies[i] != null) { clearScreen = false; }
					}
					for (i = 0; i < bonusItems.length; i++) {
						if (bonusItems[i].state != 0 && bonusItems[i].spriteIndex == 0) {
							clearScreen = false;
						}
					}
					
					//---if there is no more enemies
					if (clearScreen) {
						//---start the exit sequence
						if (exiting == false) {
							// Starting the exit freezes the timer and moves Kiku to her free
							// animation.
							exiting = true;
							timerRunning = false;
							exitStage = 1;
						}
						if (exitDone) {
							// First time through, the completion screen takes the full screen;
							// when it reports phaseEnd, the next level is loaded.
							if (phase == 0) {
								phase = phaseStart;
								GameScreen2.secondsLeft = (int) (timeLeft / 1000);
								GameScreen2.showLevelComplete(true);
								Sprite.screenWidth = Main.width; Sprite.screenHeight = Main.height;
							} else if (phase == phaseEnd) {
								phase = 0;
								unloadLevel();
								level++;
								// Incrementing past 19 makes loadLevel return false, ending the
								// game as won.
								if (!loadLevel(level)) {
									GameScreen2.gameWon = true;
									return 1;
								}
								System.gc();
								scoreHud = SpriteBank.findSprite("scoreLives.kspr");
								// The new level is in normal play, so the bar is reserved again
								// after the full-height completion screen.
								Sprite.screenWidth = Main.width; Sprite.screenHeight = Main.height - scoreHud.height;
								return 2;
							}
						}
					}
				}
				if (exiting) {
					// Exit stages advance only while the camera is near its target, the exit.
					// Stage 1 lasts twice the free sprite's frame count, e.g. 6 frames give 12
					// updates; stage 2 lasts four times the dance frame count.
					if (isPlayerOnScreen()) {
						if (exitStage == 1) {
							if (++exitTimer >> 1 >= kikuFreeSprite.frameCount) {
								exitStage = 2; //next
								Main.getPlayer().play(false, 3);
								exitTimer = 0;
							}
						} else if (exitStage == 2) {
							if (++exitTimer >> 1 >= kikuDanceSprite.frameCount << 1) {
								exitDone = true;
							}
						}
					}
				} else {
					//---update player (if not null)
					if (player != null) { player.update(this, null); }
				}
			}
			
			//---update stuff that's not used in menu, demo or scene
			if (GameScreen2.screenSwitched || state == stateRunning) {
				// During a screen switch or stateRunning the clock baseline follows real time, so
				// no time is deducted for that period.
				lastTick = (System.currentTimeMillis() >> 1);
				elapsed = 0;
			} else {
				//---update enemies
				if (enemies != null) {
					for (x = 0; x < enemies.length; x++) {
						enemies[x].update(this, player);
					}
				}
				if (collectibles != null) {
					for (x = 0; x < collectibles.length; x++) {
						collectibles[x].update(this, player);
					}
				}
				if (bonusItems != null) {
					for (x = 0; x < bonusItems.length; x++) {
						if (bonusItems[x] != null) { bonusItems[x].update(this, player); }
					}
				}
		
				//---check which enemy is closest to the player
				int xDiff, best, index;
				// Finds the enemy marked whipHit that is horizontally nearest the player in
				// pixels, ignoring ones in state 64; best starts at 1000 so any distance inside
				// the level wins.
				best = 1000; index = -1;
				for (x = 0; x < enemies.length; x++) {
					if (enemies[x].whipHit && enemies[x].getState() != 64
							&& (xDiff = Math.abs(player.getPosition()[0] - enemies[x].getPosition()[0] >> 8)) < best) {
						index = x; best = xDiff;
					}
				}
				if (index != -1 && enemies[index].getState() != 64) {
					int[] enemyPos;
	
					// A whip on an enemy already in state 32 moves it to 64, otherwise to 32; it
					// is pushed away from the player at 1024, and whipLanded keeps resolveActors
					// from marking more enemies for this swing.
					if (enemies[index].getState() == 32) {
						enemies[index].setState(64);
					} else {
						enemies[index].setState(32);
					}
				
					xDiff = player.getPosition()[0] - enemies[index].getPosition()[0];
					if (xDiff < 0) {
						enemies[index].setVelocityX(1024);
					} else {
						enemies[index].setVelocityX(-1024);
					}
					enemyPos = enemies[index].getPosition();
									
					// The effect is centred on the enemy and 19 px above it, and is not restarted
					// while one is playing.
					if (whiplashActive == false) {
						whiplashActive = true;
						whiplashPos[0] = (enemyPos[0] >> 8) - (whiplashSprite.width >> 1);
						whiplashPos[1] = (enemyPos[1] >> 8) - 19 - (whiplashSprite.height >> 1);
						whiplashFrame = 0;
					}
	
					//mark the player as whipLanded
					player.whipLanded = true;
				}
		
				//---send inactive enemies to the spawners
				if (enemies != null && player != null) {
					for (x = 0; x < enemies.length; x++) {
						// Inactive enemies not already in 2048 or 4096 are recycled only while
						// collectibles remain, so the level can empty once the last diamond is
						// taken.
						if (!enemies[x].active && enemies[x].getState() != 2048
							 && enemies[x].getState() != 4096 && hasActiveCollectible()
							 && spawnerPositions != null) {
							
							//search the free spawner closest to the player
							int nearest, found, bestX, bestY, bx, by, dx, dy, distance;
							// Compares squared pixel distances from the player, so no square root
							// is needed; the large start value lets any free spawner win.
							nearest = 9999999; found = -1; bestX = 0; bestY = 0;
			
							for (y = 0; y < spawnerPositions.length; y++) {
								if (capturedEnemies[y] == null) {
									bx = spawnerPositions[y] & 0xFFF;
									by = (spawnerPositions[y] >> 12) & 0xFFF;

									//retrieve distance of spawner from player
									dx = (player.getPosition()[0] >> 8) - bx;
									dy = (player.getPosition()[1] >> 8) - by;
									distance = (dx * dx) + (dy * dy);
			
									if (distance < nearest) {
										//create offset
										bestX = bx + (spawnerBlinkSprite.width >> 1);
										bestY = by + spawnerBlinkSprite.height;
										nearest = distance; found = y;
									}
								}
							}
			
							//now let the enemy spawn there
							if (found != -1) {
								// Timer 0 starts the blink phase; state 4096 holds the enemy until
								// the spawner releases it.
								spawnerTimers[found] = 0;
								capturedEnemies[found] = enemies[x];
								enemies[x].setState(4096);
								enemies[x].setPosition(bestX << 8, bestY << 8);
							}
						}
					}
				}
		
				if (spawnerPositions != null) { for (y = 0; y < spawnerPositions.length; y++) { if (capturedEnemies[y] != null) {
					// Below 256 the blink runs six updates per blink frame; 256 to 511 plays the
					// opening and sets the enemy to 2048 when its frame count is reached; once the
					// enemy leaves 2048 and 4096 the timer jumps to 511 plus the open frame count
					// and counts down. With 4 open frames: 515 to 512, then freed.
					if (spawnerTimers[y] < 256) {			
						spawnerTimers[y]++;
						//switch from blinking to open spawn
						if (spawnerTimers[y] >= spawnerBlinkSprite.frameCount*6) { spawnerTimers[y] = 256; }
					} else if (spawnerTimers[y] < 512) {
						spawnerTimers[y]++;
						//validate state
						if ((spawnerTimers[y] & 0xFF) == spawnerOpenSprite.frameCount) {
							capturedEnemies[y].setState(2048);
						}
						if (capturedEnemies[y].getState() == 2048 || capturedEnemies[y].getState() == 4096) {
							
						} else {
							spawnerTimers[y] = spawnerOpenSprite.frameCount - 1 + 512;
						}
					} else {
						spawnerTimers[y]--;
						if (spawnerTimers[y] < 512) {
							spawnerTimers[y] = 0;
							capturedEnemies[y] = null;
						}
					}
				} } }
				
				
				// Readings are halved milliseconds, so one unit of timeLeft is two real
				// milliseconds and a stored 60 seconds runs about two minutes.
				currentMillis = System.currentTimeMillis() >> 1;
				if (firstTick) {
					lastTick = currentMillis; firstTick = false;
				}
				elapsed = currentMillis - lastTick;
				lastTick = currentMillis;
				
				// Demo levels never run out of time.
				if (timeLeft > 0 && timerRunning && demoMode == false) {
					timeLeft -= elapsed;
					
					if (timeLeft <= 0) {
						if (enemies != null) {
							for (x = 0; x < enemies.length; x++) {
								// At zero every enemy is boosted and the time bar blinks for 32
								// frames, 4 drawn and 4 hidden.
								enemies[x].boosted = true;
							}
						}
						warnFlash = 8*4;
		
						timeLeft = 0;
					}
				}
			}
		}
		
		blinkTimer--;
		if (blinkTimer < 0) {
			// The & 0x3F mask keeps the value in 0..63 even when nextInt is negative.
			blinkTimer = (10 + Main.random.nextInt()) & 0x3F;
		}

		//---if transition screen -> do nothing
		if (!GameScreen2.screenSwitched) {
			if (player != null) { 
				//---aim the camera at the player, or at the exit while leaving
				if (exiting) {
					targetPos[0] = exitPos[0] << 8;
					targetPos[1] = exitPos[1] << 8;
				} else {
					player.getCollisionPoint(targetPos);
				}
				// Shifting by 7 instead of 8 halves the view size, turning the focus point into a
				// top-left target.
				targetPos[0] -= (Main.viewWidth << 7);
				targetPos[1] -= (Main.viewHeight << 7);

				positionChanged = true;
			}
			if (demoMode) {
				// Every 100 frames the demo moves on to the next non-null enemy, wrapping at the
				// end.
				demoTimer--;
				if (demoTimer < 0) {
					demoTimer = 100;
					//follow the next enemy
					do { demoTarget++;
						if (demoTarget >= enemies.length) { demoTarget = 0; }
					} while (enemies[demoTarget] == null);
				}
	
				enemies[demoTarget].copyPosition(targetPos);
				targetPos[0] -= (Main.viewWidth << 7);
				targetPos[1] -= (Main.viewHeight << 7);
				// 12800 is 50 px in fixed point, so the demo view sits 50 px above the enemy.
				targetPos[1] -= 12800;
	
				positionChanged = true;
			}
			
			if (positionChanged) {
				int bigX, bigY, maxVel;
				// Acceleration is a quarter of the distance, capped at 1024 (4 px); friction
				// removes 96/256 of the velocity, and speed is capped at 9 px. E.g. target 100 px
				// right: 25600 becomes 6400, capped to 1024, after friction 640, so the camera
				// moves 2.5 px.
				maxVel = 9*256;
				
				//perform some usesd calculations
				bigX = targetPos[0] - cameraPosFixed[0];
				bigY = targetPos[1] - cameraPosFixed[1];
				bigX = (bigX << 6) >> 8;
				bigY = (bigY << 6) >> 8;
	
				if (bigX < -1024) { bigX = -1024; }
				if (bigX > 1024) { bigX = 1024; }
	
				if (bigY < -1024) { bigY = -1024; }
				if (bigY > 1024) { bigY = 1024; }
	
				cameraVelocity[0] += bigX; cameraVelocity[1] += bigY;
				//friction
				cameraVelocity[0] -= (cameraVelocity[0] * 96) >> 8;
				cameraVelocity[1] -= (cameraVelocity[1] * 96) >> 8;
	
				if (cameraVelocity[0] < -maxVel) { cameraVelocity[0] = -maxVel; }
				if (cameraVelocity[0] > maxVel) { cameraVelocity[0] = maxVel; }
	
				if (cameraVelocity[1] < -maxVel) { cameraVelocity[1] = -maxVel; }
				if (cameraVelocity[1] > maxVel) { cameraVelocity[1] = maxVel; }
	
				cameraPosFixed[0] += cameraVelocity[0]; cameraPosFixed[1] += cameraVelocity[1];
				
				//cap values just in case
				if (cameraPosFixed[0] < 0) {
					cameraPosFixed[0] = 0; cameraVelocity[0] = 0;
				}
				if ((cameraPosFixed[0] >> 8) > (432 - Sprite.screenWidth)) {
					cameraPosFixed[0] = (432 - Sprite.screenWidth) << 8; cameraVelocity[0] = 0;
				}
				if (cameraPosFixed[1] < 0) {
					cameraPosFixed[1] = 0; cameraVelocity[1] = 0;
				}
				if ((cameraPosFixed[1] >> 8) > (420 - Sprite.screenHeight)) {
					cameraPosFixed[1] = (420 - Sprite.screenHeight) << 8; cameraVelocity[1] = 0;
				}
			}
			cameraPos[0] = cameraPosFixed[0] >> 8; cameraPos[1] = cameraPosFixed[1] >> 8;

			//---stop ignoring player and stuff
			if (waitingStart && isPlayerOnScreen()) {
				waitingStart = false;
			}
		}
		if (demoMode || GameScreen2.screenSwitched) { } else {
			// resolveActors sets state 1024 when an enemy touches the player; 50 frames later a
			// life is taken, and going below zero records the continue level and ends the game.
			if (player.getState() == 1024) {
				//---the player was hit
				countdown--;
				if (countdown < 0) {
					GameScreen2.lives--;
					if (GameScreen2.lives < 0) {
						//---display game over screen
						if (level > GameScreen.continueLevel) {
			   				GameScreen.continueLevel = level;
						}
						return 1;
					}
					int i;
					//---restart the level, clear out existing entities in level
					if (enemies != null) {
						for (i = 0; i < enemies.length; i++) { enemies[i].reset(); }
					}
					if (bonusItems != null) {
						for (i = 0; i < bonusItems.length; i++) {
							bonusItems[i].state = 0;
						}
					}
					countdown = 50;
					timeLeft = totalTime * 1000;
					firstTick = true; timerRunning = true;
	
					// Power-ups go with the life; boots and whip may drop again, but the
					// extra-life drop keeps its flag.
					hasBoots = false; hasGoldenWhip = false;
	
					//---set default values---
					canSpawnWhip = true; canSpawnBoots = true;
					
					if (collectibles != null) {
						// All collectibles return to state 1 and only the lowest-ranked is raised,
						// so collection restarts from the first diamond.
						for (i = 0; i < collectibles.length; i++) { collectibles[i].state = 1; }
						//---raise the first collectible
						activateCollectible();
					}
					if (player != null) {
						Main.getPlayer().play(false, 2);
						player.reset();
					}
					GameScreen2.bouncingDiamondCount = 0;
					GameScreen2.diamondCount = 0;
					GameScreen2.secondsLeft = 0;
					GameScreen2.levelMillis = timeLeft;
					messageStart = -1;
				}
			}
		}
	
		return 2;
	}

    //--------------
    //---method that handles render for the menu, all objects and sprites
    //--------------
	public final void render(Graphics g) {	
		// Draws the level back to front from the camera position, then the bottom bar; before
		// loadLevel has finished, only the black fill is drawn.
		int i, x, y, texWidth, texHeight, cx, cy, scrStartX, scrStartY, scrEndX, scrEndY;
		frameCounter++;
		
		g.setColor(0x000000);
		g.fillRect(0, 0, Sprite.screenWidth, Sprite.screenHeight);

		//position whole thing in the middle
		if (432 < Sprite.screenWidth) { g.translate(-((Sprite.screenWidth - 432) >> 1), 0); }
		
		if (g == null) {
	
		} else if (ready == false) {

		} else {
			g.setClip(0, 0, Sprite.screenWidth, Sprite.screenHeight);

			//prepare for some numbers
			cx = cameraPosFixed[0] >> 8; cy = cameraPosFixed[1] >> 8;
			// The first background tile starts at minus camera mod tile size, and two extra
			// columns and rows cover partial tiles, e.g. 64 px tiles, 176 px screen, camera x 100:
			// offset 36, four columns from -36.
			scrStartX = cx % backgroundSprite.width; scrStartY = cy % backgroundSprite.height;
			scrEndX = (Sprite.screenWidth / backgroundSprite.width) + 2; scrEndY = (Sprite.screenHeight / backgroundSprite.height) + 2;
			for (y = 0; y < scrEndY; y++) {
					for (x = 0; x < scrEndX; x++) {
						texWidth = (x * backgroundSprite.width) - scrStartX;
						texHeight = (y * backgroundSprite.height) - scrStartY;
						backgroundSprite.setPosition(texWidth, texHeight);
						backgroundSprite.draw(g);
				}
			}
			
			if (ornamentPositions != null) {
				for (x = 0; x < ornamentPositions.length; x++) {
					// Single-frame ornaments are drawn behind platforms; animated ones are drawn
					// after the spawners.
					i = (ornamentPositions[x] >> 24) & 0x01; //ornament type
					if (ornamentSprites[i].frameCount <= 1) {
						texWidth = (ornamentPositions[x] & 0xFFF) - cx;
						texHeight = ((ornamentPositions[x] >> 12) & 0xFFF) - cy;
						ornamentSprites[i].setPosition(texWidth, texHeight);
						ornamentSprites[i].frame = 0;
						ornamentSprites[i].draw(g);
					}
				}
			}
	
			if (tiledCopyPositions != null) {
				for (x = 0; x < tiledCopyPositions.length; x++) {
					texWidth = (tiledCopyPositions[x] & 0xFFF) - cx;
					texHeight = ((tiledCopyPositions[x] >> 12) & 0xFFF) - cy;
					// The unsigned shift gives the strip index without sign extension.
					i = (tiledCopyPositions[x] >>> 24);
					tiledImages[i].setPosition(texWidth, texHeight);
					tiledImages[i].draw(g);
				}
			}
			
			if (spawnerPositions != null) {
				for (x = 0; x < spawnerPositions.length; x++) {
					texWidth = (spawnerPositions[x] & 0xFFF) - cx;
					texHeight = ((spawnerPositions[x] >> 12) & 0xFFF) - cy;
					// Blinking spawners loop their frames; opening and closing ones show the low
					// byte of the timer, clamped to the last open frame.
					if (spawnerTimers[x] < 256) {
						spawnerBlinkSprite.frame = (spawnerTimers[x] & 0xFF) % spawnerBlinkSprite.frameCount;
						spawnerBlinkSprite.setPosition(texWidth, texHeight);
						spawnerBlinkSprite.draw(g);
					} else {
						i = (spawnerTimers[x] & 0xFF);
						if (i >= spawnerOpenSprite.frameCount) { i = spawnerOpenSprite.frameCount - 1; }
						spawnerOpenSprite.frame = i;
						spawnerOpenSprite.setPosition(texWidth, texHeight);
						spawnerOpenSprite.draw(g);
					}
				}
			}
			
			if (ornamentPositions != null) {
				for (x = 0; x < ornamentPositions.length; x++) {
					i = (ornamentPositions[x] >> 24) & 0x01; //ornament type
					if (ornamentSprites[i].frameCount > 1) {
						texWidth = (ornamentPositions[x] & 0xFFF) - cx;
						texHeight = ((ornamentPositions[x] >> 12) & 0xFFF) - cy;
						ornamentSprites[i].setPosition(texWidth, texHeight);
						ornamentSprites[i].frame = (frameCounter >> 1) % ornamentSprites[i].frameCount;
						ornamentSprites[i].draw(g);
					}
				}
			}
			
			if (kikuTrappedSprite != null && kikuFreeSprite != null && kikuDanceSprite != null) {
				int kikuX = exitPos[0] - cx, kikuY = exitPos[1] - cy;
			
				switch (exitStage) {
					case 0: //trapped
						// The blink frame shows for 3 of every 32 frames, 29 to 31.
						if ((frameCounter & 31) > 28) {
							kikuTrappedSprite.frame = 1;
						} else {
							kikuTrappedSprite.frame = 0;
						}
						kikuTrappedSprite.setPosition(kikuX, kikuY - kikuTrappedSprite.height);
						kikuTrappedSprite.draw(g);
					break; case 1: //free
						kikuFreeSprite.frame = (exitTimer >> 1) % kikuFreeSprite.frameCount;
						kikuFreeSprite.setPosition(kikuX, kikuY - kikuFreeSprite.height);
						kikuFreeSprite.draw(g);
					break; case 2: //dance
						kikuDanceSprite.frame =
							(exitTimer >> 1) < kikuDanceSprite.frameCount ? (exitTimer >> 1) : kikuDanceSprite.frameCount - 1;
						kikuDanceSprite.setPosition(kikuX, kikuY - kikuDanceSprite.height);
						kikuDanceSprite.draw(g);
					break;
				}
			}
	
			// Ladders are drawn after Kiku and the spawners, so they appear in front; a zero top
			// byte selects the full ladder.
			if (ladderPositions != null) {
				for (x = 0; x < ladderPositions.length; x++) {
					texWidth = (ladderPositions[x] & 0xFFF) - cx;
					texHeight = ((ladderPositions[x] >> 12) & 0xFFF) - cy;
					if ((ladderPositions[x] & (0xFF << 24)) == 0) {
						ladderSprite.setPosition(texWidth, texHeight);
						ladderSprite.draw(g);
					} else {
						ladderHalfSprite.setPosition(texWidth, texHeight);
						ladderHalfSprite.draw(g);
					}
				}
			}
			
			//---draw collectibles
			if (collectibles != null) {
				for (x = 0; x < collectibles.length; x++) {
					if (collectibles[x] != null) {
						collectibles[x].render(g, this);
					}
				}
			}
			//---draw bonus items
			if (bonusItems != null) {
				for (x = 0; x < bonusItems.length; x++) {
					if (bonusItems[x] != null) {
						bonusItems[x].render(g, this);
					}
				}
			}
			
			//---draw enemies
			if (enemies != null) {
				for (x = 0; x < enemies.length; x++) {
					enemies[x].draw(g, this);
				}
			}
			if (player != null) {
				player.draw(g, this);
			}
			
			// One frame per render; the effect stops after its last frame.
			if (whiplashActive) {
				whiplashSprite.setPosition(whiplashPos[0] - cx, whiplashPos[1] - cy);
				whiplashSprite.frame = whiplashFrame++;
				if (whiplashFrame >= whiplashSprite.frameCount) {
					whiplashActive = false;
				}
				whiplashSprite.draw(g);
			}
			
			//---draw the floating score popup
			if (messageStart != -1 && messageSprite != null) {
				// The frame advances every 4 rendered frames and the sprite rises 1 px every 2,
				// starting 20 px above the item; it ends after its last frame.
				texWidth = (frameCounter - messageStart) / 4;
				if (texWidth >= messageSprite.frameCount) {
					messageStart = -1;
				} else {
					messageSprite.setPosition((messageX >> 8) - cameraPos[0], (messageY >> 8) - cameraPos[1]
						- (frameCounter - messageStart) / 2 - 20);
					messageSprite.frame = texWidth;
					messageSprite.draw(g);
				}
			}

			// No bar in demo, during the completion phase, or when GameScreen hides bars.
			if (demoMode || phase != 0 || GameScreen.hideBars) {
				
			} else {
		
				x = 0; if (432 < Sprite.screenWidth) x = Sprite.screenWidth - 432;
				g.setClip(0, 0, Main.width, Main.height);

				// Bar height is what Sprite.screenHeight leaves below the play area.
				texHeight = Main.height - Sprite.screenHeight;
				g.setColor(GameScreen.darkColor);
				g.fillRect(0 + x, Main.height - texHeight, Main.width, texHeight);
				//fill screen pixels with color
				g.setColor(GameScreen.lightColor);
				// Three light panels inside a dark frame, with 1 px gaps: lives, diamond counter
				// and time bar.
				g.fillRect(
					0 + 1 + x, (Main.height - texHeight + 1),
					scoreHud.width, texHeight - 2);
				g.fillRect(
					(0 + scoreHud.width + 2 + x), (Main.height - texHeight + 1),
					(Main.width - timeSprite.width - scoreHud.width - 4), texHeight - 2);
				g.fillRect(
					(0 + Main.width - timeSprite.width - 1 + x), (Main.height - texHeight + 1),
					timeSprite.width, texHeight - 2);

				scoreHud.frame = 0;
				scoreHud.setPosition(3 + x, Main.height - scoreHud.height - 1);
				scoreHud.draw(g);
				GameScreen2.drawNumber(g, scoreHud.width + 6 + x,
					(Main.height - texHeight) + 2 + 1, GameScreen2.lives, 1);

				// Centres the icon plus five and a half digit widths in the space; cx is the icon
				// x, cy the x of the count, which shows 2 of every 4 frames while hitFlash runs.
				cx = (x + Main.width - diamondSprite.width - (GameScreen2.digitWidth * 5) - (GameScreen2.digitWidth / 2)) >> 1;
				cy = cx + (diamondSprite.width + (GameScreen2.digitWidth / 2));

				diamondSprite.frame = 0;
				diamondSprite.setPosition(cx, (Main.height - texHeight) + ((texHeight - diamondSprite.height) >> 1));
				diamondSprite.draw(g);

				y = Main.height - texHeight + 0 + ((texHeight - GameScreen2.digitHeight) / 2);
				if (hitFlash % 4 < 2) {
					GameScreen2.drawNumber(g, cy, y, GameScreen2.diamondCount + GameScreen2.bouncingDiamondCount, 2);
				}
				GameScreen2.drawDigit(g, cy + (GameScreen2.digitWidth << 1), y, 12);
				GameScreen2.drawNumber(g, cy + (GameScreen2.digitWidth * 3), y, GameScreen2.diamondTotal, 2);

				//time bar position
				cx = Main.width - timeSprite.width;
				cy = (Main.height - texHeight) + ((texHeight - timeSprite.height) >> 1);

				//height of the used up part of the time bar
				scrStartX = (int) (timeSprite.height * (GameScreen2.levelMillis - timeLeft) / GameScreen2.levelMillis);
				
				// Frame 1 is drawn whole, then frame 0 only over the remaining part; both blink
				// while warnFlash runs.
				timeSprite.frame = 1;
				if (warnFlash % 8 < 4) {
					timeSprite.draw(g);
				}
				timeSprite.frame = 0;
				
				timeSprite.setPosition(cx, cy);
				g.setClip(cx, cy + scrStartX, timeSprite.width, timeSprite.height - scrStartX);
				if (warnFlash % 8 < 4) {
					timeSprite.draw(g);
				}
				g.setClip(0, 0, Main.width, Main.height);
			}
		}

		// Undoes the earlier shift and paints black bars of width x on both sides.
		if (432 < Sprite.screenWidth) {
			x = (Sprite.screenWidth - 432) >> 1;
			g.translate(x, 0); g.setClip(0, 0, Main.width, Main.height);
			g.setColor(0x000000);
			g.fillRect(0, 0, x, Sprite.screenHeight); g.fillRect(Sprite.screenWidth - x, 0, x, Sprite.screenHeight);
		}
	}

	//-----
	//---convenience methods
	private boolean hasActiveCollectible() {
		int i;
		// True if any collectible still has a nonzero state; false when there are none.
		if (collectibles != null) {
			for (i = 0; i < collectibles.length; i++) {
				if (collectibles[i] != null && collectibles[i].state != 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean activateCollectible() {
		int i, lowestRank, rememberIndex;
		// Sets the remaining collectible with the smallest type to state 2, first index on ties,
		// e.g. types 2 and 5 raise type 2; returns false when none remain, which onCollectible
		// uses to flash the counter.
		lowestRank = 1000; rememberIndex = -1;
		if (collectibles != null) {
			for (i = 0; i < collectibles.length; i++) {
				if (collectibles[i] != null && collectibles[i].type < lowestRank && collectibles[i].state != 0) {
					rememberIndex = i; lowestRank = collectibles[i].type;
				}
			}
		}
		if (rememberIndex == -1) { } else {
			collectibles[rememberIndex].state = 2;
			return true;
		}
		return false;
	}
	private boolean isPlayerOnScreen() {
		// Measures the camera's distance from its target, not from the player: true when within
		// half a screen on both axes, which while exiting means near the exit.
		int x = Math.abs(targetPos[0] - cameraPosFixed[0]) >> 8;
		int y = Math.abs(targetPos[1] -	cameraPosFixed[1]) >> 8;
		if (x < Sprite.screenWidth >> 1 && y < Sprite.screenHeight >> 1) {
			return true;
		}
		return false;
	}

	//--------
	//---handy collision method for common classes referencing to level object
	//--------
	public final int findFloorY(int cx, int cy) {
		// Rounds row cy down to its floor, then searches each platform row from that floor
		// downward for '=' or 'H' in column cx and returns that floor's standing y, e.g. cx 5, cy
		// 4 with a platform at row 5 gives 48 + 60 = 108; -1 when no floor below has one.
		int x, y, row;
		char current;
		x = cx;
		row = cy;
		cy = row % 3;
		cy = row - cy;
		for (y = cy + 2; y < 21; y+=3) {
			current = tileAtRaw(x, y);
			
			if (current == '=' || current == 'H') {
				return 48 + (60 * (y / 3));
			}
		}
		return -1;
	} //end
	
	//--------
	//---returns the floor height under a fixed point position, -1 if none
	//--------
	public final int floorYAt(int x, int y) {
		int bigX, bigY;
		char current = ' ';

		// Converts fixed point to pixels, then to the platform row of the same floor, e.g. y 130
		// px is floor 2, row 8, standing y 168; only that row is checked.
		bigX = x >> 8; bigY = y >> 8;
		y = bigY / 60;
		y *= 3; y += 2;

		x = (bigX / 12);
	
		if (x < 36) { current = tileAtRaw(x, y); }
		
		if (current == '=' || current == 'H') {
			return 48 + (60 * (bigY / 60));
		}
		return -1;
	} //end
	
	//--------
	//--returns current floor
	//--------
	public static int floorOfPosition(int[] c) {
		int y ;
		// Pixel y divided by the 60 px floor height, e.g. 130 px is floor 2.
		y = c[1]; y >>= 8;
		y /= 60;
		return y;
	} //-----

	public static int splitTilePosition(int[] c, int[] tile) {
		int x, y;
		// Floor index, then the pixel offset inside the floor decides which of the three rows,
		// e.g. y 175 px: floor 2, offset 55, past both 24 and 48, row 8; returns the floor.
		y = c[1];
			y /= 60;
			y >>= 8;
		x = c[1] - ((y * 60) << 8);
		x >>= 8;
		
		int offset = 0;
		if (x > rowOffsets[1]) { offset++; }
		if (x > rowOffsets[2]) { offset++; }
	
		x = c[0]; x >>= 8;
		x /= 12; tile[0] = x;
		tile[1] = (y * 3) + offset;
	
		return y;
	}

	/**
	 * Converts a tile column to its left pixel x, e.g. 3 gives 36.
	 */
	public static int toPixel(int x) { return x * 12; }
	public final char tileAt(int cx, int cy) {
		// Out-of-range coordinates give '\0' instead of an exception; tileAtRaw has no check, so
		// its callers must stay inside 36 by 21.
		if (cx < 0 || cx >= 36 || cy < 0 || cy >= 21) { return '\0'; }
		return tileAtRaw(cx, cy);
	}
	private char tileAtRaw(int cx, int cy) {
		return tileMap[(cy * 36) + cx];
	}

	//--------
	//--lands the object on a platform below it, keeps it inside the level
	//--------
	public final boolean landOnPlatform(int[] c, int[] oldPos, int w) {
		int x, y, offset, cx, cy, right, oy, floorY;
		char current = ' ';

		// c and oldPos are 8.8 fixed point; w is the object's pixel width, centred on c[0].
		cx = c[0]; cx >>= 8; cy = c[1]; cy >>= 8;
		oy = oldPos[1]; oy >>= 8;

		cx = cx - (w >> 1); right = cx + (w);
	
		// Clamps are written to c while local cx and cy keep the unclamped values for the tile
		// scan.
		if (cx < 0) { c[0] = w << 7; }
		if (right > 432) { c[0] = (432 << 8) - (w << 7); }
		if (cy > 420) { c[1] = 420 << 8; }

		offset = cy / 60;
		floorY = (offset * 60) + rowOffsets[2];
		// Landing is checked only if the object was at or above this floor's surface last frame,
		// so climbing up through a platform does not snap it.
		if (oy <= floorY && (y = (offset * 3) + 2) < 21) {
			//run thru row of tiles under the object
			for (x = cx / 12; x <= right / 12 && x < 36; x++) {
				current = tileAtRaw(x, y);
				if (current == '=') {
					if (cy > floorY) {
						c[1] = floorY << 8;
						return true;
					}
				} else if (current == 'H' && cy > floorY && (x + 1) < 36
						&& tileAtRaw(x + 1, y) == '=') {
						c[1] = floorY << 8;
						return true;
				}
			}
		}

		return false;
	}

	//-------------------------
	// - // - // - methods responsible for collision
	//-------------------------

	//--------
	//--checks if two objects collide
	//--------
	public static boolean boxesOverlap(int[] c1, int[] s1, int[] c2, int[] s2) {
		// s1 and s2 are half sizes: boxes overlap when the centre distance is below the summed
		// half sizes on both axes, e.g. centres 7 apart with half widths 4 and 4 overlap.
		int w, h, x, y;
	
		//get some colider settings
		w = s1[0] + s2[0];
		h = s1[1] + s2[1];
		x = Math.abs(c1[0] - c2[0]);
		y = Math.abs(c1[1] - c2[1]);

		if (x >= w || y >= h) {
			return false;
		}
		return true;
	} //end
		
	//--------
	//--return last direction you couldn't travel to
	//--------
	public static int clampToWalls(int[] c, int[] s,
										int[] pos, int[] orbitCentre) {
		int left, right, up, bot;
	
		// c and s are pixel centre and half size; corrections are applied to the fixed-point pos
		// and orbitCentre.
		left = c[0] - s[0];
		right = c[0] + s[0];
		up = c[1] - s[1];
		bot = c[1] + s[1];

		//check collision with level
		if (up <= 0) {
			pos[1] -= (up << 8);
			orbitCentre[1] -= (up << 8);
		} else if (bot >= (420-12)) {
			pos[1] -= ((bot - (420-12)) << 8);
			orbitCentre[1] -= ((bot - (420-12)) << 8);
		}
		if (left <= 0) {
			pos[0] -= (left << 8); 
			orbitCentre[0] = ((orbitCentre[0] >> 8) - left) << 8;
			return 1;
		} else if (right >= (432)) {
			pos[0] -= ((right - (432)) << 8);
			orbitCentre[0] = ((orbitCentre[0] >> 8) - (right - (432))) << 8;
			return 2;
		}

		return 0;
	} //end

	public final void onCollectible(PowerUp item) {
		// Applies the item by spriteIndex; every case ends with the item's state set to 0, freeing
		// it or its bonus slot.
		switch (item.spriteIndex) { //---collect the powerups
			case 0:
				GameScreen2.blackDiamondCount ++;
				break;
			case 1:
				if (player != null) {
					hasBoots = true;
				}
				break;
			case 3: //gold coin
				GameScreen2.goldCoinCount ++;
				messageSprite = popup50Sprite;
				messageStart = frameCounter;
				messageX = item.position[0]; messageY = item.position[1];
				break;
			case 4: //more time
				// Adds coinSilverValue seconds, never beyond the level's full time.
				timeLeft += (coinSilverValue * 1000L);
				if (timeLeft > (totalTime * 1000)) {
					timeLeft = (totalTime * 1000);
				}
				break;
			case 5:
				messageX = item.position[0]; messageY = item.position[1];
				messageStart = frameCounter;
				// State 2 marks the raised diamond and scores diamondBouncingValue with the 20
				// popup; any other state scores diamondValue with the 10 popup.
				if (item.state == 2) {
					GameScreen2.bouncingDiamondCount++;
					GameScreen2.score += diamondBouncingValue;
					messageSprite = popup20Sprite;
				} else {
					GameScreen2.diamondCount ++;
					GameScreen2.score += diamondValue;
					messageSprite = popup10Sprite;
				} item.state = 0;
				//raise the next collectible, flash if it was the last one
				if (!activateCollectible()) {
					hitFlash = 32;
				}
				break;
			case 6:
				GameScreen2.lives ++;
				break;
			case 7:
				GameScreen2.score += moneyBagValue;
				GameScreen2.moneyBagCount ++; messageSprite = popup30Sprite;
				messageStart = frameCounter; messageX = item.position[0]; messageY = item.position[1];
				break;
			// Moves every enemy not already in state 64 to state 32.
			case 8:
				if (enemies != null) {
					for (int x = 0; x < enemies.length; x++) {
						if (enemies[x].getState() != 64) {
							enemies[x].setState(32);
						}
					}
				}
				break;
			case 9:
				if (player != null) {
					hasGoldenWhip = true;
				}
				break;
		} //---end of switch thingy
		item.state = 0;
		//---end of collect stuff
	}

	//---method for hadling hits between enemies and player
	public final void resolveActors(Actor enemy, Actor player) {
		int i, xDiff;
		boolean clearScreen;
		
		// A player not in state 16 touching an enemy in state 64 removes it and drops bonus items
		// from its position.
		if (enemy.getState() == 64 && player.getState() != 16) {
			enemy.active = false;
			
			clearScreen = true;
			
			for (i = 0; i < enemies.length; i++) {
				if (enemies[i].active) { clearScreen = false; }
			}
			for (i = 0; i < capturedEnemies.length; i++) {
				if (capturedEnemies[i] != null) {
					clearScreen = false;
				}
			}
			for (i = 0; i < collectibles.length; i++) {
				if (collectibles[i].state != 0) {
					clearScreen = false;
				}
			}
			
			if (bonusItems != null) {
				boolean raiseNextItem;
				// A second drop is allowed in roughly one call out of three, only while
				// collectibles remain and the enemy still has drops.
				raiseNextItem = hasActiveCollectible() &&
					(enemy.dropsLeft > 0) && Main.random.nextInt() % 3 == 0;
				int bonusesShot = 0;

				boolean specialRaised;

				for (i = 0; i < bonusItems.length; i++) {
					// An enemy with negative dropsLeft drops nothing unless the level is about to
					// empty.
					if (enemy.dropsLeft < 0 && (hasActiveCollectible() || !clearScreen)) { continue; }

					if (bonusItems[i] != null && bonusItems[i].state == 0) {
						bonusItems[i].deactivate();
						bonusItems[i].launch(enemy.getPosition());

						if (hasActiveCollectible() || !clearScreen) { //there is stuff to raise
							specialRaised = false;
							int chance = Main.random.nextInt();
							// Bits 4 to 11 of a random int give 0 to 255.
							chance = (chance >> 4) & 0xFF;

							// Only second and later drops with a roll above 64 can be special; the
							// roll is cut to 0..63: 1-7 boots, 8-17 gold coin, 18-24 item 8, 25-33
							// golden whip, 34-39 extra life, each limited as its flag says. E.g.
							// 200 gives 8, a gold coin.
							if (chance > 64 && bonusesShot > 0) {
								chance = chance & 63;
							if ((chance > 0) && (chance < 8) && hasBoots == false && canSpawnBoots) {
									specialRaised = true;
									canSpawnBoots = false;
									bonusItems[i].spriteIndex = 1;
							} else if ((chance >= 8) && (chance < 18)) {
								specialRaised = true;
								bonusItems[i].spriteIndex = 3;
							} else if ((chance >= 18) && (chance < 25)) {
									specialRaised = true;
									bonusItems[i].spriteIndex = 8;
							} else if ((chance >= 25) && (chance < 34) && hasGoldenWhip == false && canSpawnWhip) {
								specialRaised = true;
								canSpawnWhip = false;
								bonusItems[i].spriteIndex = 9;
							} else if ((chance >= 34) && (chance < 40) && canSpawnLife) {
								specialRaised = true;
								canSpawnLife = false;
								bonusItems[i].spriteIndex = 6;
							}
							}

							// Without a special, the first drop is extra time and later ones money
							// bags.
							if (specialRaised == false) {
								if (bonusesShot == 0) {
								bonusItems[i].spriteIndex = 4;
									} else {
									bonusItems[i].spriteIndex = 7;
								}
							}
						} else { //no items left
							// With nothing left to raise, the drop is spriteIndex 0, counted by
							// onCollectible as a black diamond.
							bonusItems[i].spriteIndex = 0;
						}
							bonusItems[i].loadSprite();
						
							bonusesShot++;
							if (enemy.dropsLeft > 0) { enemy.dropsLeft--; }
						// Stops after one drop, or after two when raiseNextItem is set.
						if (bonusesShot > (raiseNextItem ? 1 : 0)) {
							return;
						}
					}
				}
			}
			return;
		}
		// A whipping player marks an enemy on the side it faces, or any enemy if facing is neither
		// 1 nor 2, and takes no damage from it.
		if (player.getState() == 16 && player.getTimer() > 5) {
			//direction of facing control
			xDiff = player.getPosition()[0] - enemy.getPosition()[0];
			if ((player.facing == 2 && xDiff < 0) ||
				(player.facing == 1 && xDiff > 0) ||
				(player.facing != 1 && player.facing != 2)) {
				if (!player.whipLanded) {
					enemy.whipHit = true;
				}
				return;
			}
		}
		
		// Contact with an enemy in any state but 32 or 64 puts the player into 1024, which
		// updateFrame counts down to a lost life.
		if (enemy.getState() != 32 && enemy.getState() != 64 &&
			player.getState() != 1024) {
			player.setState(1024);
		}
	} //-----

	//---builds one image of the source frame repeated count times side by side
	private static Sprite getCopyTiledHorizontally(Sprite source, int count) {
		System.out.println("getCopyTiledHorizontally(" + count + ") " + source.frameCount);
		// Only single-frame sources are tiled; otherwise, or for count 0, null is returned.
		if (count > 0 && source.frameCount == 1) {
			System.out.println("start");
			Sprite copy = new Sprite();
			copy.width = source.width * count;
			copy.height = source.height;
			copy.frameCount = source.frameCount;
			copy.frames = new Vector();
			// A mutable image of count widths is filled by drawing the source frame side by side,
			// e.g. 12 px wide, length 5 gives a 60 px strip.
			copy.frames.addElement(Image.createImage(copy.width, copy.height));
			Graphics graphics = ((Image) copy.frames.elementAt(0)).getGraphics();
			for (int n = 0; n < count; n++) {
				graphics.drawImage((Image) source.frames.elementAt(0), n * source.width, 0, Graphics.TOP | Graphics.LEFT);
			}
			System.out.println("done!");
			return copy;
		}
		return null;
	}

} //---------end of class
