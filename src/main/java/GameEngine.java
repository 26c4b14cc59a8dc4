/*
 * Holds the game's shared static state and the services around it: screen metrics, saved settings
 * and high scores, a packed resource archive, bitmap fonts with word wrapping and a typewriter
 * reveal, a pool of particle emitters, PNG palette swapping and queued sounds. start must run
 * first. It reads the record store into saveBuffer, indexes /res.dat into resourceNames,
 * resourceSizes and resourceOffsets, and then loads fonts, whose images come through that index,
 * and the saved language. Each frame, updateObjects advances the emitters and drawObjects renders
 * them. The text methods share wrap buffers keyed on the last string and width. Settings are
 * packed into saveBuffer by writeSaveData and stored by loadSaveData(false).
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so all state is shared by the whole program and start has to be called
 * before the rest is used.
 */
public final class GameEngine {

	private static boolean sessionOpen = false;

	public static int         facebookShare = 0;
	/**
	 * Written as languageIndex on a fresh save; loadLanguage turns any out-of-range index, -1
	 * included, into 0.
	 */
	public static byte        defaultLanguage    = -1;

	public static String              logoTag         = "LOGO";
	public static String              logoImageName     = "LOGC";
	public static int         frameTick       = 0;
	/**
	 * Set by start; its class is used to open the resource archive stream.
	 */
	public static GameCanvas2    canvas;

	public static int                  screenWidth;
	public static int                  screenHeight;
	public static int                  centerX;
	public static int                  centerY;
	/**
	 * Read by initObjects for the particle clip edges and by resetClip for the game-area clip.
	 */
	public static int                  gameAreaWidth;
	public static int                  gameAreaHeight;
	public static int                  halfWidth;
	public static int                  halfHeight;
	public static int                  quarterWidth;
	public static int                  quarterHeight;
	public static int                  eighthWidth;
	public static int                  eighthHeight;
	public static boolean                  musicOn;
	public static boolean             noEnergyDrain    = false;
	public static boolean                  soundOn;
	public static boolean                  vibrationOn;
	/**
	 * Starts true; start replaces it with the stored flag when a save record already exists.
	 */
	public static boolean         firstStart = true;

	/**
	 * Persisted as byte 4 of the save buffer.
	 */
	private static boolean     hardMode     = false;
	/**
	 * Stored as unlockedLevel minus one in save byte 8; start adds the one back after reading.
	 */
	private static int    unlockedLevel = 0;

	/**
	 * Selects the save slot that saveGame writes and the number in the default "Player N" name.
	 */
	public static int                  currentPlayer;
	public static byte                 languageIndex;
	/**
	 * saveGame returns at once while this is non-zero.
	 */
	public static int                  replayMode;
	/**
	 * Three flags packed into bits 0, 1 and 2 of save byte 0.
	 */
	public static boolean[]                slotUsed;
	/**
	 * Six ints stored per player slot by writeSaveSlot; index 5 starts at -1.
	 */
	public static int[]                    playerStats;
	public static int             score;
	public static String               playerName;
	public static Label               profile;
	public static String               appVersion;

	/**
	 * Default table, ordered by ascending score. highScoreNames and highScores are assigned these
	 * same arrays, not copies, so addHighScore and start write into them.
	 */
	private static String[] defaultNames = {"Kevin", "HeatB", "4Arms", "Gramps", "Gwen", "Ben" };
	private static int[] defaultScores = {500, 1000, 2000, 3000, 4000, 5000 };

	/**
	 * Index 0 holds the lowest score and is never persisted; only entries 1 to 5 go into the save
	 * buffer.
	 */
	public static String[]         highScoreNames;
	public static int[]         highScores;

	/**
	 * Five flags packed into bits 0 to 4 of save byte 6.
	 */
	public static boolean[] levelUnlocked;

	private static int                      textLineCount;
	public static int                      languageCount;
	/**
	 * Lines of the current language, filled by loadLanguage and read by getText.
	 */
	private static String[]     textLines;
	/**
	 * Last string wrapped by drawWrappedText, compared by reference to decide whether to wrap
	 * again.
	 */
	private static String lastText;

	// quarter sine wave in 4 degree steps, scaled to 1024
	private static final int[] sinTable = {0, 73, 146, 218, 288, 358, 425, 491, 554, 614, 671, 724, 774, 820, 861, 899,
			931, 959, 983, 1001, 1014, 1021, 1024};

	/**
	 * Initializes the engine: screen metrics, saved settings and high scores,
	 * the resource index, fonts, the saved language's texts and the particle pool.
	 *
	 * @param _game the GameCanvas2 instance that owns the game loop
	 */
	public static final void start(GameCanvas2 _game) {
		// The defaults are aliased here; when a save exists, entries 1 to 5 are overwritten from
		// it below.
		highScoreNames = defaultNames;
		highScores = defaultScores;
		slotUsed = new boolean[ 3 ];
		playerStats = new int[6];
		levelUnlocked = new boolean[5];

		// -1 is the same starting value that resetPlayerStats restores.
		playerStats[5] = -1;

		canvas = _game;

		//obtain screen width and height
		screenHeight = _game.getHeight();
		screenWidth = canvas.getWidth();

		//centers
		centerX = screenWidth  >> 1;
		centerY = screenHeight >> 1;

		byte  offset  = 0;

		//load actual app status
		firstStart = loadSaveData(true);

		// loadSaveData(true) returns true only when it had to create the record, so this branch
		// parses an existing 168-byte record. Byte 0 holds slot bits, 1 the language, 2 sound, 3
		// the first-start flag, 4 hard mode, 5 vibration and 8 the unlocked level minus one. Bytes
		// 12 to 71 hold five high-score entries, and 72 onward hold the player slots.
		if(firstStart == false ) {
			offset  = 0;
			slotUsed[0]  = (saveBuffer[offset] & 1) != 0;
			slotUsed[1]  = (saveBuffer[offset] & 2) != 0;
			slotUsed[2]  = (saveBuffer[offset] & 4) != 0;

			offset  = 1;
			languageIndex  = saveBuffer[offset];
			offset++;

			soundOn  = saveBuffer[offset] != 0;
			offset++;
			firstStart  = saveBuffer[offset] != 0;
			offset++;
			hardMode  = saveBuffer[offset] != 0;
			offset++;
			vibrationOn  = saveBuffer[offset] != 0;

			// Byte 2 read here gives unlockedLevel 3, matching the minus one that writeSaveData
			// applies.
			offset  = 8;
			unlockedLevel  = saveBuffer[offset];
			unlockedLevel++;
			levelUnlocked [0] = true;
			levelUnlocked [1] = true;
			levelUnlocked [2] = true;
			levelUnlocked [3] = true;
			levelUnlocked [4] = true;

			offset  = 12;

			// Entry i+1 sits at 12 + 12*i: an 8-byte name, then a 4-byte little-endian score.
			// Entry 1 starts at 12 and entry 5 at 60, ending at 72 where the player slots begin.
			for(int i = 0; i < 5; i++) {
				highScoreNames[i + 1]  = readFixedString(saveBuffer, offset, 8);
				highScores[i + 1]  = readIntLittleEndian(saveBuffer, offset + 8);

				offset  += 12;
			}
		}

		try {
			// The first time through, the whole archive is read into memory and the index is
			// parsed from it. Byte 0 is the entry count, followed by 12-byte records of a 4-byte
			// name, a big-endian size and a big-endian offset. For example, record 2 starts at
			// byte 25, with its size at 29 and its offset at 33.
			if(resourceData == null) {
				readResourceFile(RESOURCE_FILE_PATH);

				resourceNames = new String[resourceCount = resourceData[0]];
				resourceOffsets = new int[resourceCount];
				resourceSizes = new int[resourceCount];

				for(int i = 0; i < resourceCount; i++) {
					resourceNames[i] = new String(resourceData, 12 * i + 1, MAX_RESOURCE_NAME_LENGTH);
					resourceSizes[i] = readIntBigEndian(resourceData, 12 * i + 5);
					resourceOffsets[i] = readIntBigEndian(resourceData, 12 * i + 9);
				}
			} else {
				// With the archive already in memory, the same index layout is read again from a
				// new stream; DataInputStream.readInt is big-endian like readIntBigEndian.
				DataInputStream resInputStream = new DataInputStream(canvas.getClass().getResourceAsStream(RESOURCE_FILE_PATH));

				resourceNames = new String[resourceCount = resInputStream.read()];
				resourceOffsets = new int[resourceCount];
				resourceSizes = new int[resourceCount];

				byte[] buffer = new byte [MAX_RESOURCE_NAME_LENGTH];
				for(int i = 0; i < resourceCount; i++) {
					resInputStream.readFully(buffer);
					resourceNames[i] = new String(buffer);
					resourceSizes[i] = resInputStream.readInt();
					resourceOffsets[i] = resInputStream.readInt();
				}
				resInputStream.close();
			}
		} catch(IOException _ioe) {}

		//load image fonts
		loadFonts(fontIndexSmall);

		Sprite2.reset();
		// Runs after the resource index and the fonts are in place, and sets languageIndex itself
		// when loading succeeds.
		loadLanguage(languageIndex);

		// Allocates the 32 emitter slots and derives the particle clip edges from the game-area
		// size.
		initObjects();

		// Seeds the generator from the clock and draws one value to advance the seed once.
		randomSeed = System.currentTimeMillis();
		randomInRange(0, 1);

		wrapLineHeight = fontLineHeight;
	}

	/**
	 * Returns sine scaled by 1024 from the quarter table, folding the angle into 0..359 and then
	 * into its quadrant. For example, -30 becomes 330, giving a = 60>>2 = 15 in the fourth
	 * quadrant and a result of -sinTable[7]. Likewise, 100 degrees gives a = 2 in the second
	 * quadrant and sinTable[20] = 1014.
	 */
	public static final int sinDegrees(int _angle) {
		_angle %= 360;
		if(_angle < 0)
			_angle += 360;

		// Picks the 4-degree step within the quadrant; angles between steps round down to the
		// lower step.
		int a = _angle % 90 >> 2;

		if(_angle < 90)
			return sinTable[a];

		if(_angle < 180)
			return sinTable[22 - a];

		if(_angle < 270)
			return -sinTable[a];

		return -sinTable[22 - a];
	}

	/**
	 * Uses cos(a) = sin(a + 90), so it has the same scale and step size.
	 */
	public static final int cosDegrees(int _angle) {
		return sinDegrees(_angle + 90);
	}

	/**
	 * Equal bounds return _min without advancing the seed. Otherwise it advances randomSeed by a
	 * linear congruential step, shifts it left 16, divides by 2^31-1 and takes the absolute value.
	 * It then adds that value modulo the width to _min, so for _min < _max the result lies in
	 * [_min, _max). With 0 and 10, for example, the result is 0 to 9.
	 */
	public static final int randomInRange(int _min, int _max) {
		if(_max - _min == 0)
			return _min;

		// linear congruential generator
		long n;
		if((n = ((randomSeed = 1664525L * randomSeed + 1013904223L) << 16) / 2147483647L) < 0L)
			n = -n;

		return (int)(_min + n % (_max - _min));
	}

	private static long randomSeed;

	/**
	 * Particle clip edges in the same 10-bit fixed point (pixels times 1024) that particle
	 * positions use.
	 */
	private static int clipLeft, clipTop, clipRight, clipBottom;

	/**
	 * The pool never grows; spawnObject reuses a slot when all of them are busy.
	 */
	private static final int SPAWN_SLOTS = 32;

	private static boolean[] objectActive;
	private static int[] objectX;
	private static int[] objectY;
	private static Sprite2[] objectSprite;
	/**
	 * Each slot's own copy of the 22-int parameter block, indexed by the data* constants.
	 */
	private static int[][] objectData;
	/**
	 * Per slot, one small int array per particle, indexed by the fieldIdx* constants.
	 */
	private static int[][][] objectParts;

	// indices into a single particle
	private static int fieldIdxX = 0;
	private static int fieldIdxY = 1;
	private static int fieldIdxVelX = 2;
	private static int fieldIdxVelY = 3;
	private static int fieldIdxTimer = 4;
	private static int fieldIdxFrame = 5;
	private static int fieldIdxAnim = 6;
	/**
	 * Also used as the particle array length, so each particle has seven ints at indices 0 to 6.
	 */
	private static int fieldIdxExtra = 7;

	private static int flagClipLeft = 1;
	private static int flagClipRight = 2;
	private static int flagClipTop = 4;
	private static int flagClipBottom = 8;
	/**
	 * spawnObject sets this itself whenever either gravity component is non-zero.
	 */
	private static int flagGravity = 16;
	/**
	 * When set, a particle marks fieldIdxAnim on its first respawn and is then never respawned,
	 * giving a one-shot burst.
	 */
	private static int flagKillOnEdge = 32;

	/**
	 * Equal to the starting value of the least-life search in spawnObject.
	 */
	public static int endlessLife	= 0x00FFFFFF;

	/**
	 * The four clip bits only; testing them together lets emitters without clipping skip all four
	 * edge checks.
	 */
	private static int flagMask = flagClipLeft | flagClipRight | flagClipTop | flagClipBottom;

	// indices into an emitter's parameter block
	private static int dataFlags = 0;
	private static int dataPartCount = 1;
	/**
	 * Acts as the respawn interval. A dead particle respawns once dataAccum exceeds it, and each
	 * update lowers it by the dataDeltaY value.
	 */
	private static int dataPrevY = 2;
	private static int dataDeltaY = 3;
	private static int dataLife = 4;
	/**
	 * Animation index drawn while a particle's timer is above dataFrameStep; dataFrameB is drawn
	 * for the rest of its life.
	 */
	private static int dataFrameA = 5;
	private static int dataFrameB = 6;
	private static int dataMinX = 7;
	private static int dataMinY = 8;
	private static int dataMaxX = 9;
	private static int dataMaxY = 10;
	private static int dataVelMinX = 11;
	private static int dataVelMinY = 12;
	private static int dataVelMaxX = 13;
	private static int dataVelMaxY = 14;
	private static int dataTimerMin = 15;
	private static int dataTimerMax = 16;
	private static int dataGravityX = 17;
	private static int dataGravityY = 18;
	/**
	 * When non-zero, multiplies particle velocities every update in 1/1024 units, so 1024 keeps
	 * speed and 512 halves it each update.
	 */
	private static int dataScaleFlag = 19;
	private static int dataAccum = 20;
	/**
	 * Total ticks of the dataFrameB animation, or 0 when dataFrameB is negative; spawnObject fills
	 * it in.
	 */
	private static int dataFrameStep = 21;
	/**
	 * Length of a parameter block; callers of spawnObject must pass at least this many ints.
	 */
	private static int dataSlotCount = 22;

	/**
	 * Clip edges lie 64 pixels outside the game area on every side.
	 */
	private static void initObjects() {
		objectActive = new boolean[SPAWN_SLOTS];
		objectX = new int[SPAWN_SLOTS];
		objectY = new int[SPAWN_SLOTS];
		objectSprite = new Sprite2[SPAWN_SLOTS];
		objectData = new int[SPAWN_SLOTS][];
		objectParts = new int[SPAWN_SLOTS][][];

		int i = SPAWN_SLOTS;
		while(--i >= 0)
			objectData[i] = new int[dataSlotCount];

		i = 1 << 16;
		clipLeft   = -i;
		clipTop    = -i;
		// The addition binds before the shift, so with a 240-pixel width the right edge is 304 <<
		// 10 = 311296.
		clipRight  = gameAreaWidth  + 64 << 10;
		clipBottom = gameAreaHeight + 64 << 10;
	}

	/**
	 * Scans from slot 31 down and takes the first inactive slot. If every slot is busy, it takes
	 * the one with the least remaining life. The parameter block is copied, so the caller may
	 * reuse its array. The returned index is what setObjectPos, setObjectBounds and removeObject
	 * expect.
	 */
	public static final int spawnObject(int _x, int _y, int[] _params, Sprite2 _sprites) {
		int oldestVal = 0x00FFFFFF;
		int pick = -1;
		int s = SPAWN_SLOTS;

		// take a free slot, otherwise the one with the least life left
		while(--s >= 0) {
			if(objectActive[s] == false) {
				pick = s;
				break;
			}

			// Reached only for active slots; a later free slot in the scan still wins, because it
			// breaks out at once.
			if(objectData[ s ][ dataLife ] < oldestVal) {
				oldestVal = objectData[s][dataLife];
				pick = s;
			}
		}

		objectActive[pick] = true;
		objectX[pick] = _x;
		objectY[pick] = _y;
		objectSprite[pick] = _sprites;

		int i = dataSlotCount;
		while(--i >= 0)
			objectData[pick][i] = _params[i];

		// The respawn accumulator starts empty, so the first respawn waits a full interval.
		objectData[pick][dataAccum] = 0;

		if(_params[dataFrameB] < 0)
			objectData[pick][dataFrameStep] = 0;
		else
			objectData[pick][dataFrameStep] = _sprites.frameTicks[_params[dataFrameB]];

		// Adding the B animation length to both timer bounds gives every particle that whole
		// animation after its moving phase. For example, bounds 500 to 800 with a 300-tick
		// animation become 800 to 1100.
		objectData[pick][dataTimerMin] += objectData[ pick ][ dataFrameStep ];
		objectData[pick][dataTimerMax] += objectData[ pick ][ dataFrameStep ];

		if((objectData[pick][dataGravityX] | objectData[pick][dataGravityY]) != 0)
			objectData[pick][dataFlags] |= flagGravity;

		// New particles are all zero, so their timer of 0 makes updateObjects treat them as dead
		// and spawn them as the interval allows.
		objectParts[pick] = new int[_params[dataPartCount]][];
		i = _params[dataPartCount];
		while(--i >= 0)
			objectParts[pick][i] = new int[ fieldIdxExtra ];

		return pick;
	}

	public static final void setObjectPos(int _idx, int _x, int _y) {
		objectX[_idx] = _x;
		objectY[_idx] = _y;
	}

	/**
	 * Spawn bounds in pixels relative to the emitter position; respawn converts them to fixed
	 * point by shifting left 10.
	 */
	public static final void setObjectBounds(int _idx, int _minX, int _minY, int _maxX, int _maxY) {
		objectData[_idx][dataMinX] = _minX;
		objectData[_idx][dataMinY] = _minY;
		objectData[_idx][dataMaxX] = _maxX;
		objectData[_idx][dataMaxY] = _maxY;
	}

	/**
	 * Frees the slot at once, live particles included.
	 */
	public static final void removeObject(int _idx) {
		objectActive[_idx] = false;
		objectParts[_idx] = null;
	}

	/**
	 * Advances every active emitter by _dt. Each update lowers the emitter's life, adds _dt to its
	 * respawn accumulator and shrinks its interval by dataDeltaY, then steps each particle. A
	 * timer above dataFrameStep means the particle moves. A timer between 0 and that value means
	 * it only animates in place. At 0 or below it is dead and may respawn. An emitter is freed
	 * once its life is spent and no particle is alive or respawned.
	 */
	public static final void updateObjects(int _dt, int _horizontalVel, int _verticalVel) {
		int gravityX = 0;
		int gravityY = 0;
		int scale = 0;
		for(int j = SPAWN_SLOTS; --j >= 0;) {
			if(objectActive[j] == false)
				continue;

			int[] obj = objectData[j];
			obj[dataLife] -= _dt;

			int timerThreshold = obj[dataFrameStep];

			obj[dataAccum] += _dt;
			obj[dataPrevY] -= obj[dataDeltaY];
			if((obj[dataFlags] & flagGravity) != 0) {
				// Gravity is given per 64 ticks and scaled by _dt. For example, gravityY 32 with
				// _dt 50 adds 1600 >> 6 = 25 to the y velocity.
				gravityX = obj[dataGravityX] * _dt >> 6;
				gravityY = obj[dataGravityY] * _dt >> 6;
			}

			if(obj[dataScaleFlag] != 0) {
				scale = objectData[j][dataScaleFlag];
			}

			int flags = obj[dataFlags];
			boolean alive = obj[dataLife] > 0;
			int total = obj[dataPartCount];
			int pointIdx = obj[dataPartCount];
			while(--pointIdx >= 0) {
				int[] p = objectParts[j][pointIdx];
				// A particle past an enabled edge gets timer 0. The decrement below makes it
				// negative, so it falls into the dead branch in this same pass.
				if((flags & flagMask) != 0) {
					if((flags & flagClipBottom) != 0 && p[fieldIdxY] > clipBottom)
						p[fieldIdxTimer] = 0;

					if((flags & flagClipTop) != 0 && p[fieldIdxY] < clipTop)
						p[fieldIdxTimer] = 0;

					if((flags & flagClipLeft) != 0 && p[fieldIdxX] < clipLeft)
						p[fieldIdxTimer] = 0;

					if((flags & flagClipRight) != 0 && p[fieldIdxX] > clipRight)
						p[fieldIdxTimer] = 0;
				}

				p[fieldIdxTimer] -= _dt;
				// Moving phase: gravity and scale change the velocity first, then the new velocity
				// moves the particle, and _horizontalVel shifts it as well.
				if(p[fieldIdxTimer] > timerThreshold) {
					p[fieldIdxFrame] += _dt;
					if((obj[dataFlags] & flagGravity) != 0) {
						p[fieldIdxVelX] += gravityX;
						p[fieldIdxVelY] += gravityY;
					}

					if(obj[dataScaleFlag] != 0) {
						// A product above 2^31 would overflow before the shift, so velocities
						// times scale must stay within int range.
						p[fieldIdxVelX] = p[fieldIdxVelX] * scale >> 10;
						p[fieldIdxVelY] = p[fieldIdxVelY] * scale >> 10;
					}
					// Positions and velocities are in 10-bit fixed point; drawObjects shifts
					// positions right 10 to get pixels.
					p[fieldIdxX] += p[fieldIdxVelX];
					p[fieldIdxY] += p[fieldIdxVelY];

					if(_horizontalVel != 0)
						p[fieldIdxX] += _horizontalVel;

				} else if(p[fieldIdxTimer] > 0) {
					// True only on the update that crosses below the threshold, so the B animation
					// starts at its first frame.
					if(p[fieldIdxTimer] + _dt >= timerThreshold)
						p[fieldIdxFrame] = 0;

					p[fieldIdxFrame] += _dt;
					p[fieldIdxTimer] -= _dt;
				} else {
					// respawn a dead particle while the emitter is still alive
					if(obj[dataAccum] > obj[dataPrevY] && alive && p[fieldIdxAnim] == 0) {
						if((flags & flagKillOnEdge) != 0)
							p[fieldIdxAnim] = 1;

						// Subtracting the interval rather than zeroing the accumulator keeps
						// leftover time, so a large _dt can respawn several dead particles in one
						// update.
						obj[dataAccum] -= obj[dataPrevY];

						// The spawn point is random within the pixel bounds, then shifted to fixed
						// point. Velocity is chosen in units per 64 ticks, scaled by _dt, and
						// applied once immediately.
						p[fieldIdxX] = randomInRange(obj[dataMinX], obj[dataMaxX]) << 10;
						p[fieldIdxY] = randomInRange(obj[dataMinY], obj[dataMaxY]) << 10;
						p[fieldIdxVelX] = randomInRange(obj[dataVelMinX], obj[dataVelMaxX]) * _dt >> 6;
						p[fieldIdxVelY] = randomInRange(obj[dataVelMinY], obj[dataVelMaxY]) * _dt >> 6;
						p[fieldIdxX] += p[fieldIdxVelX];
						p[fieldIdxY] += p[fieldIdxVelY];

						p[fieldIdxTimer] = randomInRange(obj[dataTimerMin], obj[dataTimerMax]);
						p[fieldIdxFrame] = 0;
					} else {
						// total ends as the count of particles that are alive or were just
						// respawned; each dead particle left idle lowers it by one.
						--total;
					}
				}
			}

			// A live emitter stays active even with every particle dead, because it can still
			// respawn them.
			if(!alive && total == 0)
				objectActive[j] = false;
		}
	}

	/**
	 * Shifts the origin left by _x and then by each emitter's position, so particle coordinates
	 * stay relative to their emitter. Each particle with a positive timer is drawn at its position
	 * shifted right 10. Timers above dataFrameStep use animation dataFrameA and the rest
	 * dataFrameB, at the frame matching the particle's frame time.
	 */
	public static final void drawObjects(int _x, int _y) {
		GameCanvas2.graphics.translate(-_x, 0);
		for(int j = SPAWN_SLOTS; --j >= 0;) {
			if(objectActive[j] == false)
				continue;

			Sprite2 s = objectSprite[j];
			int endAnimTime = objectData[ j ][ dataFrameStep ];

			GameCanvas2.graphics.translate(objectX[j], objectY[j]);

			int idx = objectData[ j ][ dataPartCount ];
			while(--idx >= 0) {
				int[] p = objectParts[j][idx];
				if(p[fieldIdxTimer] > 0) {
					int fi = p[fieldIdxTimer] > endAnimTime ? objectData[j][dataFrameA] : objectData[j][dataFrameB];

					s.drawAnim(GameCanvas2.graphics, p[ fieldIdxX ] >> 10, p[ fieldIdxY ] >> 10, fi, s.frameAt(fi, p[fieldIdxFrame]));
				}
			}

			GameCanvas2.graphics.translate(-objectX[j], -objectY[j]);
		}

		// Resets the origin to 0,0 whatever it was on entry, so callers get an untranslated
		// context back.
		GameCanvas2.graphics.translate(-GameCanvas2.graphics.getTranslateX(), -GameCanvas2.graphics.getTranslateY());
	}

	private static final String RESOURCE_FILE_PATH    = "/res.dat";

	/**
	 * Index names are exactly four bytes, so lookups must use four-character names such as FON1.
	 */
	private static final int    MAX_RESOURCE_NAME_LENGTH  = 4;

	/**
	 * Out-of-range indices fall back to language 0. Language N is read from /l10 followed by N+1
	 * and .dat, so language 0 reads /l101.dat. The file holds a short line count followed by that
	 * many UTF strings. Three escape forms are turned into real characters, and languageIndex
	 * changes only when the whole sequence completes without an exception.
	 */
	public static final void loadLanguage(byte _language) {
		languageCount = 6;
		try {
			if(_language < 0 || _language >= languageCount)
				_language = 0;

			StringBuffer s = new StringBuffer();
			DataInputStream textInputStream = null;
			InputStream fin = null;
			textLines = null;

			String fn = s.append("/l10").append(_language + 1).append(".dat").toString();
			try {
				// The path is absolute, so resolving it through the StringBuffer class finds it at
				// the classpath root like the other resources.
				if((fin = s.getClass().getResourceAsStream(fn)) == null)
					throw new IOException();

				textLines = new String[(textInputStream = new DataInputStream(fin)).readShort()];

				for(int i = 0; i < textLines.length; i++) {
					textLines[i] = textInputStream.readUTF();
				}

			} catch(IOException e) {
			} finally {
				// Each stream is closed in its own try, so a failure closing one still lets the
				// other close.
				for(int i = 0; i < 2; i++) {
					try {
						switch(i) {
						case 0:
							if(fin != null) { fin.close();           fin = null;           }
							break;
						case 1:
							if(textInputStream != null) { textInputStream.close(); textInputStream = null; }
							break;
						}
					} catch(IOException e) {}
				}
			}

			textLineCount = textLines.length;
			for(int _i = 0; _i < textLineCount; _i++) {
				// The acute accent becomes an apostrophe; a literal backslash followed by n, or by
				// a pound sign, becomes a newline.
				textLines[_i] = replaceAllText(textLines[_i], "\u00b4", "'");
				textLines[_i] = replaceAllText(textLines[_i], "\\n", "\n");
				textLines[_i] = replaceAllText(textLines[_i], "\\\u00a3", "\n");
			}

			languageIndex = _language;

		} catch(Throwable t) {t.printStackTrace();}
	}

	/**
	 * Replaces every non-overlapping match from left to right, copying the text between matches.
	 * For example, a, backslash, n, b with target backslash-n gives a, newline, b. When nothing
	 * matches, the same instance comes back.
	 */
	private static String replaceAllText(String _text, String _targetStr, String _replacement) {
		if(_text.indexOf(_targetStr, 0) < 0)
			return _text;

		int _loc = 0;
		int _lpos = 0;

		String result = new String();
		while((_loc = _text.indexOf(_targetStr, _loc)) >= 0) {
			result = result.concat(_text.substring(_lpos, _loc));
			result = result.concat(_replacement);

			_loc += _targetStr.length();
			_lpos = _loc;
		}
		result = result.concat(_text.substring(_lpos));

		return result;
	}

	/**
	 * Ids at or past textLineCount give null.
	 */
	public static final String getText(int _id) {
		if(_id < textLineCount)
			return textLines[_id];

		return null;
	}

	/**
	 * Colour images per font. With every entry 1, setFontColor turns any index of 1 or more into
	 * 0.
	 */
	private static int[]         fontCount = {1, 1, 1, 1 };

	public static int           fontCharWidth    = 9;
	public static int	fontLineHeight   = 15;

	public static int            fontIndexNormal  = 0;
	public static int            fontIndexSmall   = 1;
	public static int            fontIndexNumbers   = 2;

	public static int            fontIndexHuge    = 3;
	public static final int defaultFontIndex	= fontIndexSmall;

	/**
	 * Up to 150 wrapped lines of the text most recently passed to drawWrappedText.
	 */
	private static String[] wrapLines = new String[150];
	private static StringBuffer wrapLineBuffer = new StringBuffer();
	private static StringBuffer wrapWordBuffer = new StringBuffer();
	private static int wrapLineCount;
	private static int wrapPage;
	private static int wrapHeight;
	private static int wrapLastWidth;
	private static int wrapLineHeight;

	/**
	 * Accumulated frame time needed before drawTypedText reveals the next character.
	 */
	public static int            textSpeed                = 60;
	private static int           textTimer                = 0;
	/**
	 * -1 means no reveal is running and whole lines are drawn; 0 or more is the last revealed
	 * character, counted from the start of the current page.
	 */
	private static int           textCharIndex            = -1;

	/**
	 * Working copy of textCharIndex, reduced line by line in drawWrappedText so that drawStringAt
	 * knows the last character to draw in the current line.
	 */
	private static int           textCharLimit            = -1;
	/**
	 * True only during a drawTypedText call; drawWrappedText clears it before returning.
	 */
	private static boolean       textRevealing            = false;

	private static int currentFontIndex = defaultFontIndex;

	/**
	 * Colour image of the current font used by drawStringAt, clamped by setFontColor.
	 */
	public static int            imageIndex = 0;

	/**
	 * Per font, indexed by character code: source x and y in the font image, advance width and
	 * glyph height.
	 */
	private static int[] fontGlyphCount;
	private static short[][] glyphX;
	private static short[][] glyphY;
	private static byte[][] glyphAdvance;
	private static byte[][] glyphHeight;
	private static Image[][] fontImages;
	private static int gradientStep = 4;

	public static String         textAnimName;

	public static boolean               scrollPaused;
	public static int           timeAccum;

	public static int           speedLevel;

	/**
	 * Loads font _fontIdx. Its colour images come from the archive entries named FON plus the
	 * index, such as FON1. Its metrics come from the classpath file of the same name with .fnt,
	 * which holds a glyph count byte and then five bytes per glyph: code, source x, source y,
	 * advance and height. Characters that are not listed keep zero metrics. It finishes by
	 * selecting the default font, which resets the shared metrics.
	 */
	public static final void loadFonts(int _fontIdx) {
		if(fontGlyphCount == null) {
			int len = fontCount.length;
			fontGlyphCount = new int[len];
			glyphX = new short[len][];
			glyphY = new short[len][];
			glyphAdvance = new byte[len][];
			glyphHeight = new byte[len][];
			fontImages = new Image  [len][];
		}

		fontImages[_fontIdx] = new Image[fontCount[_fontIdx]];
		for(int i = 0; i < fontCount[_fontIdx]; i++)
			fontImages[_fontIdx][i] = loadImageResource((new StringBuffer()).append("FON").append(_fontIdx).toString(), i);

		StringBuffer s = new StringBuffer();
		DataInputStream inpStream = new DataInputStream(s.getClass().getResourceAsStream((new StringBuffer()).append("/FON").append(_fontIdx).append(".fnt").toString()));

		try {
			fontGlyphCount[_fontIdx] = inpStream.readUnsignedByte();

			// Full 256-entry tables let any character code from 0 to 255 index them directly.
			glyphX[_fontIdx] = new short[256];
			glyphY[_fontIdx] = new short[256];
			glyphAdvance[_fontIdx] = new byte[256];
			glyphHeight[_fontIdx] = new byte[256];

			for(int i = 0; i < fontGlyphCount[_fontIdx]; i++) {
				int idx;

				idx = inpStream.readUnsignedByte();
				glyphX[_fontIdx][idx] = (short)inpStream.readUnsignedByte();
				glyphY[_fontIdx][idx] = (short)inpStream.readUnsignedByte();
				glyphAdvance[_fontIdx][idx] = (byte)inpStream.readUnsignedByte();
				glyphHeight[ _fontIdx ][ idx ] = (byte)inpStream.readUnsignedByte();
			}

			// Uses the metrics of 'A'; setFontIndex below replaces them anyway.
			fontCharWidth = glyphAdvance[_fontIdx][65];
			fontLineHeight = glyphHeight[_fontIdx][65];
			inpStream.close();
		} catch(Exception e) {}

		setFontIndex(defaultFontIndex);
	}

	/**
	 * Indexes above 3 become 3. The chosen font's metrics become the shared fontCharWidth and
	 * fontLineHeight, and also the wrap line height.
	 */
	public static void setFontIndex(int _idx) {
		if(_idx >= 4)_idx = 3;
		currentFontIndex = _idx;
		// the larger fonts are measured on '0', the others on 'A'
		if(_idx >= 2) {
			fontCharWidth = glyphAdvance[currentFontIndex][48];
			fontLineHeight = glyphHeight[currentFontIndex][48];
		} else {
			fontCharWidth = glyphAdvance[currentFontIndex][65];
			fontLineHeight = glyphHeight[currentFontIndex][65];
		}
		wrapLineHeight = fontLineHeight;
	}

	/**
	 * Clamps to the last colour image of the current font; negative indices are kept.
	 */
	public static void setFontColor(int _colorIndex) {
		if(_colorIndex >= fontCount[currentFontIndex])_colorIndex = fontCount[currentFontIndex] - 1;
		imageIndex = _colorIndex;
	}

	/**
	 * Sums the glyph advances in the current font; for example, if 'A' advances 9 and 'b' 7, then
	 * "Ab" measures 16.
	 */
	public static final int measureText(String _str) {
		byte[ ] gw = glyphAdvance[currentFontIndex];
		int w = 0;
		int s = _str.length();
		while(s-- > 0)
			w += gw[_str.charAt(s)];

		return w;
	}

	public static final void fillScreen(int _col) {
		GameCanvas2.graphics.setColor(_col);
		GameCanvas2.graphics.setClip(0, 0, screenWidth, screenHeight);
		GameCanvas2.graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * _bDirection true shades from top to bottom and false from left to right, in bands
	 * gradientStep pixels thick.
	 */
	public static final void drawGradientBar(	boolean _bDirection,
			int _x, int _y, int _width, int _height, int _fromCol, int _toCol)
	{
		drawGradientSteps(_bDirection, _x, _y, _width, _height, _fromCol, _toCol, gradientStep);
	}

	/**
	 * Interpolates each channel linearly from _fromCol to _toCol over total = extent + 1, filling
	 * a band STEPS thick every STEPS pixels. For example, height 99 with step 4 gives total 100,
	 * with bands at k = 0, 4 and so on up to 100. Band k takes the colour from - (from - to) * k /
	 * 100 in each channel.
	 */
	private static void drawGradientSteps(	boolean _bDirection, int posX, int posY,
			int _width, int _height, int _fromCol, int _toCol, int STEPS)
	{
		int k = 0;

		int fromR = _fromCol >> 16;
		int fromG = _fromCol >> 8 & 0xFF;
		int fromB = _fromCol & 0xFF;

		int deltaR = fromR - ( _toCol >> 16 );
		int deltaG = fromG - ( _toCol >> 8 & 0xFF );
		int deltaB = fromB - ( _toCol      & 0xFF );

		// Any extent of 0 or more gives a positive total.
		int total = 1 + ( _bDirection ? _height : _width );

		if(total > 0) {
			for(; k <= total; k += STEPS) {
				// At k = total each channel reaches the target value exactly; masking keeps each
				// channel within one byte.
				GameCanvas2.graphics.setColor(	((fromR - deltaR * k / total) & 0xFF) << 16
						| ((fromG - deltaG * k / total) & 0xFF) << 8
						| ((fromB - deltaB * k / total) & 0xFF));

				if( _bDirection  )	GameCanvas2.graphics.fillRect(posX, posY + k, _width, STEPS);
				else			GameCanvas2.graphics.fillRect(posX + k, posY, STEPS, _height);
			}

			// The loop always ends with k past total, so this band at offset total is always
			// drawn. With total 100 and step 3, for example, the loop stops at k = 102.
			if(k > total) {
				if(_bDirection)	GameCanvas2.graphics.fillRect(posX, posY + total, _width, STEPS);
				else			GameCanvas2.graphics.fillRect(posX + total, posY, STEPS, _height);
			}
		}
	}

	public static final void resetClip() {
		GameCanvas2.graphics.setClip(0, 0, gameAreaWidth, gameAreaHeight);
	}

	/**
	 * Draws a framed box from a Sprite2, taking sizes from frame _frame. Frames _frame to _frame+3
	 * are the top-left, top-right, bottom-left and bottom-right corners, and _frame+4 to _frame+7
	 * tile the top, bottom, left and right edges. The interior is a flat fill inset by one corner
	 * size. When _color2 is 0 or more, it is instead two vertical gradients inset by half a
	 * corner, from _color to _color2 and then back. In canvas state 32 the border uses animations
	 * 4 to 11 instead.
	 */
	public static final void  drawFrameBox(	int _x, int _y,
			int _width, int _height, int _dt, Sprite2 _sp, int _frame,
			int _color, int _color2)
	{
		resetClip();

		if(_color2 < 0) {
			GameCanvas2.graphics.setColor(_color);
			GameCanvas2.graphics.fillRect(	_x + _sp.frameWidths[_frame],
					_y + _sp.frameHeights[_frame],
					_width  - (_sp.frameWidths[_frame ] << 1),
					_height - (_sp.frameHeights[_frame] << 1));
		} else {
			// Upper half of the interior shades from _color to _color2, and the next call shades
			// the lower half back, so the midpoint is _color2.
			drawGradientSteps(true,
					_x + (_sp.frameWidths[_frame] >> 1),
					_y + (_sp.frameHeights[_frame] >> 1),
					_width  - _sp.frameWidths[_frame] + 1,
					(_height - _sp.frameHeights[_frame]) >> 1,
					_color,
					_color2,
					1);
			drawGradientSteps(true,
					_x + (_sp.frameWidths[_frame] >> 1),
					_y + (_sp.frameHeights[_frame] >> 1) + ((_height - _sp.frameHeights[_frame]) >> 1),
					_width  - _sp.frameWidths[_frame] + 1,
					(_height - _sp.frameHeights[_frame]) >> 1,
					_color2,
					_color,
					1);
		}

		// animated border in canvas state 32
		if(GameCanvas2.instance.state == 32) {
			GameCanvas2.borderTime += _dt;
			// Steps one border frame each time borderTime exceeds one frame's share of animation
			// 4. For example, 400 ticks over 4 frames step every 100, wrapping after the last
			// frame.
			if(GameCanvas2.borderTime > _sp.frameTicks[4] / _sp.frameCounts[4]) {
				GameCanvas2.borderTime = 0;
				if(++GameCanvas2.borderFrame >= _sp.frameCounts[4])
					GameCanvas2.borderFrame = 0;
			}

			// DRAW TILES
			drawTiledColumn(_x + _sp.frameWidths[0], _y, _width - (_sp.frameWidths[0] <<1), _sp.frameHeights[0], _sp, 8, GameCanvas2.borderFrame);
			drawTiledColumn(_x + _sp.frameWidths[0], _y + _height - _sp.frameHeights[0], _width - (_sp.frameWidths[0] <<1), _sp.frameHeights[0], _sp, 9, GameCanvas2.borderFrame);
			drawTiledColumn(_x, _y + _sp.frameHeights[0], _sp.frameWidths[0], _height - (_sp.frameHeights[0] <<1), _sp, 10, GameCanvas2.borderFrame);
			drawTiledColumn(_x + _width - _sp.frameWidths[0], _y + _sp.frameHeights[0], _sp.frameWidths[0], _height - (_sp.frameHeights[0] <<1), _sp, 11, GameCanvas2.borderFrame);

			// DRAW BORDERS
			_sp.drawAnim(GameCanvas2.graphics, _x, _y, 4, GameCanvas2.borderFrame);
			_sp.drawAnim(GameCanvas2.graphics, _x + _width - _sp.frameWidths[0], _y, 5, GameCanvas2.borderFrame);
			_sp.drawAnim(GameCanvas2.graphics, _x, _y + _height - _sp.frameHeights[0], 6, GameCanvas2.borderFrame);
			_sp.drawAnim(GameCanvas2.graphics, _x + _width - _sp.frameWidths[0], _y + _height - _sp.frameHeights[0], 7, GameCanvas2.borderFrame);
			// The animated border replaces the static edges and corners entirely.
			return;
		}

		drawTiledRow	(_x + _sp.frameWidths[_frame], _y, _width - (_sp.frameWidths[_frame] <<1), _sp.frameHeights[_frame], _sp, _frame + 4);
		drawTiledRow	(_x + _sp.frameWidths[_frame], _y + _height - _sp.frameHeights[_frame], _width - (_sp.frameWidths[_frame] <<1), _sp.frameHeights[_frame], _sp, _frame + 5);
		drawTiledRow	(_x, _y + _sp.frameHeights[_frame], _sp.frameWidths[_frame], _height - (_sp.frameHeights[_frame] <<1), _sp, _frame + 6);
		drawTiledRow	(_x + _width - _sp.frameWidths[_frame], _y + _sp.frameHeights[_frame], _sp.frameWidths[_frame], _height - (_sp.frameHeights[_frame] <<1), _sp, _frame + 7);

		_sp.draw(GameCanvas2.graphics, 	_x,
				_y,
				_frame );
		_sp.draw(GameCanvas2.graphics,	_x + _width - _sp.frameWidths[_frame],
				_y,
				_frame + 1);
		_sp.draw(GameCanvas2.graphics,	_x,
				_y + _height - _sp.frameHeights[_frame],
				_frame + 2);
		_sp.draw(GameCanvas2.graphics,	_x + _width - _sp.frameWidths[_frame],
				_y + _height - _sp.frameHeights[_frame],
				_frame + 3);
	}

	/**
	 * Repeats frame _frame at its own size over the rectangle under a clip of exactly that
	 * rectangle, so the last tile in each direction is cut at the edge. Wide areas are filled row
	 * by row and tall ones column by column. The clip is left set to the rectangle on return.
	 */
	private static void drawTiledRow	(int _x, int _y, int _w, int _h, Sprite2 _sp, int _frame) {
		int x,y;

		x = _x;
		y = _y;
		int x2 = _x + _w;
		int y2 = _y + _h;

		// Set clip only for the region to fill
		GameCanvas2.graphics.setClip(_x, _y, _w, _h);

		if(_w >= _h) {
			while(y < y2) {
				while(x < x2) {
					_sp.drawTile(GameCanvas2.graphics, x, y, _frame);
					x += _sp.frameWidths[_frame];
				}
				x = _x;
				y += _sp.frameHeights[_frame];
			}
		} else {
			while(x < x2) {
				while(y < y2) {
					_sp.drawTile(GameCanvas2.graphics, x, y, _frame);
					y += _sp.frameHeights[_frame];
				}
				y = _y;
				x += _sp.frameWidths[_frame];
			}
		}
	}

	/**
	 * Tiles like drawTiledRow but draws animation _frame at frame _animFrame, and steps by the
	 * sizes stored for index _animFrame.
	 */
	private static void drawTiledColumn(int _x, int _y, int _w, int _h, Sprite2 _sp, int _frame, int _animFrame) {
		int x,y;
		x = _x;
		y = _y;
		int x2 = _x + _w;
		int y2 = _y + _h;

		// Set clip only for the region to fill
		GameCanvas2.graphics.setClip(_x, _y, _w, _h);

		if(_w >= _h) {
			while(y < y2) {
				while(x < x2) {
					_sp.drawAnim(GameCanvas2.graphics, x, y, _frame, _animFrame);
					x += _sp.frameWidths[_animFrame];
				}
				x = _x;
				y += _sp.frameHeights[_animFrame];
			}
		} else {
			while(x < x2) {
				while(y < y2) {
					_sp.drawAnim(GameCanvas2.graphics, x, y, _frame, _animFrame);
					y += _sp.frameHeights[_animFrame];
				}
				y = _y;
				x += _sp.frameWidths[_animFrame];
			}
		}
	}

	/**
	 * Draws 45-degree lines two pixels apart, clipped to the rectangle intersected with the
	 * current clip, then resets the clip to the game area. The lines run across the shorter side
	 * and step along the longer one. The range runs past the far end by the shorter side's length
	 * so that the last corner is covered.
	 */
	public static final void drawHatch(int _x, int _y, int _width, int _height) {
		GameCanvas2.graphics.clipRect(_x, _y, _width, _height);

		// diagonal hatch lines, two pixels apart
		if(_height > _width) {
			// In a tall box of width 10, each line runs from (x, y) up to (x+9, y-9), and y
			// continues to _y + height + 10.
			int toX = _x + _width - 1;
			int toY = _y + _height + _width;
			_width--;

			for(int y = _y; y < toY; y += 2)
				GameCanvas2.graphics.drawLine(_x, y, toX, y - _width);
		} else {
			int toX = _x + _width + _height;
			int toY = _y + _height - 1;
			_height--;

			for(int x = _x; x < toX; x += 2)
				GameCanvas2.graphics.drawLine(x, _y, x - _height, toY);
		}

		resetClip();
	}

	private static int countWrappedChars() {
		int linesPerPage = wrapHeight / wrapLineHeight;
		int ln1 = linesPerPage * wrapPage;
		int ln2 = ln1 + linesPerPage;

		if(ln2 > wrapLineCount)
			ln2 = wrapLineCount;

		int n = 0;

		for(int k = ln1; k < ln2; k++)
			n += wrapLines[k].length();

		return n;
	}

	/**
	 * Steps through typed text in response to input. While the page is still revealing, a forced
	 * call jumps to its end and returns false. Once the page is fully shown, a forced call moves
	 * to the next page and returns false. On the last page it clears the wrap state and returns
	 * true instead. An unforced call simply returns true once the page is shown.
	 */
	public static final boolean advanceText(boolean _bForce) {
		int _n = countWrappedChars() - 1;

		if(textCharIndex < _n) {
			if(_bForce) textCharIndex = _n;
			return false;
		}

		if(_bForce) {
			int linesPerPage = wrapHeight / wrapLineHeight;
			// A next page exists when its first line exists; for example, with 10 lines at 4 per
			// page, page 1 gives (1+1)*4 = 8 < 10, so page 2 is shown.
			if(wrapLineCount > linesPerPage && (wrapPage + 1)*linesPerPage < wrapLineCount) {
				wrapPage++;
				// Outside drawTypedText this sets the index to -1, which drawTypedText turns into
				// 0 on its next call, so the new page reveals from its first character.
				if(textCharIndex >= 0)
					resetTextState();
				return false;
			} else {
				resetText();
				return true;
			}
		}

		return true;
	}

	/**
	 * Clearing lastText makes the next drawWrappedText wrap again, even for the same string.
	 */
	private static final void resetText() {
		for(int i = 0; i < wrapLines.length; i++ )
			wrapLines[i] = null;

		wrapLineBuffer.delete(0, wrapLineBuffer.length());
		wrapWordBuffer.delete(0, wrapWordBuffer.length());

		wrapLineCount = 0;
		wrapPage = 0;

		lastText = null;

		resetTextState();
	}

	private static final void resetTextState() {
		textTimer = 0;
		if(textRevealing == true)
			textCharIndex = 0;
		else
			textCharIndex = -1;
		textCharLimit = -1;
	}

	/**
	 * A page of 40 characters, for example, is finished at index 39.
	 */
	public static final boolean isTextFinished() {
		int _n = countWrappedChars() - 1;
		if(textCharIndex >= _n)
			return true;

		return false;
	}

	/**
	 * Reveals one more character each time the accumulated frame time exceeds textSpeed, then
	 * draws through drawWrappedText at scroll 0 with no flags. It returns drawWrappedText's
	 * result.
	 */
	public static final boolean drawTypedText( String _str, int _x, int _y, int _w, int h, int _scrollY, int _flags ) {
		// Set for this call only; drawWrappedText reads it to limit the characters drawn and then
		// clears it.
		textRevealing = true;

		textTimer += GameCanvas2.frameDelta;

		if(textCharIndex < 0)
			textCharIndex = 0;

		if(textTimer > textSpeed) {
			if(isTextFinished() == false)
				textCharIndex ++;

			textTimer = 0;
		}

		return drawWrappedText(_str, _x, _y, _w, h, 0, 0);
	}

	public static final boolean drawTextLine( String _str, int _x, int _y, int _w, int h, int _flags ) {
		return drawWrappedText(_str, _x, _y, _w, h, 0, _flags);
	}

	/**
	 * Wraps _str to width _w in the current font and caches the lines until a different string
	 * instance or width arrives. It then draws the lines visible in a box of height _h at scroll
	 * _scrollY, and pages set by advanceText replace the scroll. It returns true once the scroll
	 * has passed the full height of the text, and false for a null string.
	 */
	public static final boolean drawWrappedText( String _str, int _x, int _y, int _w, int _h, int _scrollY, int _flags ) {
		if(_str == null)
			return false;

		// re-wrap only when the text or the width changed
		if(lastText != _str || _w != wrapLastWidth) {
			// The test is by reference, so an equal but separate String object is also wrapped
			// again.
			resetText();

			int prefW = 0;
			wrapLineCount = 0;

			for(int k = 0; k < _str.length(); ) {
				char key = _str.charAt(k);
				prefW += glyphAdvance[currentFontIndex][key];

				// On overflow at a non-space, k walks back to the previous space while characters
				// are dropped from the line, so the word starts the next line. The breaking space
				// or newline is skipped by k++. For example, "ab cd" at width 40 with 10-pixel
				// glyphs overflows at 'd', giving the line "ab" and leaving "cd" for the next
				// line.
				if(prefW > _w || key == '\n') {
					if(key != ' ' && key != '\n') {
						if(wrapWordBuffer.toString().indexOf(' ') >= 0) {
							while(_str.charAt(k) != ' ' && k > 0) {
								k--;
								wrapWordBuffer.deleteCharAt(wrapWordBuffer.length() - 1);
							}
						} else if(wrapWordBuffer.length() > 0) {
							// a word wider than the line has no space to step back to: it is split here
							k--;
						}
					}

					k++;
					prefW = 0;

					wrapLines[wrapLineCount] = wrapWordBuffer.toString();
					wrapLineCount++;
					wrapWordBuffer.delete(0, wrapWordBuffer.length());
				} else {
					k++;
					wrapWordBuffer.append(key);
				}
			}

			// The last line is always added, even when empty, so wrapLineCount is at least 1 and
			// text ending in a newline gets a blank final line.
			wrapLines[wrapLineCount] = wrapWordBuffer.toString();
			wrapLineCount++;
			wrapWordBuffer.delete(0, wrapWordBuffer.length());

			lastText = _str;
		}

		wrapHeight = _h;
		wrapLastWidth = _w;

		int linesPerPage  = wrapHeight / wrapLineHeight;

		// While paging, the scroll is whole pages; for example, line height 15, 4 lines per page
		// and page 2 give a scroll of 120.
		if(wrapPage > 0)
			_scrollY = wrapLineHeight * linesPerPage * wrapPage;


		int s0  = _scrollY >= 0 ? _scrollY / wrapLineHeight : 0;
		int s1  = s0 + linesPerPage + (_scrollY != 0 ? 2 : 0);
		if(s1 > wrapLineCount)
			s1 = wrapLineCount;

		if(_flags > 0) {
			// 1: horizontal center, 2: right, 0x10: vertical center, 4: clip to the box
			if((_flags & 1) != 0)
				_x += _w >> 1;
			else if((_flags & 2) != 0)
				_x += _w;

			if((_flags & 0x10) != 0) {
				int _hLines = s1 - s0;
				// Centres by the share of a page the visible lines fill; for example, h 60 with 4
				// lines per page and 2 shown moves y by (60 - 30) / 2 = 15. Clearing 0x10 stops
				// drawStringAt from shifting again.
				if(_hLines != linesPerPage) _y += (_h - (_h * _hLines / linesPerPage)) >> 1;
				_flags &= ~0x10;
			}

			if((_flags & 4) != 0) {
				GameCanvas2.graphics.setClip(0, _y, screenWidth, _h);
			}
		}

		// Whole lines are drawn while the remaining limit covers them, with each line's length
		// subtracted. The first line longer than the limit is cut by drawStringAt and ends the
		// loop. For example, lines of 10 and 12 characters with index 14 show the first line whole
		// and 5 characters of the second.
		if(textRevealing) {
			textCharLimit = textCharIndex;
			for(int i = s0; i < s1; i++) {
				if(wrapLines[i].length() > textCharLimit) {
					drawStringAt( wrapLines[i], _x, (_y + i * wrapLineHeight) - _scrollY, _flags );
					break;
				}

				drawStringAt( wrapLines[i], _x, (_y + i * wrapLineHeight) - _scrollY, _flags );
				textCharLimit -= wrapLines[i].length();
			}
		} else {
			for(int i = s0; i < s1; i++)
				drawStringAt(wrapLines[i], _x, (_y + i * wrapLineHeight) - _scrollY, _flags);
		}

		textRevealing = false;
		// Compares the full text height in pixels with the scroll offset.
		return ((wrapLineHeight * wrapLineCount) < _scrollY);
	}

	public static final int drawText(int _idx, int _x, int _y, int _flags) {
		return drawStringAt(getText(_idx), _x, _y, _flags );
	}

	/**
	 * Draws each glyph from the current font's colour image, cut out by a clip of its advance and
	 * height. An empty string draws nothing and returns -1. Otherwise it returns the x just past
	 * the last glyph or, when right-aligned, the left edge of the first character. Flag 1 centres
	 * on _x, 2 right-aligns, 8 makes _y the bottom and 0x10 centres vertically.
	 */
	public static final int drawStringAt(String _str, int _x, int _y, int _flags) {
		if(_str.length() == 0)
			return -1;

		Image img = fontImages[currentFontIndex][imageIndex];
		int i = 0;
		int inc = 1;
		boolean useClip = true;
		int len = _str.length();

		if(_flags > 0) {
			// 4: intersect with the current clip instead of replacing it
			if((_flags & 4) != 0)
				useClip = false;

			if((_flags & 1) != 0) {
				_x -= measureText(_str) >> 1;
			} else if((_flags & 2) != 0) {
				// Right alignment draws backwards from the last character, moving x left by each
				// glyph's advance before drawing it.
				inc = 0;
				i = len - 1;
				_x -= glyphAdvance[currentFontIndex][_str.charAt(i)];
			}

			if((_flags & 8) != 0)
				_y -= fontLineHeight;
			else if((_flags & 0x10) != 0)
				_y -= fontLineHeight >> 1;
		}

		// During a reveal with an index of 0 or more, drawing stops after position textCharLimit;
		// otherwise only the string's end stops it.
		for(; !textRevealing || ((textCharIndex < 0) || (i <= textCharLimit)); ) {
			char k = _str.charAt(i);
			int w = glyphAdvance[currentFontIndex][k];

			// Setting the clip per glyph leaves the last glyph's rectangle as the clip on return;
			// flag 4 instead restores the caller's clip after every glyph.
			if(useClip) {
				GameCanvas2.graphics.setClip(	_x,
						_y,
						w,
						glyphHeight[currentFontIndex][k]);
				GameCanvas2.graphics.drawImage(	img,
						_x - glyphX[currentFontIndex][k],
						_y - glyphY[currentFontIndex][k],
						0);
			} else {
				int oldClipX = GameCanvas2.graphics.getClipX();
				int oldClipY = GameCanvas2.graphics.getClipY();
				int oldClipW = GameCanvas2.graphics.getClipWidth();
				int oldClipH = GameCanvas2.graphics.getClipHeight();

				GameCanvas2.graphics.clipRect(	_x,
						_y,
						w,
						glyphHeight[currentFontIndex][k]);
				GameCanvas2.graphics.drawImage(	img,
						_x - glyphX[currentFontIndex][k],
						_y - glyphY[currentFontIndex][k],
						0);

				GameCanvas2.graphics.setClip(oldClipX,oldClipY,oldClipW,oldClipH);
			}

			if(inc != 0) {
				_x += w;
				if(++i >= len)
					return _x;
			} else {
				if(--i < 0)
					return _x;

				k = _str.charAt(i);
				_x -= glyphAdvance[currentFontIndex][k];
			}
		}

		return _x;
	}

	/**
	 * Unless paused, timeAccum grows every frame. Holding key mask 4096 or 32768 adds (_dt << 10)
	 * / 12, at least 10, which is 4266 for _dt 50. Otherwise it adds _dt * 16, which is 800. Key
	 * 65536 toggles the pause, and speedLevel reports 0 while paused and 3 otherwise.
	 */
	public static final void updateScrollInput(int _dt) {
		if(!scrollPaused) {
			if(GameCanvas2.isPressed(4096) || GameCanvas2.isPressed(32768))
				timeAccum += Math.max( (_dt << 10) / 12, 10);
			else
				timeAccum += (_dt << 9) >> 5;
		}

		if(GameCanvas2.consumeKeys(65536))
			scrollPaused = !scrollPaused;

		speedLevel = scrollPaused ? 0 : 3;
	}

	private static RecordStore saveRecord;
	/**
	 * 168-byte image of record 1: settings from byte 0, high scores from 12, and three 32-byte
	 * player slots from 72.
	 */
	private static byte[]      saveBuffer;

	/**
	 * Opens the record store "gamerec", creating it if needed. With no records it builds a default
	 * 168-byte buffer, adds it as the first record and returns true. Otherwise _read true replaces
	 * saveBuffer with record 1 and false writes saveBuffer over it, and both return false. Any
	 * exception ends the method with the result reached so far.
	 */
	public static boolean loadSaveData( boolean _read )
	{
		boolean firstTime = false;

		try {
			saveRecord = RecordStore.openRecordStore("gamerec", true);

			if(saveRecord.getNumRecords() <= 0) {
				saveBuffer = new byte[168];

				//set defaults
				languageIndex  = defaultLanguage;
				soundOn = true;
				vibrationOn = true;
				highScoreNames  = defaultNames;
				highScores = defaultScores;
				// Fills the new buffer before it is stored; slotUsed and levelUnlocked must
				// already exist, which start ensures before calling.
				writeSaveData(false);

				saveRecord.addRecord(saveBuffer, 0, 0xA8);
				firstTime = true;
			} else {
				if(_read == true )
					saveBuffer = saveRecord.getRecord(1);
				else
					saveRecord.setRecord(1,  saveBuffer, 0, 0xA8);
			}

			saveRecord.closeRecordStore();
		} catch(Throwable _t) {}

		System.gc();

		return firstTime;
	}

	/**
	 * Packs the current settings and high-score entries 1 to 5 into saveBuffer in the layout start
	 * reads. Byte 7 and bytes 9 to 11 are left unchanged. Passing true also stores the buffer to
	 * the record store.
	 */
	public static final void writeSaveData(boolean _writeToRS)
	{
		saveBuffer[0] = (byte)( (slotUsed[0] ? 1 : 0)
				+ (slotUsed[1] ? 2 : 0)
				+ (slotUsed[2] ? 4 : 0));

		saveBuffer[1] = languageIndex;
		saveBuffer[2] = (byte)(soundOn ? 1 : 0);
		saveBuffer[3] = (byte)(firstStart ? 1 : 0);
		saveBuffer[4] = (byte)(hardMode ? 1 : 0);
		saveBuffer[5] = (byte)(vibrationOn ? 1 : 0);
		saveBuffer[6] = (byte)(	( levelUnlocked[0] ?  1 : 0)
				+ ( levelUnlocked[1] ?  2 : 0)
				+ ( levelUnlocked[2] ?  4 : 0)
				+ ( levelUnlocked[3] ?  8 : 0)
				+ ( levelUnlocked[4] ? 16 : 0)
		);
		// Stored minus one as a single byte; start adds the one back after reading.
		saveBuffer[8] = (byte)(unlockedLevel - 1);

		int offset = 12;

		for(int i = 0; i < 5; i++) {
			// Names take exactly 8 bytes and scores 4 little-endian bytes, so each entry is 12
			// bytes.
			writeFixedName(saveBuffer, offset, highScoreNames[i + 1], 8);
			writeIntLE(saveBuffer, offset+8, highScores[i + 1]);

			offset += 12;	//8 + 4
		}

		if(_writeToRS == true)
			loadSaveData(false);
	}

	/**
	 * Reads player slot _slot at 72 + 32 * slot: an 8-byte name, then six little-endian ints into
	 * _buffer, which needs at least six elements. It returns the name. Slot 1, for example, spans
	 * bytes 104 to 135.
	 */
	public static final String readSaveSlot( int[] _buffer, int _slot )
	{
		String result = null;
		int offset = 72 + (_slot << 5);

		result = readFixedString(saveBuffer, offset, 8);
		offset += 8;

		for(int i = 0; i < 6; i++) {
			_buffer[i] = readIntLittleEndian(saveBuffer, offset);
			offset += 4;
		}

		return result;
	}

	/**
	 * Writes the slot in the layout readSaveSlot reads, then stores the whole buffer, settings
	 * included, to record 1.
	 */
	private static String writeSaveSlot( int _slot, String _name, int[] _buffer, boolean _recordStore )
	{
		int offset = 72 + (_slot << 5);

		writeFixedName(saveBuffer, offset, _name, 8);
		offset += 8;

		for(int i = 0; i < 6; i++) {
			writeIntLE(saveBuffer, offset, _buffer[i]);
			offset += 4;
		}

		loadSaveData(false);

		return _name;
	}

	/**
	 * Least significant byte first, matching readIntLittleEndian; for example, 5000 (0x1388) is
	 * stored as 0x88, 0x13, 0, 0.
	 */
	private static void writeIntLE(byte[] _b, int offset, int _value)
	{
		_b[offset   ] = (byte)_value;
		_b[offset +1] = (byte)(_value >> 8);
		_b[offset +2] = (byte)(_value >> 16);
		_b[offset +3] = (byte)(_value >>> 24);
	}

	/**
	 * Writes exactly 8 bytes: each character as its low byte, with zero padding; longer names are
	 * cut to 8.
	 */
	private static void writeFixedName(byte[] _b, int offset, final String _name, int _maxLength) {
		for(byte b = 0; b < 8; b++ ) {
			if(b < _name.length()) _b[offset + b] = (byte)(_name.charAt(b));
			else                _b[offset + b] = 0;
		}
	}

	/**
	 * Rejects a score that does not beat slot 0. Otherwise entries shift down while the score
	 * beats the next one up, then it takes the slot reached. For example, with the defaults and
	 * 2500, the old lowest drops out, 1000 and 2000 move to slots 0 and 1, and 2500 enters slot 2.
	 * Success also clears score.
	 */
	public static final boolean addHighScore(String _name, int _score) {
		int h = 0;
		if(highScores[h] >= _score)
			return false;

		// the table is ascending, shift lower entries down
		while(h <= 4 && _score > highScores[h+1]) {
			highScoreNames[h] = highScoreNames[h+1];
			highScores[h] = highScores[h+1];

			h++;
		}

		highScoreNames[h] = _name;
		highScores[h] = _score;

		score = 0;
		return true;
	}

	/**
	 * Same test as the first check in addHighScore, so a true result means addHighScore will
	 * insert the score.
	 */
	public static final boolean qualifiesForHighScore(int _score) {
		if(highScores[0] >= _score)
			return false;

		return true;
	}

	/**
	 * Reads a little-endian int count, then that many little-endian ints; an IOException leaves
	 * null.
	 */
	public static int[] readIntArray( InputStream _stream ) {
		int[] result = null;

		try {
			byte[] buffer = new byte[4];
			_stream.read(buffer);	// read array size

			int size = readIntLittleEndian(buffer, 0);
			buffer = new byte[size << 2];
			result = new int[size];
			_stream.read(buffer);

			for(int i = 0; i < size; i++)
				result[i] = readIntLittleEndian(buffer, i << 2);
		} catch(IOException _ioe) {}

		return result;
	}

	/**
	 * A little-endian row count, then each row in the readIntArray format, so rows may differ in
	 * length.
	 */
	public static int[][] readIntMatrix( InputStream _stream ) {
		int[][] result = null;

		try {
			byte[] buffer = new byte[4];
			_stream.read(buffer);	// read array size
			int size;
			result = new int[size = readIntLittleEndian(buffer, 0)][];

			for(int i = 0; i < size; i++) result[i] = readIntArray(_stream);
		} catch(IOException _ioe) {}

		return result;
	}

	/**
	 * Replaces playerStats with a fresh array, index 5 at -1, and clears the name, so the next
	 * saveGame builds a default name.
	 */
	public static final void resetPlayerStats()
	{
		score = 0;

		playerStats[4] = 0;

		playerStats = new int[6];
		playerStats[5] = -1;

		playerName = null;
	}

	/**
	 * Does nothing in replay mode. With no player name it builds "Player N" from currentPlayer +
	 * 1, so slot 0 gives "Player 1". It shows the name on profile and sets stat 2 to 3 and stat 1
	 * to 0.
	 */
	public static final void saveGame()
	{
		if(replayMode != 0)
			return;

		if(playerName == null) {
			playerName = (new StringBuffer()).append("Player ").append(currentPlayer+1).toString();

			if(profile == null) profile = new Label(playerName);
			else                    profile.setText(playerName);

			playerStats[2] = 3;
			replayMode  = 0;
			playerStats[1] = 0;
		}

		// writeSaveData(false) only fills the buffer; writeSaveSlot stores it, so settings and the
		// slot are saved together.
		writeSaveData(false);
		writeSaveSlot(currentPlayer, playerName, playerStats, true);

	}

	/**
	 * Time the last sound was loaded, used for the five-second hold on sound 0.
	 */
	private static long lastSoundTime  = -1 ;
	/**
	 * Index of the requested sound not yet started, or -1 when none is waiting.
	 */
	private static int pendingSound    = -1;
	private static int playingSound    = -1;
	private static boolean pendingLoop = false;
	private static boolean soundBusy   = false;

	private static SoundPlayer soundPlayer;

	/**
	 * Only records the request for playPendingSound. It is ignored while sound is off, and a later
	 * request replaces one not yet started.
	 */
	public static void requestSound(int _soundIndex, boolean _repeat )
	{
		if(soundOn == false)
			return;

		pendingSound = _soundIndex;
		pendingLoop = _repeat;
	}

	public static void prepareSound(int _soundIndex) {
	}

	public static void cancelSound() {
		playingSound = -1;

		if(soundPlayer != null)
			soundPlayer.stop();
	}

	/**
	 * Called to start the last requested sound. The player is reused after closing or created,
	 * loaded with the track name for the index, and started. Indices 1 and 4 load the same name.
	 * pendingSound is cleared only when playback starts, so a held request stays pending and is
	 * tried again on later calls.
	 */
	public static void playPendingSound() {
		if(pendingSound >= 0) {
			int pendSound = pendingSound;
			boolean repeat = pendingLoop;

			boolean soundPlayed = false;
			boolean load = false;
			// sound 0 is not interrupted for five seconds
			if(playingSound != 0 || ( lastSoundTime <= System.currentTimeMillis() - 5 * 1000 ) ) load = true;
			else load = false;

			if(load) {
				int soundIndex = pendSound;

				if(soundOn == true) {
					playingSound = -1;

					String file = null;
					switch( soundIndex ) {
					case 0:
						file = "LOGO";
						break;
					case 1:
						file = "MENU";
						break;
					case 2:
						file = "ING1";
						break;
					case 3:
						file = "ING2";
						break;
					case 4:
						file = "MENU";
						break;
					case 5:
						file = "ING4";
						break;
					case 6:
						file = "WINL";
						break;
					case 7:
						file = "TRNS";
						break;
					case 8:
						file = "LOSE";
						break;
					default:
						// An index outside 0 to 8 loads this name but is never played, since the
						// play step checks the range.
						file =  "UNKNOWN SOUND";
						break;
					}

					if(soundPlayer == null) soundPlayer = new SoundPlayer();
					else                    soundPlayer.close();

					soundPlayer.load( file );
				}

				lastSoundTime = System.currentTimeMillis();

				if(soundIndex >= 0 && soundIndex < 9 && soundOn == true && soundPlayer != null) {
					soundPlayer.play(repeat);
					playingSound = soundIndex;
					soundPlayed = true;
				}
			}

			if(soundPlayed)	pendingSound = -1;
		}
	}

	/**
	 * Stops and releases the player, so the next playPendingSound creates a new one; it always
	 * returns 0.
	 */
	public static int stopSound() {
		if(soundPlayer != null) {
			if(soundPlayer != null) soundPlayer.stop();
			soundPlayer.close();
			soundPlayer = null;
		}

		return 0;
	}

	public static boolean isSoundPlaying(int _sound)
	{
		return playingSound == _sound;
	}

	private static String[] resourceNames;
	private static int[] resourceSizes;
	private static int[] resourceOffsets;
	private static int resourceCount;
	/**
	 * The whole archive held in memory; resourceOffsets index into it.
	 */
	private static byte[] resourceData;

	/**
	 * Reads the whole named resource into resourceData.
	 */
	private static void readResourceFile(String _fileName) throws IOException
	{
		InputStream resInpStream;
		resInpStream = canvas.getClass().getResourceAsStream(_fileName);
		ByteArrayOutputStream bytearrayOutStream = new ByteArrayOutputStream();
		// The bulk read happens only when mark is supported; the byte loop after it collects
		// whatever is left in either case.
		if(resInpStream.markSupported()) {
			// available() may be short of the file and read() may stop early: the rest is read on below
			byte[] head = new byte[resInpStream.available()];
			bytearrayOutStream.write(head, 0, resInpStream.read(head));
		}
		int c;
		while((c = resInpStream.read()) >= 0)
			bytearrayOutStream.write(c);
		resourceData = bytearrayOutStream.toByteArray();
		resInpStream.close();
	}

	/**
	 * Walks the archive once from the first entry's offset, copying each entry named in _files
	 * into the matching result position and skipping the others. Requested names that are not
	 * found stay null. An IOException returns null.
	 */
	public static final byte[][] readResourcesByName(String[] _files) {
		try {
			int n;
			byte[][] r = new byte[_files.length][];
			ByteArrayInputStream inpStream;

			if(resourceData == null)
				readResourceFile(RESOURCE_FILE_PATH);
			(inpStream = new ByteArrayInputStream(resourceData)).skip(resourceOffsets[0]);

			// resources are stored back to back in index order
			for(int i = 0; i < resourceNames.length; i++) {
				String curFile  = resourceNames[i];

				n = -1;
				for(int s = 0; s < _files.length; s++) {
					if(_files[s] != null && _files[s].equals(curFile)) {
						n = s;
						break;
					}
				}

				if(n >= 0) {
					r[n] = new byte[resourceSizes[i]];
					inpStream.read(r[n]);
				} else {
					inpStream.skip(resourceSizes[i]);
				}
			}
			inpStream.close();

			return r;

		} catch(IOException e) {
			return null;
		}
	}

	/**
	 * Finds the first index entry named _resource, copies its bytes out of resourceData and builds
	 * an Image after palette patching. It returns null when no name matches or anything throws.
	 * The index built by start must exist.
	 */
	public static final Image loadImageResource(String _resource, int _colorIndex) {
		try {
			Image result = null;
			byte[] buffer = null;
			int i = 0;
			while(true) {
				if(_resource.equals(resourceNames[i])) {
					if(resourceData == null)
						readResourceFile(RESOURCE_FILE_PATH);
					ByteArrayInputStream inpStream = new ByteArrayInputStream(resourceData);
					buffer = new byte[resourceSizes[i]];
					inpStream.skip(resourceOffsets[i]);
					inpStream.read(buffer, 0, resourceSizes[i]);
					inpStream.close();
					break;
				}

				if(++i >= resourceCount)
					break;
			}

			if(buffer != null) {
				// A colour index of 0 keeps the file's palette; 1 and up select alternative
				// palette chunk colourIndex - 1.
				byte[] png = patchPngChunks(buffer, _colorIndex-1);
				result = Image.createImage(png, 0, png.length);
			}

			return result;

		} catch(Exception _e) {
			_e.printStackTrace();
			return null;
		}
	}

	/**
	 * Rebuilds a PNG keeping only the needed chunks. With a colour index of 0 or more,
	 * the matching alternative palette chunk becomes the PLTE chunk and the
	 * original PLTE chunk is dropped.
	 */
	public static byte[] patchPngChunks(byte[] _buffer, int _colorIndex) {

		ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(outByteStream);
		try {
			// Copy PNG header
			outStream.write(_buffer, 0, 8);
			int srcIndex = 8;

			int len;
			int type;

			// Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so a kept
			// chunk copies len + 12 bytes from its length field. Chunk types not listed are
			// dropped.
			do {
				len = readIntBigEndian(_buffer, srcIndex);

				srcIndex += 4;
				type = readIntBigEndian(_buffer, srcIndex);

				// The chosen chunk is renamed in _buffer itself, so the caller's array is
				// modified; its CRC is copied unchanged.
				if(type == _colorIndex + 1782666863 && _colorIndex >= 0) {
					_buffer[srcIndex    ] = 'P';
					_buffer[srcIndex + 1] = 'L';
					_buffer[srcIndex + 2] = 'T';
					_buffer[srcIndex + 3] = 'E';

					outStream.write(_buffer, srcIndex - 4, len + 12);
				} else if(type == 1347179589) {	// PLTE
					if(_colorIndex >= 0) {
						// The original palette chunk is renamed in the buffer and left out of the
						// output, so only the selected palette remains.
						_buffer[srcIndex    ] = 't';
						_buffer[srcIndex + 1] = 'R';
						_buffer[srcIndex + 2] = 'S';
						_buffer[srcIndex + 3] = 'H';
					} else
						outStream.write(_buffer, srcIndex - 4, len + 12);
				} else if( (type == 1229472850)		// IHDR
						|| (type == 1229209940)		// IDAT
						|| (type == 1951551059)		// tRNS
						|| (type == 1229278788) ) {	// IEND
					// Copy by Length
					outStream.write(_buffer, srcIndex - 4, len + 12);
				}
				// Moves past the data and then the CRC to the next length field; the loop ends
				// after IEND, and an exception ends it with the output written so far.
				srcIndex += len + 4;
				srcIndex += 4;
			} while(type != 1229278788);
		} catch(Exception _e) {}

		return outByteStream.toByteArray();
	}

	/**
	 * Copies four bytes into the shared intScratch and combines them most significant first; for
	 * example, bytes 0, 0, 1, 2 give 258.
	 */
	private static int readIntBigEndian(byte[] _b, int offset) {
		System.arraycopy(_b, offset, intScratch, 0, 4);
		_b = intScratch;
		int r = 0;

		for(int i = 0; i < 4; i++)
			r |= (_b[i] & 0xFF) << (8 * (3 - i));

		return r;
	}

	/**
	 * Least significant byte first; for example, bytes 0x88, 0x13, 0, 0 give 5000.
	 */
	private static int readIntLittleEndian(byte[] _b, int offset) {
		int r = 0;

		for(int i = 0; i < 4; i++)
			if(i >= _b.length) break;
			else r |= (_b[offset + i] & 0xFF) << (i * 8);

		return r;
	}

	/**
	 * Reads at most 8 bytes as characters, stopping at a zero byte or the end of the buffer, so it
	 * reverses the zero padding of writeFixedName.
	 */
	private static String readFixedString(byte[] _b, int offset, int _maxLength) {
		String name = new String();

		for(int k = offset; k < offset + 8; k++) {
			if(k >= _b.length || _b[k] == 0) break;
			name += (char)_b[k];
		}

		return name;
	}

	private static final byte[] intScratch = new byte[4];

	/**
	 * Returned by normalizeVector itself, so each call overwrites the previous result.
	 */
	private static final int[] normalResult = new int[2];

	/**
	 * Scales (_x, _y) to length _mag in 10-bit fixed point, finding the integer root of x² + y² by
	 * at most 20 Newton steps. For example, (3, 4) with _mag 2 gives g = 25 and root 5. The factor
	 * is 2048 / 5 = 409, and the result is (1227, 1636). A zero vector gives (0, 0) without
	 * dividing.
	 */
	public static final int[] normalizeVector(int _x, int _y, int _mag) {
		int g  = _x * _x + _y * _y;

		// integer square root by Newton iteration
		int n  = g;
		int k = 0;

		for(int j = 0; k != n && j < 20; j++) {
			k = n;
			n = n + (g / n) >> 1;
		}
		n = (g != 3 && g != 24 && g != 35 ? n : n - 1);
		if(n != 0) {
			n = (_mag << 10) / n;
			normalResult[0] = _x * n;
			normalResult[1] = _y * n;
		} else {
			normalResult[0] = 0;
			normalResult[1] = 0;
		}

		return normalResult;
	}

	/**
	 * Sets every element to null and ignores a null array.
	 */
	public static final void clearArray(Object[] obj) {
		if(obj != null) {
			for(int i = obj.length; --i >= 0; )
				obj[i] = null;
		}
	}
}
