/*
 * Runs the game's front-end screens: an animated title, a menu navigated through a graph of nodes,
 * scrolling text pages, name entry, a high-score table and a fade-out that hands the canvas over
 * to state 16. The constructor builds the node graph in a Hashtable keyed by each node's localized
 * label, selects node 122 and spawns particle emitters that paint keeps on the menu panel's
 * outline. handleInput turns key codes into node moves, settings changes and calls to enterState.
 * enterState switches screens and sets the panel height that paint then animates toward. Static
 * fields hold the layout, the queue of labels paint draws, the selection-frame colour and packed
 * summaries of the save slots, and the drawing helpers share them.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMapScreen {

	private GameCanvas2 canvas;

	/**
	 * Values are int[7] node arrays keyed by GameEngine.getText(id), the label in the current
	 * language, not the numeric id. Index 0 is the id, 1 the visible flag (1 shown, 0 skipped), 2
	 * the action (a child node id if non-negative, a command if negative), 3 the parent, 4 the up
	 * neighbour and 5 the down neighbour.
	 */
	private Hashtable nodes;

	/**
	 * Node array of the selected entry. rebuildPending starts its ring walk here, and paint picks
	 * the header text from it.
	 */
	private int[] current;

	private static Sprite2 avatar;

	/**
	 * Milliseconds of title animation, summed from paint's delta. It is static, so it keeps
	 * counting across instances.
	 */
	private static int animTime = 0;

	private int titleEmitter;

	private Image[] backImages;

	/**
	 * 0 is the title, 1 the menu, 3 and 4 slide toward the up or down neighbour, 2 and 5 are
	 * scrolling text, 6 is name entry, 8 the high scores and 9 the fade-out. enterState reads the
	 * old value before it overwrites it.
	 */
	private int state;

	/**
	 * True while paint resizes the panel from prevScroll to targetScroll. handleInput drops every
	 * key during that time.
	 */
	private boolean transitioning;

	private String aboutText;

	private int topEmitter, bottomEmitter, leftEmitter, rightEmitter;

	/**
	 * Set when a text page or the score table is opened from the menu, so their back key returns
	 * to the menu and not to the title.
	 */
	public static boolean skipIntro = false;

	/**
	 * Index 0 to 2 taken from nodes 42 to 44 or 45 to 47, and copied into playerStats[0] when a
	 * game starts.
	 */
	private int difficulty = 0;

	private static int[] tier2Ids = new int[3];

	/**
	 * Each tier array holds the slot index plus a base that is 3 higher for a used slot. Tier 1
	 * uses ids 48 to 50 for empty slots and 51 to 53 for used ones.
	 */
	private static int[] tier1Ids = new int[3];

	private static int[] tier3Ids = new int[3];

	private static int[] tier4Ids = new int[3];

	/**
	 * Packed summary per slot: bits 0-1 hold slotData[0], bits 2-7 hold slotData[1] capped at 14,
	 * bits 8-13 hold slotData[2], and bits 14 and up hold slotData[4]. An empty slot is 0.
	 */
	private static int[] slotFlags = new int[3];

	private static String[] slotNames = new String[3];

	/**
	 * Computed once at class load from the engine's screen size. headerHeight, rowSpacing, scrollY
	 * and panelOffsetY are set in the constructor. scrollY is the panel's current height,
	 * prevScroll and targetScroll are the ends of a resize, and drawY is the baseline of the
	 * selected label.
	 */
	private static int panelWidth = GameEngine.gameAreaWidth
			- GameEngine.eighthWidth, panelX = GameEngine.halfWidth
			- (panelWidth >> 1), bottomBarY = GameEngine.gameAreaHeight
			- GameEngine.quarterHeight, lowerLimitY = GameEngine.halfHeight + 50,
			textX = panelX + 25, textWidth = panelWidth - 50, headerHeight = 0,
			rowSpacing = 0, scrollY = 0, panelOffsetY = 0, prevScroll = 0,
			targetScroll = 0, drawY = 0, currentLabelId = 0;

	/**
	 * Elapsed time and length of the current animation. enterState sets both, and paint advances
	 * moveTicks.
	 */
	private int moveTicks = 0, moveDuration = 250;

	/**
	 * FIFO queue of up to 10 label ids: the selected node first, then its visible ring neighbours.
	 * paint drains it and refills it each frame.
	 */
	private static int[] pendingIds = new int[10];

	private static int pendingCount = 0;

	private static int fadeColor = 65280; // 0x00FF00 colore verde

	/**
	 * Direction of fadeStep's bounce. It flips each time the intensity reaches either bound.
	 */
	private static boolean fadeDirUp = true;

	/**
	 * Parameter blocks for GameEngine.spawnObject: four panel-edge emitters and one beside the
	 * avatar. paint moves and resizes the edge emitters every frame so they follow the growing
	 * panel.
	 */
	private static int[] topEmitterParams = { 0, 20, 100, 0, GameEngine.endlessLife,
			2, 3, 0, 0, 0, 0, -500, -750, 500, -500, 750, 2000, 0, 0, 0, 0, 0 };

	private static int[] bottomEmitterParams = { 0, 20, 100, 0, GameEngine.endlessLife,
			2, 3, 0, 0, 0, 0, -500, 500, 500, 750, 750, 2000, 0, 0, 0, 0, 0 };

	private static int[] leftEmitterParams = { 0, 64, 100, 0, GameEngine.endlessLife,
			2, 3, 0, 0, 0, 0, -750, -500, -500, 500, 750, 2000, 0, 0, 0, 0, 0 };

	private static int[] rightEmitterParams = { 0, 64, 100, 0, GameEngine.endlessLife,
			2, 3, 0, 0, 0, 0, 500, -500, 750, 500, 750, 2000, 0, 0, 0, 0, 0 };

	private static int[] titleEmitterParams = { 0, 64, 100, 0, GameEngine.endlessLife,
			1, 2, 0, 0, 0, 0, 500, -500, 750, 500, 750, 2000, 0, 0, 0, 0, 0 };

	public LevelMapScreen(GameCanvas2 canvas) {
		this.canvas = canvas;
		nodes = new Hashtable();
		buildGraph();
		transitioning = false;
		// Needs the graph built above; enterNode also fills the pending-label queue.
		enterNode(122);
		backImages = new Image[2];
		backImages[0] = GameEngine.loadImageResource("BACK", 0);
		backImages[1] = GameEngine.loadImageResource("BACK", 1);
		avatar = new Sprite2("OMNI");
		GameEngine.setFontIndex(GameEngine.fontIndexNormal);
		// The header height comes from the normal font and the row spacing from the small font,
		// and later drawing relies on those fonts matching.
		headerHeight = GameEngine.fontLineHeight;
		GameEngine.setFontIndex(GameEngine.fontIndexSmall);
		rowSpacing = GameEngine.fontLineHeight;
		// The panel starts collapsed to its frame plus header; enterState(1) later grows it to fit
		// the labels.
		scrollY = GameCanvas2.menuHeight + headerHeight;
		// Centres the panel on scrollY and shifts it down by 24 pixels per 320 of game height,
		// e.g. 24 on a 320-high area and 36 on 480. paint uses the same formula while resizing.
		panelOffsetY = GameEngine.halfHeight - (scrollY >> 1)
				+ (24 * GameEngine.gameAreaHeight / 320);
		// Edge emitters start off-screen at -99 and are placed on the panel only once a non-title
		// state is painted.
		topEmitter = GameEngine.spawnObject(-99, -99, topEmitterParams,
				GameCanvas2.menu);
		bottomEmitter = GameEngine.spawnObject(-99, -99, bottomEmitterParams,
				GameCanvas2.menu);
		leftEmitter = GameEngine.spawnObject(-99, -99, leftEmitterParams,
				GameCanvas2.menu);
		rightEmitter = GameEngine.spawnObject(-99, -99, rightEmitterParams,
				GameCanvas2.menu);
		titleEmitter = GameEngine.spawnObject(GameEngine.gameAreaWidth
				- avatar.frameWidths[1], avatar.frameHeights[1], titleEmitterParams,
				avatar);
		// The bounds extend 5 pixels past avatar frame 1 on each side and cover twice its height.
		GameEngine.setObjectBounds(titleEmitter, -5, -5,
				avatar.frameWidths[1] + 10, (avatar.frameHeights[1] << 1) + 10);
		// Name entry reads GameEngine.profile directly, so an empty Label must exist.
		if (GameEngine.profile == null) {
			GameEngine.profile = new Label("");
		}
	}

	/**
	 * Costruisce il Grafo.
	 */
	private void buildGraph() {
		// Top-level ring of five visible entries with parent 112. For example, 122 goes up to 0
		// and down to 118.
		addNode(88, 1, -10, 112, 94, 0);
		addNode(0, 1, -11, 112, 88, 122);
		addNode(122, 1, 111, 112, 0, 118);
		addNode(118, 1, 132, 112, 122, 94);
		addNode(94, 1, -12, 112, 118, 88);
		// For example, a used slot 1 gives tier ids 52, 58, 64 and 70, while an empty one gives
		// 49, 55, 61 and 67.
		for (int i = 0; i < 3; i++) {
			tier1Ids[i] = i + (GameEngine.slotUsed[i] ? 51 : 48);
			tier2Ids[i] = i + (GameEngine.slotUsed[i] ? 57 : 54);
			tier3Ids[i] = i + (GameEngine.slotUsed[i] ? 63 : 60);
			tier4Ids[i] = i + (GameEngine.slotUsed[i] ? 69 : 66);
		}
		loadSlots();
		// anySaved is 1 if any slot is used and makes the save-related nodes visible. firstSlot is
		// the first empty slot, or 0 when all three are used, and is the slot that nodes 42 to 44
		// and 164 lead to.
		int anySaved = 0, firstSlot = -1;
		for (int slot = 0; slot < 3; slot++) {
			if (GameEngine.slotUsed[slot]) {
				anySaved = 1;
			} else if (firstSlot == -1) {
				firstSlot = slot;
			}
		}
		if (firstSlot == -1) {
			firstSlot = 0;
		}
		// This ring exists only with a save. Its entries open node 43 or the middle slot node of
		// tiers 2, 3 and 4.
		addNode(111, anySaved, 43, 122, 104, 156);
		addNode(104, anySaved, tier2Ids[1], 122, 3, 111);
		addNode(3, anySaved, tier3Ids[1], 122, 156, 104);
		addNode(156, anySaved, tier4Ids[1], 122, 111, 3);
		// Two four-entry rings, 4 to 7 under 3 and 153 to 157 under 156. Choosing an entry sets
		// playerStats[1] in handleInput and then opens node 46.
		addNode(4, 1, 46, 3, 5, 7);
		addNode(5, 1, 46, 3, 6, 4);
		addNode(6, 1, 46, 3, 7, 5);
		addNode(7, 1, 46, 3, 4, 6);
		addNode(155, 1, 46, 156, 154, 157);
		addNode(154, 1, 46, 156, 153, 155);
		addNode(153, 1, 46, 156, 157, 154);
		addNode(157, 1, 46, 156, 155, 153);
		// With a save present these open firstSlot's tier-1 node; otherwise their action -2 starts
		// a new game at once.
		addNode(42, 1, (anySaved == 1) ? tier1Ids[firstSlot] : -2, 111, 44, 43);
		addNode(43, 1, (anySaved == 1) ? tier1Ids[firstSlot] : -2, 111, 42, 44);
		addNode(44, 1, (anySaved == 1) ? tier1Ids[firstSlot] : -2, 111, 43, 42);
		// Tier-2 entries continue a used slot through -13, and their -1 does nothing for an empty
		// slot.
		addNode(tier2Ids[0], anySaved, (!GameEngine.slotUsed[0]) ? -1
				: -13, 122, tier2Ids[2], tier2Ids[1]);
		addNode(tier2Ids[1], anySaved, (!GameEngine.slotUsed[1]) ? -1
				: -13, 122, tier2Ids[0], tier2Ids[2]);
		addNode(tier2Ids[2], anySaved, (!GameEngine.slotUsed[2]) ? -1
				: -13, 122, tier2Ids[1], tier2Ids[0]);
		// Tier-1 entries open node 164 for a used slot and start a new game in an empty one.
		addNode(tier1Ids[0], anySaved, (GameEngine.slotUsed[0]) ? 164
				: -2, 122, tier1Ids[2], tier1Ids[1]);
		addNode(tier1Ids[1], anySaved, (GameEngine.slotUsed[1]) ? 164
				: -2, 122, tier1Ids[0], tier1Ids[2]);
		addNode(tier1Ids[2], anySaved, (GameEngine.slotUsed[2]) ? 164
				: -2, 122, tier1Ids[1], tier1Ids[0]);
		// Tier-3 used slots open the 4 to 7 ring and tier-4 used slots open node 155.
		addNode(tier3Ids[0], anySaved, (!GameEngine.slotUsed[0]) ? -1
				: 4, 122, tier3Ids[2], tier3Ids[1]);
		addNode(tier3Ids[1], anySaved, (!GameEngine.slotUsed[1]) ? -1
				: 4, 122, tier3Ids[0], tier3Ids[2]);
		addNode(tier3Ids[2], anySaved, (!GameEngine.slotUsed[2]) ? -1
				: 4, 122, tier3Ids[1], tier3Ids[0]);
		addNode(tier4Ids[0], anySaved, (!GameEngine.slotUsed[0]) ? -1
				: 155, 122, tier4Ids[2], tier4Ids[1]);
		addNode(tier4Ids[1], anySaved, (!GameEngine.slotUsed[1]) ? -1
				: 155, 122, tier4Ids[0], tier4Ids[2]);
		addNode(tier4Ids[2], anySaved, (!GameEngine.slotUsed[2]) ? -1
				: 155, 122, tier4Ids[1], tier4Ids[0]);
		// Node 164 opens firstSlot's tier-1 node and 165 starts a new game; they form a two-entry
		// ring under 43.
		addNode(164, 1, tier1Ids[firstSlot], 43, 165, 165);
		addNode(165, 1, -2, 43, 164, 164);
		// Action -15 takes node[0] minus 45 as the difficulty and starts the fade-out.
		addNode(45, 1, -15, 122, 47, 46);
		addNode(46, 1, -15, 122, 45, 47);
		addNode(47, 1, -15, 122, 46, 45);
		// Options ring under 118. Node 149 is hidden, 102 shows only with more than one language,
		// and 138 cycles the hold timeout.
		addNode(132, 1, 134, 118, 138, 149);
		addNode(149, 0, 151, 118, 132, 102);
		addNode(102, (GameEngine.languageCount > 1) ? 1 : 0, 96, 118, 149, 138);
		addNode(138, 1, -19, 118, 102, 132);
		// Sound on and off under 132, then vibration on and off under 149, hidden.
		addNode(134, 1, -5, 132, 133, 133);
		addNode(133, 1, -6, 132, 134, 134);
		addNode(151, 0, -7, 149, 150, 150);
		addNode(150, 0, -8, 149, 151, 151);
		// Cyclic language ring. With three languages, 96 goes up to 97 and down to 98, and 98 goes
		// up to 96. Each entry returns to node 102 after loading.
		for (int k = 0; k < GameEngine.languageCount; k++) {
			addNode(k + 96, 1, 102, 102, (96 + (k + 1) % GameEngine.languageCount),
					(96 + (k + GameEngine.languageCount - 1) % GameEngine.languageCount));
		}
		// Node 112 is the parent of the top ring and opens 122, and 158 exits through -9.
		addNode(112, 1, 122, 122, 158, 158);
		addNode(158, 1, -9, 122, 112, 112);
	}
	
	/**
	 * Carica i dati riassuntivi degli slot di salvataggio occupati.
	 */
	private static final void loadSlots() {
		int[] slotData = new int[6];
		for (int slot = 0; slot < 3; slot++) {
			if (GameEngine.slotUsed[slot]) {
				// readSaveSlot fills slotData and returns the stored name.
				String name = GameEngine.readSaveSlot(slotData, slot);
				slotFlags[slot] = (byte) slotData[0];
				// Example: slotData {1, 20, 7, _, 2} packs to 1 | 14<<2 | 7<<8 | 2<<14 = 34617.
				slotFlags[slot] |= ((slotData[1] <= 14 ? slotData[1] : 14) << 2);
				slotFlags[slot] |= (slotData[2] << 8);
				slotFlags[slot] |= (slotData[4] << 14);
				slotNames[slot] = name;
			} else {
				slotFlags[slot] = 0;
			}
		}
	}

	/**
	 * Hashtable.put replaces any entry with the same label text, so a node is identified by its
	 * label, not its id.
	 */
	private void addNode(int id, int visible, int action, int parent, int up,
			int down) {
		int[] node = new int[7];
		node[0] = id;
		node[1] = visible;
		node[2] = action;
		node[3] = parent;
		node[4] = up;
		node[5] = down;
		nodes.put(GameEngine.getText(id), node);
	}

	public final void enterState(int state) {
		// Captured before any branch so a resize starts from the panel's present height.
		prevScroll = scrollY;
		switch (state) {
		case 0:
			transitioning = false;
			GameCanvas2.pressedKeys = 0;
			break;
		case 2:
		case 5:
			GameEngine.scrollPaused = false;
			switch (state) {
			case 2:
				// Credits text built from fixed lines, localized texts 167 and 166 and the app
				// version. paint scrolls it with drawWrappedText.
				aboutText = "Ben 10" + '\n'
						+ GameEngine.getText(167)
						+ '\n'
						+ "Version "
						+ GameEngine.appVersion
						+ '\n'
						+ GameEngine.getText(166)
						+ "\n\n"
						+ "Developed by"
						+ '\n'
						+ "Example Games"
						+ '\n'
						+ "contact@studio.example"
						+ '\n'
						+ "www.studio.example"
						+ '\n'
						+ "\n\n\n"
						+ "PRODUCER & DESIGNER"
						+ '\n'
						+ "Alex Moreno"
						+ '\n'
						+ '\n'
						+ "PROGRAMMING"
						+ '\n'
						+ "Sam Rivera"
						+ '\n'
						+ '\n'
						+ "ENGINE PROGRAMMER"
						+ '\n'
						+ "Chris Walker"
						+ '\n'
						+ "Dana Lopez"
						+ '\n'
						+ "Evan Price"
						+ '\n'
						+ "Frank Hale"
						+ '\n'
						+ '\n'
						+ "ART DIRECTOR"
						+ '\n'
						+ "Gina Bell"
						+ '\n'
						+ '\n'
						+ "LOGO ARTWORK"
						+ '\n'
						+ "Henry Stone"
						+ '\n'
						+ '\n'
						+ "PORTING"
						+ '\n'
						+ "Alex Moreno"
						+ '\n'
						+ "Sam Rivera"
						+ '\n'
						+ '\n'
						+ "COMPOSER"
						+ '\n'
						+ "Iris Lane"
						+ '\n'
						+ '\n'
						+ "TEXT DIALOG"
						+ '\n'
						+ "Jack Turner"
						+ '\n'
						+ '\n'
						+ "PRODUCT MANAGER"
						+ '\n'
						+ "Kim Fischer"
						+ '\n'
						+ '\n'
						+ "QA ANALYST"
						+ '\n'
						+ "Leo Grant"
						+ '\n'
						+ '\n'
						+ "PARTNER STUDIO"
						+ '\n'
						+ '\n'
						+ "DIGITAL MEDIA DIRECTOR"
						+ '\n'
						+ "Mia Cole"
						+ '\n'
						+ '\n'
						+ "BUSINESS DEVELOPMENT DIRECTOR"
						+ '\n'
						+ "Nick Ward"
						+ '\n'
						+ '\n'
						+ "CREATIVE LEADER"
						+ '\n'
						+ "Olivia Reed"
						+ '\n'
						+ '\n'
						+ "MOBILE & GAMES PRODUCT MANAGER"
						+ '\n'
						+ "Paul Young" + '\n' + '\n';
				GameEngine.textAnimName = aboutText;
				break;
			case 5:
				// Help text joined from localized texts 93, 91 and 92.
				GameEngine.textAnimName = GameEngine.getText(93) + " "
						+ GameEngine.getText(91) + " "
						+ GameEngine.getText(92);
			}
			// timeAccum is the text scroll position in 1/1024 units, and paint passes timeAccum >>
			// 10. It starts at the frame-plus-header height minus bottomBarY, while the panel
			// grows to bottomBarY.
			GameEngine.timeAccum = ((headerHeight + GameCanvas2.menuHeight) - bottomBarY) << 10;
			GameEngine.speedLevel = 3;
			targetScroll = bottomBarY;
			GameEngine.musicOn = false;
			break;
		case 1:
			int[] node;
			if (((node = lookupNode(current[0]))[0] >= 48)
					&& (node[0] <= 71)) {
				// Slot nodes 48 to 71 draw two-line summaries, so rows get 2.5 lines, e.g. 30
				// pixels for a 12-pixel font.
				rowSpacing = (GameEngine.fontLineHeight * 5) >> 1;
			} else {
				rowSpacing = GameEngine.fontLineHeight;
			}
			// Example: menuHeight 20, header 14, four queued labels at 12 pixels gives a target
			// height of 82.
			targetScroll = GameCanvas2.menuHeight + headerHeight
					+ (pendingCount * rowSpacing);
			// this.state still holds the old state here. Ending a slide moves the selection to the
			// up (index 4) or down (index 5) neighbour, skipping hidden nodes.
			if ((this.state == 3) || (this.state == 4)) {
				int[] next = lookupNode(current[(this.state == 3) ? 4 : 5]);
				while (next[1] == 0) {
					next = lookupNode(next[(this.state == 3) ? 4 : 5]);
				}
				enterNode(next[0]);
			}
			break;
		case 8:
			GameEngine.timeAccum = ((headerHeight + GameCanvas2.menuHeight) - bottomBarY) << 10;
			targetScroll = lowerLimitY;
			// Only a score table reached from outside the menu records the score and saves.
			if (skipIntro != true) {
				GameEngine.addHighScore(GameEngine.playerName,
						GameEngine.score);
				GameEngine.writeSaveData(true);
			}
			break;
		case 6:
		case 12:
			GameEngine.timeAccum = ((headerHeight + GameCanvas2.menuHeight) - bottomBarY) << 10;
			targetScroll = lowerLimitY;
			if (GameEngine.profile != null) {
				GameEngine.profile.setText("");
			}
			break;
		}
		moveTicks = 0;
		// Re-entering the same state animates in 250 ms, a slide in 200 and any other change in
		// 1000.
		if (this.state == state) {
			moveDuration = 250;
		} else if ((state == 3) || (state == 4)) {
			moveDuration = 200;
		} else {
			moveDuration = 1000;
		}
		// The title never animates, and no resize starts when the height is unchanged.
		if ((state != 0) && (prevScroll != targetScroll)) {
			transitioning = true;
		}
		this.state = state;
	}
	
	/**
	 * Removes all five emitters and drops the images, avatar and graph, so paint and handleInput
	 * cannot run on this instance afterwards.
	 */
	public final void release() {
		GameEngine.cancelSound();
		GameEngine.removeObject(topEmitter);
		GameEngine.removeObject(bottomEmitter);
		GameEngine.removeObject(leftEmitter);
		GameEngine.removeObject(rightEmitter);
		GameEngine.removeObject(titleEmitter);
		GameEngine.clearArray(backImages);
		backImages = null;
		avatar = null;
		nodes = null;
		GameEngine.textAnimName = null;
		System.gc();
	}

	/**
	 * Maps the language index to the title animation; unlisted indices use 0.
	 */
	private static int titleAnimIndex() {
		switch (GameEngine.languageIndex) {
		case 1:
			return 3;
		case 2:
			return 7;
		case 3:
			return 5;
		case 4:
			return 6;
		case 5:
			return 4;
		}
		return 0;
	}

	public final void handleInput(int keys, int charKey) {
		if (!transitioning) {
			int nextState;
			switch (state) {
			case 0:
				// Leaves the title only once the title animation has finished.
				if ((GameCanvas2.pressedKeys != 0)
						&& (GameScreen3.isAnimationDone(animTime, avatar,
								titleAnimIndex()) != false)) {
					enterState(1);
				}
				return;
			case 1:
				switch (keys) {
				case 2048:
				case 4096:
					// Starts a slide; the move itself happens when paint calls enterState(1) after
					// moveDuration.
					nextState = (keys == 2048) ? 3 : 4;
					break;
				case 32768:
				case 65536:
					boolean done = false;
					// Follows the action chain from the current node. A non-negative action names
					// a child; if that child is hidden, the loop repeats with it and applies its
					// own action. Example: used tier-3 node 64 loads slot 1 into playerName and
					// playerStats, then opens visible node 4 and stops.
					int[] node = current;
					while (!done) {
						if (node[2] >= 0) {
							// A locked node ends the chain with no effect.
							if (isUnlocked(node[0]) == true) {
								switch (node[0]) {
								case 3:
									GameEngine.replayMode = 1;
									break;
								case 4:
									// These set playerStats[1], the value isUnlocked tests.
									GameEngine.playerStats[1] = 5;
									break;
								case 5:
									GameEngine.playerStats[1] = 9;
									break;
								case 6:
									GameEngine.playerStats[1] = 7;
									break;
								case 7:
									GameEngine.playerStats[1] = 13;
									break;
								case 42:
								case 43:
								case 44:
									difficulty = node[0] - 42;
									break;
								case 51:
								case 52:
								case 53:
									GameEngine.currentPlayer = node[0] - 51;
									break;
								case 63:
								case 64:
								case 65:
									GameEngine.playerName = GameEngine.readSaveSlot(
											GameEngine.playerStats, node[0] - 63);
									break;
								case 69:
								case 70:
								case 71:
									GameEngine.playerName = GameEngine.readSaveSlot(
											GameEngine.playerStats, node[0] - 69);
									break;
								case 96:
								case 97:
								case 98:
								case 99:
								case 100:
								case 101:
									// Labels change with the language, so the keyed table must be
									// rebuilt. The lookup of node[2] below already searches the
									// new table.
									GameEngine.loadLanguage((byte)(node[0] - 96));
									GameEngine.writeSaveData(true);
									nodes = new Hashtable();
									buildGraph();
									break;
								case 153:
									GameEngine.playerStats[1] = 8;
									break;
								case 154:
									GameEngine.playerStats[1] = 4;
									break;
								case 155:
									GameEngine.playerStats[1] = 0;
									break;
								case 156:
									GameEngine.replayMode = 2;
									break;
								case 157:
									GameEngine.playerStats[1] = 11;
									break;
								}
								// enterState(state) recomputes row spacing and panel height for
								// the new ring.
								if ((node = lookupNode(node[2]))[1] == 1) {
									enterNode(node[0]);
									enterState(state);
									done = true;
								}
							} else {
								done = true;
							}
						} else {
							switch (node[2]) {
							case -19:
								// Cycles 500, 1000 … 5000, then back to 500: 5000 plus 500 exceeds
								// 5000 and resets.
								if ((GameScreen3.holdTimeout += 500L) > 5000L) {
									GameScreen3.holdTimeout = 500L;
								}
								break;
							case -18:
								enterState(12);
								break;
							case -15:
								enterState(9);
								// fadeColor is set after enterState(9); paint's fade-out counts
								// down its bits 16 and up.
								fadeColor = 16711680;
								difficulty = node[0] - 45;
								GameEngine.playerStats[0] = difficulty;
								break;
							case -13:
								enterState(9);
								fadeColor = 16711680;
								GameEngine.replayMode = 0;
								// Continue entries are used tier-2 ids 57 to 59, so subtracting 57
								// gives slot 0 to 2.
								GameEngine.currentPlayer = node[0] - 57;
								GameEngine.playerName = GameEngine.readSaveSlot(
										GameEngine.playerStats, GameEngine.currentPlayer);
								break;
							case -12:
								skipIntro = true;
								enterState(8);
								break;
							case -11:
								GameCanvas2.consumeKeys(65536);
								skipIntro = true;
								enterState(2);
								break;
							case -10:
								skipIntro = true;
								GameCanvas2.consumeKeys(65536);
								enterState(5);
								break;
							case -9:
								canvas.exitApp();
								break;
							case -8:
								GameEngine.vibrationOn = false;
								GameEngine.writeSaveData(true);
								break;
							case -7:
								GameEngine.vibrationOn = true;
								GameEngine.writeSaveData(true);
								break;
							case -6:
								GameEngine.soundOn = false;
								GameEngine.writeSaveData(true);
								GameEngine.cancelSound();
								break;
							case -5:
								GameEngine.soundOn = true;
								GameEngine.writeSaveData(true);
								GameEngine.requestSound(1, true);
								break;

							case -2:
								enterState(9);
								GameEngine.replayMode = 0;
								fadeColor = 16711680;
								
								// With no save at all, the game goes into slot 0.
								if (!(GameEngine.slotUsed[0]
										|| GameEngine.slotUsed[1] || GameEngine.slotUsed[2])) {
									GameEngine.slotUsed[0] = true;
									GameEngine.currentPlayer = 0;
								}
								// Empty tier-1 ids 48 to 50 choose slot 0 to 2.
								if ((node[0] >= 48) && (node[0] <= 53)) {
									GameEngine.currentPlayer = node[0] - 48;
									GameEngine.slotUsed[GameEngine.currentPlayer] = true;
								}
								GameEngine.resetPlayerStats();
								if ((node[0] >= 42) && (node[0] <= 44)) {
									difficulty = node[0] - 42;
								}
								GameEngine.playerStats[0] = difficulty;
								// -1 keeps every node gated by isUnlocked locked.
								GameEngine.playerStats[1] = -1;
								break; 
							}
							
							// Le opzioni audio/suggerimenti ricostruiscono la voce corrente
							if ((node[2] >= -8) && (node[2] <= -5)) {
								enterNode(node[3]);
								enterState(state);
							}
							// Every command ends the chain; -1 and unlisted codes do nothing.
							done = true;
						}
					}
					return;
				case 131072:
					if (current[3] >= 0) {
						// Climbs to the first visible ancestor.
						for (node = lookupNode(current[3]); node[1] == 0; node = lookupNode(node[3])) {
							;
						}
						enterNode(node[0]);
						nextState = state;
						break;
					}
					return;
				default:
					return;
				}
				enterState(nextState);
				return;
			case 2:
			case 5:
				if (keys == 131072) {
					if (skipIntro != true) {
						enterState(0);
					} else {
						skipIntro = false;
						enterState(1);
					}
				}
				return;
			case 6:
				// Typing is accepted while the name is under 9 characters, and the check below
				// trims it back to 8.
				if (GameEngine.profile.getText().length() - 1 < 8) {
					GameEngine.profile.typeKey(charKey, keys);
				}
				if ((keys == 16384) || (keys == 42) || (charKey == 52)) {
					GameEngine.profile.clear();
				} else if ((keys == 8192) || (charKey == 54)) {
					GameEngine.profile.deleteChar();
				} else if ((keys == 65536) && (GameEngine.profile.getText().length() > 0)
						&& (state == 6)) {
					GameEngine.playerName = GameEngine.profile.getText();
					// Nulled once the name is stored; painting state 6 creates a new Label.
					GameEngine.profile = null;
					GameEngine.saveGame();
					loadSlots();
					enterState(8);
				}
				if ((GameEngine.profile != null)
						&& (GameEngine.profile.getText().length() - 1 > 7)) {
					GameEngine.profile.setText(GameEngine.profile
							.getText().substring(0, 8));
				}
				return;
			case 8:
				// The accepting key depends on whether the table was opened from the menu.
				if (keys == (skipIntro == true ? 131072 : 65536)) {
					if (skipIntro != true) {
						GameEngine.scrollPaused = true;
						enterState(GameEngine.musicOn ? 2 : 0);
						GameEngine.musicOn = false;
						GameCanvas2.consumeKeys(65536);
					} else {
						skipIntro = false;
						enterState(1);
					}
				}
				return;
			case 12:
				return;
			
			}
		}
	}

	/**
	 * Holds at most 10 ids; further ones are dropped and false is returned.
	 */
	private static boolean pushPending(int id) {
		if (pendingCount < 10) {
			pendingIds[pendingCount] = id;
			pendingCount++;
			return true;
		}
		return false;
	}

	/**
	 * Removes from the front and shifts the rest left, marking the freed tail slot -1. Returns -1
	 * when empty.
	 */
	private static int popPending() {
		if (pendingCount > 0) {
			int id = pendingIds[0];
			pendingCount--;
			for (int i = 0; i < pendingCount; i++) {
				pendingIds[i] = pendingIds[i + 1];
			}
			pendingIds[pendingCount] = -1;
			return id;
		}
		return -1;
	}

	/**
	 * Treats bits 8-15 as an intensity that bounces between 1 and 255. Example: from 65280 with
	 * speed 40, 255 + 20 clamps to 255 and turns down, and the next call gives 235 << 8 = 60160.
	 */
	public static int fadeStep(int speed) {
		fadeColor >>= 8;
		if (fadeDirUp) {
			fadeColor += (speed >> 1);
		} else {
			fadeColor -= (speed >> 1);
		}

		if (fadeColor <= 0) {
			fadeDirUp = (fadeDirUp == true) ? false : true;
			fadeColor = 1;
		}
		if (fadeColor >= 256) {
			fadeDirUp = (fadeDirUp == true) ? false : true;
			fadeColor = 255;
		}
		fadeColor <<= 8;
		return fadeColor;
	}

	private static void drawSelectionFrame(int nodeId) {
		// The text comes from currentLabelId; nodeId only chooses the width rule.
		String text = GameEngine.getText(currentLabelId);
		if (currentLabelId == 138) {
			int secs = (int)(GameScreen3.holdTimeout / 1000L);
			// Example: holdTimeout 2500 shows "2,5".
			int tenths = (int)((GameScreen3.holdTimeout - ((GameScreen3.holdTimeout / 1000L) * 1000L)) / 100L);
			text = text + " " + secs + "," + tenths + " " + GameEngine.getText(162);
		}
		// Half the text width plus one character, doubled, e.g. measure 50 and char width 6 gives
		// 62.
		int width = ((GameEngine.measureText(text) >> 1) + GameEngine.fontCharWidth) << 1;
		if ((nodeId >= 48) && (nodeId <= 71)) {
			// Slot rows span the full text width plus 8.
			width = textWidth + 6 + 2;
		}
		GameEngine.resetClip();
		GameCanvas2.graphics.setColor(fadeColor);
		GameCanvas2.graphics.drawRect(
				GameEngine.halfWidth - (width >> 1), drawY, width, rowSpacing);
	}

	private static final void drawNodeLabel(int id, int x, int y, int align) {
		// Used slot ids of tiers 1 to 3 map onto 69 to 71, and empty slot ids map onto 66, so all
		// tiers share one slot layout.
		if ((id >= 51) && (id <= 53)) {
			id += 18; 
		} else if ((id >= 57) && (id <= 59)) {
			id += 12; 
		} else if ((id >= 63) && (id <= 65)) {
			id += 6; 
		} else if ((id >= 48) && (id <= 50)) {
			id = 66; 
		} else if ((id >= 54) && (id <= 56)) {
			id = 66; 
		} else if ((id >= 60) && (id <= 62)) {
			id = 66; 
		}
		if ((id >= 66) && (id <= 71)) {
			if ((id >= 69) && (id <= 71)) {
				// Two-line summary: name and level on top, then text 103 with the bits 8-13 number
				// and text 41 with a letter.
				int slot = id - 69;
				GameEngine.drawStringAt(slotNames[slot], textX, y
						+ (GameEngine.fontLineHeight >> 2), 4);
				GameEngine.drawStringAt(levelName((slotFlags[slot] >> 2 & 63) + 1),
						textX + textWidth, y + (GameEngine.fontLineHeight >> 2), 6);
				GameEngine.drawStringAt(
						GameEngine.getText(103) + (slotFlags[slot] >> 8 & 63),
						textX, y + GameEngine.fontLineHeight
								+ (GameEngine.fontLineHeight >> 2), 4);
				int mark;
				// The letter comes from the low two bits: 0 gives E, 1 gives N, anything else H.
				if ((slotFlags[slot] & 3) == 0) {
					mark = 'E'; 
				} else if ((slotFlags[slot] & 3) == 1) {
					mark = 'N'; 
				} else {
					mark = 'H'; 
				}
				GameEngine.drawStringAt(
						GameEngine.getText(41) + (char)mark,
						textX + textWidth, y + GameEngine.fontLineHeight
								+ (GameEngine.fontLineHeight >> 2), 6);

				return;
			}
			// Empty slots show text 73 half a line down.
			GameEngine.drawStringAt(GameEngine.getText(73), x,
					y + (GameEngine.fontLineHeight >> 1), 5);
		} else {
			String text = GameEngine.getText(id);
			if (id == 138) {
				int secs = (int)(GameScreen3.holdTimeout / 1000L);
				int tenths = (int)((GameScreen3.holdTimeout - ((GameScreen3.holdTimeout / 1000L) * 1000L)) / 100L);
				text = text + " " + secs + "," + tenths + " " + GameEngine.getText(162);
			}
			GameEngine.drawStringAt(text, x, y, 5);
			// Locked entries are covered with a hatch the same width as the selection frame.
			if (!isUnlocked(id)) {
				GameCanvas2.graphics.setColor(0);
				int width = ((GameEngine.measureText(text) >> 1) + GameEngine.fontCharWidth) << 1;
				GameEngine.drawHatch(x - (width >> 1), y, width,
						GameEngine.fontLineHeight);
			}
		}
	}

	/**
	 * Codes 1 to 15 map to numbered labels of text 136 or text 2, or to text 108; e.g. 4 gives
	 * text 136 plus " 3". Any other code gives "".
	 */
	public static String levelName(int code) {
		switch (code) {
		case 1:
			return GameEngine.getText(136) + " 1";
		case 3:
			return GameEngine.getText(136) + " 2";
		case 4:
			return GameEngine.getText(136) + " 3";
		case 5:
			return GameEngine.getText(136) + " 4";
		case 7:
			return GameEngine.getText(136) + " 5";
		case 9:
			return GameEngine.getText(136) + " 6";
		case 11:
			return GameEngine.getText(136) + " 7";
		case 12:
			return GameEngine.getText(136) + " 8";
		case 13:
			return GameEngine.getText(136) + " 9";
		case 15:
			return GameEngine.getText(108);
		case 2:
			return GameEngine.getText(2) + " 1";
		case 6:
			return GameEngine.getText(2) + " 2";
		case 8:
			return GameEngine.getText(2) + " 3";
		case 10:
			return GameEngine.getText(2) + " 4";
		case 14:
			return GameEngine.getText(2) + " 5";
		}
		return "";
	}

	/**
	 * Nodes 4 and 155 need playerStats[1] above 5, 5 and 153 above 9, 6 and 154 above 7, and 7 and
	 * 157 at least 13; all others are open. With 8, only 4, 155, 6 and 154 open.
	 */
	private static boolean isUnlocked(int id) {
		if (((id != 4) && (id != 155))
				|| (GameEngine.playerStats[1] > 5)) {
			if (((id != 5) && (id != 153))
					|| (GameEngine.playerStats[1] > 9)) {
				if (((id != 6) && (id != 154))
						|| (GameEngine.playerStats[1] > 7)) {
					if (((id != 7) && (id != 157))
							|| (GameEngine.playerStats[1] >= 13)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public final void paint(Graphics graphics, int delta) {
		GameEngine.resetClip();
		// break drawMenu skips the rest of the panel drawing and goes straight to the softkeys.
		drawMenu: {
			if ((state == 0) || (state == 1) || (state == 9) || (state == 2)
					|| (state == 5) || (state == 8) || (state == 6)
					|| (state == 12) || (state == 3) || (state == 4)) {
				int bgIndex = (state == 0) ? 0 : 1;
				graphics.drawImage(backImages[bgIndex], 0, 0, 0);
				if (state != 0) {
					int step = delta;
					LevelMapScreen self = this;
					int menuW = GameCanvas2.menu.frameWidths[0];
					int menuH = GameCanvas2.menu.frameHeights[0];
					// The top emitter runs along the header line, the bottom one at the current
					// height and the side ones down both edges; the title emitter is parked
					// off-screen.
					GameEngine.setObjectPos(self.topEmitter, LevelMapScreen.panelX, LevelMapScreen.panelOffsetY + menuH);
					GameEngine.setObjectBounds(self.topEmitter, 0, 0, LevelMapScreen.panelWidth, 0);
					GameEngine.setObjectPos(self.bottomEmitter, LevelMapScreen.panelX, LevelMapScreen.panelOffsetY + LevelMapScreen.scrollY);
					GameEngine.setObjectBounds(self.bottomEmitter, 0, 0, LevelMapScreen.panelWidth, 0);
					GameEngine.setObjectPos(self.leftEmitter, LevelMapScreen.panelX, LevelMapScreen.panelOffsetY);
					GameEngine.setObjectBounds(self.leftEmitter, 0, 0, 0, LevelMapScreen.scrollY);
					GameEngine.setObjectPos(self.rightEmitter, LevelMapScreen.panelX + LevelMapScreen.panelWidth - menuW, LevelMapScreen.panelOffsetY);
					GameEngine.setObjectBounds(self.rightEmitter, 0, 0, 0, LevelMapScreen.scrollY + menuH);
					GameEngine.setObjectPos(self.titleEmitter, -99, -99);
					GameEngine.updateObjects(step, 0, 0);
					GameEngine.drawObjects(0, 0);
				}
				// Plays frames while animTime is below the frame count, then holds the middle
				// frame.
				avatar.drawAnim(
						graphics,
						GameEngine.gameAreaWidth,
						avatar.frameHeights[1] << 2, 
						titleAnimIndex(),
						avatar.frameAt(0,
								(animTime < avatar.frameCounts[0]) ? animTime : (avatar.frameCounts[0] >> 1)));
				animTime += delta;
				if (state == 0) {
					if (GameScreen3.isAnimationDone(animTime, avatar, 0)) {
						GameEngine.setFontIndex(GameEngine.fontIndexSmall);
						GameEngine.drawText(125, GameEngine.halfWidth,
								GameEngine.gameAreaHeight - GameEngine.fontLineHeight, 1);
					}
				} else {
					int step = delta;
					LevelMapScreen self = this;
					GameEngine.drawFrameBox(panelX, panelOffsetY,
							panelWidth, scrollY, step, GameCanvas2.menu, 0, 8107272, -1);
					GameEngine.setFontIndex(GameEngine.fontIndexNormal);
					int selected;
					switch (self.state) {
					case 1:
					case 3:
					case 4:
					case 9:
						// The header shows a fixed text for nodes 164, 165, 112 and 158 and their
						// children; otherwise it shows the parent's label.
						if ((self.current[0] == 164)
								|| (self.current[0] == 165)) {
							selected = 21;
						} else if ((self.current[0] == 112)
								|| (self.current[0] == 158)) {
							selected = 76;
						} else if ((self.current[3] == 112)
								|| (self.current[3] == 158)) {
							selected = 107;
						} else if (self.current[3] >= 0) {
							selected = self.lookupNode(self.current[3])[0];
						} else {
							selected = 20;
						}
						break;
					case 2:
						selected = 20;
						break;
					case 5:
						selected = 88;
						break;
					case 6:
					case 8:
						selected = (GameEngine
								.qualifiesForHighScore(GameEngine.score)) ? 94
								: (self.state == 6) ? 163 : 94;
						break;
					case 12:
						selected = 83;
						break;
					default:
						selected = -2;
						break;
					}
					GameEngine.drawText(selected, panelX
							+ (panelWidth >> 1), panelOffsetY
							+ GameCanvas2.menuHalfHeight, 1);
					if (self.transitioning) {
						// Anima l'apertura/chiusura del pannello fino all'altezza richiesta
						self.moveTicks += step;
						if (prevScroll < targetScroll) {
							// The step is moveTicks >> 5, so it speeds up: with delta 40 it moves
							// 1, 2, 3 pixels on successive frames, clamped at the target.
							if ((scrollY += self.moveTicks >> 5) > targetScroll) {
								scrollY = targetScroll;
							}
						} else if ((prevScroll > targetScroll)
								&& ((scrollY -= self.moveTicks >> 5) < targetScroll)) {
							scrollY = targetScroll;
						}
						panelOffsetY = GameEngine.halfHeight - (scrollY >> 1)
								+ (24 * GameEngine.gameAreaHeight / 320);
						if (scrollY == targetScroll) {
							self.transitioning = false;
						}
					} else {
						GameEngine.setFontIndex(GameEngine.fontIndexSmall);
						switch (self.state) {
						case 1:
						case 9:
							break;
						case 2:
						case 5:
							int clipX = panelX + GameCanvas2.menuHalfWidth,
									clipY = panelOffsetY + GameCanvas2.menuHalfHeight
											+ headerHeight, clipW = panelWidth
											- GameCanvas2.menuWidth, clipH = scrollY
											- GameCanvas2.menuHeight - headerHeight;
							GameEngine.updateScrollInput(step);
							graphics.setClip(clipX, clipY, clipW, clipH);
							// drawWrappedText returns true when the text has run out, which
							// reopens the menu.
							if (GameEngine.drawWrappedText(GameEngine.textAnimName,
									clipX, clipY, clipW, clipH,
									GameEngine.timeAccum >> 10, 5)) {
								self.enterState(1);
							}
							break drawMenu;
						case 3:
						case 4:
							self.moveTicks += step;
							// The slide ends once moveDuration has passed.
							if (self.moveTicks > self.moveDuration) {
								self.enterState(1);
							}
							break;
						case 6:
							GameEngine.drawTextLine(GameEngine.getText(75),
									textX, panelOffsetY + GameCanvas2.menuHalfHeight
											+ headerHeight, textWidth,
									GameEngine.fontLineHeight * 3, 17);
							int textY = panelOffsetY + (scrollY / 2)
									+ GameEngine.fontLineHeight;
							GameEngine.drawStringAt(GameEngine.profile.getText(),
									textX + (textWidth >> 1), textY, 1);
							GameEngine.setFontIndex(GameEngine.fontIndexSmall);
							GameEngine.resetClip();
							GameCanvas2.graphics.setColor(65280);
							int cursorX;
							// In mode 1 the arrows sit after the name's end; otherwise they sit by
							// the last character.
							if (GameEngine.profile.mode == 1) {
								cursorX = (textX + (textWidth >> 1) + (GameEngine
										.measureText(GameEngine.profile.getText()) >> 1));
							} else {
								cursorX = (textX
										+ (textWidth >> 1) + (GameEngine
										.measureText(GameEngine.profile.getText()
												.substring(
														0,
														GameEngine.profile.getText()
																.length() - 1)) >> 1));
							}
							// Arrows blink: shown when the low 9 bits of the clock exceed 200.
							if ((System.currentTimeMillis() & 0x1FFL) > 200L) {
								GameCanvas2.drawUpArrow(
										GameCanvas2.graphics, cursorX,
										textY + 6, 7, 7, 65280, 0);
								GameCanvas2.drawDownArrow(
										GameCanvas2.graphics, cursorX, textY
												+ GameEngine.fontLineHeight + 9, 7,
										7, 65280, 0);
							}
							break drawMenu;
						case 8:
							for (int row2 = 0; row2 < GameEngine.highScores.length; row2++) {
								// Drawn last index first, names left and scores right.
								int index = GameEngine.highScores.length - row2 - 1;
								GameEngine.drawStringAt(
										GameEngine.highScoreNames[index],
										textX,
										panelOffsetY + GameCanvas2.menuHalfHeight
												+ headerHeight
												+ (row2 * GameEngine.fontLineHeight),
										0);
								GameEngine.drawStringAt(
										String.valueOf(GameEngine.highScores[index]),
										textX+ textWidth, panelOffsetY
												+ GameCanvas2.menuHalfHeight
												+ headerHeight
												+ (row2 * GameEngine.fontLineHeight),
										2);
							}
							break drawMenu;
						default:
							break drawMenu;
						}
						// Records whether only two labels were queued, for the state 3 placement
						// below.
						int extra = (pendingCount == 2) ? 1 : 0;
						// An even count puts the selected label one row above centre, an odd count
						// half a row above.
						drawY = panelOffsetY + ((scrollY + headerHeight) >> 1)
								- (((pendingCount & 1) == 0) ? rowSpacing
										: (rowSpacing >> 1));

						if ((self.state == 1) || (self.state == 9)) {
							GameEngine.setFontColor(0);
						} else {
							GameEngine.setFontColor(1);
							// Slide offset, e.g. rowSpacing 16 at 100 of 200 ms gives 8 pixels,
							// down for state 3 and up for state 4.
							drawY += rowSpacing
									* self.moveTicks
									/ self.moveDuration
									* ((self.state == 3) ? 1 : -1);
						}
						graphics.setClip(
								panelX + GameCanvas2.menuHalfWidth,
								panelOffsetY + GameCanvas2.menuHalfHeight
										+ headerHeight,
								panelWidth
										- GameCanvas2.menuWidth,
								scrollY
										- GameCanvas2.menuHeight
										- headerHeight);
						int id;
						// The first popped id is the selected node, remembered for the selection
						// frame.
						currentLabelId = (id = popPending());
						drawNodeLabel(id, GameEngine.halfWidth, drawY, 5);
						int firstId = id;
						GameEngine.setFontColor(1);
						// Example with 5 queued: after the first pop 4 remain, count becomes 3,
						// and the loop draws two labels one and two rows above.
						int count = pendingCount >> 1;
						if (pendingCount > 1) {
							count++;
						}

						for (int k = 1; k < count; k++) {
							id = popPending();
							drawNodeLabel(id, GameEngine.halfWidth, drawY - k
									* rowSpacing, 5);
						}
						// In a state 4 slide the last upper label is also drawn below the list,
						// coming in from beneath.
						if ((id != -1) && (self.state == 4)) {
							drawNodeLabel(id, GameEngine.halfWidth, drawY
									+ (pendingCount + 1) * rowSpacing, 5);
						}
						int nextId;
						// In a state 3 slide the next label is drawn above the list.
						if (((nextId = popPending()) != -1) && (self.state == 3)) {
							drawNodeLabel(nextId, GameEngine.halfWidth, drawY
									- (extra != 0 ? rowSpacing : (count * rowSpacing)), 5);
						}
						// The remaining labels go below, the one popped last drawn nearest the
						// selection.
						for (; nextId != -1; nextId = popPending()) {
							drawNodeLabel(nextId, GameEngine.halfWidth, drawY
									+ (pendingCount + 1) * rowSpacing, 5);
						}
						if (self.state == 1) {
							LevelMapScreen.fadeStep(step);
							drawSelectionFrame(firstId);
						}
						GameEngine.setFontColor(0);
						// Drawing emptied the queue, so it is refilled for the next frame.
						self.rebuildPending();
					}
				}
			}
		}
		switch (state) {
		case 6:
			// Clears playerName every frame while names are entered and keeps a Label available.
			GameEngine.playerName = "";
			GameCanvas2.drawSoftkeyIcons(graphics, 5, -1);
			if (GameEngine.profile == null) {
				GameEngine.profile = new Label("");
			}
			GameEngine.profile.setTime(System.currentTimeMillis());
			break;
		case 8:
			GameCanvas2.drawSoftkeyIcons(graphics, (skipIntro == true) ? -1 : 5,
					(skipIntro == true) ? 4 : -1);
			break;
		case 12:
			GameCanvas2.drawSoftkeyIcons(graphics, 5, 4);
			break;
		case 9:
			// Fades bits 16 and up by delta / 4, at least 1. From 255 with delta 40 this takes 26
			// frames before state 16 starts.
			fadeColor >>= 16;
			if ((delta >> 2) == 0) {
				fadeColor -= 1;
			} else {
				fadeColor -= (delta >> 2);
			}
			fadeColor <<= 16;
			drawSelectionFrame(currentLabelId);
			if (fadeColor <= 0) {
				fadeColor = 0;
				canvas.setState(16);
			}
			break;
		case 1:
		case 3:
		case 4:
			GameCanvas2.drawSoftkeyIcons(graphics, 5, 4);
			break;
		case 2:
		case 5:
			GameCanvas2.drawSoftkeyIcons(graphics,
					GameEngine.scrollPaused ? 0 : 3, 4);
			break;
		}
		// Released keys are cleared once per frame after input has been seen.
		if (GameCanvas2.keyInputSeen) {
			GameCanvas2.keyInputSeen = false;
			GameCanvas2.clearKeys(GameCanvas2.releasedKeys);
		}
	}

	/**
	 * Returns false and keeps the selection if the id has no node.
	 */
	private final boolean enterNode(int id) {
		int[] node;
		if ((node = lookupNode(id)) != null) {
			current = node;
			rebuildPending();
			return true;
		}
		return false;
	}

	/**
	 * Queues the current node, then follows up links until back at it or at -1, queuing visible
	 * nodes. From 122 this gives 122, 0, 88, 94, 118.
	 */
	private final void rebuildPending() {
		for (int i = 0; i < 10; i++) {
			pendingIds[i] = -1;
		}
		pendingCount = 0;
		pushPending(current[0]);
		int id = current[4];
		lookupNode(id);
		while ((id != current[0]) && (id != -1)) {
			int[] node = lookupNode(id);
			if (node[1] == 1) {
				pushPending(id);
			}
			id = node[4];
		}
	}

	/**
	 * Returns null when no node has this id's label text.
	 */
	private final int[] lookupNode(int id) {
		return (int[]) nodes.get(GameEngine.getText(id));
	}
}
