/*
 * Keeps sprites in groups, where each group pairs a resource base name with a list of sprite file
 * names. loadGroup fills a group by loading numbered PNG frames for each entry, and findSprite
 * looks a sprite up by file name among the loaded groups. init must run first, since every other
 * method reads the sprites array it creates. Groups not flagged in preload get an array of empty
 * slots unless loading is forced; clearFirstGroup and clearAll free groups so they can be loaded
 * again.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteBank {
	private static String[] spriteBaseNames;
	/**
	 * One flag per group, in the order of spriteBaseNames and spriteFileNames; only flagged groups
	 * load their sprites without forceReload.
	 */
	private static boolean[] preload;
	private static String[][] spriteFileNames;
	public static Sprite[][] sprites;
	private static int loadedFrames;
	public static int currentGroup;
	public static int loadCount;
	public static int failedCount;
	private static int groupSize;

	static {
		SpriteBank.spriteBaseNames = new String[] { "/splas_", "/hugoIntr_", "/levelCommo_", "/levelInk_",
				"/themeInk_", "/themeDungeo_", "/themeEgyp_", "/levelOilri_", "/levelMin_", "/actorBa_",
				"/actorCro_", "/actorDroi_", "/actorFireMonste_", "/actorGhos_", "/actorMumm_", "/actorRobo_",
				"/actorScientis_", "/actorScull_", "/actorSkeleto_", "/actorSpide_", "/actorStoneMonste_" };
		SpriteBank.preload = new boolean[] { true, true, true, true, true, false, false, false, false, false, true,
				false, false, true, true, false, false, false, false, false, false };
		// Entry j of group i is loaded from images named after spriteBaseNames[i] and j, not after
		// this name; the name only serves findSprite.
		SpriteBank.spriteFileNames = new String[][] {
				new String[] { "splashKiloo.kspr", "splashITE1.kspr", "cn_mobile.kspr" },
				new String[] { "introBank.kspr", "introBlink.kspr", "introBubble.kspr", "introHugo.kspr",
						"logo.kspr" },
				new String[] { "introArrow.kspr", "PowerUpBlackDiamond.kspr", "PowerUpBoots.kspr",
						"PowerUpCoinGold.kspr", "PowerUpCoinSilver.kspr", "PowerUpDiamond.kspr", "PowerUpLife.kspr",
						"PowerUpMoneyBag.kspr", "PowerUpPotion.kspr", "PowerUpWhip.kspr", "KikuDance.kspr",
						"KikuFree.kspr", "KikuTrapped.kspr", "HugoClimb.kspr", "HugoDead.kspr", "HugoFall.kspr",
						"HugoLand.kspr", "HugoPWhip.kspr", "HugoWalk.kspr", "HugoWhip.kspr", "HugoWhiplash.kspr",
						"scoreLives.kspr", "scoreTime.kspr", "digits.kspr", "10.kspr", "20.kspr", "30.kspr",
						"50.kspr", "Time.kspr", "Buttons.kspr" },
				new String[] { "InkaLadder.kspr", "InkaLadderHalf.kspr", "InkaLight.kspr", "InkaOrnament.kspr",
						"InkaSpawnerBlink.kspr", "InkaSpawnerOpen.kspr" },
				new String[] { "InkaBackground.kspr", "InkaPlatform.kspr" },
				new String[] { "DungeonBackground.kspr", "DungeonPlatform.kspr" },
				new String[] { "EgyptBackground.kspr", "EgyptPlatform.kspr" },
				new String[] { "OilRigLadder.kspr", "OilRigLadderHalf.kspr", "OilRigLight.kspr", "OilRigPipes.kspr",
						"OilRigPlatform.kspr", "OilrigSpawnerBlink.kspr", "OilrigSpawnerOpen.kspr" },
				new String[] { "MineLadder.kspr", "MineLadderHalf.kspr", "MineOrnament.kspr", "MinePlatform.kspr",
						"MineSpawnerBlink.kspr", "MineSpawnerOpen.kspr" },
				new String[] { "ActorBatBlue.kspr", "ActorBatMove.kspr", "ActorBatRed.kspr", "ActorBatSpawn.kspr" },
				new String[] { "ActorCrocBlue.kspr", "ActorCrocMove.kspr", "ActorCrocRed.kspr",
						"ActorCrocSpawn.kspr" },
				new String[] { "ActorDroidBlue.kspr", "ActorDroidMove.kspr", "ActorDroidRed.kspr",
						"ActorDroidSpawn.kspr" },
				new String[] { "ActorFireMonsterBlue.kspr", "ActorFireMonsterMove.kspr",
						"ActorFireMonsterRed.kspr", "ActorFireMonsterSpawn.kspr" },
				new String[] { "ActorGhostBlue.kspr", "ActorGhostMove.kspr", "ActorGhostRed.kspr",
						"ActorGhostSpawn.kspr" },
				new String[] { "ActorMummyBlue.kspr", "ActorMummyMove.kspr", "ActorMummyRed.kspr",
						"ActorMummySpawn.kspr" },
				new String[] { "ActorRobotBlue.kspr", "ActorRobotMove.kspr", "ActorRobotRed.kspr",
						"ActorRobotSpawn.kspr" },
				new String[] { "ActorScientistBlue.kspr", "ActorScientistMove.kspr", "ActorScientistRed.kspr",
						"ActorScientistSpawn.kspr" },
				new String[] { "ActorScullaBlue.kspr", "ActorScullaMove.kspr", "ActorScullaRed.kspr",
						"ActorScullaSpawn.kspr" },
				new String[] { "ActorSkeletonBlue.kspr", "ActorSkeletonMove.kspr", "ActorSkeletonRed.kspr",
						"ActorSkeletonSpawn.kspr" },
				new String[] { "ActorSpiderBlue.kspr", "ActorSpiderMove.kspr", "ActorSpiderRed.kspr",
						"ActorSpiderSpawn.kspr" },
				new String[] { "ActorStoneMonsterBlue.kspr", "ActorStoneMonsterMove.kspr", "ActorStoneMonsterRed.kspr",
						"ActorStoneMonsterSpawn.kspr" } };
	}

	public static void init() {
		SpriteBank.sprites = new Sprite[SpriteBank.spriteFileNames.length][];
	}

	/**
	 * Frame paths are baseName + index + "_F" + frame + ".png", e.g. "/actorBa_2_F0.png", then
	 * "_F1". The first image that fails to load ends the loop. Width and height come from the
	 * first frame, and a sprite without frames is still returned, with frameCount 0.
	 */
	private static Sprite loadFrames(String baseName, final int index) {
		final Sprite sprite = new Sprite();
		sprite.frames = new Vector();
		int frameCount = 0;
		try {
			Image image;
			// Frames are loaded until the next numbered image is missing
			while ((image = Image
					.createImage(ResourceLoader.TagUtil.slashPrefix(baseName + index + "_F" + frameCount + ".png"))) != null) {
				sprite.frames.addElement(image);
				if (sprite.width == 0) {
					sprite.width = image.getWidth();
				}
				if (sprite.height == 0) {
					sprite.height = image.getHeight();
				}
				++frameCount;
			}
		} catch (Exception ex) {
		}
		sprite.frameCount = frameCount;
		return sprite;
	}

	public static void loadGroup(final int group, final boolean forceReload) {
		// A loaded group is kept unless forceReload is set. Otherwise the group is dropped and
		// collected before it is rebuilt.
		if (SpriteBank.sprites[group] == null || forceReload) {
			SpriteBank.sprites[group] = null;
			System.gc();
			if (group < SpriteBank.sprites.length) {
				++SpriteBank.loadCount;
				// loadedFrames counts the sprites loaded in this group, and failedCount is reset
				// for each load.
				SpriteBank.loadedFrames = (SpriteBank.failedCount = 0);
				SpriteBank.groupSize = SpriteBank.spriteFileNames[group].length;
				SpriteBank.sprites[group] = new Sprite[SpriteBank.groupSize];
				// Groups not flagged in preload, when not forced, keep an array of null entries.
				// isLoaded then reports true, and findSprite returns null for them.
				if (SpriteBank.preload[group] || forceReload) {
					try {
						for (int i = 0; i < SpriteBank.groupSize; ++i) {
							if (!forceReload) {
								// Main.updateLoading is called before each sprite only when the
								// load is not forced.
								Main.updateLoading();
							}
							SpriteBank.sprites[group][i] = loadFrames(SpriteBank.spriteBaseNames[group], i);
							++SpriteBank.loadedFrames;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reads up to buffer.length bytes of the resource into buffer. It returns true once reading
	 * ends, even if the resource is shorter than the buffer. A null buffer gives false, and so
	 * does any exception, such as the null stream of a missing resource.
	 */
	public static boolean readResource(final String fileName, final byte[] buffer) {
		if (buffer != null) {
			try {
				final DataInputStream dataInputStream = new DataInputStream("".getClass()
						.getResourceAsStream(ResourceLoader.TagUtil.slashPrefix("/" + fileName)));
				int offset = 0;
				int read;
				do {
					read = dataInputStream.read(buffer, offset, buffer.length - offset);
					offset += read;
				} while (read != -1 && offset < buffer.length);
				dataInputStream.close();
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Groups are searched in index order, skipping unloaded ones. It returns the first match,
	 * which is null for an unfilled slot.
	 */
	public static Sprite findSprite(final String fileName) {
		if (SpriteBank.sprites != null) {
			for (int i = 0; i < SpriteBank.spriteFileNames.length; ++i) {
				if (SpriteBank.sprites[i] != null) {
					for (int j = 0; j < SpriteBank.spriteFileNames[i].length; ++j) {
						if (fileName.equals(SpriteBank.spriteFileNames[i][j])) {
							return SpriteBank.sprites[i][j];
						}
					}
				}
			}
		}
		return null;
	}

	public static boolean isLoaded(final int group) {
		return SpriteBank.sprites[group] != null;
	}

	/**
	 * Always clears group 0, whatever group is passed. It calls release on each entry, so every
	 * entry must be non-null, as after a complete load.
	 */
	public static void clearFirstGroup(final int group) {
		System.out.println("Clear no: " + 0);
		if (0 < SpriteBank.sprites.length && SpriteBank.sprites[0] != null) {
			for (int i = 0; i < SpriteBank.sprites[0].length; ++i) {
				SpriteBank.sprites[0][i].release();
				SpriteBank.sprites[0][i] = null;
			}
			SpriteBank.sprites[0] = null;
			System.gc();
		}
	}

	/**
	 * Frees every loaded group, so isLoaded reports false and loadGroup loads each group again.
	 */
	public static void clearAll() {
		for (int i = 0; i < SpriteBank.sprites.length; ++i) {
			if (SpriteBank.sprites[i] != null) {
				for (int j = 0; j < SpriteBank.sprites[i].length; ++j) {
					// a group that is not preloaded holds no sprites until it is forced
					if (SpriteBank.sprites[i][j] != null) {
						SpriteBank.sprites[i][j].release();
					}
					SpriteBank.sprites[i][j] = null;
				}
				SpriteBank.sprites[i] = null;
			}
		}
		System.gc();
	}
}
