import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen3
{
	public static GameScreen3 instance;

	private static GameCanvas2 engine;

	public static int frameDelta;
	// Timing (ms)
	public static int elapsedTotal;

	// Audio
	public static int musicId;

	private long lastTime = -1L;

	public static long holdTimeout = 1000L;
	public static int groundTop = GameEngine.gameAreaHeight - 128 - 40;
	// Stages that are followed by the bonus stage
	private static final int[] bonusStages = new int[] {
		4, 6, 12
	};
	// Stages that are followed by a story picture
	private static final int[] storyStages = new int[] {
		0, 1, 2, 3, 4, 5, 14
	};
	public static boolean sharePending = false;
	private static int storyIndex = 0;
	// Sprite sheet names indexed by actor type
	private static final String[] unitNames = new String[]
	{
		"HERO",
		"DRON", "DRON", "DRON",
		"ROBO",
		"ANDR", "ANDR", "ANDR", "ANDR",
		"KNGT", "KNGT", "KNGT", "KNGT",
		"SWAM", "ECHO", "HUMU", "VILG",
		"ALIE", "",
		"TRAP",
		"KEVI"
	};

	private final byte[] unitPalettes = new byte[]
	{
		0, 0, 1, 2, 0, 0, 1, 2, 3, 0, 1, 2, 3, 0, 0, 0, 0, 0,
		0, 0, 0
	};

	private static Image[] logoImages;
	private static Sprite2 guiSheet;

	private static Sprite2 gndSheet;

	private static Sprite2 faceSheet;

	public static Sprite2 esfxSheet;

	public static Sprite2[] unitSheets = new Sprite2[unitNames.length];

	public static int[][] stunHitParticles;
	public static int[][] throwLeftParticles;
	public static int[][] throwRightParticles;
	public static int[] bossDeathParticles;
	public static int[] bossDeathSparks;
	public static int[] fadeParticles;
	public static int[][] hitSparks;
	public static int[] shotRightParticles;
	public static int[] shotLeftParticles;
	public static int[] slamDustParticles;

	private Image backdrop = null;

	public static boolean doubleDamageOn = false;

	public static long doubleDamageStart = 0L;
	public static boolean invulnerableOn = false;
	public static long invulnerableStart = 0L;

	private static int bgW = GameEngine.gameAreaWidth;
	private static int bgH = GameEngine.eighthHeight;
	private static int bgPixels = bgW * bgH;
	// Loading step that binds the loaded sheets to the actors
	private static int spriteBindStep;

	private static int lastScreenId = (spriteBindStep = 267 + unitNames.length) + 1;
	public static int screenId;

	private int returnScreen = 0;
	private int pendingScreen = 0;

	private int lastScore = 0;

	// Bonus minigame
	private static Sprite2 enemySheet;
	private static int enemyCount = 0;
	private static int enemyMax = 0;
	private static int savedStage = 0;
	private static int bonusStage = 1;
	public static int itemsLeft = 0;
	private static int bonusResult = 0;
	private static int targetKind = 0;
	private static int[] wayX;
	private static int[] wayY;
	private static int[] spawnX;
	private static int[] spawnY;
	private static int[] driftX;
	private static int[] driftY;
	private static int[] enemyKind;
	private static int[] enemyHit;
	private static int killCount = 0;
	private static boolean needSpawn = true;
	private static int[] respawnTimers;
	private static int timeLeft;
	private static int bonusTime;
	public static int countdown;

	private static Image storyImage;

	private long storyShownAt = 0L;

	public static boolean running = false;

	private static final int panelW = GameEngine.gameAreaWidth;
	private static final int panelX = GameEngine.centerX - (panelW >> 1);
	private int menuTime = 0;
	private int menuPosFrom = 0;
	private int menuPos = 0;
	private int menuPosTo = 0;
	private int menuDrawY = 0;
	private int menuSel = 0;
	private int menuCount = 0;
	private int menuRowH = 0;
	private int[] menuTextIds = new int[4];
	private static boolean flashMenu = false;

	private static int dialogTime = 0;
	private static int dialogSlide = 0;
	private static int faceWidth = 0;

	private boolean faceOnRight;

	// Circles (x, y, radius, scale) of the screen transition
	private static final int[][] cloudSpots = {
		{(GameEngine.gameAreaWidth << 1) / 8, GameEngine.gameAreaHeight / 16, (GameEngine.gameAreaWidth << 1) / 8, 3},
		{GameEngine.gameAreaWidth * 6 / 8, GameEngine.gameAreaHeight / 8, (GameEngine.gameAreaWidth << 2) / 8, 1},
		{GameEngine.gameAreaWidth * 3 / 8, (GameEngine.gameAreaHeight << 1) / 8, (GameEngine.gameAreaWidth << 1) / 8, 3},
		{GameEngine.gameAreaWidth * 7 / 8, GameEngine.gameAreaHeight * 3 / 8, GameEngine.gameAreaWidth * 3 / 8, 2},
		{GameEngine.gameAreaWidth / 8, (GameEngine.gameAreaHeight << 2) / 8, GameEngine.gameAreaWidth * 3 / 8, 2},
		{(GameEngine.gameAreaWidth << 2) / 8, GameEngine.gameAreaHeight * 5 / 8, GameEngine.gameAreaWidth * 3 / 8, 2},
		{GameEngine.gameAreaWidth * 7 / 8, GameEngine.gameAreaHeight * 6 / 8, GameEngine.gameAreaWidth * 5 / 8, 1},
		{GameEngine.gameAreaWidth / 8, GameEngine.gameAreaHeight * 7 / 8, (GameEngine.gameAreaWidth << 2) / 8, 1},
		{GameEngine.gameAreaWidth * 5 / 8, GameEngine.gameAreaHeight * 7 / 8, GameEngine.gameAreaWidth * 3 / 8, 2}
	};

	public static boolean needsRedraw = false;

	private static int[] rainX;
	private static int[] rainY;
	private static int[] rainDx;
	private static int[] rainDy;
	private static int[] rainLife;
	private static int[] rainSplash;

	private static int partTimer;
	private static int flashTimer;
	private static int flashPhase;

	private static int bubbleW;
	private static int bubbleH;

	public static int alertTimer = 0;
	public static int notifyTimer = 0;
	private static int bubbleAnimTime = 0;

	public static int iconId;
	public static int iconFrame;

	public static int hintActorIndex;
	public static int offsetY;

	private static int loadStep = 0;
	private static int loadStepCount = 0;

	public static boolean hudOn = false;
	private static int hudTimer;
	public static int hudType;
	private static int hudFrame;
	public static int selectorFrame;
	public static int selectorTime;
	private static int eventFrame = 0;
	private static int eventTime;
	public static int hudX;

	private static int healthBarWidth;
	private static int healthBarFill;
	private static int rageBarWidth;
	private static int rageBarFill;
	private static Actor2[] units;
	private int unitCount;

	private static Image blackFade;

	private static int dialogTextW = GameEngine.gameAreaWidth - 2;
	private static int dialogBoxY = GameEngine.gameAreaHeight - 40;
	private static int dialogSlideMax = 24;

	private static byte[][] tileMap;
	public static int stageId;
	private static int tileset;
	private static String loadingText;
	private static int mapCols;
	private static int mapRows;

	public static int mapPixelW;
	private static short[] routeTiles;
	private static byte routeCount;
	private static int[][] routes;
	private static Actor2[] activeUnits;
	public static int maxThreat;
	private static int routeIdx;
	private static int[] routeArgs;
	private static int routeArgIdx;
	private static boolean routesDone;
	public static int camMin = 0;
	public static int camMax;
	public static boolean reversed = false;
	public static int shadowColor = 0;

	private static int[] dialogFaces = new int[16];
	private static String[] dialogLines = new String[16];
	private static int dialogLineCount = 0;
	private static int dialogLineIndex = 0;

	public static int cameraX;
	private static int camSpring;
	private static int camAcc;
	private static int camTarget;
	private static boolean cameraSnapped;
	private static Actor2 cameraUnit;
	private static byte[][] spriteData;
	private static String[] spriteNames = new String[24];
	private static byte[] spriteVariants = new byte[24];
	private static short spriteCount;

	private int tileOffset;
	private int tileStart;

	private static int touchTime;
	private static boolean touchDown;

	public static final GameScreen3 create(GameCanvas2 canvas)
	{
		instance = new GameScreen3();
		engine = canvas;
		Actor2.loadBehaviour();
		return instance;
	}

	private static void unloadLevel()
	{
		if (Actor2.actors != null)
		{
			for (int index = 0; index < Actor2.actors.length; index++)
			{
				if (Actor2.actors[index] != null)
				{
					Actor2.actors[index].clear();
				}

				if (Actor2.spawnPool.length > index && Actor2.spawnPool[index] != null)
				{
					Actor2.spawnPool[index].clear();
				}

				if (Actor2.summons.length > index && Actor2.summons[index] != null)
				{
					Actor2.summons[index].clear();
				}

				if (Actor2.obstacles.length > index && Actor2.obstacles[index] != null)
				{
					Actor2.obstacles[index].clear();
				}

				if (Actor2.hazards != null && Actor2.hazards.length > index && Actor2.hazards[index] != null)
				{
					Actor2.hazards[index].clear();
				}
			}
		}

		if (Actor2.focusActor != null)
		{
			Actor2.focusActor.clear();
			Actor2.focusActor = null;
		}

		GameEngine.clearArray(Actor2.actors);
		Actor2.actors = null;
		GameEngine.clearArray(Actor2.spawnPool);
		Actor2.spawnPool = null;
		GameEngine.clearArray(Actor2.summons);
		Actor2.summons = null;
		GameEngine.clearArray(Actor2.obstacles);
		Actor2.obstacles = null;
		GameEngine.clearArray(Actor2.hazards);
		Actor2.hazards = null;
		GameEngine.clearArray(unitSheets);
		Actor2.particleCount = 0;
		GameEngine.clearArray(activeUnits);
		activeUnits = null;
		GameEngine.clearArray(routes);
		routes = null;
		routeTiles = null;
		GameEngine.clearArray(units);
		units = null;
		clearSpriteCache();
		GameEngine.clearArray(tileMap);
		tileMap = null;
		GameEngine.cancelSound();
		hudOn = false;
		instance.unitCount = 0;
		alertTimer = -1;
		notifyTimer = -1;
		gndSheet = null;
		running = false;
	}

	private static void exitGame()
	{
		GameEngine.playerStats[2] = Actor2.lives;
		unloadLevel();
		Actor2.maxHealth = null;
		Actor2.weights = null;

		if (Actor2.player != null)
		{
			Actor2.player.clear();
			Actor2.player = null;
		}

		GameEngine.clearArray(unitSheets);
		esfxSheet = null;
		guiSheet = null;
		gndSheet = null;
		faceSheet = null;
		instance = null;
		blackFade = null;
		rainX = null;
		rainY = null;
		rainDx = null;
		rainDy = null;
		rainLife = null;
		rainSplash = null;
		GameEngine.clearArray(logoImages);
		logoImages = null;
		engine.setState(32);

		GameEngine.profile = new Label("");

		if (GameEngine.replayMode == 0)
		{
			GameCanvas2.menuScreen.enterState(!GameEngine.playerName.equals("Player 1") && !GameEngine.playerName.equals("Player 2") && !GameEngine.playerName.equals("Player 3") ? 8 : 6);
		}

		running = false;
		storyIndex = 0;
	}

	private GameScreen3()
	{
		GameCanvas2.pressedKeys = 0;
		camAcc = 1;

		try
		{
			InputStream stream;
			stunHitParticles = GameEngine.readIntMatrix(stream = GameCanvas2.instance.getClass().getResourceAsStream("/partic.dat"));
			throwLeftParticles = GameEngine.readIntMatrix(stream);
			throwRightParticles = GameEngine.readIntMatrix(stream);
			bossDeathParticles = GameEngine.readIntArray(stream);
			bossDeathSparks = GameEngine.readIntArray(stream);
			fadeParticles = GameEngine.readIntArray(stream);
			hitSparks = GameEngine.readIntMatrix(stream);
			shotRightParticles = GameEngine.readIntArray(stream);
			shotLeftParticles = GameEngine.readIntArray(stream);
			slamDustParticles = GameEngine.readIntArray(stream);
			stream.close();
		}
		catch (IOException e)
		{
		}

		GameEngine.setFontIndex(0);
		menuRowH = GameEngine.fontLineHeight + GameCanvas2.menuHeight;
		GameEngine.setFontIndex(GameEngine.fontIndexSmall);
		menuRowH += (GameEngine.fontLineHeight << 2) + (GameEngine.fontLineHeight >> 1);
		int height = GameCanvas2.menuHeight;
		menuPosFrom = height;
		menuPosTo = height;
		menuPos = height;
		initUnits();
		GameCanvas2.borderTime = 0;
		GameCanvas2.borderFrame = 0;

		if (GameEngine.playerStats[1] < 0)
		{
			routeArgs = new int[1];
			routeArgIdx = 0;
			routeArgs[routeArgIdx] = 0;
			setScreen(300);
			return;
		}

		setScreen(256);
	}

	public final void openMenu()
	{
		if (screenId == 0 || running && (screenId <= 32 || screenId >= 43) && (screenId <= 64 || screenId >= 72))
		{
			setScreen(34);
		}
	}

	public final void setScreen(int newScreen)
	{
		if (newScreen == 0)
		{
			pendingScreen = 0;
			if ((screenId < 64 || screenId > 72) && (screenId < 1000 || screenId > 2950) && (screenId < 16 || screenId > 22))
			{
				GameEngine.cancelSound();
				GameEngine.requestSound(musicId, true);
			}

			GameCanvas2.loadScreen = null;
			Actor2.player.setState(1);
			cameraUnit = Actor2.player;
			cameraSnapped = false;
			updateCamera();
		}
		else if (newScreen > 32 && newScreen < 43)
		{
			menuTime = 0;
			switch (newScreen)
			{
				case 34:
					menuPosTo = menuRowH;
					returnScreen = screenId;
					pendingScreen = screenId;
					break;

				case 42:
					Actor2.player.health = Actor2.maxHealth[0];
					break;

				default:
					break;
			}

			menuPosFrom = menuPos;
		}
		else if (newScreen > 64 && newScreen < 72)
		{
			switch (newScreen)
			{
				case 65:
					menuCount = 4;
					menuTextIds[0] = 19;
					menuTextIds[1] = 118;
					menuTextIds[2] = 88;
					menuTextIds[3] = 78;
					break;

				case 66:
					menuCount = 1;
					menuTextIds[0] = GameEngine.soundOn ? 134 : 133;
					break;

				case 68:
					menuTextIds[0] = 89;
					menuTextIds[1] = 90;
					menuCount = 2;
					break;

				case 69:
					menuCount = 2;
					menuTextIds[0] = 112;
					menuTextIds[1] = 158;
					break;

				default:
					break;
			}

			needsRedraw = true;
			menuSel = 0;
		}
		else if (newScreen == 5000)
		{
			needsRedraw = true;
		}
		else if (newScreen > 16 && newScreen < 22)
		{
			switch (newScreen)
			{
				case 17:
					returnScreen = screenId;
					dialogSlide = 0;
					needsRedraw = true;
					break;

				case 19:
					GameEngine.textAnimName = dialogLines[dialogLineIndex];
					GameEngine.speedLevel = 3;
					break;

				default:
					dialogSlide = 0;
					break;
			}

			dialogTime = 0;
		}
		else if (newScreen == 256)
		{
			if (instance != null)
			{
				if (GameEngine.playerStats[1] == 14)
				{
					GameEngine.playerStats[1] = savedStage;
					GameEngine.playerStats[1]++;
					GameEngine.playerStats[2] = Actor2.lives;
					GameEngine.saveGame();
					GameEngine.playerStats[1] = 14;
				}
				else
				{
					GameEngine.saveGame();
				}
			}

			needsRedraw = true;
			loadingText = GameEngine.getText(105);
		}
		else if (newScreen == 350)
		{
			GameEngine.cancelSound();
			GameCanvas2.loadScreen = new Sprite2("LOAD");
		}
		else if (newScreen == 353)
		{
			GameEngine.requestSound(1, true);
		}
		else if (newScreen == 300)
		{
			if (routeArgs != null && routeArgs[routeArgIdx] == 4)
			{
				GameEngine.cancelSound();
			}

			GameCanvas2.loadScreen = new Sprite2("LOAD");
		}
		else if (newScreen == 305)
		{
			if (routeArgs != null && routeArgs[routeArgIdx] == 4)
			{
				GameEngine.requestSound(6, false);
			}
		}
		else if (newScreen == 1000)
		{
			returnScreen = screenId;
		}

		if (screenId != 0 && (screenId < 16 || screenId > 22))
		{
			GameCanvas2.pressedKeys = 0;
		}

		screenId = newScreen;
	}

	public final void update(int delta)
	{
		frameDelta = delta;
		elapsedTotal += delta;
		done:
		{
			if (screenId != 0 && (screenId < 16 || screenId > 22))
			{
				if (screenId >= 32 && screenId <= 43)
				{
					menuTime += frameDelta;

					if (screenId == 34)
					{
						if (menuPos == menuPosTo)
						{
							if (screenId == 34)
							{
								menuPos = menuRowH;
							}

							GameEngine.setFontIndex(0);
							menuDrawY = GameEngine.centerY - (menuPos >> 1) + GameCanvas2.menuHalfHeight + GameEngine.fontLineHeight;

							if (screenId == 34)
							{
								setScreen(65);
							}
						}
						else if (menuPosFrom < menuPosTo)
						{
							menuPos += menuTime >> 5;

							if (menuPos > menuPosTo)
							{
								menuPos = menuPosTo;
							}
						}
						else if (menuPosFrom > menuPosTo)
						{
							menuPos -= menuTime >> 5;

							if (menuPos < menuPosTo)
							{
								menuPos = menuPosTo;
							}
						}
					}
					else if (screenId == 39 || screenId == 40 || screenId == 42)
					{
						if (menuPos == GameCanvas2.menuHeight)
						{
							if (returnScreen == 0)
							{
								setScreen(0);
							}
							else if (returnScreen >= 16 && returnScreen <= 22)
							{
								pendingScreen = 0;
								setScreen(returnScreen);
							}
							else
							{
								setScreen(353);
							}
						}
						else
						{
							menuPos -= menuTime >> 5;

							if (menuPos < GameCanvas2.menuHeight)
							{
								menuPos = GameCanvas2.menuHeight;
							}
						}
					}
				}
				else if (screenId >= 64 && screenId <= 72)
				{
					if (screenId == 70 || screenId == 71)
					{
						GameEngine.updateScrollInput(GameCanvas2.frameDelta);
					}

					if (GameCanvas2.pressedKeys != 0)
					{
						int nextScreen = screenId;

						if (GameCanvas2.isPressed(2048))
						{
							menuSel--;

							if (menuSel < 0)
							{
								menuSel = menuCount - 1;
							}
						}
						else if (GameCanvas2.isPressed(4096))
						{
							menuSel++;

							if (menuSel >= menuCount)
							{
								menuSel = 0;
							}
						}
						else if (!GameCanvas2.isPressed(65536) && !GameCanvas2.isPressed(32768))
						{
							if (GameCanvas2.isPressed(131072))
							{
								switch (screenId)
								{
									case 65:
										nextScreen = 39;
										break;

									case 66:
									case 67:
									case 68:
									case 69:
										nextScreen = 65;
										GameEngine.setFontIndex(0);
										menuPos = GameEngine.fontLineHeight + GameCanvas2.menuHeight;
										GameEngine.setFontIndex(GameEngine.fontIndexSmall);
										menuPos += (GameEngine.fontLineHeight << 2) + (GameEngine.fontLineHeight >> 1);
										break;

									case 70:
									case 71:
										if (pendingScreen >= 16 && pendingScreen <= 22)
										{
											GameEngine.textAnimName = dialogLines[dialogLineIndex];
											updateDialog();
										}

										nextScreen = 68;
										break;

									default:
										break;
								}
							}
						}
						else
						{
							switch (screenId)
							{
								case 65:
									switch (menuSel)
									{
										case 0:
											nextScreen = 39;
											break;

										case 1:
											nextScreen = 66;
											GameEngine.setFontIndex(0);
											menuPos = GameEngine.fontLineHeight + GameCanvas2.menuHeight;
											GameEngine.setFontIndex(GameEngine.fontIndexSmall);
											menuPos += (GameEngine.fontLineHeight << 1) + (GameEngine.fontLineHeight >> 1);
											break;

										case 2:
											nextScreen = 68;
											GameEngine.setFontIndex(0);
											menuPos = GameEngine.fontLineHeight + GameCanvas2.menuHeight;
											GameEngine.setFontIndex(GameEngine.fontIndexSmall);
											menuPos += (GameEngine.fontLineHeight << 1) + (GameEngine.fontLineHeight >> 1);
											break;

										case 3:
											nextScreen = 69;
											GameEngine.setFontIndex(0);
											menuPos = GameEngine.fontLineHeight + GameCanvas2.menuHeight;
											GameEngine.setFontIndex(GameEngine.fontIndexSmall);
											menuPos += (GameEngine.fontLineHeight << 1) + (GameEngine.fontLineHeight >> 1);
											break;

										case 7:
											nextScreen = 67;
											GameEngine.setFontIndex(0);
											menuPos = GameEngine.fontLineHeight + GameCanvas2.menuHeight;
											GameEngine.setFontIndex(GameEngine.fontIndexSmall);
											menuPos += (GameEngine.fontLineHeight << 2) + (GameEngine.fontLineHeight >> 1);
											break;

										default:
											break;
									}

									break;

								case 66:
									switch (menuSel)
									{
										case 0:
											GameEngine.soundOn = !GameEngine.soundOn;
											GameEngine.writeSaveData(true);
											menuTextIds[0] = GameEngine.soundOn ? 134 : 133;

											if (GameEngine.soundOn)
											{
												GameEngine.requestSound(musicId, true);
												break;
											}

											GameEngine.cancelSound();
											break;

										case 1:
											if (GameEngine.vibrationOn)
											{
												GameEngine.vibrationOn = false;
												GameEngine.writeSaveData(true);
												menuTextIds[1] = 150;
												break;
											}

											GameEngine.vibrationOn = true;
											GameEngine.writeSaveData(true);
											menuTextIds[1] = 151;
											break;

										default:
											break;
									}

									break;

								case 68:
									GameEngine.scrollPaused = false;

									switch (menuSel)
									{
										case 0:
											GameEngine.textAnimName = GameEngine.getText(91);
											GameEngine.timeAccum = -menuPos + (GameEngine.fontLineHeight << 1) << 10;
											GameEngine.speedLevel = 3;
											nextScreen = 70;
											GameEngine.setFontIndex(0);
											menuPos = GameEngine.fontLineHeight + GameCanvas2.menuHeight;
											GameEngine.setFontIndex(GameEngine.fontIndexSmall);
											menuPos += (GameEngine.fontLineHeight << 2) + (GameEngine.fontLineHeight >> 1);
											break;

										case 1:
											GameEngine.textAnimName = GameEngine.getText(92);
											GameEngine.timeAccum = -menuPos + (GameEngine.fontLineHeight << 1) << 10;
											GameEngine.speedLevel = 3;
											nextScreen = 71;
											GameEngine.setFontIndex(0);
											menuPos = GameEngine.fontLineHeight + GameCanvas2.menuHeight;
											GameEngine.setFontIndex(GameEngine.fontIndexSmall);
											menuPos += (GameEngine.fontLineHeight << 2) + (GameEngine.fontLineHeight >> 1);
											break;

										default:
											break;
									}

									break;

								case 69:
									if (menuSel == 0)
									{
										nextScreen = 65;
										GameEngine.setFontIndex(0);
										menuPos = GameEngine.fontLineHeight + GameCanvas2.menuHeight;
										GameEngine.setFontIndex(GameEngine.fontIndexSmall);
										menuPos += (GameEngine.fontLineHeight << 2) + (GameEngine.fontLineHeight >> 1);
										break;
									}

									if (menuSel == 1)
									{
										if (GameEngine.playerStats[1] == 14)
										{
											GameEngine.playerStats[1] = savedStage;
											GameEngine.playerStats[1]++;
										}

										GameEngine.saveGame();
										GameCanvas2.pressedKeys = 0;
										exitGame();
										LevelMapScreen.skipIntro = false;
									}

									break;

								case 70:
								case 71:
									flashMenu = true;
									break;

								default:
									break;
							}
						}

						if (screenId != nextScreen)
						{
							setScreen(nextScreen);
						}

						if (screenId != 70 && screenId != 71)
						{
							GameCanvas2.pressedKeys = 0;
						}

						GameEngine.setFontIndex(0);
						menuDrawY = GameEngine.centerY - (menuPos >> 1) + GameCanvas2.menuHalfHeight + GameEngine.fontLineHeight;
					}

					if (flashMenu)
					{
						GameEngine.updateScrollInput(GameCanvas2.frameDelta);
					}
				}
				else if (screenId == 19000)
				{
					if (GameCanvas2.isPressed(32768) || GameCanvas2.isPressed(65536))
					{
						exitGame();
					}
				}
				else if (screenId >= 1000 && screenId <= 2950)
				{
					switch (screenId)
					{
						case 1000:
							setScreen(1003);
							System.gc();
							break;

						case 1001:
							for (int index = 0; index < Actor2.spawnPool.length; index++)
							{
								if (Actor2.spawnPool[index].sprites == Actor2.player.sprites)
								{
									Actor2.spawnPool[index].sprites = null;
									Actor2.spawnPool[index].alive = false;
								}
							}

							Actor2.player.sprites = null;
							unitSheets[0] = null;
							Actor2.actors[0].sprites = null;
							System.gc();
							setScreen(1002);
							break;

						case 1002:
							setHeroSprite();

							if (Actor2.mode != 0)
							{
								setScreen(2950);
							}
							else
							{
								setScreen(20003);
							}

							System.gc();
							break;

						case 2950:
							if (returnScreen == 0)
							{
								setScreen(0);
							}
							else if (returnScreen >= 16 && returnScreen <= 22)
							{
								setScreen(returnScreen);
								Actor2.player.setState(1);
							}

							System.gc();

							if (Actor2.player.health <= 0)
							{
								Actor2.player.setState(56);
							}

							System.gc();
							break;

						default:
							break;
					}
				}
				else if (screenId >= 5000 && screenId <= 18000)
				{
					Actor2.player.timer += frameDelta;

					if (screenId != 15000 && screenId != 16000)
					{
						if (screenId >= 18000)
						{
							if (Actor2.player.frame == '\t')
							{
								itemsLeft = 0;
								bonusResult = 0;
								doubleDamageStart = 0L;
								invulnerableStart = 0L;
								invulnerableOn = false;
								doubleDamageOn = false;
								Actor2.lives = 3;
								setScreen(256);
								unloadLevel();
							}
							else
							{
								screenId = 19000;
							}
						}
					}
					else
					{
						if (GameCanvas2.consumeKeys(2048) || GameCanvas2.consumeKeys(4096))
						{
							if (screenId == 16000)
							{
								screenId = 15000;
							}
							else
							{
								screenId = 16000;
							}
						}

						if (GameCanvas2.consumeKeys(32768))
						{
							Actor2.player.setAnimation(screenId == 15000 ? 9 : 7);
							screenId = 17000;
						}
					}
				}
				else if (screenId >= 256 && screenId <= lastScreenId)
				{
					// Level loading, one step per frame
					int stage = GameEngine.playerStats[1] <= 13 ? GameEngine.playerStats[1] : GameEngine.playerStats[1] == 14 ? GameEngine.playerStats[1] : 13;

					if (screenId == 256)
					{
						loadStep = 0;
						loadStepCount = lastScreenId - 256;

						for (int index = 0; index < spriteNames.length; index++)
						{
							spriteNames[index] = null;
						}

						spriteCount = 0;
					}
					else if (screenId == 257)
					{
						routeCount = 0;
						GameEngine.clearArray(routes);
						routes = null;

						if (activeUnits != null)
						{
							GameEngine.clearArray(activeUnits);
						}
						else
						{
							activeUnits = new Actor2[6];
						}

						maxThreat = 0;
						routeIdx = -1;
						createBackdrop();
						createDialogBox();
					}
					else if (screenId == 258)
					{
						if (GameEngine.playerStats[1] == 3)
						{
							reversed = true;
						}
						else
						{
							reversed = false;
						}

						itemsLeft = 0;
						bonusResult = 0;
						doubleDamageStart = 0L;
						invulnerableStart = 0L;
						invulnerableOn = false;
						doubleDamageOn = false;
						Actor2.loadTables();

						if (stage == 14)
						{
							countdown = 15000;
						}

						loadMap(stage);

						if (stage < 3)
						{
							GameEngine.playerStats[3] = 3;
						}
						else if (GameEngine.playerStats[1] >= 3 && GameEngine.playerStats[1] <= 5)
						{
							GameEngine.playerStats[3] = 0;
						}

						camMin = 0;
						camMax = mapPixelW;

						if (reversed)
						{
							if (Actor2.player != null)
							{
								Actor2.player.facing = '\u0001';
							}
						}
						else if (Actor2.player != null)
						{
							Actor2.player.facing = '\0';
						}
					}
					else if (screenId == 259)
					{
						Actor2.resetLevel();
					}
					else if (screenId == 260)
					{
						gndSheet = null;
						queueSprite("GND" + (tileset / 2 + 1), tileset & 1);

						if (guiSheet == null)
						{
							queueSprite("GUI0", 0);
						}

						if (esfxSheet == null)
						{
							queueSprite("ESFX", 0);
						}

						if (faceSheet == null)
						{
							queueSprite("FACE", 0);
						}

						for (int index = 0; index < Actor2.actors.length; index++)
						{
							byte type;

							if ((type = Actor2.actors[index].type) != 35 && type != 37 && type != 38)
							{
								if (type >= 19 && type <= 23 || type == 18 || type == 36)
								{
									queueSprite("TRAP", 0);
								}
								else
								{
									if (unitSheets[type] == null)
									{
										queueSprite(unitNames[type], unitPalettes[type]);
									}

									if (type > 0 && ((type & 3) == 0 || type == 16))
									{
										byte summonType = Actor2.summonTypeOf(type);
										queueSprite(unitNames[summonType], unitPalettes[summonType]);
									}
								}
							}
						}

						loadQueuedSprites();
					}
					else if (screenId == 261)
					{
						if (guiSheet == null)
						{
							guiSheet = createSprite("GUI0", 0);
						}

						rageBarWidth = (healthBarWidth = guiSheet.frameWidths[4] - guiSheet.frameWidths[5] + 1 << 10) - (healthBarWidth << 3) / 23 >> 10;
					}
					else if (screenId == 262 && gndSheet == null)
					{
						gndSheet = createSprite("GND" + (tileset / 2 + 1), tileset & 1);
					}
					else if (screenId != 263)
					{
						if (screenId == 264)
						{
							if (logoImages == null && GameEngine.playerStats[3] > 0)
							{
								logoImages = new Image[3];
							}

							for (int index = 0; index < GameEngine.playerStats[3]; index++)
							{
								if (logoImages[index] == null)
								{
									logoImages[index] = GameEngine.loadImageResource("LOG" + index, 0);
								}
							}
						}
						else if (screenId == 265)
						{
							if (faceSheet == null)
							{
								faceSheet = createSprite("FACE", 0);
							}
						}
						else if (screenId == 266)
						{
							if (esfxSheet == null)
							{
								esfxSheet = createSprite("ESFX", 0);
							}

							for (int index = 0; index < 32; index++)
							{
								GameEngine.prepareSound(index);
							}
						}
						else if (screenId >= 267 && screenId < spriteBindStep)
						{
							int type;

							if ((type = screenId - 267) != 35 && type != 37 && type != 38 && type != 36 && unitSheets[type] == null)
							{
								unitSheets[type] = createSprite(unitNames[type], unitPalettes[type]);
							}
						}
						else if (screenId == spriteBindStep)
						{
							if (stage != 0 && stage != 1 && stage != 2 && stage != 3)
							{
								rainX = null;
							}
							else
							{
								initRain();
							}

							Sprite2 breakingBarrelSheet = null;
							Sprite2 explodingBarrelSheet = null;
							int index = Actor2.actors.length;

							while (--index >= 0)
							{
								if (Actor2.actors[index].type == 35)
								{
									Actor2.actors[index].sprites = guiSheet;
									continue;
								}

								if (Actor2.actors[index].type == 37)
								{
									if (breakingBarrelSheet == null)
									{
										breakingBarrelSheet = new Sprite2("BARR", 0);
									}

									Actor2.actors[index].sprites = breakingBarrelSheet;
									continue;
								}

								if (Actor2.actors[index].type == 38)
								{
									if (explodingBarrelSheet == null)
									{
										explodingBarrelSheet = new Sprite2("BARR", 1);
									}

									Actor2.actors[index].sprites = explodingBarrelSheet;
									continue;
								}

								Actor2.actors[index].sprites = unitSheets[Actor2.actors[index].type >= 19 && Actor2.actors[index].type <= 23 || Actor2.actors[index].type == 36
										? 19 : Actor2.actors[index].type];
								Actor2.actors[index].computeWidth();
							}

							GameEngine.setFontIndex(0);
							GameEngine.setFontIndex(GameEngine.fontIndexSmall);
						}
						else if (screenId == lastScreenId)
						{
							initUnits();
							clearSpriteCache();

							if (stage == 0 && GameEngine.playerName == null)
							{
								GameEngine.saveGame();
							}

							setScreen(0);
							running = true;

							if (reversed)
							{
								cameraX = cameraUnit.screenX - GameEngine.centerX;
							}

							break done;
						}
					}

					screenId++;
					loadStep++;
				}
				else if (screenId == 400)
				{
					endStage();
				}
				else if (screenId >= 350 && screenId <= 356)
				{
					updateMinigame();
				}
				else if (screenId >= 300 && screenId <= 306)
				{
					if (screenId == 300)
					{
						needsRedraw = true;
						loadingText = null;
						loadStep = 0;
						loadStepCount = 5;
						setScreen(301);
					}
					else if (screenId == 301)
					{
						if (storyImage == null && loadStep == 0)
						{
							storyImage = GameEngine.loadImageResource("BRI0", 0);
						}
						else if (faceSheet == null && loadStep == 1)
						{
							faceSheet = new Sprite2("FACE");
						}
						else if (backdrop == null && loadStep == 2)
						{
							createBackdrop();
						}
						else if (blackFade == null && loadStep == 3)
						{
							createDialogBox();
							storyShownAt = System.currentTimeMillis();
						}
						else if (loadStep == 4)
						{
							setScreen(305);
						}

						loadStep++;
					}
					else if (screenId >= 306)
					{
						storyImage = null;

						if (sharePending)
						{
							sharePending = false;
							setScreen(74);
						}
						else if (routeArgs != null)
						{
							if (GameEngine.playerStats[1] + 1 == 14)
							{
								GameEngine.musicOn = true;
								exitGame();
							}
							else if (routeArgs[routeArgIdx] == 4)
							{
								GameEngine.saveGame();
								endStage();
								exitGame();
							}
							else
							{
								setScreen(400);
							}
						}
						else if (GameEngine.playerStats[1] + 1 == 14)
						{
							GameEngine.musicOn = true;
							exitGame();
						}
						else
						{
							setScreen(400);
						}

						if (GameEngine.playerStats[1] == -1)
						{
							routeArgs = null;
						}
					}
				}
				else if (screenId == 74)
				{
					if (GameCanvas2.isPressed(131072))
					{
						if (GameEngine.playerStats[1] + 1 == 14)
						{
							GameEngine.musicOn = true;
							exitGame();
						}
						else
						{
							setScreen(400);
							GameEngine.saveGame();
						}
					}
					else if (GameCanvas2.isPressed(65536))
					{
						GameEngine.playerStats[5] = GameEngine.playerStats[1];
						GameEngine.playerStats[1] = 14;
						GameEngine.playerStats[4] = GameEngine.score;
						GameEngine.playerStats[2] = Actor2.lives;
						GameEngine.saveGame();
						GameCanvas2.pressedKeys = 0;
						exitGame();

						try
						{
							if (engine.midlet.platformRequest("http://m.facebook.com/sharer.php?u=http://www.studio.example/game.html"))
							{
								engine.exitApp();
							}
						}
						catch (Exception e)
						{
							engine.exitApp();
						}
					}
				}
			}
			else
			{
				if (running)
				{
					// Extra life every 5000 points
					if (lastScore != 0 && lastScore < 5000 * (lastScore / 5000 + 1) && GameEngine.score >= 5000 * (lastScore / 5000 + 1))
					{
						Actor2.lives++;
					}

					lastScore = GameEngine.score;

					if (doubleDamageStart != 0L && System.currentTimeMillis() - doubleDamageStart >= 10000L)
					{
						doubleDamageOn = false;
						doubleDamageStart = 0L;
					}

					if (invulnerableStart != 0L && System.currentTimeMillis() - invulnerableStart >= 5000L)
					{
						invulnerableOn = false;
						invulnerableStart = 0L;
					}

					int previousCameraX = cameraX;

					if (bonusResult != 370 && bonusResult != 371)
					{
						if (instance != null && touchDown && elapsedTotal - touchTime >= 800)
						{
							touchDown = false;
							Actor2.recordInput(6);
						}

						if (GameCanvas2.consumeKeys(65536))
						{
							if (Actor2.mode == 0)
							{
								selectorTime = 1;

								if (++Actor2.modeBase >= GameEngine.playerStats[3])
								{
									Actor2.modeBase = 0;
								}
							}
						}
						else if (GameCanvas2.consumeKeys(131072))
						{
							touchTime = 0;
							setScreen(34);
						}

						if (selectorTime > 0 && !isAnimationDone(selectorTime, guiSheet, 15 + Actor2.modeBase - 1))
						{
							selectorTime += GameCanvas2.frameDelta;
							selectorFrame = guiSheet.frameAt(15 + Actor2.modeBase, selectorTime);
						}

						if (hudOn)
						{
							hudTimer += GameCanvas2.frameDelta;
							hudFrame = guiSheet.frameAt(hudType, hudTimer);

							if (hudType == 19)
							{
								if (isAnimationDone(hudTimer, guiSheet, 19))
								{
									hudType = 20;
									hudTimer = 0;
								}
							}
							else if (hudType == 20 && hudTimer >= 4000)
							{
								hudOn = false;
							}
						}

						if (alertTimer >= 0)
						{
							alertTimer -= frameDelta;
						}

						if (notifyTimer >= 0)
						{
							notifyTimer -= frameDelta;
						}

						GameEngine.updateObjects(frameDelta, previousCameraX - cameraX << 10, 0);
						boolean stageEnded;

						if ((reversed ? routeIdx >= 0 : routeIdx < routeCount) && (Actor2.player.worldX >> 10) / 64 == routeTiles[routeIdx])
						{
							int current = routeIdx;

							if (reversed)
							{
								routeIdx--;
							}
							else
							{
								routeIdx++;
							}

							int kind;

							if ((kind = routes[current][0]) == 2)
							{
								setScreen(400);
								stageEnded = true;
							}
							else
							{
								if (kind == 1)
								{
									if (routes[current].length > 4)
									{
										showDialog(GameEngine.getText(22 + routes[current][4]));
									}

									if (reversed)
									{
										camMax = routes[current][2];
										camMin = routes[current][3];
									}
									else
									{
										camMin = routes[current][2];
										camMax = routes[current][3];
									}

									if (camMax - camMin < GameEngine.gameAreaWidth)
									{
										camMax = camMin + GameEngine.gameAreaWidth;
									}

									resetRouteState();

									for (int index = 0; index < Actor2.actors.length; index++)
									{
										Actor2 actor;

										if ((actor = Actor2.actors[index]) != null && actor.traits != null && actor.traits[0] == routes[current][1]
												&& actor.traits[2] <= GameEngine.playerStats[0])
										{
											if (actor.traits[1] >= 100)
											{
												actor.traits[1] = (byte) -(actor.traits[1] - 100);
											}

											if (!addUnit(actor))
											{
												System.out.println("MAS DE 6 UNIDADES");
											}

											if (actor.traits[1] >= 0)
											{
												actor.activate();
											}
										}
									}

									maxThreat = activeUnits[0].traits[1];
								}
								else if (kind == 3)
								{
									showDialog(GameEngine.getText(22 + routes[current][1]));
								}
								else if (kind == 5)
								{
									measureBubble();

									if (routes[current][1] < 0)
									{
										iconId = 36 + GameEngine.playerStats[3] - 1 + (-routes[current][1] - 1);
										iconFrame = 28;
									}
									else
									{
										iconId = 36 + routes[current][1] / 4;
										iconFrame = 24 + routes[current][1] % 4;

										if (iconId == 36 && iconFrame == 27)
										{
											iconFrame = 29;
										}
									}

									bubbleAnimTime = 0;
									hintActorIndex = -3;
									alertTimer = -1;
									notifyTimer = 5000;
								}

								stageEnded = false;
							}
						}
						else
						{
							stageEnded = false;
						}

						if (!stageEnded)
						{
							Actor2.updateActors();
							updateCamera();
							unitCount = 0;

							// Visible actors sorted by depth for drawing
							for (int index = 0; index < Actor2.actors.length; index++)
							{
								if (Actor2.actors[index].visible && Actor2.actors[index].alive)
								{
									Actor2 actor = Actor2.actors[index];

									if (unitCount > 0 && actor.worldY < units[unitCount - 1].worldY)
									{
										int slot = unitCount - 1;

										for (; slot >= 0 && actor.worldY < units[slot].worldY; actor = units[slot], slot--)
										{
											Actor2 other = units[slot];
											units[slot] = actor;
											units[slot + 1] = other;
										}
									}
									else
									{
										units[unitCount] = actor;
									}

									unitCount++;
								}
							}
						}

						int minHudX = GameEngine.centerX - guiSheet.pointsX[3][6][6] - (GameEngine.fontCharWidth >> 1) << 10;

						if (isAnimationDone(hudTimer, guiSheet, 3) && (hudX -= frameDelta << 9) <= minHudX)
						{
							hudX = minHudX;
						}

						healthBarFill = healthBarWidth / Actor2.maxHealth[0] * Actor2.player.health >> 10;

						if (GameEngine.playerStats[1] >= 3 && GameEngine.playerStats[1] <= 5)
						{
							rageBarFill = 0;
						}
						else
						{
							rageBarFill = rageBarWidth * Actor2.rage / 80 >> 10;
						}

						eventTime += GameCanvas2.frameDelta;
						eventFrame = guiSheet.frameAt(7, eventTime);
					}
					else if (GameCanvas2.consumeKeys(32768))
					{
						if (GameEngine.playerStats != null && GameEngine.playerStats[5] != -1)
						{
							savedStage = GameEngine.playerStats[5];
							GameEngine.playerStats[5] = -1;
						}

						GameEngine.playerStats[1] = savedStage;
						routeArgs = null;
						unloadLevel();
						nextStage();
						bonusResult = 0;
					}
				}

				if (screenId >= 16 && screenId <= 22)
				{
					updateDialog();
				}

				if (stageId == 14)
				{
					if (itemsLeft == 0)
					{
						bonusResult = 370;
					}
					else if (countdown <= 0)
					{
						bonusResult = 371;
					}
					else
					{
						countdown -= frameDelta;
					}

					if (countdown < 0)
					{
						countdown = 0;
					}
				}
			}
		}

		if (GameCanvas2.keyInputSeen)
		{
			GameCanvas2.keyInputSeen = false;
			GameCanvas2.clearKeys(GameCanvas2.releasedKeys);
			GameCanvas2.releasedKeys = 0;
		}
	}

	private final void updateMinigame()
	{
		if (screenId == 350)
		{
			needsRedraw = true;
			loadStep = 0;
			loadStepCount = 8;
			loadingText = GameEngine.getText(108);
			setScreen(351);
			return;
		}

		if (screenId == 351)
		{
			if (loadStep == 0)
			{
				enemySheet = new Sprite2("MIN2");
			}
			else if (loadStep == 7)
			{
				resetMinigameTimer();
			}
			else if (loadStep == 8)
			{
				setScreen(353);
			}

			enemyCount = 5;
			enemyMax = 9;
			targetKind = 2;

			if (GameEngine.playerStats[3] == 0)
			{
				enemyCount = 3;
				enemyMax = 5;
				targetKind = 5;
			}
			else if (GameEngine.playerStats[3] == 1)
			{
				enemyCount = 4;
				enemyMax = 8;
				targetKind = 3;
			}

			loadStep++;
			return;
		}

		if (screenId == 353)
		{
			if (GameCanvas2.consumeKeys(131072))
			{
				touchTime = 0;
				setScreen(34);
			}

			if (!needSpawn)
			{
				for (int index = 0; index < respawnTimers.length; index++)
				{
					respawnTimers[index] -= frameDelta;
				}
			}

			if (killCount >= enemyMax + 1)
			{
				setScreen(355);
			}

			if (GameCanvas2.consumeKeys(131072))
			{
				touchTime = 0;
				setScreen(34);
			}

			return;
		}

		if (screenId == 354)
		{
			if (GameCanvas2.consumeKeys(32768))
			{
				resetMinigameTimer();
				setScreen(353);
				return;
			}
		}
		else if (screenId == 355)
		{
			timeLeft += frameDelta;

			if (GameCanvas2.consumeKeys(32768))
			{
				if (GameEngine.playerStats[3] < 3)
				{
					GameEngine.playerStats[3]++;
				}

				setScreen(356);
				return;
			}
		}
		else if (screenId == 356)
		{
			enemySheet = null;
			needSpawn = true;
			killCount = 0;
			System.gc();
			nextStage();
		}
	}

	public static void hitTargets(int pointX, int pointY)
	{
		for (int index = 0; index < enemyCount; index++)
		{
			if (enemyHit[index] == 0 && pointX >= spawnX[index] + driftX[index] - enemySheet.frameWidths[5] && pointX <= spawnX[index] + driftX[index] + enemySheet.frameWidths[5]
					&& pointY >= spawnY[index] + driftY[index] - enemySheet.frameHeights[5] && pointY <= spawnY[index] + driftY[index] + enemySheet.frameHeights[5])
			{
				if (enemyKind[index] == targetKind)
				{
					enemyHit[index] = 1;
					killCount++;
				}
				else
				{
					enemyHit[index] = 2;

					if (--killCount < 0)
					{
						killCount = 0;
					}
				}
			}
		}
	}

	private static void resetMinigameTimer()
	{
		countdown = 15000;
		timeLeft = 0;
		bonusTime = 0;
	}

	private void drawMinigame()
	{
		if (needSpawn)
		{
			respawnTimers = new int[5];

			for (int index = 0; index < enemyCount; index++)
			{
				respawnTimers[index] = GameEngine.randomInRange(2, 5) * 1000;
			}

			enemyHit = new int[enemyCount];
			spawnX = new int[enemyCount];
			spawnY = new int[enemyCount];
			driftX = new int[enemyCount];
			driftY = new int[enemyCount];
			wayX = new int[enemyCount];
			wayY = new int[enemyCount];
			enemyKind = new int[enemyCount];
			int[] takenX = new int[enemyCount + 1];
			int[] takenY = new int[enemyCount + 1];

			for (int index = 0; index < enemyCount; index++)
			{
				enemyKind[index] = GameEngine.randomInRange(0, 6);

				if (GameEngine.playerStats[3] == 0)
				{
					if (GameEngine.randomInRange(0, 3) == 2)
					{
						enemyKind[index] = targetKind;
					}
				}
				else if (GameEngine.playerStats[3] == 1 && GameEngine.randomInRange(0, 5) == 2)
				{
					enemyKind[index] = targetKind;
				}

				enemyHit[index] = 0;
			}

			int candX = 0;
			int candY = 0;
			boolean placed = false;

			for (int index = 0; index <= enemyCount; index++)
			{
				takenX[index] = -1;
				takenY[index] = -1;
			}

			takenX[0] = GameEngine.gameAreaWidth / 2;
			takenY[0] = GameEngine.gameAreaHeight;

			for (int index = 0; index < enemyCount; index++)
			{
				spawnX[index] = GameEngine.randomInRange(enemySheet.frameWidths[5], GameEngine.gameAreaWidth + enemySheet.frameWidths[5]);
				spawnY[index] = GameEngine.randomInRange(enemySheet.frameHeights[5], GameEngine.gameAreaHeight + enemySheet.frameHeights[5]);

				if (GameEngine.randomInRange(0, 2) == 0)
				{
					spawnX[index] = -spawnX[index];
				}
				else
				{
					spawnX[index] += GameEngine.gameAreaWidth;
				}

				if (GameEngine.randomInRange(0, 2) == 0)
				{
					spawnY[index] = -spawnY[index];
				}
				else
				{
					spawnY[index] += GameEngine.gameAreaHeight;
				}

				// Pick a free spot away from the others and from the player's figure
				while (!placed)
				{
					candX = GameEngine.randomInRange(0 + enemySheet.frameWidths[5], GameEngine.gameAreaWidth - enemySheet.frameWidths[5]);
					candY = GameEngine.randomInRange(0 + enemySheet.frameHeights[5], GameEngine.gameAreaHeight - enemySheet.frameHeights[5] - enemySheet.frameWidths[19]);
					placed = true;

					for (int other = 0; other <= enemyCount; other++)
					{
						if (takenX[other] != -1 && takenY[other] != -1)
						{
							int dx;

							if ((dx = candX - takenX[other]) < 0)
							{
								dx = -dx;
							}

							int dy;

							if ((dy = candY - takenY[other]) < 0)
							{
								dy = -dy;
							}

							if (other == 0)
							{
								if (dx <= enemySheet.frameWidths[20] + enemySheet.frameWidths[5] && dy <= enemySheet.frameHeights[20] + enemySheet.frameHeights[5])
								{
									placed = false;
								}
							}
							else if (dx <= enemySheet.frameWidths[5] << 1 && dy <= enemySheet.frameHeights[5] << 1)
							{
								placed = false;
							}
						}
					}
				}

				takenX[index + 1] = candX;
				takenY[index + 1] = candY;
				wayX[index] = candX;
				wayY[index] = candY;
				driftX[index] = wayX[index] - spawnX[index];
				driftY[index] = wayY[index] - spawnY[index];
				driftX[index] /= 20;
				driftY[index] /= 20;
				placed = false;
			}

			needSpawn = false;
		}

		for (int index = 0; index < enemyCount; index++)
		{
			if (respawnTimers[index] <= 0)
			{
				enemyKind[index] = GameEngine.randomInRange(0, 6);

				if (GameEngine.playerStats[3] == 0)
				{
					if (GameEngine.randomInRange(0, 3) == 2)
					{
						enemyKind[index] = targetKind;
					}
				}
				else if (GameEngine.playerStats[3] == 1 && GameEngine.randomInRange(0, 5) == 2)
				{
					enemyKind[index] = targetKind;
				}

				enemyHit[index] = 0;
				int candX = 0;
				int candY = 0;
				int[] takenX = new int[enemyCount + 1];
				int[] takenY = new int[enemyCount + 1];
				boolean placed = false;

				for (int other = 0; other <= enemyCount; other++)
				{
					if (other != index + 1 && other != 0)
					{
						takenX[other] = wayX[other - 1];
						takenY[other] = wayY[other - 1];
					}
				}

				takenX[0] = GameEngine.gameAreaWidth / 2;
				takenY[0] = GameEngine.gameAreaHeight;
				spawnX[index] = GameEngine.randomInRange(enemySheet.frameWidths[5], GameEngine.gameAreaWidth + enemySheet.frameWidths[5]);
				spawnY[index] = GameEngine.randomInRange(enemySheet.frameHeights[5], GameEngine.gameAreaHeight + enemySheet.frameHeights[5]);

				if (GameEngine.randomInRange(0, 2) == 0)
				{
					spawnX[index] = -spawnX[index];
				}
				else
				{
					spawnX[index] += GameEngine.gameAreaWidth;
				}

				if (GameEngine.randomInRange(0, 2) == 0)
				{
					spawnY[index] = -spawnY[index];
				}
				else
				{
					spawnY[index] += GameEngine.gameAreaHeight;
				}

				while (!placed)
				{
					candX = GameEngine.randomInRange(0 + enemySheet.frameWidths[5], GameEngine.gameAreaWidth - enemySheet.frameWidths[5]);
					candY = GameEngine.randomInRange(0 + enemySheet.frameHeights[5], GameEngine.gameAreaHeight - enemySheet.frameHeights[5] - enemySheet.frameWidths[19]);
					placed = true;

					for (int other = 0; other <= enemyCount; other++)
					{
						if (takenX[other] != -1 && takenY[other] != -1)
						{
							int dx;

							if ((dx = candX - takenX[other]) < 0)
							{
								dx = -dx;
							}

							int dy;

							if ((dy = candY - takenY[other]) < 0)
							{
								dy = -dy;
							}

							if (other == 0)
							{
								if (dx <= enemySheet.frameWidths[20] + enemySheet.frameWidths[5] && dy <= enemySheet.frameHeights[20] + enemySheet.frameHeights[5])
								{
									placed = false;
								}
							}
							else if (dx <= enemySheet.frameWidths[5] << 1 && dy <= enemySheet.frameHeights[5] << 1)
							{
								placed = false;
							}
						}
					}
				}

				takenX[index + 1] = candX;
				takenY[index + 1] = candY;
				wayX[index] = candX;
				wayY[index] = candY;
				driftX[index] = wayX[index] - spawnX[index];
				driftY[index] = wayY[index] - spawnY[index];
				driftX[index] /= 20;
				driftY[index] /= 20;
				respawnTimers[index] = GameEngine.randomInRange(2, 5) * 1000;
			}

			driftX[index] += (wayX[index] - spawnX[index]) / 20;

			if ((wayX[index] - spawnX[index]) / 20 < 0)
			{
				if (driftX[index] < wayX[index] - spawnX[index])
				{
					driftX[index] = wayX[index] - spawnX[index];
				}
			}
			else if (driftX[index] > wayX[index] - spawnX[index])
			{
				driftX[index] = wayX[index] - spawnX[index];
			}

			driftY[index] += (wayY[index] - spawnY[index]) / 20;

			if ((wayY[index] - spawnY[index]) / 20 < 0)
			{
				if (driftY[index] < wayY[index] - spawnY[index])
				{
					driftY[index] = wayY[index] - spawnY[index];
				}
			}
			else if (driftY[index] > wayY[index] - spawnY[index])
			{
				driftY[index] = wayY[index] - spawnY[index];
			}
		}

		Graphics g = GameCanvas2.graphics;
		GameEngine.fillScreen(0);
		g.setClip(0, 0, GameEngine.gameAreaWidth, GameEngine.gameAreaHeight);

		for (int index = 0; index < GameEngine.gameAreaWidth / enemySheet.frameHeights[19] + 1; index++)
		{
			enemySheet.drawAnim(g, index * enemySheet.frameHeights[19], GameEngine.gameAreaHeight - enemySheet.frameWidths[19], 8, 0);
		}

		enemySheet.drawAnim(g, GameEngine.gameAreaWidth / 2, GameEngine.gameAreaHeight, 11 + (targetKind << 1), 0);
		int step = (enemySheet.frameHeights[20] - enemySheet.frameHeights[20] / 3) / enemyMax;

		// The filled figure is revealed as targets are hit
		if (killCount < enemyMax + 1)
		{
			g.setClip(0, GameEngine.gameAreaHeight - enemySheet.frameHeights[20] / 3 - step * killCount, GameEngine.gameAreaWidth, GameEngine.gameAreaHeight);
		}

		enemySheet.setAutoClip(false);
		enemySheet.drawAnim(g, GameEngine.gameAreaWidth / 2, GameEngine.gameAreaHeight, 10 + (targetKind << 1), 0);
		enemySheet.setAutoClip(true);
		g.setClip(0, 0, GameEngine.gameAreaWidth, GameEngine.gameAreaHeight);
		GameEngine.setFontIndex(GameEngine.fontIndexNumbers);

		for (int index = 0; index < enemyCount; index++)
		{
			enemySheet.drawAnim(g, spawnX[index] + driftX[index], spawnY[index] + driftY[index], enemyKind[index], 0);

			if (enemyHit[index] == 1)
			{
				enemySheet.drawAnim(g, spawnX[index] + driftX[index], spawnY[index] + driftY[index], 6, 0);
			}
			else if (enemyHit[index] == 2)
			{
				enemySheet.drawAnim(g, spawnX[index] + driftX[index], spawnY[index] + driftY[index], 7, 0);
			}
		}
	}

	private final void drawStoryImage()
	{
		if (screenId >= 300 && screenId < 305)
		{
			storyShownAt = 0L;
			drawLoading();
			return;
		}

		if (storyShownAt == 0L)
		{
			storyShownAt = System.currentTimeMillis();
		}
		else if (storyShownAt > 0L && System.currentTimeMillis() > storyShownAt + 1000L)
		{
			showDialog(GameEngine.getText(8 + storyIndex));
			storyShownAt = -1L;
		}

		GameEngine.fillScreen(0);
		GameCanvas2.graphics.drawImage(storyImage, GameEngine.centerX - (storyImage.getWidth() >> 1), GameEngine.centerY - (storyImage.getHeight() >> 1), 0);
	}

	public static final boolean addUnit(Actor2 unit)
	{
		if (maxThreat < unit.traits[1])
		{
			maxThreat = unit.traits[1];
		}

		for (int index = 0; index < activeUnits.length; index++)
		{
			if (activeUnits[index] == null)
			{
				activeUnits[index] = unit;
				return true;
			}

			if (activeUnits[index].traits[1] <= unit.traits[1])
			{
				Actor2 displaced = activeUnits[index];
				activeUnits[index] = unit;

				for (int slot = activeUnits.length - 1; slot > index + 1; slot--)
				{
					if (activeUnits[slot - 1] != null)
					{
						activeUnits[slot] = activeUnits[slot - 1];
					}
				}

				activeUnits[index + 1] = displaced;
				return true;
			}
		}

		return false;
	}

	private static final void resetRouteState()
	{
		GameEngine.clearArray(activeUnits);
		maxThreat = 0;
		routesDone = false;
	}

	public static final boolean allUnitsGone()
	{
		for (int index = 0; index < activeUnits.length; index++)
		{
			if (activeUnits[index] != null && activeUnits[index].alive)
			{
				if (activeUnits[index].traits[1] <= maxThreat)
				{
					maxThreat = activeUnits[index].traits[1];
					return false;
				}
			}
			else
			{
				activeUnits[index] = null;
			}
		}

		return true;
	}

	public static final void activateReserves()
	{
		if (routesDone)
		{
			return;
		}

		boolean noneLeft = true;

		for (int index = 0; index < activeUnits.length; index++)
		{
			if (activeUnits[index] != null && activeUnits[index].alive && activeUnits[index].traits[1] >= 0)
			{
				noneLeft = false;
			}
		}

		if (noneLeft)
		{
			for (int index = 0; index < activeUnits.length; index++)
			{
				if (activeUnits[index] != null && activeUnits[index].traits[1] < 0)
				{
					activeUnits[index].activate();
				}
			}

			routesDone = true;
		}
	}

	public static final void advanceRoute()
	{
		if (reversed)
		{
			camMin = 0;
		}
		else
		{
			camMax = mapPixelW;
		}

		resetRouteState();

		if (routes[routeIdx][0] != 2 && GameEngine.playerStats[1] != 13)
		{
			showHudIcon(19);
		}

		if (routeIdx == routeCount - 1 && GameEngine.playerStats[1] == 0)
		{
			for (int index = 0; index < Actor2.obstacles.length; index++)
			{
				if (Actor2.obstacles[index].type == 36)
				{
					Actor2.obstacles[index].advanceScript();
				}
			}
		}
	}

	private final void endStage()
	{
		unloadLevel();

		if (GameEngine.replayMode != 0 && (GameEngine.playerStats[1] == 5 || GameEngine.playerStats[1] == 9 || GameEngine.playerStats[1] == 7 || GameEngine.playerStats[1] == 13))
		{
			exitGame();
			return;
		}

		if (GameEngine.playerStats[1] + 1 == 14)
		{
			storyIndex = storyStages.length - 1;
			setScreen(300);
			return;
		}

		boolean storyShown = false;

		for (int index = 0; index < storyStages.length; index++)
		{
			if (GameEngine.playerStats[1] == storyStages[index] && storyIndex < index)
			{
				storyShown = true;
				storyIndex = index;
				setScreen(300);
			}
		}

		if (!storyShown)
		{
			if (routeArgs == null)
			{
				nextStage();
			}
			else
			{
				boolean isBonus = false;

				for (int index = 0; index < bonusStages.length; index++)
				{
					if (GameEngine.playerStats[1] == bonusStages[index])
					{
						isBonus = true;
						bonusStage = 1;
					}
				}

				if (!isBonus)
				{
					bonusStage = 0;
				}

				if (bonusStage == 0)
				{
					setScreen(350);
				}
				else
				{
					countdown = 15000;
					savedStage = GameEngine.playerStats[1];
					GameEngine.playerStats[1] = 14;

					if (Actor2.player != null)
					{
						Actor2.player.facing = '\0';
					}

					setScreen(256);
					GameEngine.playerStats[4] = GameEngine.score;
					GameEngine.playerStats[2] = Actor2.lives;
				}
			}
		}

		GameEngine.clearArray(routes);
		routes = null;
	}

	private void nextStage()
	{
		GameEngine.playerStats[1]++;

		if (GameEngine.playerStats[1] == 3)
		{
			reversed = true;
		}
		else
		{
			reversed = false;
		}

		if (reversed)
		{
			if (Actor2.player != null)
			{
				Actor2.player.facing = '\u0001';
			}
		}
		else if (Actor2.player != null)
		{
			Actor2.player.facing = '\0';
		}

		setScreen(256);
		GameEngine.playerStats[4] = GameEngine.score;

		if (GameEngine.playerStats[1] != 0)
		{
			GameEngine.playerStats[2] = Actor2.lives;
		}

		GameEngine.saveGame();
	}

	public static void measureBubble()
	{
		bubbleW = guiSheet.frameWidths[36] + unitSheets[19].frameWidths[31];
		bubbleH = guiSheet.frameHeights[36] + (unitSheets[19].frameWidths[31] << 1);
	}

	private static void createDialogBox()
	{
		int[] pixels = new int[GameEngine.gameAreaWidth * 40];

		for (int row = 0; row < 40; row++)
		{
			for (int column = 0; column < GameEngine.gameAreaWidth; column++)
			{
				int color;

				if (column > 0 && column < GameEngine.gameAreaWidth - 1 && (row == 1 || row == 38))
				{
					color = 528990784;
				}
				else if (column != 0 && column != GameEngine.gameAreaWidth - 1 && row != 0 && row != 39 && column != 2 && column != GameEngine.gameAreaWidth - 3 && row != 2
						&& row != 37)
				{
					color = 520093696;
				}
				else
				{
					color = 520093696;
				}

				pixels[column + row * GameEngine.gameAreaWidth] = color;
			}
		}

		blackFade = Image.createRGBImage(pixels, GameEngine.gameAreaWidth, 40, true);
	}

	private void createBackdrop()
	{
		int[] pixels = new int[bgPixels];

		for (int index = 0; index < bgPixels; index++)
		{
			pixels[index] = 1056964608;
		}

		backdrop = Image.createRGBImage(pixels, bgW, bgH, true);
	}

	public static void setHeroSprite()
	{
		String name = null;

		switch (Actor2.mode)
		{
			case 0:
				if (GameEngine.playerStats[1] == 3)
				{
					name = "KEVI";
					break;
				}

				name = "HERO";
				break;

			case 1:
				name = "SWAM";
				break;

			case 2:
				name = "ECHO";
				break;

			case 3:
				name = "HUMU";
				break;

			default:
				break;
		}

		unitSheets[0] = new Sprite2(name);
		Actor2.player.sprites = unitSheets[0];
	}

	private void updateDialog()
	{
		dialogTime += frameDelta;

		switch (screenId)
		{
			case 17:
				lastTime = -1L;
				dialogSlide = dialogSlideMax * dialogTime / 1000;

				if (dialogTime > 1000)
				{
					dialogSlide = dialogSlideMax;
					setScreen(dialogFaces[dialogLineIndex] >= 0 ? 18 : 19);
					return;
				}

				break;

			case 18:
			case 20:
				dialogSlide = faceWidth * dialogTime / 500;

				if (dialogTime > 500)
				{
					dialogSlide = faceWidth;

					if (screenId == 18)
					{
						setScreen(19);
						return;
					}

					if (screenId == 20)
					{
						if (++dialogLineIndex < dialogLineCount)
						{
							if (dialogFaces[dialogLineIndex] >= 0)
							{
								faceWidth = faceSheet.frameWidths[dialogFaces[dialogLineIndex] / 2 + 1];
							}

							faceOnRight = dialogFaces[dialogLineIndex] > 1;
							setScreen(screenId == 20 ? 18 : 17);
							return;
						}

						setScreen(21);
						return;
					}
				}

				break;

			case 19:
				if (!running)
				{
					if (!GameCanvas2.isPressed(65536) && !GameCanvas2.isPressed(32768))
					{
						if (GameCanvas2.isPressed(131072))
						{
							setScreen(21);
							GameCanvas2.pressedKeys = 0;
							return;
						}

						if (GameCanvas2.isPressed(4096))
						{
							GameEngine.textSpeed = 20;
							return;
						}

						if (GameEngine.textSpeed == 20)
						{
							GameEngine.textSpeed = 60;
							return;
						}

						break;
					}

					if (GameEngine.advanceText(true))
					{
						setScreen(dialogLineCount > 0 ? 20 : 21);
					}

					GameCanvas2.pressedKeys = 0;
					return;
				}

				// In game the text moves on by itself after a pause
				if (GameEngine.advanceText(false))
				{
					if (lastTime == -1L)
					{
						lastTime = System.currentTimeMillis();
					}

					if (System.currentTimeMillis() - lastTime > holdTimeout)
					{
						if (GameEngine.advanceText(true))
						{
							setScreen(dialogLineCount > 0 ? 20 : 21);
						}

						lastTime = -1L;
						return;
					}
				}

				break;

			case 21:
				dialogSlide = dialogBoxY * dialogTime / 1000;
				dialogLineCount = 0;

				if (dialogTime > 1000)
				{
					dialogSlide = dialogBoxY;

					if (!running)
					{
						setScreen(306);
						return;
					}

					if (GameEngine.playerStats[1] >= 13 && Actor2.focusActor == null && GameEngine.playerStats[1] != 14)
					{
						instance.setScreen(400);
						return;
					}

					setScreen(0);
				}

				break;

			default:
				break;
		}
	}

	public final void paint(Graphics graphics)
	{
		if (screenId != 0 && (screenId < 16 || screenId > 22))
		{
			if (screenId >= 32 && screenId <= 43)
			{
				drawBackground();

				if (screenId == 34)
				{
					drawBackdrop();
				}

				drawMenuPanel();

				if (pendingScreen >= 16 && pendingScreen <= 22)
				{
					drawDialog();
				}
			}
			else if (screenId >= 64 && screenId <= 72)
			{
				if (needsRedraw)
				{
					drawBackground();
					drawBackdrop();
					needsRedraw = false;

					if (screenId < 64 || screenId > 72)
					{
						drawMenuPanel();
					}
				}

				if (screenId >= 64 && screenId <= 72)
				{
					drawMenuPanel();

					if (screenId != 70 && screenId != 71)
					{
						GameEngine.setFontIndex(GameEngine.fontIndexSmall);
						int top = menuDrawY + (GameEngine.fontLineHeight >> 2);
						int item = menuCount;

						while (--item >= 0)
						{
							GameEngine.setFontColor(menuSel == item ? 0 : 1);
							GameEngine.drawText(menuTextIds[item], GameEngine.centerX, top + item * GameEngine.fontLineHeight, 1);

							if (screenId == 67 && !GameEngine.levelUnlocked[item])
							{
								int width = GameEngine.measureText(GameEngine.getText(menuTextIds[item]));
								GameEngine.resetClip();
								GameEngine.drawHatch(GameEngine.centerX - (width >> 1), top + item * GameEngine.fontLineHeight, width, GameEngine.fontLineHeight);
							}
						}

						int boxWidth = (GameEngine.measureText(GameEngine.getText(menuTextIds[menuSel])) >> 1) + GameEngine.fontCharWidth << 1;
						GameEngine.resetClip();
						GameCanvas2.graphics.setColor(LevelMapScreen.fadeStep(frameDelta));
						GameCanvas2.graphics.drawRect(GameEngine.centerX - (boxWidth >> 1), top + menuSel * GameEngine.fontLineHeight, boxWidth, GameEngine.fontLineHeight);

						if (GameEngine.imageIndex != 0)
						{
							GameEngine.setFontColor(0);
						}

						if (pendingScreen >= 16 && pendingScreen <= 22)
						{
							drawDialog();
						}

						GameCanvas2.drawSoftkeyIcons(GameCanvas2.graphics, 5, 4);
					}
					else
					{
						if (GameEngine.scrollPaused)
						{
							drawBackground();
							drawBackdrop();
							drawMenuPanel();
						}

						int height = menuPos - (GameEngine.fontLineHeight << 1);
						GameEngine.setFontIndex(0);
						graphics.setClip(panelX + GameCanvas2.menuHalfWidth, menuDrawY, panelW - GameCanvas2.menuWidth, height);
						GameEngine.setFontIndex(GameEngine.fontIndexSmall);

						if (GameEngine.drawWrappedText(GameEngine.textAnimName, panelX + GameCanvas2.menuHalfWidth, menuDrawY, panelW - GameCanvas2.menuWidth, height, GameEngine.timeAccum >> 10, 5))
						{
							setScreen(68);
						}

						if (pendingScreen >= 16 && pendingScreen <= 22)
						{
							drawDialog();
						}

						GameCanvas2.drawSoftkeyIcons(GameCanvas2.graphics, GameEngine.speedLevel, 4);
					}
				}
			}
			else if (screenId >= 1003 && screenId < 2950)
			{
				// Transformation sequence
				screenId += frameDelta < 33 ? frameDelta : 30;
				int color;

				if (Actor2.mode != 0)
				{
					color = 0;
				}
				else
				{
					color = 9427498;
				}

				drawTransition(2950, 1300, 2000, 1003, 1700, color);

				if (screenId > 1700)
				{
					GameEngine.fillScreen(color);
					GameEngine.setFontIndex(0);
					GameEngine.setFontColor(0);
					GameEngine.drawStringAt(GameEngine.getText(141 + Actor2.mode), GameEngine.centerX, GameEngine.quarterHeight + logoImages[Actor2.modeBase].getHeight() + GameEngine.fontLineHeight - 5, 1);
				}

				if (screenId > 1100)
				{
					GameEngine.resetClip();

					if (Actor2.mode != 0 && screenId < 2950 || Actor2.mode == 0 && screenId < 1500)
					{
						int fall;

						if ((fall = screenId - 1100) == 0)
						{
							fall = 1;
						}

						if (Actor2.mode != 0)
						{
							GameCanvas2.graphics.drawImage(logoImages[Actor2.modeBase], GameEngine.centerX - (logoImages[Actor2.modeBase].getWidth() >> 1), GameEngine.centerY - GameEngine.quarterHeight - 5900 / fall, 0);
						}
					}
					else
					{
						if (Actor2.mode != 0)
						{
							GameCanvas2.graphics.drawImage(logoImages[Actor2.modeBase], GameEngine.centerX - (logoImages[Actor2.modeBase].getWidth() >> 1), GameEngine.centerY - GameEngine.quarterHeight - 2, 0);
						}

						setScreen(1001);
					}
				}
			}
			else if (screenId >= 5000 && screenId <= 18000)
			{
				if (screenId >= 5800 && screenId < 17000)
				{
					if (screenId >= 5800 && screenId < 15000)
					{
						screenId = 15000;
					}
				}
				else
				{
					screenId += frameDelta;
				}

				drawTransition(18000, 5200, 5900, 5000, 5800, 0);

				if (screenId > 5800)
				{
					GameEngine.fillScreen(0);
					GameEngine.setFontIndex(0);
					GameEngine.setFontColor(0);
					int lineY = GameEngine.eighthHeight + GameEngine.fontLineHeight;
					GameEngine.drawStringAt(GameEngine.getText(19) + "?", GameEngine.centerX, lineY, 1);

					if (screenId < 17000)
					{
						int yesY = lineY + (GameEngine.fontLineHeight + (GameEngine.fontLineHeight << 1));
						String yesText;

						if (screenId == 15000)
						{
							yesText = "- " + GameEngine.getText(158) + " -";
						}
						else
						{
							yesText = GameEngine.getText(158);
						}

						GameEngine.drawStringAt(yesText, GameEngine.centerX, yesY, 1);
						int noY = yesY + GameEngine.fontLineHeight;
						String noText;

						if (screenId == 16000)
						{
							noText = "- " + GameEngine.getText(112) + " -";
						}
						else
						{
							noText = GameEngine.getText(112);
						}

						GameEngine.drawStringAt(noText, GameEngine.centerX, noY, 1);
						Actor2.player.setState(47);
					}

					Actor2.player.draw(GameCanvas2.graphics, cameraX, -GameEngine.gameAreaHeight + 128);
				}
			}
			else if (screenId >= 20003 && screenId < 20500)
			{
				Actor2.player.setState(1);
				drawLevel();
				GameEngine.drawObjects(cameraX, 0);

				if ((screenId += frameDelta < 33 ? frameDelta : 30) < 20500)
				{
					drawTransition(20500, 20300, 20500, 20003, 20500, 9427498);
				}
				else
				{
					setScreen(2950);
				}
			}
			else if (screenId >= 256 && screenId <= lastScreenId)
			{
				drawLoading();
			}
			else if (screenId >= 350 && screenId <= 356)
			{
				if (screenId == 351)
				{
					drawLoading();
				}

				if (screenId == 353 || screenId == 354 || screenId == 355)
				{
					drawMinigame();

					if (screenId == 355)
					{
						GameEngine.setFontIndex(0);
						GameEngine.drawFrameBox(GameEngine.eighthWidth, GameEngine.centerY - (GameEngine.fontLineHeight << 1), GameEngine.centerX + GameEngine.quarterWidth, GameEngine.fontLineHeight << 2, 0, GameCanvas2.menu, 0, 0, -1);
						GameEngine.drawStringAt(GameEngine.getText(18), GameEngine.centerX, GameEngine.centerY - (GameEngine.fontLineHeight >> 1), 9);

						if ((timeLeft & 0x3ff) > 512)
						{
							GameEngine.drawTextLine(GameEngine.getText(146), 0, GameEngine.centerY - (GameEngine.fontLineHeight >> 1), GameEngine.gameAreaWidth, GameEngine.fontLineHeight << 1, 1);
						}

						GameEngine.setFontIndex(GameEngine.fontIndexSmall);
						GameEngine.drawStringAt(GameEngine.getText(125), GameEngine.centerX, GameEngine.gameAreaHeight - (GameEngine.fontLineHeight << 1), 9);
					}

					if (screenId == 354)
					{
						GameEngine.drawFrameBox(GameEngine.eighthWidth, GameEngine.centerY - (GameEngine.fontLineHeight << 1), GameEngine.centerX + GameEngine.quarterWidth, GameEngine.fontLineHeight << 2, 0, GameCanvas2.menu, 0, 0, -1);
						GameEngine.drawTextLine(GameEngine.getText(161), 0, GameEngine.centerY - GameEngine.fontLineHeight, GameEngine.gameAreaWidth, GameEngine.fontLineHeight << 1, 17);
						GameEngine.setFontIndex(GameEngine.fontIndexSmall);
						GameEngine.drawStringAt(GameEngine.getText(125), GameEngine.centerX, GameEngine.gameAreaHeight - (GameEngine.fontLineHeight << 1), 9);
					}

					if (screenId == 353)
					{
						GameCanvas2.drawSoftkeyIcons(GameCanvas2.graphics, -1, 7);
					}
				}
			}
			else if (screenId >= 300 && screenId <= 306)
			{
				drawStoryImage();
			}
			else if (screenId == 74)
			{
				GameCanvas2.graphics.setColor(0);
				GameCanvas2.graphics.fillRect(0, 0, GameEngine.gameAreaWidth, GameEngine.gameAreaHeight);
				int top = GameEngine.centerY - (menuRowH >> 1);
				GameEngine.drawFrameBox(panelX, top, panelW, menuRowH, frameDelta, GameCanvas2.menu, 0, 0, -1);
				GameEngine.setFontIndex(0);
				int titleY = top + GameEngine.fontLineHeight / 2;
				GameEngine.drawStringAt(GameEngine.getText(15), GameEngine.centerX, titleY, 1);
				int textY = titleY + (GameEngine.fontLineHeight + 10 * GameEngine.gameAreaHeight / 320);
				GameEngine.setFontIndex(GameEngine.fontIndexSmall);
				GameEngine.setFontColor(1);
				GameEngine.drawTextLine(GameEngine.getText(16), 3, textY, GameEngine.gameAreaWidth - (GameEngine.eighthWidth >> 1), GameEngine.centerY, 1);
				GameCanvas2.drawSoftkeyIcons(GameCanvas2.graphics, 5, 2);
			}
			else if (screenId == 19000)
			{
				GameCanvas2.graphics.setColor(0);
				GameCanvas2.graphics.fillRect(0, 0, GameEngine.gameAreaWidth, GameEngine.gameAreaHeight);
				GameEngine.setFontIndex(0);
				GameEngine.setFontColor(0);
				GameEngine.drawText(79, GameEngine.centerX, GameEngine.centerY - (GameEngine.fontLineHeight >> 1), 1);
			}
			else if (screenId == 400)
			{
				GameEngine.setFontIndex(GameEngine.fontIndexSmall);
				GameEngine.drawText(123, GameEngine.centerX, GameEngine.centerY, 9);
			}
		}
		else
		{
			if (running)
			{
				drawLevel();
				GameEngine.drawObjects(cameraX, 0);

				if (bonusResult == 370)
				{
					GameEngine.setFontIndex(GameEngine.fontIndexSmall);
					GameEngine.drawFrameBox(GameEngine.eighthWidth, GameEngine.centerY - (GameEngine.fontLineHeight << 1), GameEngine.centerX + GameEngine.quarterWidth, GameEngine.fontLineHeight << 2, 0, GameCanvas2.menu, 0, 0, -1);
					GameEngine.drawStringAt(GameEngine.getText(18), GameEngine.centerX, GameEngine.centerY - (GameEngine.fontLineHeight >> 1), 9);
					GameEngine.setFontIndex(GameEngine.fontIndexSmall);
					GameEngine.drawStringAt(GameEngine.getText(125), GameEngine.centerX, GameEngine.gameAreaHeight - (GameEngine.fontLineHeight << 1), 9);
				}
				else if (bonusResult == 371)
				{
					GameEngine.setFontIndex(GameEngine.fontIndexSmall);
					GameEngine.drawFrameBox(GameEngine.eighthWidth, GameEngine.centerY - (GameEngine.fontLineHeight << 1), GameEngine.centerX + GameEngine.quarterWidth, GameEngine.fontLineHeight << 2, 0, GameCanvas2.menu, 0, 0, -1);
					GameEngine.drawTextLine(GameEngine.getText(161), 0, GameEngine.centerY - GameEngine.fontLineHeight, GameEngine.gameAreaWidth, GameEngine.fontLineHeight << 1, 17);
					GameEngine.setFontIndex(GameEngine.fontIndexSmall);
					GameEngine.drawStringAt(GameEngine.getText(125), GameEngine.centerX, GameEngine.gameAreaHeight - (GameEngine.fontLineHeight << 1), 9);
				}

				GameCanvas2.drawSoftkeyIcons(GameCanvas2.graphics, 6, 7);
			}

			if (screenId >= 16 && screenId <= 22)
			{
				if (needsRedraw)
				{
					if (!running)
					{
						drawStoryImage();
					}

					needsRedraw = false;
				}

				drawDialog();
			}
		}

		if (stageId == 14 && running)
		{
			GameEngine.setFontIndex(0);
			GameEngine.drawStringAt(GameEngine.getText(109) + String.valueOf(countdown / 1000), GameEngine.centerX, GameEngine.fontLineHeight >> 2, 1);
		}
	}

	private void drawBackground()
	{
		if (running)
		{
			drawLevel();
			return;
		}

		if (returnScreen >= 350 && returnScreen <= 356)
		{
			drawMinigame();
			return;
		}

		drawStoryImage();
	}

	private final void drawTransition(int limit, int blinkFrom, int blinkTo, int start, int end, int color)
	{
		if (screenId > limit)
		{
			screenId = limit;
		}

		GameEngine.resetClip();
		GameCanvas2.graphics.setColor(color);

		if (screenId > blinkFrom && screenId < blinkTo && (screenId & 0x100) < 128)
		{
			GameCanvas2.graphics.setColor(color);
		}

		if (screenId <= end)
		{
			if (screenId < 20003 || screenId > 20500)
			{
				drawCircles(screenId - start, end - start);
				return;
			}

			drawCircles(end - screenId, end - start);
		}
	}

	private static void drawCircles(int progress, int total)
	{
		for (int index = 0; index < cloudSpots.length; index++)
		{
			int radiusX = cloudSpots[index][2] * progress * cloudSpots[index][3] / total;
			int radiusY = cloudSpots[index][2] * progress * cloudSpots[index][3] / total;
			GameCanvas2.graphics.fillArc(cloudSpots[index][0] - radiusX, cloudSpots[index][1] - radiusY, radiusX << 1, radiusY << 1, 0, 360);
		}
	}

	private static final void initRain()
	{
		flashTimer = 0;
		rainX = new int[50];
		rainY = new int[50];
		rainDx = new int[50];
		rainDy = new int[50];
		rainLife = new int[50];
		rainSplash = new int[50];

		for (int index = 0; index < 50; index++)
		{
			resetDrop(index);
		}

		partTimer = 5000 + GameEngine.randomInRange(0, 5000);
	}

	private static final void resetDrop(int index)
	{
		rainX[index] = cameraX + GameEngine.randomInRange(-GameEngine.gameAreaWidth, GameEngine.gameAreaWidth) + 64;
		rainY[index] = -GameEngine.randomInRange(0, 128);
		rainDx[index] = (3 + GameEngine.randomInRange(0, 3) << 6) / 64;
		rainDy[index] = (6 + GameEngine.randomInRange(0, 10) << 6) / 64;
		rainLife[index] = GameEngine.gameAreaHeight;
		rainSplash[index] = -1;
	}

	private void drawLevel()
	{
		if (groundTop > 0)
		{
			GameCanvas2.graphics.setClip(0, 0, GameEngine.gameAreaWidth, groundTop);
			GameCanvas2.graphics.setColor(0);
			GameCanvas2.graphics.fillRect(0, 0, GameEngine.gameAreaWidth, groundTop);
		}

		if (tileset <= 1)
		{
			GameCanvas2.graphics.setColor(3746089);
			GameCanvas2.graphics.setClip(0, groundTop - 350, GameEngine.gameAreaWidth, 1000);
			GameCanvas2.graphics.fillRect(0, groundTop - 350, GameEngine.gameAreaWidth, 1000);
		}

		// Far layer scrolls at half speed
		for (int tileX = -(cameraX >> 1) % 64; tileX < GameEngine.gameAreaWidth; tileX += 64)
		{
			gndSheet.draw(GameCanvas2.graphics, tileX, groundTop, 2);
		}

		int column = this.tileStart;

		for (int tileX = -tileOffset; tileX < GameEngine.gameAreaWidth + 64 && column != tileMap.length; tileX += 64, column++)
		{
			gndSheet.draw(GameCanvas2.graphics, tileX, groundTop, tileMap[column][1]);

			if (groundTop < 168)
			{
				gndSheet.draw(GameCanvas2.graphics, tileX, groundTop - 168, 3);
			}
			else
			{
				gndSheet.draw(GameCanvas2.graphics, tileX, 0, 3);
			}

			gndSheet.draw(GameCanvas2.graphics, tileX, groundTop, tileMap[column][0]);
		}

		if (rainX != null)
		{
			GameCanvas2.graphics.setClip(0, 0, GameEngine.gameAreaWidth, GameEngine.gameAreaHeight);
			GameCanvas2.graphics.setColor(8770029);

			for (int index = 0; index < 50; index++)
			{
				if (rainSplash[index] < 0)
				{
					rainX[index] -= rainDx[index] >> 1;
					rainY[index] += rainDy[index];
					rainLife[index] -= rainDy[index];
					GameCanvas2.graphics.drawLine(rainX[index] - rainDx[index] - cameraX, rainY[index], rainX[index] - cameraX, rainY[index] - rainDy[index]);

					if (rainLife[index] <= 0)
					{
						rainSplash[index] = 0;
					}
				}
				else
				{
					int anim = index % 3;
					rainSplash[index] += GameCanvas2.frameDelta;
					gndSheet.drawAnim(GameCanvas2.graphics, rainX[index] - cameraX, rainY[index], anim, gndSheet.frameAt(anim, rainSplash[index]));

					if (isAnimationDone(rainSplash[index], gndSheet, anim))
					{
						resetDrop(index);
					}
				}
			}
		}

		Actor2 overlay = null;

		for (int index = 0; index < unitCount; index++)
		{
			if (units[index].type == 20)
			{
				overlay = units[index];
			}

			units[index].draw(GameCanvas2.graphics, cameraX, -groundTop);
		}

		if (overlay != null && overlay.sprites != null)
		{
			overlay.sprites.flipped[20] = overlay.facing == '\u0001';
			overlay.sprites.drawAnim(GameCanvas2.graphics, overlay.screenX - cameraX, overlay.screenY + groundTop, 20, overlay.sprites.frameAt(20, overlay.timer));
			overlay.sprites.flipped[20] = overlay.facing != '\u0001';
		}

		if (doubleDamageStart == 0L && invulnerableStart == 0L)
		{
			guiSheet.draw(GameCanvas2.graphics, guiSheet.pointsX[0][0][0], guiSheet.pointsY[0][0][0], 4);
		}
		else
		{
			guiSheet.draw(GameCanvas2.graphics, guiSheet.pointsX[0][0][0], guiSheet.pointsY[0][0][0], 51);
		}

		GameEngine.resetClip();

		for (int index = 0; index <= healthBarFill; index++)
		{
			guiSheet.draw(GameCanvas2.graphics, guiSheet.pointsX[0][0][0] + index, guiSheet.pointsY[0][0][0] + 5 + 1, 46);
		}

		if (Actor2.player.health == Actor2.maxHealth[0])
		{
			guiSheet.draw(GameCanvas2.graphics, guiSheet.pointsX[0][0][0] + healthBarFill + 1, guiSheet.pointsY[0][0][0] + 5 + 1, 47);
		}

		for (int index = 0; index <= rageBarFill; index++)
		{
			guiSheet.draw(GameCanvas2.graphics, guiSheet.pointsX[0][0][0] + index, guiSheet.pointsY[0][0][0] + 21, 44);
		}

		if (Actor2.rage == 81920)
		{
			guiSheet.draw(GameCanvas2.graphics, guiSheet.pointsX[0][0][0] + rageBarFill + 1, guiSheet.pointsY[0][0][0] + 21, 45);
		}

		if (invulnerableStart != 0L || doubleDamageStart != 0L)
		{
			int fill;
			int barFrame;

			if (invulnerableStart != 0L && invulnerableStart > doubleDamageStart)
			{
				fill = (int) (rageBarWidth * 5000 - rageBarWidth * (System.currentTimeMillis() - invulnerableStart)) / 5000;
				barFrame = 53;
			}
			else
			{
				fill = (int) (rageBarWidth * 10000 - rageBarWidth * (System.currentTimeMillis() - doubleDamageStart)) / 10000;
				barFrame = 55;
			}

			for (int index = 0; index <= fill; index++)
			{
				guiSheet.draw(GameCanvas2.graphics, guiSheet.pointsX[0][0][0] + index, guiSheet.pointsY[0][0][0] + 21 + 13, barFrame);
			}

			if (fill == rageBarWidth)
			{
				guiSheet.draw(GameCanvas2.graphics, guiSheet.pointsX[0][0][0] + rageBarWidth + 1, guiSheet.pointsY[0][0][0] + 21 + 13, barFrame - 1);
			}
		}

		guiSheet.drawAnim(GameCanvas2.graphics, 0, 0, 1, 0);
		GameEngine.setFontIndex(GameEngine.fontIndexHuge);
		GameEngine.drawStringAt(Integer.toString(GameEngine.score), guiSheet.pointsX[0][0][0], guiSheet.pointsY[0][0][0] + 1 + guiSheet.frameHeights[2] / 13 * 10, 2);

		if (stageId != 14)
		{
			GameEngine.setFontIndex(GameEngine.fontIndexSmall);
			GameEngine.drawStringAt("x" + Integer.toString(Actor2.lives), guiSheet.pointsX[1][0][0],
					guiSheet.pointsY[1][0][0] - 20, 1);
		}

		if (GameEngine.playerStats[1] != 14 && hudOn && alertTimer <= 0 && notifyTimer <= 0)
		{
			GameEngine.setFontIndex(GameEngine.fontIndexNumbers);

			if (hudType != 19 && hudType != 20 || !reversed)
			{
				guiSheet.drawAnim(GameCanvas2.graphics, GameEngine.gameAreaWidth == 208 ? GameEngine.gameAreaWidth - 16 : GameEngine.gameAreaWidth, 0, hudType, hudFrame);
			}
			else
			{
				guiSheet.drawAnim(GameCanvas2.graphics, GameEngine.gameAreaWidth / 5 << 1, 20, hudType, hudFrame);
			}

			if (hudType == 3 && isAnimationDone(hudTimer, guiSheet, 3))
			{
				GameEngine.drawStringAt(Integer.toString(Actor2.comboHits), hudX >> 10, guiSheet.pointsY[3][6][6] - (GameEngine.fontLineHeight >> 2) + 2, 0);
			}
		}

		if (GameEngine.playerStats[1] == 14)
		{
			guiSheet.drawAnim(GameCanvas2.graphics, GameEngine.gameAreaWidth / 2, 20, 26, 0);
		}

		if (GameEngine.playerStats[3] > 0 && Actor2.mode == 0)
		{
			guiSheet.drawAnim(GameCanvas2.graphics, 0, 0, 15 + Actor2.modeBase + 1, selectorFrame);
		}
		else
		{
			guiSheet.drawAnim(GameCanvas2.graphics, 0, 0, 15, selectorFrame);
		}

		if (alertTimer > 0 || notifyTimer > 0)
		{
			int bubbleX = 0;
			int bubbleY = GameEngine.quarterHeight - (GameEngine.eighthHeight >> 2) + (hintActorIndex <= -3 ? bubbleH >> 1 : 0);

			if (hintActorIndex <= -3 || iconId >= 0 && Actor2.mode != iconId - 36 + 1 && (iconId != 59 || Actor2.mode != 0))
			{
				if (hintActorIndex <= -3)
				{
					int middle = GameEngine.centerX;
					GameEngine.setFontIndex(0);

					if (iconFrame == 28)
					{
						GameEngine.drawStringAt(GameEngine.getText(145), middle, bubbleY - GameEngine.fontLineHeight, 1);
					}
					else
					{
						GameEngine.drawStringAt(GameEngine.getText(135), middle, bubbleY - GameEngine.fontLineHeight, 1);
					}

					bubbleX = middle - bubbleW / 2;
				}
				else
				{
					bubbleX = Actor2.actors[hintActorIndex].screenX - cameraX - 16;
				}

				GameEngine.drawFrameBox(bubbleX - (bubbleW >> 1), bubbleY, bubbleW, bubbleH, frameDelta, unitSheets[19], 31, 0, 0);
				guiSheet.draw(GameCanvas2.graphics, bubbleX, bubbleY + (bubbleH >> 1), iconId);
			}

			if (hintActorIndex <= -3 || hintActorIndex > -3 && Actor2.mode == iconId - 36 + 1 || iconId == 59 && Actor2.mode == 0 || iconId < 0)
			{
				bubbleAnimTime += frameDelta;
				unitSheets[19].drawAnim(GameCanvas2.graphics, hintActorIndex <= -3 ? bubbleX + bubbleW : Actor2.player.screenX - cameraX, hintActorIndex <= -3 ? bubbleY + (bubbleH >> 1) : Actor2.player.screenY - offsetY + groundTop, iconFrame,
						unitSheets[19].frameAt(iconFrame, bubbleAnimTime));
			}
		}

		if (Actor2.focusActor != null)
		{
			GameEngine.resetClip();
			healthBarFill = 108 * Actor2.focusActor.health / Actor2.maxHealth[Actor2.focusActor.type];
			GameEngine.drawGradientBar(false, GameEngine.centerX - 54, GameEngine.gameAreaHeight - 63, healthBarFill, 8, 16728112, 16777088);
			guiSheet.drawAnim(GameCanvas2.graphics, GameEngine.centerX, GameEngine.gameAreaHeight - 40, 14, 0);
		}

		drawParticles();

		// Lightning flashes while it rains
		if (rainX != null)
		{
			if ((partTimer -= GameCanvas2.frameDelta) < 0)
			{
				flashTimer = 300;
				partTimer = 7500 + GameEngine.randomInRange(0, 7500);
				flashPhase = 1;
			}

			if (flashTimer > 0)
			{
				if (flashTimer < 100 || flashTimer > 200)
				{
					if (flashTimer > 200 && flashPhase == 1)
					{
						flashPhase = 2;
					}

					if (flashTimer < 100 && flashPhase == 2)
					{
						flashPhase = 0;
					}

					GameCanvas2.graphics.setColor(16777215);
					GameCanvas2.graphics.fillRect(0, 0, GameEngine.gameAreaWidth, GameEngine.gameAreaHeight);
				}

				flashTimer -= GameCanvas2.frameDelta;
			}
		}
	}

	private static void drawParticles()
	{
		for (int index = 0; index < Actor2.particleCount; index++)
		{
			if (Actor2.particles[index][7] != 6)
			{
				guiSheet.drawAnim(GameCanvas2.graphics, (Actor2.particles[index][1] >> 10) - cameraX, groundTop + (Actor2.particles[index][2] >> 10), 7 + Actor2.particles[index][0], eventFrame);
			}
			else
			{
				if (Actor2.particles[index][0] != 1 && Actor2.particles[index][0] != 0)
				{
					if (Actor2.particles[index][0] != 2 && Actor2.particles[index][0] != 3)
					{
						if (Actor2.particles[index][0] == 4)
						{
							GameCanvas2.graphics.setColor(172229367);
						}
						else if (Actor2.particles[index][0] == 5)
						{
							GameCanvas2.graphics.setColor(16736776);
						}
						else if (Actor2.particles[index][0] == 6)
						{
							GameCanvas2.graphics.setColor(16187281);
						}
					}
					else
					{
						GameCanvas2.graphics.setColor(14580479);
					}
				}
				else
				{
					GameCanvas2.graphics.setColor(12646709);
				}

				// Expanding shock ring
				Graphics g = GameCanvas2.graphics;
				int centerX = (Actor2.particles[index][1] >> 10) - cameraX;
				int centerY = (Actor2.particles[index][2] >> 10) + groundTop;
				int size = 40 - 40 * Actor2.particles[index][8] / 300;
				int thickness = 15 * Actor2.particles[index][8] / 300;

				for (int step = -(thickness >> 1); step < thickness >> 1; step++)
				{
					g.drawArc(centerX - (size + step >> 1), centerY - (size + step >> 1), size + step, size + step, 0, 360);
				}
			}
		}
	}

	private final void drawBackdrop()
	{
		GameCanvas2.graphics.setClip(0, 0, GameEngine.gameAreaWidth, GameEngine.gameAreaHeight);

		for (int top = 0; top < GameEngine.gameAreaHeight; top += bgH)
		{
			GameCanvas2.graphics.drawImage(backdrop, 0, top, 0);
		}
	}

	private static void drawLoading()
	{
		if (GameCanvas2.loadScreen == null)
		{
			GameEngine.setFontIndex(GameEngine.fontIndexSmall);
			GameEngine.drawText(123, GameEngine.centerX, GameEngine.centerY, 9);
			GameCanvas2.loadScreen = new Sprite2("LOAD");
			return;
		}

		if (needsRedraw)
		{
			GameEngine.resetClip();
			GameCanvas2.graphics.setColor(0);
			GameCanvas2.graphics.fillRect(0, 0, GameEngine.gameAreaWidth, GameEngine.gameAreaHeight);

			if (loadingText != null)
			{
				GameEngine.setFontIndex(0);
				int barHeight = GameEngine.fontLineHeight + (GameEngine.fontLineHeight >> 1);
				int barTop = GameEngine.quarterHeight - (barHeight >> 1) - 5;
				GameCanvas2.graphics.setColor(0);
				GameCanvas2.graphics.fillRect(0, barTop, GameEngine.gameAreaWidth, barHeight);
				GameCanvas2.graphics.setColor(8897088);
				GameCanvas2.graphics.drawRect(0, barTop + 2, GameEngine.gameAreaWidth, 1);
				GameCanvas2.graphics.drawRect(0, barTop + barHeight - 4, GameEngine.gameAreaWidth, 1);
				GameEngine.drawStringAt(loadingText, GameEngine.centerX, barTop + (barHeight >> 1) - (GameEngine.fontLineHeight >> 1), 1);
			}

			GameEngine.setFontIndex(GameEngine.fontIndexSmall);
			GameEngine.drawText(123, GameEngine.centerX, GameEngine.centerY + GameEngine.quarterHeight - (GameEngine.gameAreaHeight < 160 ? 5 : -5), 9);
			needsRedraw = false;
		}

		int left = GameEngine.centerX - (GameCanvas2.loadScreen.frameWidths[1] >> 1);
		int top = GameEngine.centerY - (GameCanvas2.loadScreen.frameHeights[1] >> 1) - (GameCanvas2.loadScreen.frameHeights[1] >> 2);
		int width = GameCanvas2.loadScreen.frameWidths[1];
		int height;
		int filled = (height = GameCanvas2.loadScreen.frameHeights[1] + (GameCanvas2.loadScreen.frameHeights[1] >> 2)) * loadStep / loadStepCount;
		int percent = 100 * loadStep / loadStepCount;
		GameEngine.resetClip();
		GameCanvas2.graphics.setColor(14616070);
		GameCanvas2.graphics.fillRect(left, top, width, height + 5);
		GameEngine.drawGradientBar(true, left, top + height - filled, width, filled, 12451584, 7061573);
		GameCanvas2.loadScreen.drawAnim(GameCanvas2.graphics, GameEngine.centerX, GameEngine.centerY, 0, 0);
		GameEngine.resetClip();
		GameEngine.setFontIndex(GameEngine.fontIndexNumbers);
		GameEngine.drawStringAt(percent + "%", GameEngine.centerX, GameEngine.centerY - (GameEngine.fontLineHeight >> 1), 1);
	}

	private final void drawMenuPanel()
	{
		int top = GameEngine.centerY - (menuPos >> 1);
		GameEngine.drawFrameBox(panelX, top, panelW, menuPos, frameDelta, GameCanvas2.menu, 0, 0, -1);
		int titleY = top + GameCanvas2.menuHalfHeight;

		if (screenId >= 64 && screenId <= 72)
		{
			int title = -2;

			switch (screenId)
			{
				case 65:
					title = 107;
					break;

				case 66:
					title = 118;
					break;

				case 68:
					title = 88;
					break;

				case 69:
					title = 76;
					break;

				case 70:
					title = 89;
					break;

				case 71:
					title = 90;
					break;

				default:
					break;
			}

			if (title != -2)
			{
				GameEngine.setFontIndex(0);
				GameEngine.drawText(title, GameEngine.centerX, titleY, 1);
			}
		}
	}

	public static final void showHudIcon(int type)
	{
		hudX = GameEngine.gameAreaWidth << 10;
		hudTimer = 0;
		hudFrame = 0;
		hudType = type;
		hudOn = true;
	}

	static final boolean isAnimationDone(int time, Sprite2 sheet, int anim)
	{
		if (time >= sheet.frameTicks[anim])
		{
			return true;
		}

		return false;
	}

	private static void initUnits()
	{
		units = new Actor2[32];
	}

	private void drawDialog()
	{
		GameEngine.resetClip();
		int shown = screenId;

		if (pendingScreen >= 16 && pendingScreen <= 22)
		{
			shown = pendingScreen;
		}

		switch (shown)
		{
			case 17:
			case 21:
				return;

			case 18:
			case 19:
			case 20:
			{
				int boxY = dialogBoxY;

				if (!running)
				{
					boxY -= 58;
				}

				GameCanvas2.graphics.setColor(0);
				GameCanvas2.graphics.fillRect(0, boxY, GameEngine.gameAreaWidth, !running ? 98 : 40);

				if (shown == 19 && !running)
				{
					GameCanvas2.drawSoftkeyIcons(GameCanvas2.graphics, 1, 2);
				}
				else if (shown == 19 && running && shown == screenId)
				{
					GameCanvas2.drawSoftkeyIcons(GameCanvas2.graphics, 6, 7);
				}

				GameEngine.resetClip();
				GameCanvas2.graphics.setColor(8897088);
				GameCanvas2.graphics.drawLine(0, boxY + 1, GameEngine.gameAreaWidth, boxY + 1);
				GameCanvas2.graphics.drawLine(0, GameEngine.gameAreaHeight - 2, GameEngine.gameAreaWidth, GameEngine.gameAreaHeight - 2);
				int faceX = shown == 20 ? -dialogSlide : dialogSlide - faceWidth;

				if (faceOnRight)
				{
					faceX = GameEngine.gameAreaWidth - faceX;
				}

				if (dialogFaces[dialogLineIndex] >= 0)
				{
					int face = dialogFaces[dialogLineIndex] + (!GameEngine.isTextFinished() ? 1 : 0);
					faceSheet.drawAnim(GameCanvas2.graphics, faceX, GameEngine.gameAreaHeight - 18, face, faceSheet.frameAt(face, elapsedTotal));
				}

				if (shown == 19)
				{
					GameEngine.resetClip();
					GameEngine.setFontIndex(GameEngine.fontIndexSmall);

					if (screenId != 70 && screenId != 71)
					{
						GameEngine.drawTypedText(GameEngine.textAnimName, 1 + (!faceOnRight && dialogFaces[dialogLineIndex] >= 0 ? faceWidth : running ? 20 : 0), boxY + 1,
								dialogTextW - (dialogFaces[dialogLineIndex] >= 0 ? faceWidth + 20 : running ? 40 : 0), !running ? 76 : 38, 0, 0);
					}
				}

				break;
			}

			default:
				break;
		}
	}

	private void loadMap(int stage)
	{
		DataInputStream stream = null;

		try
		{
			stream = new DataInputStream(getClass().getResourceAsStream("/MAPZ"));
			stageId = stage;
			stream.skipBytes(stage << 2);
			stream.skipBytes(stream.readInt());
			int headerLength;
			int[] header = new int[headerLength = stream.readUnsignedByte()];

			for (int index = 0; index < headerLength; index++)
			{
				header[index] = stream.readUnsignedByte();
			}

			loadingText = LevelMapScreen.levelName(stage + 1);
			tileset = header[1];
			musicId = header[2] + 2;

			switch (tileset)
			{
				case 0:
					shadowColor = 3285022;
					break;

				case 1:
					shadowColor = 2041408;
					break;

				case 2:
					shadowColor = 3682862;
					break;

				case 3:
					shadowColor = 4340026;
					break;

				case 4:
					shadowColor = 2372410;
					break;

				case 5:
					shadowColor = 1714495;
					break;

				case 6:
					shadowColor = 2955545;
					break;

				case 7:
					shadowColor = 3611168;
					break;

				default:
					break;
			}

			needsRedraw = true;
			mapCols = stream.readUnsignedByte();
			mapRows = stream.readUnsignedByte();
			mapPixelW = mapCols << 6;
			tileMap = new byte[mapCols][mapRows];

			// Reversed stages are stored mirrored
			if (reversed)
			{
				for (byte row = 0; row < mapRows; row++)
				{
					for (int column = mapCols - 1; column >= 0; column--)
					{
						tileMap[column][row] = stream.readByte();
					}
				}

				routeTiles = new short[routeCount = (byte) stream.readUnsignedByte()];
				routes = new int[routeCount][];

				for (int index = routeCount - 1; index >= 0; index--)
				{
					int argCount = stream.readUnsignedByte();
					byte kind = (byte) stream.readUnsignedByte();
					routeTiles[index] = (short) stream.readUnsignedByte();
					routes[index] = new int[argCount + 1];
					routes[index][0] = kind;
					routeIdx = routeCount - 1;

					for (int arg = 1; arg < argCount + 1; arg++)
					{
						routes[index][arg] = (byte) (stream.readUnsignedByte() - 1);

						if (kind == 1 && (arg == 2 || arg == 3))
						{
							routes[index][arg] <<= 6;
						}
					}

					routeArgIdx = 0;

					if (routes[index][0] == 2 && routes[index].length > 1)
					{
						routeArgs = new int[routes[index].length - 1];
						routeArgIdx = 0;

						while (routeArgIdx < routes[index].length - 1)
						{
							routeArgs[routeArgIdx] = routes[index][routeArgIdx + 1];
							routeArgIdx++;
						}

						routeArgIdx = 0;
					}
					else
					{
						routeArgs = null;
					}

					routeTiles[index] = (short) (mapCols - routeTiles[index]);

					if (kind == 1)
					{
						routes[index][2] = mapPixelW - routes[index][2];
						routes[index][3] = mapPixelW - routes[index][3];
					}
				}
			}
			else
			{
				for (byte row = 0; row < mapRows; row++)
				{
					for (byte column = 0; column < mapCols; column++)
					{
						tileMap[column][row] = stream.readByte();
					}
				}

				routeTiles = new short[routeCount = (byte) stream.readUnsignedByte()];
				routes = new int[routeCount][];

				for (int index = 0; index < routeCount; index++)
				{
					int argCount = stream.readUnsignedByte();
					byte kind = (byte) stream.readUnsignedByte();
					routeTiles[index] = (short) stream.readUnsignedByte();
					routes[index] = new int[argCount + 1];
					routes[index][0] = kind;
					routeIdx = 0;

					for (int arg = 1; arg < argCount + 1; arg++)
					{
						routes[index][arg] = (byte) (stream.readUnsignedByte() - 1);

						if (kind == 1 && (arg == 2 || arg == 3))
						{
							routes[index][arg] <<= 6;
						}
					}

					routeArgIdx = 0;

					if (routes[index][0] == 2 && routes[index].length > 1)
					{
						routeArgs = new int[routes[index].length - 1];
						routeArgIdx = 0;

						while (routeArgIdx < routes[index].length - 1)
						{
							routeArgs[routeArgIdx] = routes[index][routeArgIdx + 1];
							routeArgIdx++;
						}

						routeArgIdx = 0;
					}
					else
					{
						routeArgs = null;
					}
				}
			}

			stream.readUnsignedByte();
			int actorCount;
			Actor2.actors = new Actor2[(actorCount = stream.readUnsignedByte() + 1) + 16 + 4];

			if (Actor2.player == null)
			{
				Actor2.actors[0] = Actor2.spawnPlayer();
			}
			else
			{
				Actor2.actors[0] = Actor2.player;
			}

			int trapCount = 0;
			int hazardCount = 0;

			for (int index = 1; index < actorCount; index++)
			{
				Actor2.actors[index] = new Actor2(stream, index);

				if (Actor2.actors[index].type >= 19 && Actor2.actors[index].type <= 23 || Actor2.actors[index].type == 36)
				{
					trapCount++;
				}

				if (Actor2.actors[index].type == 35)
				{
					hazardCount++;
				}
			}

			Actor2.obstacles = new Actor2[trapCount];
			int trapIndex = 0;
			Actor2.hazards = new Actor2[hazardCount];
			int hazardIndex = 0;

			for (int index = 1; index < actorCount; index++)
			{
				if (Actor2.actors[index].type >= 19 && Actor2.actors[index].type <= 23 || Actor2.actors[index].type == 36)
				{
					Actor2.obstacles[trapIndex] = Actor2.actors[index];
					trapIndex++;
				}

				if (Actor2.actors[index].type == 35)
				{
					Actor2.hazards[hazardIndex] = Actor2.actors[index];
					hazardIndex++;
				}
			}

			Actor2.spawnPool = new Actor2[16];

			for (int index = 0; index < 16; index++)
			{
				Actor2.actors[actorCount + index] = new Actor2();
				Actor2.actors[actorCount + index].type = 18;
				Actor2.actors[actorCount + index].actionScript = Actor2.routes[0];
				Actor2.spawnPool[index] = Actor2.actors[actorCount + index];
				Actor2.spawnPool[index].visible = false;
				Actor2.spawnPool[index].alive = false;
				Actor2.spawnPool[index].frame = '\0';
				Actor2.spawnPool[index].restartScript();
			}

			actorCount += 16;
			Actor2.summons = new Actor2[4];

			for (int index = 0; index < 4; index++)
			{
				Actor2.actors[index + actorCount] = new Actor2();
				Actor2.summons[index] = Actor2.actors[index + actorCount];
				Actor2.summons[index].alive = false;
				Actor2.summons[index].visible = false;
				Actor2.summons[index].type = 3;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public final void showDialog(String text)
	{
		setScreen(21);
		dialogLineCount = 0;

		for (int index = 0; index < 16; index++)
		{
			dialogFaces[index] = -1;
		}

		GameEngine.clearArray(dialogLines);
		dialogLineCount = 0;
		dialogLineIndex = 0;
		StringBuffer buffer = new StringBuffer(30);

		// "<X" picks the speaker's face, "\n" breaks the text into pages
		for (int index = 0; index < text.length(); index++)
		{
			char current;

			if ((current = text.charAt(index)) == '<')
			{
				if (buffer.length() != 0)
				{
					dialogLines[dialogLineCount] = buffer.toString();
					dialogLineCount++;
					buffer.delete(0, buffer.length());
				}

				index++;

				if (text.charAt(index) != 'Z')
				{
					dialogFaces[dialogLineCount] = text.charAt(index) - 65 << 1;
				}
				else
				{
					dialogFaces[dialogLineCount] = -1;
				}
			}
			else if (current == '\\')
			{
				if (text.charAt(index + 1) == 'n')
				{
					index++;
					dialogLines[dialogLineCount] = buffer.toString();
					dialogLineCount++;
					buffer.delete(0, buffer.length());
					dialogFaces[dialogLineCount] = dialogFaces[dialogLineCount - 1];
				}
			}
			else
			{
				buffer.append(current);
			}
		}

		dialogLines[dialogLineCount] = buffer.toString();
		dialogLineCount++;

		if (dialogFaces[dialogLineIndex] >= 0)
		{
			faceWidth = faceSheet.frameWidths[dialogFaces[dialogLineIndex] / 2 + 1];
		}

		faceOnRight = dialogFaces[dialogLineIndex] > 1;
		setScreen(screenId == 20 ? 18 : 17);
	}

	private static void clearSpriteCache()
	{
		if (spriteData != null)
		{
			for (int index = 0; index < spriteData.length; index++)
			{
				GameEngine.clearArray(spriteData);
			}
		}

		spriteData = null;
		GameEngine.clearArray(spriteNames);
	}

	private static void queueSprite(String name, int variant)
	{
		for (int index = 0; index < spriteCount; index++)
		{
			if (spriteNames[index] == name && spriteVariants[index] == variant)
			{
				return;
			}
		}

		spriteNames[spriteCount] = name;
		spriteVariants[spriteCount] = (byte) variant;
		spriteCount++;
	}

	private static void loadQueuedSprites()
	{
		spriteData = GameEngine.readResourcesByName(spriteNames);

		for (int index = 0; index < spriteCount; index++)
		{
			for (int other = index; other <= spriteCount; other++)
			{
				if (spriteNames[index].equals(spriteNames[other]))
				{
					spriteData[other] = spriteData[index];
				}
			}
		}
	}

	private static Sprite2 createSprite(String name, int variant)
	{
		for (int index = 0; index < spriteCount; index++)
		{
			if (spriteNames[index].equals(name) && spriteVariants[index] == (byte) variant)
			{
				Image image = null;

				if (spriteVariants[index] > 0)
				{
					byte[] data;
					image = Image.createImage(data = GameEngine.patchPngChunks(spriteData[index], spriteVariants[index] - 1), 0, data.length);
				}

				Sprite2 sprite = new Sprite2(name, image);
				System.gc();
				return sprite;
			}
		}

		return null;
	}

	private void updateCamera()
	{
		camTarget = cameraUnit.screenX - GameEngine.centerX;

		if (reversed)
		{
			if (camTarget < cameraX)
			{
				cameraX -= cameraX - camTarget >> 2;
			}
			else
			{
				cameraX = camTarget;
			}
		}
		else if (camTarget > cameraX)
		{
			cameraX += camTarget - cameraX >> 2;
		}
		else
		{
			cameraX = camTarget;
		}

		if (cameraX < camMin)
		{
			cameraX = camMin;
		}
		else if (cameraX + GameEngine.gameAreaWidth > camMax)
		{
			cameraX = camMax - GameEngine.gameAreaWidth;
		}

		camSpring += frameDelta;
		tileStart = cameraX / 64;
		tileOffset = cameraX % 64;
	}

	public static final void resetInputHistory()
	{
		Actor2.resetInputHistory();
	}

	public static final void keyPressed(int action, int keyCode)
	{
		if (instance != null && (screenId == 0 || screenId >= 16 && screenId <= 22) && running)
		{
			int input = 0;

			switch (action)
			{
				case 2048:
				case 1048576:
					input = 4;
					break;

				case 4096:
				case 67108864:
					input = 3;
					break;

				case 8192:
				case 16777216:
					input = Actor2.player.facing == '\0' ? 1 : 2;
					break;

				case 16384:
				case 4194304:
					input = Actor2.player.facing == '\u0001' ? 1 : 2;
					break;

				case 32768:
				case 8388608:
					input = 5;

					if (instance != null && (screenId == 0 || screenId >= 16 && screenId <= 22) && running)
					{
						touchDown = true;
						touchTime = elapsedTotal;
					}

					break;

				default:
					break;
			}

			Actor2.recordInput(input);
		}
	}

	public static final void keyReleased(int action)
	{
		if (action == 32768)
		{
			touchDown = false;
			flashMenu = false;
		}
	}
}
