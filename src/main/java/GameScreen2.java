/*
 * A full-screen game canvas that runs a small state machine: 5 shows only the menu, 3 shows a
 * loading screen, 4 plays the intro with falling coins, 2 plays a level and 1 shows the level with
 * the menu on top. loadAssets must run first: it reads the level data, sprite groups and screen
 * size, builds the menu and enters state 5. startLoading then creates the level and queues the
 * intro. gameLoop or updateLoop repeatedly calls Main.update, updateState and repaint, and paint
 * draws the current state under the object's monitor. Touch is turned into the same key presses as
 * the keypad, and highscores and settings are stored through RecordStore2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen2 extends GameCanvas {
	/**
	 * Placeholder size until loadAssets copies getWidth and getHeight here and into Main.
	 */
	private static int screenWidth = 100;
	private static int screenHeight = 100;
	/**
	 * initStorage loads the logo, cn and title images only while this is true, and clears it once
	 * all three load, so later calls skip the loading.
	 */
	private static boolean needsImages = true;
	/**
	 * Static handle set by loadAssets and startLoading. pauseGame, showLevelComplete and
	 * showLevelStart do nothing while it is null, but insertHighscore needs it to be set.
	 */
	private static GameScreen2 instance;
	/**
	 * Intro clock. loadAssets starts it at -120 and paint adds one per frame in state 4. Below -60
	 * the cn logo shows, from -60 to -1 the title image shows, and from 0 the splash band shows.
	 */
	private int phaseTimer;
	private boolean firstRun;
	private boolean repaintNeeded;
	/**
	 * keyPressed and keyReleased ignore every key while this is false, for example while
	 * startLoading builds the level.
	 */
	private boolean inputReady = false;
	private static int levelDataSize = 4075;
	public static byte[] levelData;
	public static int score;
	public static int lives;
	public static int blackDiamondCount;
	public static int sequenceIndex;
	public static int moneyBagCount;
	public static int goldCoinCount;
	public static int diamondCount;
	public static int bouncingDiamondCount;
	public static int secondsLeft;
	public static long levelMillis;
	public static int diamondTotal;
	public static boolean paused = false;
	/**
	 * Selects the second colour set in drawLoadingBar. It is copied from paused when state 3 hands
	 * control back to the state it interrupted.
	 */
	private boolean loadingHighlight;
	/**
	 * Set on entry to state 3 so that the next drawLoadingBar call draws the loading text at least
	 * once.
	 */
	private boolean loadingTextPending = false;
	private GameScreen menu;
	private GameLevel gameLevel;
	public static boolean gameWon;
	public static boolean transitioning;
	public static boolean drawing;
	/**
	 * True while record store work is running. paint then draws the loading bar over the current
	 * state.
	 */
	private static boolean busy = false;
	public int state;
	private int previousState;
	private static int sleepMillis;
	/**
	 * updateState leaves state 3 for nextState only after loadAssets has set this to true.
	 */
	private boolean startPending;
	private int nextState;
	public static boolean screenSwitched;
	private boolean introEnded;
	private Sprite splashSprite;
	private Sprite coinSprite;
	private Image cnLogo;
	private Image titleImage;
	private Image logoImage;
	/**
	 * The eight coin slots are parallel arrays. Positions and speeds are in 1/256 pixel, so x >> 8
	 * gives the pixel column.
	 */
	private boolean[] coinActive;
	private int[] coinX;
	private int[] coinY;
	private int[] coinVX;
	private int[] coinVY;
	private int[] coinAge;
	/**
	 * The splash shows only in the band from cutY to cutBottom. cutCount counts how many times
	 * cutY has swept down to the bottom of the screen.
	 */
	private int cutY;
	private int cutBottom;
	private int cutCount;
	private String loadingText;
	private static final int[] defaultScores;
	private static String[] defaultNames;
	public String[] highscoreNames = null;
	public int[] highscoreScores = null;
	/**
	 * 1-based rank of the last entry insertHighscore placed in the table.
	 */
	private static int newRecordIndex;
	/**
	 * Parallel arrays by index: 0 is vibra, 1 is sound, 2 is the language index and 3 is the
	 * continue level. Entries 0 and 1 are stored as 0 or 1.
	 */
	private final String[] settingKeys = {"vibra", "sound", "lang", "conGames"};
	private int[] settingDefaults = {1, 1, 0, 0};
	private int[] settingValues = {0, 0, 0, 0};
	public static boolean vibraOn = true;
	public static boolean soundOn = true;
	/**
	 * Queued pointer coordinates. gameLoop replays a slot only when its x is not -150, then sets
	 * the x back to -150.
	 */
	private int[] pointerDownXY = new int[2];
	private int[] pointerDragXY = new int[2];
	private int[] pointerUpXY = new int[2];
	private long lastTimeMillis;
	/**
	 * Time since the previous gameLoop timestamp, which covers the whole previous iteration, its
	 * sleep included.
	 */
	private static int frameMillis = 1;
	/**
	 * -300 places the joystick images off screen until a touch moves them.
	 */
	private int touchStartX = -300;
	private int touchStartY = -300;
	private int touchX = -300;
	private int touchY = -300;
	private Image joyImage;
	private Image fireImage;
	private Image fireImagePressed;
	/**
	 * Number of further paints that show the released fire button after a fire tap.
	 */
	private int fireFlashFrames = 0;
	private Image joystickImage;
	private boolean joyActive = false;
	private boolean fireActive = false;
	/**
	 * Clamped joystick knob offset in 1/1024 pixel, with y pointing up.
	 */
	private int[] joyVector = new int[2];
	private static int trigShift = 10;
	private static final int[] sinTable = {0, 36, 71, 107, 143, 178, 213,
			248, 282, 316, 350, 384, 416, 449, 481, 512, 543, 573, 602, 630,
			658, 685, 711, 737, 761, 784, 807, 828, 849, 868, 887, 904, 920,
			935, 949, 962, 974, 984, 994, 1002, 1008, 1014, 1018, 1022, 1023,
			1024};
	/**
	 * -100 means no touch. While pressX holds a real value, state 4 treats it as a request to skip
	 * the intro.
	 */
	static int releaseX = -100;
	static int releaseY = -100;
	private static int pressX = -100;
	static int lastTouchY = -100;
	static boolean touchHeld = false;
	static boolean touchScrolled = false;
	/**
	 * Size of one digit cell in GameScreen.digitsSprite. The digits sit side by side in the
	 * sprite, so digit d starts at d * digitWidth.
	 */
	public static int digitWidth = 8;
	public static int digitHeight = 12;

	public GameScreen2() {
		// With false, key events still reach keyPressed and keyReleased, which is where all touch
		// and keypad input is turned into actions.
		super(false);
		setFullScreenMode(true);
		firstRun = true;
		inputReady = false;
		state = 0;
		repaintNeeded = true;

		score = 0;
		lives = 0;
		gameWon = false;

		// The static block has already filled defaultScores, so this is 10. The highscore arrays
		// are sized to match.
		recordCount = defaultScores.length;
		highscoreNames = new String[recordCount];
		highscoreScores = new int[recordCount];
	}

	public final void loadAssets() {
		// If any image fails to load, the exception is swallowed and the remaining images in this
		// block stay null.
		try {
		this.joystickImage = Image.createImage(ResourceLoader.TagUtil.slashPrefix("/touchJoy.png"));
		this.joyImage = Image.createImage(ResourceLoader.TagUtil.slashPrefix("/touchImage.png"));
		this.fireImage = Image.createImage(ResourceLoader.TagUtil.slashPrefix("/touchFire.png"));
		this.fireImagePressed = Image.createImage(ResourceLoader.TagUtil.slashPrefix("/touchFire_p.png"));
		GameScreen.tileNormal = Image.createImage(ResourceLoader.TagUtil.slashPrefix("/buttoncenter.png"));
		GameScreen.capNormal = Image.createImage(ResourceLoader.TagUtil.slashPrefix("/buttonborder.png"));
		GameScreen.tilePressed = Image.createImage(ResourceLoader.TagUtil.slashPrefix("/buttoncenterp.png"));
		GameScreen.capPressed = Image.createImage(ResourceLoader.TagUtil.slashPrefix("/buttonborderp.png"));
		} catch(Exception e) {}
		
		this.startPending = false;
		SpriteBank.init();
		SpriteBank.loadCount = 0;
		SpriteBank.currentGroup = 2;
		// The level data is a fixed-size buffer that SpriteBank.readResource fills from the
		// resource.
		levelData = new byte[levelDataSize];
		SpriteBank.readResource("LevelDataInka.cin", levelData);
		SpriteBank.loadGroup(2, false);
		SpriteBank.loadGroup(3, false);
		SpriteBank.loadGroup(4, false);
		SpriteBank.loadGroup(1, false);
		this.coinX = new int[8];
		this.coinY = new int[8];
		this.coinVX = new int[8];
		this.coinVY = new int[8];
		this.coinAge = new int[8];
		this.coinActive = new boolean[8];
		SpriteBank.loadGroup(0, false);
		String splashProp = Main.midlet.getAppProperty("Splash");
		SpriteBank.findSprite("splashKiloo.kspr");
		// The splash sprite depends only on whether the "Splash" application property exists, not
		// on its value.
		this.splashSprite = SpriteBank.findSprite(splashProp == null ? "splashITE1.kspr" : "cn_mobile.kspr");
		this.coinSprite = SpriteBank.findSprite("PowerUpCoinGold.kspr");
		this.phaseTimer = -120;
		this.startPending = true;
		screenWidth = getWidth();
		screenHeight = getHeight();
		Main.width = screenWidth;
		Main.height = screenHeight;
		Main.viewWidth = screenWidth;
		// 32 pixels are taken off the bottom of the view height, apart from the full screen.
		Main.viewHeight = screenHeight - 32;

		menu = new GameScreen();
		menu.resetScreen();
		menu.enterScreen();

		instance = this;
		previousState = -1;
		sleepMillis = 45;
		screenSwitched = false;
		drawing = false;
		transitioning = false;
		
		// Input is enabled only after the menu and the static state exist, because keyPressed
		// calls into Main and the menu.
		inputReady = true;
		setState(5);
	}

	/**
	 * Returns false, with input still disabled, if the player fails to initialise. On success it
	 * waits in state 3 with state 4 queued.
	 */
	public final boolean startLoading() {
		this.inputReady = false;
		this.gameLevel = new GameLevel();
		this.menu.loadStrings();
		instance = this;
		this.previousState = -1;
		if (Main.getPlayer().init()) {
			this.nextState = 4;
			String description = Localizer.translate("LoadingString");
			int i = 0;
			// Takes the first word of the translated text. The text must contain a space, or
			// charAt runs past the end and throws.
			while (description.charAt(i) != ' ') {
				++i;
			}
			this.loadingText = description.substring(0, i);
			description.substring(i + 1, description.length());
			this.setState(3);
			this.repaint();
			this.inputReady = true;
			return true;
		}
		return false;
	}

	public final void releaseResources() {
		drawing = false;
		transitioning = true;
		levelData = null;
		highscoreNames = null;
		highscoreScores = null;
		menu = null;
		gameLevel = null;
		SpriteBank.clearAll();
	}

	/**
	 * A menu-only loop with a fixed sleep that ends once the menu reports state 0.
	 */
	public final void updateLoop() {
		do {
			this.repaintNeeded = true;
			Main.update();
			this.updateState();
			if (GameScreen.currentState == 0) {
				break;
			}
			repaint();
			if (sleepMillis != 0) {
				try {
					Thread.sleep(sleepMillis);
				} catch (Exception e) {
				}
			}
		} while (true);
		Main.update();
	}

	public final void gameLoop() {
		this.lastTimeMillis = System.currentTimeMillis();
		do {
			// replay pointer events queued from outside the loop
			if (this.pointerDownXY[0] != -150) {
				this.pointerPressed(this.pointerDownXY[0], this.pointerDownXY[1]);
				this.pointerDownXY[0] = -150;
			}
			if (this.pointerDragXY[0] != -150) {
				this.pointerDragged(this.pointerDragXY[0], this.pointerDragXY[1]);
				this.pointerDragXY[0] = -150;
			}
			if (this.pointerUpXY[0] != -150) {
				this.pointerReleased(this.pointerUpXY[0], this.pointerUpXY[1]);
				this.pointerUpXY[0] = -150;
			}
			Main.update();
			long now = System.currentTimeMillis();
			int tMillis = (int) (now - this.lastTimeMillis);
			this.lastTimeMillis = now;
			frameMillis = tMillis;
			
			// updateState returns false on a -1 result, or when state 3 has nothing queued after
			// it. That ends the loop, and the player is then stopped.
			if(!this.updateState()) break;
			if (this.repaintNeeded) {
				this.repaint();
			}
			else drawing = false;
			
			try {
			    // Aims for about 50 ms per iteration. For example, frameMillis 20 gives a sleep of
			    // 30, while 48 gives max(5, 2) = 5. At 45 or more the sleep is a flat 5 ms.
			    if(frameMillis < 45) {
			        int sleepTime = Math.max(5, 50 - frameMillis);
					Thread.sleep(sleepTime);
			    }
			    else Thread.sleep(5L);
			} catch(Exception e) {
			}
		} while (true);
		Main.getPlayer().stop();
	}

	/**
	 * Returns false only for state 0. While gameWon is set, every request becomes state 1. Asking
	 * for the current state does nothing and returns true.
	 */
	private boolean setState(int newState) {
		if (newState == 0) {
			return false;
		}
		if (gameWon) {
			newState = 1;
		}
		if (newState != this.state) {
			SpriteBank.failedCount = 0;
			// Entering the loading state keeps the current state alive, because it does not call
			// leaveState, so the state can be resumed.
			if (newState != 3) {
				this.leaveState();
			} else {
				loadingTextPending = true;
			}
			// Coming back from loading to the state it interrupted swaps the state without running
			// entry code, so the level is not restarted.
			if (this.state == 3 && this.previousState == newState) {
				this.loadingHighlight = paused;
				this.previousState = this.state;
				this.state = newState;
			} else {
				this.previousState = this.state;
				this.state = newState;
				// transitioning makes paint skip drawing while the entry code below rebuilds the
				// level and the menu.
				transitioning = true;
				GameScreen2 self = this;
				switch (self.state) {
				case 1: {
					self.menu.enterScreen();
					self.gameLevel.startLevel(true);
					// On the first entry, default records are written if the store is empty, and
					// the welcome dialog is shown in place of the game-over checks.
					if (self.firstRun) {
						if (!RecordStore2.hasRecords()) {
							self.saveRecords();
						}
						self.menu.setState(1);
						Dialog.reset();
						Settings.welcomeShown = true;
						Dialog.show(0, Localizer.translate("HugoSaysWelcome"), 2, 20, 3, 40);
						self.firstRun = false;
						break;
					}
					// Negative lives means game over. Lives are reset to 0, and a score that beats
					// any entry is inserted under a fixed name and saved at once.
					if (lives < 0) {
						lives = 0;
						if (!gameWon) {
							Main.getPlayer().play(true, 0);
							if (self.hasHighscore()) {
								GameScreen2.insertHighscore("SCOOBY");
								self.saveRecords();
								self.menu.setState(2);
								Dialog.show(0, Localizer.translate("HugoSaysGameOverNewHighscore"), 0, 0, 0, 20);
							} else {
								self.menu.setState(1);
								Dialog.show(0, Localizer.translate("HugoSaysGameOver"), 0, 0, 0, 20);
							}
						}
					} else {
						Main.getPlayer().play(true, 0);
						self.menu.setState(1);
					}
					// A finished game stays on this path because setState forces state 1 while
					// gameWon is set. It is cleared here, after the dialog is chosen.
					if (gameWon) {
						Main.getPlayer().play(true, 0);
						gameWon = false;
						if (self.hasHighscore()) {
							self.menu.setState(6);
						} else {
							self.menu.setState(1);
						}
						Dialog.show(0, Localizer.translate("HugoSaysGameComplete"), 0, 0, 0, 20);
					}
					break;
				}
				case 5: {
					self.menu.enterScreen();
					self.menu.setState(9);
					Dialog.reset();
					break;
				}
				case 2: {
					Main.getPlayer().stop();
					self.menu.enterScreen();
					// A new game always starts with a score of 0 and 2 lives.
					score = 0;
					lives = 2;
					blackDiamondCount = 0;
					self.gameLevel.startLevel(false);
					break;
				}
				}
				transitioning = false;
			}
		}
		return true;
	}

	/**
	 * Returns false to stop gameLoop. Otherwise the result of the menu or level update picks the
	 * next state: -1 leaves and stops, 0 stays, and any other value goes to setState.
	 */
	private boolean updateState() {
		int result = 0;
		GameScreen2 self = this;
		switch (self.state) {
		case 1: {
			self.gameLevel.updateFrame(false);
			result = self.menu.update(true);
			break;
		}
		case 2: {
			// While the screen was switched away, the level is at its start phase, or its state is
			// stateRunning, the menu's result is used and a level result of 1 overrides it.
			// Otherwise the level's result is used and it is called with true.
			if (screenSwitched || GameLevel.phase == GameLevel.phaseStart || GameLevel.state == GameLevel.stateRunning) {
				result = self.menu.update(true);
				if (self.gameLevel.updateFrame(false) == 1) result = 1;
			} else {
				self.menu.update(false);
				result = self.gameLevel.updateFrame(true);
			}
			break;
		}
		case 3: {
			if (self.startPending) {
				if (self.nextState != 3) {
					self.setState(self.nextState);
				} else {
					return false;
				}
				break;
			}
			break;
		}
		case 4: {
			int i;
			// Fire, either soft key, or any touch ends the intro early.
			if (Main.isKeyDown(Main.keyFire) || Main.isKeyDown(Main.keySoftLeft) || Main.isKeyDown(Main.keySoftRight) || pressX != -100) {
				self.introEnded = true;
			}
			// During the first 70 ticks the band's bottom edge ends at the screen height on every
			// update.
			if (self.phaseTimer < 70) {
				if (self.cutBottom < Main.height) {
					self.cutBottom += 4;
					if (self.cutBottom > Main.height) {
						self.cutBottom = Main.height;
					}
				}
				self.cutBottom = Main.height;
			} else if (self.cutY < Main.height) {
				self.cutY += 4;
				if (self.cutY >= Main.height) {
					self.cutY = 0;
					self.cutBottom = 0;
					++self.cutCount;
					if (self.cutCount == 2) {
						self.introEnded = true;
					}
					self.phaseTimer = 0;
				} else if (self.cutCount == 0) {
					// At most one coin is spawned per update, and only during the first pass.
					int slot = 0;
					// spawn one coin into the first free slot
					for (i = 0; i < self.coinActive.length; ++i) {
						if (self.coinActive[i]) continue;
						self.coinActive[i] = true;
						// A random 0..255 times the width gives an x position between 0 and just
						// under the full width, in 1/256 pixel. The same value seeds coinAge, so
						// the coins animate out of step.
						self.coinX[i] = 255 & Main.random.nextInt();
						self.coinX[i] *= Main.width;
						self.coinAge[i] = self.coinX[i];
						self.coinY[i] = -self.coinSprite.height << 8;
						// Horizontal speed is from 256 to 2303 (1 to 9 pixels per update), and
						// vertical speed starts at 0 to 1023 upward. Coins that start in the right
						// half move left.
						self.coinVX[i] = 2047 & Main.random.nextInt();
						self.coinVX[i] += 256;
						self.coinVY[i] = -(1023 & Main.random.nextInt());
						if (self.coinX[i] > Main.width << 7) {
							self.coinVX[i] = -self.coinVX[i];
						}
						break;
					}
				}
			}
			for (i = 0; i < self.coinActive.length; ++i) {
				if (!self.coinActive[i]) continue;
				self.coinAge[i] = self.coinAge[i] + 1;
				// Both speeds keep 254/256 each step, then gravity adds 256, which is one pixel
				// per step per step.
				self.coinVX[i] = self.coinVX[i] * 254 >> 8;
				self.coinVY[i] = self.coinVY[i] * 254 >> 8;
				self.coinVY[i] = self.coinVY[i] + 256;
				self.coinX[i] = self.coinX[i] + self.coinVX[i];
				self.coinY[i] = self.coinY[i] + self.coinVY[i];
				if (self.coinX[i] < 0) {
					self.coinX[i] = 0;
					self.coinVX[i] = -self.coinVX[i];
				} else if (self.coinX[i] >> 8 >= Main.width - self.coinSprite.width) {
					self.coinX[i] = Main.width - self.coinSprite.width << 8;
					self.coinVX[i] = -self.coinVX[i];
				}
				// Once the band is sweeping, a coin whose bottom passes cutY is placed on that
				// edge and bounces with 240/256 of its speed. For example, a vy of 2560 becomes
				// -2400.
				if (self.cutY < Main.height && self.phaseTimer > 70 && (self.coinY[i] >> 8) + self.coinSprite.height > self.cutY) {
					self.coinY[i] = self.cutY - self.coinSprite.height << 8;
					self.coinVY[i] = -(self.coinVY[i] * 240 >> 8);
				}
				// Coins that drop below the screen free their slot.
				if (self.coinY[i] >> 8 <= Main.height) continue;
				self.coinActive[i] = false;
			}
			if (self.introEnded) {
				// not while paint draws the coins of state 4 on the UI thread
				synchronized (self) {
					self.logoImage = null;
					self.splashSprite = null;
					self.coinSprite = null;
					self.coinX = null;
					self.coinY = null;
					self.coinVX = null;
					self.coinVY = null;
					self.coinAge = null;
					self.coinActive = null;
				}
				SpriteBank.clearFirstGroup(0);
				SpriteBank.loadCount = 0;
				SpriteBank.currentGroup = 2;
				self.setState(3);
				self.repaint();
				SpriteBank.loadGroup(14, false);
				SpriteBank.loadGroup(10, false);
				SpriteBank.loadGroup(13, false);
				self.titleImage = null;
				// Groups 14, 10 and 13 load while state 3 is set, so the loading bar shows them.
				// After that, the game goes to the level with the menu overlay.
				self.setState(1);
			}
			break;
		}
		case 5: {
			self.menu.update(true);
		}
		case 0: {
			return true;
		}
		}
		if (result == -1) {
			this.leaveState();
			return false;
		}
		if (result != 0) {
			this.setState(result);
		}
		return true;
	}

	/**
	 * Both level states call exitLevel. transitioning keeps paint from drawing a level that is
	 * being torn down.
	 */
	private void leaveState() {
		transitioning = true;
		GameScreen2 self = this;
		switch (self.state) {
		case 2: {
			self.gameLevel.exitLevel();
			break;
		}
		case 1: {
			self.gameLevel.exitLevel();
		}
		}
		transitioning = false;
	}

	public final int getState() {
		return this.state;
	}

	/**
	 * synchronized shares the monitor with the intro teardown in updateState, so the coin arrays
	 * cannot be nulled in the middle of a paint.
	 */
	public final synchronized void paint(Graphics graphics) {
		drawing = true;
		if (!transitioning) {
			switch (this.state) {
			case 1: {
				this.gameLevel.render(graphics);
				this.menu.paint(graphics);
				break;
			}
			case 2: {
				this.gameLevel.render(graphics);
				this.menu.paint(graphics);
				Graphics g = graphics;
				if (this.joyActive) {
					// The joystick base is centred on where the touch started and the knob on the
					// current, possibly clamped, touch point.
					g.drawImage(this.joyImage, this.touchStartX - (this.joyImage.getWidth() >> 1), this.touchStartY - (this.joyImage.getHeight() >> 1), 0);
					g.drawImage(this.joystickImage, this.touchX - (this.joystickImage.getWidth() >> 1), this.touchY - (this.joystickImage.getHeight() >> 1), 0);
				}
				if (this.fireActive) {
					g.drawImage(this.fireImagePressed, this.touchStartX - (this.fireImage.getWidth() >> 1), this.touchStartY - (this.fireImage.getHeight() >> 1), 0);
				} else if (!this.joyActive && this.fireFlashFrames > 0) {
					g.drawImage(this.fireImage, this.touchStartX - (this.fireImage.getWidth() >> 1), this.touchStartY - (this.fireImage.getHeight() >> 1), 0);
					this.fireFlashFrames--;
				}
				break;
			}
			case 3: {
				this.drawLoadingBar(graphics, true);
				break;
			}
			case 5: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, Main.width, Main.height);
				if (GameScreen.currentState == 0) break;
				this.menu.paint(graphics);
				break;
			}
			case 4: {
				Graphics g = graphics;
				GameScreen2 self = this;
				// The intro clock advances per paint, not per update, so the intro's timing
				// follows the repaint rate.
				++self.phaseTimer;
				// During the second pass the intro ends 40 paints after phaseTimer was reset.
				if (self.phaseTimer > 40 && self.cutCount == 1) {
					self.introEnded = true;
				}
				if ((self.phaseTimer < 70 || self.cutCount < 2) && self.phaseTimer > 0 && self.splashSprite != null) {
					// Only the band from cutY to cutBottom is cleared and shows the logo. The logo
					// is dropped once cutY has passed its lower edge.
					g.setClip(0, self.cutY, Main.width, self.cutBottom - self.cutY);
					g.setColor(0);
					g.drawRect(0, 0, screenWidth, screenHeight);
					g.fillRect(0, 0, screenWidth, screenHeight);
					if (self.logoImage != null) {
						self.titleImage = null;
						g.drawImage(self.logoImage, screenWidth - self.logoImage.getWidth() >> 1, screenHeight - self.logoImage.getHeight() >> 1, 0);
						if (self.cutY >= (screenHeight >> 1) + (self.logoImage.getHeight() >> 1)) {
							self.logoImage = null;
						}
					}
					g.setClip(0, 0, Main.width, Main.height);
					// Above and below the band is filled with the current colour, which is black
					// here.
					g.fillRect(0, 0, Main.width, self.cutY);
					g.fillRect(0, self.cutBottom, Main.width, Main.height - self.cutBottom);
					for (int i = 0; i < self.coinActive.length; ++i) {
						if (!self.coinActive[i]) continue;
						// Each coin shows a new animation frame every second update, wrapping at
						// frameCount.
						self.coinSprite.frame = (self.coinAge[i] >> 1) % self.coinSprite.frameCount;
						self.coinSprite.setPosition(self.coinX[i] >> 8, self.coinY[i] >> 8);
						self.coinSprite.draw(g);
					}
				}
				if (self.phaseTimer < -60) {
					g.setColor(0xFFFFFF);
					g.drawRect(0, 0, screenWidth, screenHeight);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(self.cnLogo, screenWidth - self.cnLogo.getWidth() >> 1, screenHeight - self.cnLogo.getHeight() >> 1, 0);
					break;
				}
				if (self.phaseTimer >= 0) break;
				g.setColor(0);
				g.drawRect(0, 0, screenWidth, screenHeight);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(self.titleImage, screenWidth - self.titleImage.getWidth() >> 1, 0, 0);
			}
			}
			// Record store work draws the loading bar over any state, and fills the screen only in
			// the menu state.
			if (busy) {
				this.drawLoadingBar(graphics, this.state == 5);
			}
		}
		drawing = false;
	}

	// sine in 1/1024 units, table holds 2-degree steps of the first quadrant
	private static int sinFixed(int degrees) {
		int normalized = 0;
		if (degrees < 0) {
			normalized = 360 - (-degrees % 360);
		} else {
			normalized = degrees % 360;
		}
		degrees = normalized % 90 >> 1;
		if (normalized < 90) {
			return sinTable[degrees];
		}
		if (normalized < 180) {
			return sinTable[45 - degrees];
		}
		if (normalized < 270) {
			return -sinTable[degrees];
		}
		return -sinTable[45 - degrees];
	}

	public final void pointerPressed(int x, int y) {
		// Each new touch releases every held key before deciding what it does.
		for (int i = 0; i < Main.keysHeld.length; ++i) {
			Main.keysHeld[i] = false;
		}
		pressX = x;
		lastTouchY = y;
		touchHeld = true;
		touchScrolled = false;
		if (this.state == 2 && GameScreen.currentState != 5 && GameScreen.currentState != 11 && GameLevel.phase != GameLevel.phaseStart) {
			// Touches on the score HUD at the bottom of the screen are ignored.
			int hudTop = Main.height - GameLevel.scoreHud.height;
			if (y > hudTop) return;
			// The joystick area reaches 30 pixels past the middle, so x < width / 2 + 30 gives the
			// joystick and anything further right gives fire.
			if (x - 30 < Main.width >> 1) {
				this.joyActive = true;
			} else {
				this.fireActive = true;
			}
			this.touchStartX = x;
			this.touchStartY = y;
			return;
		}
		// At the level start phase, a tap acts as the fire key.
		if (GameLevel.phase == GameLevel.phaseStart) {
			this.keyPressed(Canvas.KEY_NUM5);
		}
	}

	public final void pointerReleased(int x, int y) {
		releaseX = x;
		releaseY = y;
		pressX = -100;
		lastTouchY = -100;
		touchHeld = false;
		if (this.state == 2 && GameScreen.currentState != 5) {
			for (int i = 0; i < Main.keysHeld.length; ++i) {
				Main.keysHeld[i] = false;
			}
			// The fire button fires on release. A press and release of key 5 sets keysHit for one
			// tap, and the pressed image keeps showing for 5 more paints.
			if (this.fireActive) {
				this.keyPressed(Canvas.KEY_NUM5);
				this.keyReleased(Canvas.KEY_NUM5);
				this.fireFlashFrames = 5;
			}
			this.fireActive = false;
			this.joyActive = false;
			this.touchX = -300;
			this.touchY = -300;
		} else {
			for (int i = 0; i < Main.keysHeld.length; ++i) {
				Main.keysHeld[i] = false;
			}
		}
	}

	public final void pointerDragged(int x, int y) {
		if (this.state == 2 && GameScreen.currentState != 5 && GameScreen.currentState != 11) {
			if (this.joyActive) {
				this.touchX = x;
				this.touchY = y;
				// Y is flipped so that up is positive, which gives angles measured
				// counter-clockwise from the right.
				int flippedY = Main.height - y;
				int flippedStartY = Main.height - this.touchStartY;
				int dx = x - this.touchStartX;
				int dy = flippedY - flippedStartY;
				int absDy = dy;
				int radians;
				// approximate atan2 in fixed point (1024 = 1 radian)
				if (dx == 0 && dy == 0) {
					radians = 0;
				} else {
					if (dy < 0) {
						absDy = -dy;
					}
					int partial;
					if (dx >= 0) {
						// 804 is about pi/4 at 1024 per radian. r = (dx - |dy|) / (dx + |dy|) runs
						// from -1 to 1, and the angle is pi/4 - r * pi/4. Example: dx = 10, dy =
						// 10 gives r = 0 and partial 804. dx = 0, dy = 10 gives 1608.
						partial = 804 - ((dx - absDy << trigShift) / (dx + absDy) * 804 >> trigShift);
					} else {
						partial = 2412 - ((dx + absDy << trigShift) / (absDy - dx) * 804 >> trigShift);
					}
					// For downward drags the angle is mirrored around pi (3217). For example,
					// partial 1608 becomes 4826.
					radians = dy < 0 ? 3217 + (3217 - partial) : partial;
				}
				// Converts to degrees. For example, 804 * 180 / 314 = 460, times 100 is 46000, and
				// >> 10 gives 44. 1608 gives 89 and 4826 gives 270.
				int angle = radians * 180 / 314 * 100 >> 10;
				int absY = dy;
				int absX = dx;
				if (dx < 0) {
					absX = -absX;
				}
				if (absY < 0) {
					absY = -absY;
				}
				int minAxis;
				int maxAxis;
				if (absX < absY) {
					minAxis = absX;
					maxAxis = absY;
				} else {
					minAxis = absY;
					maxAxis = absX;
				}
				// approximate vector length in 1/1024 units
				int length = maxAxis * 1007 + minAxis * 441;
				if (maxAxis < minAxis << 4) {
					length -= maxAxis * 40;
				}
				if (length + 512 >> 10 > 30) {
					// clamp the knob to a radius of 30 pixels
					this.joyVector[0] = 30 * sinFixed(angle + 90);
					this.joyVector[1] = 30 * sinFixed(angle);
					this.touchX = (this.joyVector[0] >> 10) + this.touchStartX;
					this.touchY = this.touchStartY - (this.joyVector[1] >> 10);
				}
				// Each drag releases everything, then presses one direction by quadrant. An exact
				// 45-degree drag (angle 44) still counts as right.
				for (int i = 0; i < Main.keysHeld.length; ++i) {
					Main.keysHeld[i] = false;
				}
				if (angle >= 0 && angle < 45 || angle > 315) {
					this.keyPressed(Canvas.KEY_NUM6);
				} else if (angle >= 45 && angle < 135) {
					this.keyPressed(Canvas.KEY_NUM2);
				} else if (angle >= 135 && angle < 225) {
					this.keyPressed(Canvas.KEY_NUM4);
				} else if (angle >= 225 && angle < 315) {
					this.keyPressed(Canvas.KEY_NUM8);
				}
			}
			return;
		} else if (touchHeld) {
			// Outside play, drags in these menu states or in an open dialog scroll both the list
			// and the dialog by the finger's movement. The dialog is kept within -scrollMax to 0.
			if (GameScreen.currentState == 2 || GameScreen.currentState == 3 || GameScreen.currentState == 10 || GameScreen.currentState == 11 || Dialog.isOpen()) {
				GameScreen.listScroll -= lastTouchY - y;
					Dialog.scrollY -= lastTouchY - y;
					if (Dialog.scrollY > 0) {
						Dialog.scrollY = 0;
					}
					if (Dialog.scrollY < -Dialog.scrollMax) {
						Dialog.scrollY = -Dialog.scrollMax;
					}
				// Stays true for the rest of the touch once any drag has moved vertically.
				// pointerPressed clears it.
				touchScrolled |= y != lastTouchY;
				lastTouchY = y;
			}
		}
	}

	/**
	 * Returns an index into Main.keysHeld, or -1 when the key is not used. Number keys are checked
	 * before getGameAction, so 2, 4, 6, 8 and 5 always give directions and fire, whatever the
	 * device's mapping.
	 */
	private int keyToAction(int keyCode) {
		if (keyCode == -6) {
			return Main.keySoftLeft;
		}
		if (keyCode == -7) {
			return Main.keySoftRight;
		}
		if (keyCode == Canvas.KEY_NUM6) {
			return Main.keyRight;
		}
		if (keyCode == Canvas.KEY_NUM2) {
			return Main.keyUp;
		}
		if (keyCode == Canvas.KEY_NUM4) {
			return Main.keyLeft;
		}
		if (keyCode == Canvas.KEY_NUM8) {
			return Main.keyDown;
		}
		if (keyCode == Canvas.KEY_NUM5) {
			return Main.keyFire;
		}
		int action = this.getGameAction(keyCode);
		if (action == Canvas.UP) {
			return Main.keyUp;
		}
		if (action == Canvas.LEFT) {
			return Main.keyLeft;
		}
		if (action == Canvas.RIGHT) {
			return Main.keyRight;
		}
		if (action == Canvas.DOWN) {
			return Main.keyDown;
		}
		if (action == Canvas.FIRE) {
			return Main.keyFire;
		}
		// Other codes that some devices use for their soft keys fall back to the two soft-key
		// actions.
		if (keyCode == -6 || keyCode == -21 || keyCode == -1 || keyCode == 21 || keyCode == 57345) {
			return Main.keySoftLeft;
		}
		if (keyCode == -7 || keyCode == -22 || keyCode == -4 || keyCode == 22 || keyCode == 57346) {
			return Main.keySoftRight;
		}
		if (keyCode == -202 || keyCode == -21) {
			return Main.keySoftLeft;
		}
		if (keyCode == -203 || keyCode == -22) {
			return Main.keySoftRight;
		}
		return -1;
	}

	public final void keyReleased(int keyCode) {
		int action;
		if (this.inputReady && (action = this.keyToAction(keyCode)) >= 0) {
			Main.keysHeld[action] = false;
		}
	}

	public final void keyPressed(int keyCode) {
		int action;
		// The press count rises even for keys that are ignored or unmapped.
		Main.keyPressCount++;
		if (this.inputReady && (action = this.keyToAction(keyCode)) >= 0) {
			Main.keysHeld[action] = true;
			Main.keysHit[action] = true;
			// keysHeld stays set until keyReleased. keysHit is set here only, so it records that a
			// press happened.
			Main.onKeyPressed(action);
		}
	}

	private void drawLoadingBar(Graphics graphics, boolean fullScreen) {
		// The text and the bar are placed around the middle of the screen, with the bar 29 to 32
		// pixels below baseY.
		int baseY = (Main.height >> 1) - 20;
		if (this.loadingTextPending || busy) {
			String text = Localizer.translate("LoadingString");
			if (text == null) {
				return;
			}
			int i = 0;
			while (text.charAt(i) != ' ') {
				++i;
			}
			this.loadingText = text.substring(0, i);
			text.substring(i + 1, text.length());
			if (fullScreen) {
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, Main.width, Main.height);
			}
			if (!fullScreen) {
				// In the overlay version the text is moved 25 pixels lower, so it does not cover
				// the state drawn behind it.
				graphics.setColor(0);
				baseY += 25;
				Localizer.drawWrapped(this.loadingText, 0, (baseY - Localizer.lineHeight >> 1) - 1, Main.width, Main.height, 1, graphics);
			}
			if (!this.loadingHighlight && fullScreen) {
				graphics.setColor(0);
			} else {
				graphics.setColor(0xFFFFFF);
			}
			Localizer.drawWrapped(this.loadingText, 0, (baseY - Localizer.lineHeight >> 1) - 1, Main.width, Main.height, 1, graphics);
			this.loadingTextPending = false;
		}
		// While busy, only the text is drawn and there is no progress bar.
		if (busy) {
			return;
		}
		int barWidth = 0;
		int step = 0;
		if (SpriteBank.currentGroup > 0) {
			// 17920 is 70 << 8, so the bar is 70 * (loadCount - 1) / currentGroup pixels wide.
			// Example: currentGroup 2, loadCount 2 gives step 8960 and a width of 35. A loadCount
			// past currentGroup shows the full 70.
			step = 17920 / SpriteBank.currentGroup;
		}
		if (SpriteBank.loadCount > 0 && SpriteBank.loadCount <= SpriteBank.currentGroup) {
			barWidth = step * (SpriteBank.loadCount - 1) >> 8;
		} else if (SpriteBank.loadCount > SpriteBank.currentGroup) {
			barWidth = 70;
		}
		if (!this.loadingHighlight) {
			graphics.setColor(0xE0E0E0);
		} else {
			graphics.setColor(0x202020);
		}
		graphics.fillRect(Main.width - 76 >> 1, baseY + 19 + 10, 76, 13);
		if (!this.loadingHighlight) {
			graphics.setColor(4210752);
		} else {
			graphics.setColor(0xC0C0C0);
		}
		graphics.drawRect(Main.width - 74 >> 1, baseY + 20 + 10, 73, 10);
		if (!this.loadingHighlight) {
			graphics.setColor(3158176);
		} else {
			graphics.setColor(8868908);
		}
		graphics.fillRect(Main.width - 70 >> 1, baseY + 22 + 10, barWidth, 7);
	}

	/**
	 * With a dialog open, this only stops the player. Otherwise it flags the screen switch, which
	 * updateState and showNotify both check, and opens menu state 5.
	 */
	public static void pauseGame(boolean unused) {
		Player player;
		if (Dialog.isOpen()) {
			if ((player = Main.getPlayer()) != null) {
				player.stop();
			}
			return;
		}
		if (instance != null) {
			screenSwitched = true;
			if (instance.menu != null) {
				instance.menu.setState(5);
			}
			Main.notifyMenu();
		}
	}

	public static void showLevelComplete(boolean unused) {
		if (instance != null) {
			instance.menu.setState(7);
			Main.notifyMenu();
		}
	}

	public static void showLevelStart(boolean unused) {
		if (instance != null) {
			instance.menu.setState(8);
			Main.notifyMenu();
		}
	}

	/**
	 * When RecordStore2.load fails, it seeds 10 translated default names, the default scores and
	 * the settings, using the current language as the default. It commits, then always reads
	 * everything back through loadRecords.
	 */
	public final void initStorage() {
		busy = true;
		this.repaint();
		if (!RecordStore2.load()) {
			this.settingDefaults[2] = Localizer.languageIndex;
			// Only the 10 default names are filled, which relies on recordCount being 10.
			for (int i = 0; i < 10; ++i) {
				defaultNames[i] = Localizer.translate("Highscore" + (i + 1));
			}
			for (int i = 0; i < recordCount; ++i) {
				RecordStore2.putString("high" + i, defaultNames[i]);
				RecordStore2.putInt("highi" + i, defaultScores[i]);
			}
			for (int i = 0; i < this.settingKeys.length; ++i) {
				RecordStore2.putInt(this.settingKeys[i], this.settingDefaults[i]);
			}
			RecordStore2.commit();
		}
		this.loadRecords();
		if (needsImages) {
			try {
				this.logoImage = Image.createImage(ResourceLoader.TagUtil.slashPrefix("/gflogochico.png"));
				this.cnLogo = Image.createImage(ResourceLoader.TagUtil.slashPrefix("/cn.png"));
				this.titleImage = Image.createImage(ResourceLoader.TagUtil.slashPrefix("/titlebig.png"));
				needsImages = false;
			} catch (Exception ex) {}
		}
		busy = false;
	}

	/**
	 * Keys are "high" plus the index for names and "highi" plus the index for scores. Any nonzero
	 * vibra or sound value turns that option on.
	 */
	private void loadRecords() {
		busy = true;
		this.repaint();
		for (int i = 0; i < recordCount; ++i) {
			this.highscoreNames[i] = RecordStore2.getString("high" + i);
			this.highscoreScores[i] = RecordStore2.getInt("highi" + i);
		}
		for (int i = 0; i < this.settingKeys.length; ++i) {
			this.settingValues[i] = RecordStore2.getInt(this.settingKeys[i]);
		}
		if (this.settingValues[0] == 0) {
			vibraOn = false;
		} else {
			vibraOn = true;
		}
		if (this.settingValues[1] == 0) {
			soundOn = false;
		} else {
			soundOn = true;
		}
		Localizer.languageIndex = this.settingValues[2];
		GameScreen.continueLevel = this.settingValues[3];
		busy = false;
	}

	/**
	 * Writes the whole table and all four settings, then commits them together.
	 */
	public final void saveRecords() {
		busy = true;
		this.repaint();
		for (int i = 0; i < recordCount; ++i) {
			RecordStore2.putString("high" + i, this.highscoreNames[i]);
			RecordStore2.putInt("highi" + i, this.highscoreScores[i]);
		}
		if (vibraOn) {
			this.settingValues[0] = 1;
		} else {
			this.settingValues[0] = 0;
		}
		if (soundOn) {
			this.settingValues[1] = 1;
		} else {
			this.settingValues[1] = 0;
		}
		this.settingValues[2] = Localizer.languageIndex;
		this.settingValues[3] = GameScreen.continueLevel;
		for (int i = 0; i < this.settingKeys.length; ++i) {
			RecordStore2.putInt(this.settingKeys[i], this.settingValues[i]);
		}
		RecordStore2.commit();
		busy = false;
	}

	/**
	 * Only a score strictly above an entry counts, so tying the lowest score does not qualify.
	 */
	private boolean hasHighscore() {
		for (int i = 0; i < recordCount; ++i) {
			if (score <= this.highscoreScores[i]) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Expects the table in descending order. It finds the first entry strictly below the score and
	 * shifts that entry and those after it down one place, so the last one drops out. Example:
	 * 3600 against {4000, 3500, ...} gives rank 2 and is stored at index 1.
	 */
	public static boolean insertHighscore(String name) {
		GameScreen2 self = instance;
		int rank = 0;
		for (int i = 0; i < self.highscoreScores.length; ++i) {
			if (score <= self.highscoreScores[i]) continue;
			rank = i + 1;
			newRecordIndex = i + 1;
			break;
		}
		if (rank > 0) {
			for (int i = instance.highscoreScores.length - 2; i >= rank - 1; --i) {
				instance.highscoreScores[i + 1] = instance.highscoreScores[i];
				instance.highscoreNames[i + 1] = instance.highscoreNames[i];
			}
			instance.highscoreScores[rank - 1] = score;
			instance.highscoreNames[rank - 1] = name;
			return true;
		}
		return false;
	}

	public static final void drawNumber(Graphics graphics, int x, int y, int value, int digits) {
		// Draws from the rightmost digit leftward. Digits above the requested count are dropped
		// and leading zeros are drawn. Example: 42 with 3 digits draws 2, 4 and 0, giving "042".
		GameScreen.digitsSprite.frame = 0;
		x += (digits - 1) * digitWidth;
		while (digits-- > 0) {
			int digit = value % 10;
			graphics.setClip(x, y, digitWidth, digitHeight);
			// The clip shows one cell, and shifting the strip left by digit * digitWidth puts the
			// wanted digit inside it.
			GameScreen.digitsSprite.setPosition(x - digit * digitWidth, y);
			GameScreen.digitsSprite.draw(graphics);
			if (digits > 0) {
				value /= 10;
				x -= digitWidth;
			}
		}
		graphics.setClip(0, 0, Main.width, Main.height);
	}

	public static final void drawDigit(Graphics graphics, int x, int y, int digit) {
		// digit must be 0 to 9, or the clip shows an empty or wrong part of the strip.
		graphics.setClip(x, y, digitWidth, digitHeight);
		GameScreen.digitsSprite.frame = 0;
		GameScreen.digitsSprite.setPosition(x - digit * digitWidth, y);
		GameScreen.digitsSprite.draw(graphics);
		graphics.setClip(0, 0, Main.width, Main.height);
	}

	public final void hideNotify() {
		if (soundOn) {
			Main.getPlayer().stop();
		}
		// Hiding the canvas during play pauses the game, except at the level start phase.
		if ((this.state == 2 || this.state == 1) && GameLevel.phase != GameLevel.phaseStart) {
			GameScreen2.pauseGame(true);
		}
	}

	public final void showNotify() {
		// Music resumes only in state 1 and not after a pause set screenSwitched. The flag is then
		// cleared for the next hide.
		if (soundOn && this.state == 1 && !screenSwitched) {
			Main.getPlayer().play(true, 0);
		}
		screenSwitched = false;
	}

	static {
		// Ten default scores in descending order, the order insertHighscore relies on. The names
		// stay empty until initStorage seeds them.
		defaultScores = new int[]{4000, 3500, 3000, 2500, 2000, 1500, 1000, 750, 500, 250};
		defaultNames = new String[]{"", "", "", "", "", "", "", "", "", ""};
	}

	/**
	 * Stays 0 until the constructor sets it to the length of defaultScores. Every highscore loop
	 * is bounded by it.
	 */
	public static int recordCount;
}
