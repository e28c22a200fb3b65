/*
 * Runs a small role-playing game on one full-screen canvas: a title menu, a scrolling
 * staggered-tile map with a walking player, quest dialogs, turn-based battles with status effects,
 * a tabbed party and item menu, a shop, and one save record in a record store. The canvas owns a
 * thread whose loop ticks every 50 ms, advances whatever is active and then repaints, while
 * keyPressed moves cursors and calls update when select is pressed. Shared fields pick what is
 * active: inTitleMenu and loading first, then screenMode for menus, then state and phase for the
 * field and battle. The cursors and rowCursors arrays hold one position per menu depth and every
 * screen reuses them, so each screen change clears them. initGame must set up a game before
 * resetMenus loads a level, and loadLevel reads the ground layout before the object list because
 * both depend on stage and quest progress.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas is both view and model: Fighter, Player, Item, MenuScreen and SaveManager all read
 * and write its fields directly. For example, Fighter reads turn, party, enemies and
 * statusHitChance, and Player reads mapData, stage and cameraSteps, so those fields must be set
 * before the inner objects that use them run.
 */
public class GameScreen extends FullCanvas implements Runnable {

	// 地图上的物体：位置、种类与高度层
	public class Region {
		/**
		 * Horizontal and vertical position in 8-pixel cells. drawObjects shifts both left by 3
		 * bits, so cellX 4 is drawn 32 pixels right of the map origin.
		 */
		int cellX;
		int cellY;
		/**
		 * Selects both the image and the frame that drawObjects uses. Values outside 0 to 18 are
		 * never drawn.
		 */
		int sprite;
		/**
		 * Raises the drawn sprite above its cell by 8 pixels per level for sprites 0 to 10, and by
		 * 10 pixels per level for road pieces and shadows.
		 */
		int heightLevel;

		public Region(int cellX, int cellY, int sprite, int heightLevel) {
			this.cellX = cellX;
			this.cellY = cellY;
			this.sprite = sprite;
			this.heightLevel = heightLevel;
		}
	}

	String currentText;
	Image background;
	/**
	 * Chosen in the difficulty menu as 0, 1 or 2. Each step adds 5 levels to every random enemy,
	 * widens the rare bands in randomItemId and randomRarity, and changes the extra points in
	 * Fighter.levelUp.
	 */
	int difficulty;
	/**
	 * Counts cleared playthroughs from 0 to 2. It unlocks difficulties in the title menu, adds 150
	 * to the heal of item types 0 to 2 per step, and adds four shop slots per step. advanceStory
	 * raises it after loading a save whose last quest chain is finished.
	 */
	int storyStep;
	/**
	 * Scroll position in pixels, always zero or negative. Menu and shop lists move in 18-pixel
	 * rows and the battle item bar in 64-pixel cells. Draw code adds it to each row's y, and index
	 * code takes the cursor minus scrollOffset / 18 or / 64 to find the entry.
	 */
	int scrollOffset;
	boolean[] stageCleared = new boolean[7];
	/**
	 * Which screen covers the field: 0 means none (field or battle, chosen by state), 1 the tabbed
	 * party and item menu, 2 the shop, 6 the pause menu, 7 the closing text and 8 the party-wiped
	 * notice.
	 */
	int screenMode;
	/**
	 * Horizontal or list cursor for each menu depth. In battle, cursors[0] is the acting party
	 * slot (or the fight/decline choice in state 1), [1] the command (0 attack, 1 skill, 2 item, 3
	 * inspect), [2] the target or option and [3] the second target. The menus reuse the same slots
	 * for tab, member, option and stat column.
	 */
	int[] cursors = new int[5];
	/**
	 * Vertical cursor for each depth: rowCursors[0] is the pause menu row, [1] the shop row, [2]
	 * the item row, [3] the stat, skill or slot row, and [4] the choice in the field's two-option
	 * prompt.
	 */
	int[] rowCursors = new int[5];
	/**
	 * Step within the current screen or battle. In battle: 0 pick member, 1 pick command, 2 pick
	 * target or option, 3 inspect sheet or item target, 4 ally target, 5 enemy target, 6 party
	 * action running, 7 enemy action running, 8 pick a surrendered enemy, 9 pick its party slot,
	 * 10 reward summary.
	 */
	int phase;
	/**
	 * Built when the item command is chosen. Entry k holds the inventory slot of an item whose
	 * type is k, or -1, covering the five battle item types 0 to 4.
	 */
	int[] quickItems;
	/**
	 * Hit chance out of 100 for the status being applied. Fighter.updateSlot and the slot-4
	 * handler roll dodgeRoll from 0 to 100 and miss when the roll is higher, so 100 always lands.
	 */
	int statusHitChance;
	String[] dialogLines;
	/**
	 * Label of the upper option in the field prompt. The lower option is always the talk choice,
	 * and rowCursors[4] picks between them.
	 */
	String promptOption = "";
	/**
	 * Filled by initGame. Entries 0 to 2 label the party-tab commands, and entries 4 to 8 label
	 * the level and the four stats in baseStats order.
	 */
	String[] statusLabels;
	/**
	 * Field images. roadImg holds ground tiles and road pieces in 32-pixel columns. createBuffer
	 * drops playerImg and objectImgs for a battle, and loadFieldImages loads them again.
	 */
	public Image roadImg;
	public Image objectImgs[] = new Image[2];
	public Image playerImg;
	/**
	 * One sprite sheet per size tier from Fighter.sizeTier, with 24-pixel frames in one row.
	 */
	public Image monsterImgs[] = new Image[3];
	/**
	 * Status icons in 16-pixel columns, read by drawInBattle, drawFighter and drawInfoPanel.
	 */
	public Image effectImg;
	/**
	 * Snapshot of the map tiles, drawn once when a battle starts and painted behind the fighters.
	 * It is null again once loadFieldImages runs at the end of a battle.
	 */
	Image mapBuffer;
	public Thread gameThread; // 游戏主线程
	/**
	 * Static, so the inner classes can reach the MIDlet for help, about, name input and exit.
	 */
	public static GameMidlet midlet; // MIDlet对象

	/**
	 * The layout in this class is written for 128 by 128 pixels. Many coordinates are fixed
	 * numbers that only line up at this size.
	 */
	public int screenWidth = 128; // 屏幕宽度
	public int screenHeight = 128; // 屏幕高度

	/**
	 * Built while the fields are initialised, before the constructor body runs, so its splash and
	 * menu images are loaded before the thread starts.
	 */
	MenuScreen titleMenu = new MenuScreen();
	/**
	 * Walking position, gold, running shop total and encounter chance. initGame or readSaveFile
	 * replaces it, and releaseResources drops it.
	 */
	public Player player; // 玩家对象

	/**
	 * Current shop stock. It is filled when the shop opens and released and set to null when it
	 * closes.
	 */
	public Item[] shopItems;
	/**
	 * The save layout is built on 25 slots. writeSaveFile puts ids at bytes 0 to 24 and type/count
	 * pairs at 25 to 74, and readSaveFile uses 25 as a fixed offset.
	 */
	public Item[] inventory = new Item[25]; // 道具数组
	/**
	 * Seeded from the clock. Every random roll in the game goes through randomUpTo or through this
	 * object directly.
	 */
	public Random random = new Random(System.currentTimeMillis()); // Random对象

	/**
	 * While true, paint, keyPressed and run pass everything to titleMenu.
	 */
	boolean inTitleMenu;
	/**
	 * Set by loadLevel or by the exit choice. paint then shows the area name or a progress bar,
	 * and run counts fadeCounter until the transition ends.
	 */
	boolean loading;
	/**
	 * Transition counter stepped by run: up to 12 for a level load, or 0 to 50 in steps of 2 for
	 * the exit bar.
	 */
	int fadeCounter;
	int scrollState;
	/**
	 * Top-left corner of the view in map pixels. Every field draw subtracts it from map
	 * coordinates.
	 */
	public int cameraX; // 视图x坐标
	public int cameraY; // 视图y坐标
	/**
	 * Which spawn point of the stage setStartPosition uses. Map triggers set it from the cell's
	 * upper digits, and many resets set it to 0.
	 */
	int entryPoint;
	/**
	 * Steps taken in each of the four directions since the camera last re-anchored. finishMove
	 * compares them against Player.cameraStepLimit.
	 */
	int[] cameraSteps = new int[4];
	boolean paused;
	/**
	 * Ground cells of the current stage in row-major order. Each cell packs terrain, height,
	 * blocking or speaker digit, map trigger and event into its decimal digits.
	 */
	public int[] mapData;

	/**
	 * Per-stage sizes in cells. A row is 8 pixels tall and a column 32 pixels wide, so stage 3 is
	 * 29 columns by 56 rows.
	 */
	public int[] mapWidths = { 13, 13, 14, 29, 15, 12, 15 };// 地图宽度
	public int[] mapHeights = { 27, 29, 28, 56, 27, 47, 27 };// 地图高度

	InputStream stream;
	public int stage;
	/**
	 * Exact number of objects in each stage's object file. loadStageMap sizes regions to this
	 * count, and drawObjects walks this many entries.
	 */
	public int[] regionCounts = { 42, 38, 36, 78, 34, 12, 3 };
	public Region[] regions; // 地图物体数组
	/**
	 * Slots 0 to 2 fight and slot 3 is the reserve, which is why battle loops stop at party.length
	 * - 1.
	 */
	Fighter[] party = new Fighter[4];
	/**
	 * startBattle always makes 3 slots; a random encounter makes 1 to 3. Slots become null as
	 * enemies die or join the party.
	 */
	Fighter[] enemies;
	/**
	 * 0 on the field, 1 while the encounter prompt is shown, 2 in battle, and 3 while a started
	 * battle waits for settleEnemies.
	 */
	int state;
	/**
	 * Even turns belong to the party and odd turns to the enemies. Status durations are counted in
	 * these turns.
	 */
	int turn;
	boolean enemiesReady;
	/**
	 * Set by advanceTurn when every enemy is gone or has surrendered. The next key press then pays
	 * out the rewards.
	 */
	boolean battleWon;
	boolean enemySurrendered;
	/**
	 * Per-enemy rewards, copied every tick by advanceTurn. Once an enemy slot becomes null its
	 * entry keeps its last values, so defeated enemies still pay.
	 */
	int[] goldRewards = new int[3];
	int[] expRewards = new int[3];
	/**
	 * Loot for each enemy slot from rollDrops, parallel to enemies; null means none.
	 */
	public Item[] enemyDrops;
	/**
	 * True while a page of dialog text is on screen. Movement and the menu keys wait until setText
	 * clears it.
	 */
	boolean textShowing;
	/**
	 * True while the two-option prompt at the bottom of the field is shown.
	 */
	boolean inDialog;
	String dialogText;
	String pageText;
	/**
	 * Bounds of the current page within dialogText, used as substring indices.
	 */
	int pageStart;
	int pageEnd;
	/**
	 * The quest dialog in progress. Its lineIndex picks the line to show and its scriptStep
	 * records how far the quest has gone. Only one quest can be active at a time.
	 */
	public DialogText activeScript;
	/**
	 * State of the five quest chains, one per DialogText chapter. 0 means not started, and higher
	 * values are later steps.
	 */
	public int progress[] = new int[5];
	/**
	 * Copy of progress kept for the difficulty it was played on. syncStory restores it, and
	 * resetSelections refreshes it only while storyStep equals difficulty.
	 */
	int[] savedProgress = new int[5];
	/**
	 * Whether the quest marker shadow is drawn on stages 1, 3 and 4. loadLevel sets it again on
	 * every level load while chain 3 runs.
	 */
	public boolean confirmed;
	/**
	 * One flag per stage 0 to 4. endRound sets it when a scripted battle is won while progress[3]
	 * is 4, and update needs all five for the chain 3 reward.
	 */
	boolean[] stageBattleWon = new boolean[5];
	/**
	 * Save-only view of inventory: the slot's own index when it holds an item, 26 when it is
	 * empty.
	 */
	int[] itemIds;
	/**
	 * Saved lineIndex, scriptStep and battlePending of activeScript, or 20 in each entry when no
	 * script is active.
	 */
	int[] scriptState = new int[3];
	/**
	 * Save-only view of party: the slot's own index, or 20 when the slot is empty.
	 */
	int[] memberIds = new int[4];
	/**
	 * Set on entering the field from the title. handleKey ignores keys until updateMenu has
	 * counted idleTicks to 5.
	 */
	boolean menuLocked;
	/**
	 * Set by the pause menu's last row. run then fills the bar, releases everything and returns to
	 * the title.
	 */
	boolean exitRequested;
	/**
	 * Set when a battle ends on stage 3, and kept in the save.
	 */
	boolean stageThreeReached;
	/**
	 * Set when the kind 13 enemy dies or surrenders. It stops the stage 6 battle and tile event 5.
	 */
	boolean bossDefeated;
	boolean talking;
	boolean fleeing;
	int targetX;
	int targetY;
	/**
	 * Set while a direction key is held. finishMove keeps walking only while it is true, and
	 * battles, transitions and key release clear it.
	 */
	boolean moveKeyHeld;
	int tick;
	int stepCount;
	int delay;
	int timer;

	public GameScreen(GameMidlet m) { // 构造函数
		midlet = m;
		// Set before the thread starts, so the thread begins with inTitleMenu already true.
		inTitleMenu = true;
		
		// 初始化游戏主线程
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * Runs when a difficulty is picked. A finished story (savedProgress[4] at 4) either starts a
	 * fresh run on the difficulty equal to storyStep or lowers storyStep by one. An unfinished
	 * story either restores the saved quest state, including the script position, or marks every
	 * chain as complete when a different difficulty is chosen.
	 */
	void syncStory() {
		if (savedProgress[4] == 4) {
			if (storyStep == difficulty) {
				// Clearing progress and the stage wins starts a new run at stage 0, spawn point 0,
				// while the party, items and gold just read from the save stay.
				for (int i = 0; i < progress.length; i++) {
					progress[i] = 0;
				}
				for (int i = 0; i < stageBattleWon.length; i++) {
					stageBattleWon[i] = false;
				}
				bossDefeated = false;
				entryPoint = 0;
				stage = 0;
				return;
			}
			storyStep--;
		} else {
			if (storyStep == difficulty) {
				// Saved chain states come back only on the difficulty they were saved on, because
				// resetSelections writes savedProgress only while storyStep equals difficulty.
				for (int i = 0; i < progress.length; i++) {
					progress[i] = savedProgress[i];
				}
				// 查找第一个为0的进度位置
				int emptyIndex = 0;
				int emptyCount = 0;
				for (int i = 0; i < progress.length; i++) {
					if (progress[i] == 0) {
						emptyIndex = i;
						emptyCount++;
						break;
					}
				}
				// scriptState[0] of 20 means no boss is restored, which is how a new game leaves it.
				// Otherwise the index is the one before the first zero, 0 if the first entry is
				// zero, or the last if none is zero. E.g. {3,2,0,…} gives index 1.
				if (scriptState[0] != 20) {
					if (emptyCount > 0) {
						if (emptyIndex > 0) {
							activeScript = new DialogText(emptyIndex - 1);
						} else {
							activeScript = new DialogText(emptyIndex);
						}
					} else {
						// No zero entry means every chain has begun, so the script of the last
						// chapter is rebuilt.
						activeScript = new DialogText(progress.length - 1);
					}
					activeScript.lineIndex = scriptState[0];
					activeScript.scriptStep = scriptState[1];
					activeScript.battlePending = scriptState[2] != 0;
				}
				return;
			}
			// When the steps differ, progress is overwritten with fixed values.
			progress[0] = 3;
			progress[1] = 2;
			progress[2] = 2;
			progress[3] = 5;
			progress[4] = 4;
		}
	}

	/**
	 * Called right after a save is read. When the last quest chain was finished, the next
	 * difficulty is unlocked, up to storyStep 2.
	 */
	void advanceStory() {
		if (savedProgress[4] == 4) {
			if (storyStep == 0) {
				storyStep = 1;
			} else if (storyStep == 1) {
				storyStep = 2;
			}
		}
	}

	/**
	 * Drops everything held for a game session before returning to the title: cursors, texts,
	 * party, inventory, map, objects and images.
	 */
	void releaseResources() { // 释放资源
		for (int i = 0; i < cursors.length; i++) {
			cursors[i] = 0;
			rowCursors[i] = 0;
		}
		itemIds = null;
		if (dialogLines != null) {
			for (int i = 0; i < dialogLines.length; i++) {
				dialogLines[i] = null;
			}
		}
		// statusLabels and regions must be non-null here. Call initGame and load a level first.
		for (int i = 0; i < statusLabels.length; i++) {
			statusLabels[i] = null;
		}
		currentText = null;
		player = null;
		if (activeScript != null) {
			activeScript.clearText();
			activeScript = null;
		}
		// All four party slots, reserve included, release their texts before being cleared.
		for (int i = 0; i < party.length; i++) {
			if (party[i] != null) {
				party[i].releaseResources();
				party[i] = null;
			}
		}
		for (int i = 0; i < inventory.length; i++) {
			if (inventory[i] != null) {
				inventory[i].release();
				inventory[i] = null;
			}
		}
		mapData = null;
		for (int i = 0; i < regions.length; i++) {
			regions[i] = null;
		}
		effectImg = null;
		playerImg = null;
		roadImg = null;
		for (int i = 0; i < objectImgs.length; i++) {
			objectImgs[i] = null;
		}
		for (int i = 0; i < monsterImgs.length; i++) {
			monsterImgs[i] = null;
		}
	}

	/**
	 * Any mode other than 0 reads the save, after which advanceStory may raise storyStep. Images
	 * are loaded last in both cases.
	 */
	void initGame(int mode) { // mode为0时开始新游戏，否则读取记录
		statusLabels = new String[] { "状态", "技能", "替换", "放生", "等级", "力量",
				"敏捷", "魔悟", "体质" };
		// One id per inventory slot, needed by resetSelections and by the save code.
		itemIds = new int[inventory.length];
		if (mode == 0) {
			storyStep = 0;
			difficulty = 0;
			for (int i = 0; i < itemIds.length; i++) {
				// 26 is the empty-slot marker that writeSaveFile and readSaveFile test.
				itemIds[i] = 26;
			}
			for (int i = 0; i < scriptState.length; i++) {
				// 20 in scriptState and memberIds marks "no script" and "empty slot" in the save.
				scriptState[i] = 20;
			}
			for (int i = 0; i < memberIds.length; i++) {
				memberIds[i] = 20;
			}
			for (int i = 0; i < progress.length; i++) {
				progress[i] = 0;
			}
			for (int i = 0; i < stageBattleWon.length; i++) {
				stageBattleWon[i] = false;
			}
			confirmed = false;
			entryPoint = 0;
			player = new Player();
			// The first fighter is kind 0, rank 0, level 10 with no extra skills, and its base
			// stats are then overwritten. With 17, 18, 10 and 15, computeStats gives maxHp 4*15 +
			// 5*10 = 110, attack 5 + 68/10 = 11 and defense 5 + 136/10 = 18.
			party[0] = new Fighter(0, 0, 10, 0, 0, difficulty, false);
			party[0].baseStats[0] = 17;
			party[0].baseStats[1] = 18;
			party[0].baseStats[2] = 10;
			party[0].baseStats[3] = 15;
			party[0].computeStats();
			party[0].hp = party[0].maxHp;
			// The constructor granted level * pointsPerLevel points, which is 40 here. They are
			// cleared so the level-10 start has nothing to spend.
			party[0].pointsLeft = 0;
			stage = 0;
		} else {
			// readSaveFile fills itemIds, inventory, party, quest state, stage and a new Player.
			// It needs itemIds already sized above.
			new SaveManager().readSaveFile();
			advanceStory();
		}
		loadImages();
	}

	/**
	 * Runs when the field is entered from the title. It zeroes the camera step counts and every
	 * cursor, shows the field, and starts loading the current stage.
	 */
	void resetMenus() {
		for (int i = 0; i < cameraSteps.length; i++) {
			cameraSteps[i] = 0;
		}
		for (int i = 0; i < cursors.length; i++) {
			cursors[i] = 0;
			rowCursors[i] = 0;
		}
		screenMode = 0;
		loadLevel(stage);
	}

	/**
	 * Loads only images that are still null, so it can be called again after some were dropped.
	 * Everything sits in one try block, so the first file that fails stops the rest from loading.
	 */
	public void loadImages() {
		try {
		
			if (playerImg == null)
				playerImg = Image.createImage("/player.png");
			
			if (roadImg == null)
				roadImg = Image.createImage("/road.png");
			
			for (int i = 0; i < objectImgs.length; i++) {
				if (objectImgs[i] == null)
					objectImgs[i] = Image.createImage("/sp" + formatInt(i) + ".png");
            }
			
			if (effectImg == null) 
				effectImg = Image.createImage("/tec.png");
			
			for (int i = 0; i < monsterImgs.length; i++) {
				if (monsterImgs[i] == null)
					monsterImgs[i] = Image.createImage("/monster" + formatInt(i) + ".png");
            }
			} catch (Exception e) {
				System.out.println("zzx");
			}
		}

	/**
	 * Starts the move to the given stage. loading and fadeCounter make run show the area name and
	 * call setStartPosition at count 10, while both stage files are parsed here at once.
	 */
	public void loadLevel(int index) { // 加载关卡
		loading = true;
		stage = index;
		fadeCounter = 0;

		// File names carry the stage number in decimal, so stage 3 reads /dimian3.txt and then
		// /build3.txt.
		stream = getClass().getResourceAsStream(
				"/dimian" + formatInt(stage) + ".txt");
		loadStageLayout(stream); // 加载关卡地面
		stream = getClass().getResourceAsStream("/build" + formatInt(stage) + ".txt");
		loadStageMap(stream); // 加载关卡建筑

		// The promotion of progress[3] to 5 below takes effect here only on the next loadLevel,
		// when activeScript is already null.
		if (progress[3] >= 1 && progress[3] < 5) {
			confirmed = false;
			// randomUpTo(100) yields 0 to 100, so the marker is set on 100 of 101 entries into
			// these stages.
			if (stage == 1 || stage == 3 || stage == 4)
				if (randomUpTo(100) < 100)
					confirmed = true;
		} else if (progress[3] == 5 && progress[4] == 0 && activeScript == null)
			progress[4] = 1;
		// Reaching scriptStep 6 in chain 3, after the reward at the tile-8 speaker, completes the
		// chain: it is set to 5 and the script is dropped.
		if (progress[3] == 4) {
			if (activeScript != null)
				if (activeScript.scriptStep == 6) {
					progress[3] = 5;

					activeScript.clearText();
					activeScript = null;
				}
		}
	}

	/**
	 * Draws the ground of the visible area over a flat background colour. Rows are 8 pixels and
	 * columns 32 pixels, and even rows are shifted 16 pixels right, so each tile sits between the
	 * tiles of the rows above and below.
	 */
	public void drawMap(Graphics g) { // 绘制地图
		if (stage >= 0 && stage <= 2) {
			g.setColor(150, 200, 250);
		} else if (stage == 3) {
			g.setColor(232, 183, 40);
		} else if (stage == 4) {
			g.setColor(251, 249, 180);
		} else if (stage == 5) {
			g.setColor(67, 68, 77);
		}
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Rows from one above cameraY / 8 down to (cameraY + screenHeight) / 8 are drawn. Columns
		// run from one left of cameraX / 32 to one past the right edge, and each start stays 0
		// when the camera is in the first row or column.
		for (int i=((cameraY >> 3)==0?0:(cameraY >> 3) - 1); i <= ((cameraY + screenHeight) >> 3); i++) {
			for (int j = ((cameraX >> 5)==0?0:(cameraX >> 5) - 1); j <= ((cameraX + screenWidth) >> 5)+1; j++) {
				int row = i * mapWidths[stage];
				int index = row + j;
				// Cells off the map on any side are skipped. The column test is needed because a
				// column past the width would otherwise wrap into the next row.
				if (index >= 0 && index < mapWidths[stage] * mapHeights[stage]
						&& j < mapWidths[stage]&&j >= 0) {
					// Only the last three digits matter here: terrain in the last two and height
					// in the hundreds. Terrain 1 to 16 is drawn, and 0 or higher values stay
					// blank.
					int tile = mapData[index] % 1000;
					if (tile % 100 > 0 && tile % 100 <= 16) {
						// Example: cell 203 at row 4, column 2 with the camera at 0. The row is
						// even, so x is 64 + 16 = 80; height 2 lifts it to y 32 - 18 = 14; the
						// roadImg column used starts at (3 - 1)*32 = 64.
						g.setClip((j << 5) - cameraX + ((i % 2 == 1) ? 0 : 16), (i << 3) - cameraY - tile / 100 % 10 * 9, 32, 24);
						g.drawImage(roadImg, (j << 5) - cameraX+ ((i % 2 == 1) ? 0 : 16)- ((tile % 100 - 1) << 5), (i << 3) - cameraY- tile / 100 % 10 * 9, 20);
					}						
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Copies the width by height part of img that starts at (xSrc, ySrc) to (xDest, yDest) by
	 * clipping, then opens the clip to the full screen again. Anchor 20 is TOP | LEFT.
	 */
	public void drawImageClipped(Graphics g, Image img, int xDest, int yDest,
			int xSrc, int ySrc, int width, int height) {
		g.setClip(xDest, yDest, width, height);
		g.drawImage(img, xDest - xSrc, yDest - ySrc, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Same copy as drawImageClipped. It then draws the player again on top when the player's feet
	 * are level with or below the sprite's base and the two boxes overlap, so the player appears
	 * in front of objects they stand before. offsetX is added to the player's y and offsetY to the
	 * sprite's y before the feet test.
	 */
	public void drawSprite(Graphics g, Image img, int xDest, int yDest,
			int xSrc, int ySrc, int width, int height, int offsetX, int offsetY) {
		g.setClip(xDest, yDest, width, height);
		g.drawImage(img, xDest - xSrc, yDest - ySrc, 20);
		g.setClip(0, 0, screenWidth, screenHeight);

		// 玩家在物体前方且重叠时，重新绘制玩家
		if (player.y + offsetX + player.slopeOffset + (player.heightLevel << 3) - cameraY >= yDest
				+ offsetY
				&& intersects(player.x - cameraX, player.y + player.slopeOffset + (player.heightLevel << 3)
						- cameraY, 16, 32, xDest, yDest, width, height)) {
			player.draw(g);
		}
	}

	/**
	 * Draws the stage's objects over the tiles and the player, then the story markers. Any of
	 * these draws may repaint the player when the player stands in front, which is how paint gets
	 * depth without sorting.
	 */
	public void drawObjects(Graphics g) { // 绘制地图上的物体
		if (regions != null) {
			// regions must hold at least regionCounts[stage] entries. Null entries are skipped.
			for (int i = 0; i < regionCounts[stage]; i++) {
				if (regions[i] == null)
					continue;
				// cellX is the horizontal cell and cellY the vertical cell, both 8 px. Culling
				// allows a 64 px margin above and to the left.
				if ((regions[i].cellX << 3) - cameraX >= -64
						&& (regions[i].cellX << 3) - cameraX < screenWidth
						&& (regions[i].cellY << 3) - cameraY >= -64
						&& (regions[i].cellY << 3) - cameraY < screenHeight) {
					// sprite: 0-3 are 32 px frames of objectImgs[0], 4-9 are 16 px
					// frames of objectImgs[1] (10 is 32 px wide), 11-17 are roadImg frames lifted 10
					// px per heightLevel, and 18 is a shadow.
					if (regions[i].sprite >= 0 && regions[i].sprite <= 3) {
						drawSprite(g, objectImgs[0], (regions[i].cellX << 3)
								- cameraX,
								(regions[i].cellY << 3) - (regions[i].heightLevel << 3)
										- cameraY, regions[i].sprite << 5, 0, 32, 32,
								0, 0);
					} else if (regions[i].sprite >= 4 && regions[i].sprite <= 10) {
						drawSprite(g, objectImgs[1], (regions[i].cellX << 3)
								- cameraX,
								(regions[i].cellY << 3) - (regions[i].heightLevel << 3)
										- cameraY, (regions[i].sprite - 4) << 4, 0,
								regions[i].sprite == 10 ? 32 : 16, 32, 0, 0);
					} else if (regions[i].sprite >= 11 && regions[i].sprite <= 17) {
						drawSprite(g, roadImg, (regions[i].cellX << 3) - cameraX,
								(regions[i].cellY << 3) - regions[i].heightLevel * 10
										- cameraY, (regions[i].sprite - 11) << 5, 0,
								32, 24, 16, -regions[i].heightLevel * 10);
					} else if (regions[i].sprite == 18) {
						drawShadow(g, regions[i].cellX << 3,
								(regions[i].cellY << 3) - regions[i].heightLevel * 10);
					}
				}
			}
		}
		// Story markers are drawn at fixed map pixels. The chain 4 marker shows while progress[4]
		// is at least 1; otherwise a chain 3 marker shows on stages 1, 3 and 4 while chain 3 runs,
		// a script is active and confirmed is set.
		if (progress[4] >= 1) {
			if (stage == 3)
				drawShadow(g, 344, -24);
			else if (stage == 5 && progress[4] <= 4)
				drawShadow(g, 344, 104);

		} else if (activeScript != null && progress[3] >= 1
				&& progress[3] < 5 && confirmed) {
			if (stage == 1)
				drawShadow(g, 120, 32);
			else if (stage == 3)
				drawShadow(g, 840, 240);
			else if (stage == 4)
				drawShadow(g, 104, 80);
		}

	}

	/**
	 * Draws a black 16 by 32 ellipse at map pixel (x, y). Like drawSprite, it repaints the player
	 * when the player's feet are at least 5 pixels below its top and the boxes overlap.
	 */
	public void drawShadow(Graphics g, int x, int y) {
		g.setColor(0, 0, 0);
		g.fillArc(x - cameraX, y - cameraY, 16, 32, 0, 360);
		if (player.y + player.slopeOffset + (player.heightLevel << 3) - cameraY >= y - cameraY + 5
				&& intersects(player.x - cameraX, player.y + player.slopeOffset + (player.heightLevel << 3)
						- cameraY, 16, 32, x - cameraX, y - cameraY, 16, 32)) {
			player.draw(g);
		}
	}

	/**
	 * The filled part is twice the percentage wide, so callers pass 0 to 50 and 50 fills the
	 * 100-pixel frame.
	 */
	public void drawBar(Graphics g, int percentage, int x, int y) { // 绘制进度条
		g.setColor(0, 255, 255);
		g.fillRect(x, y, percentage << 1, 10);
		g.setColor(255, 255, 255);
		g.drawRect(x, y, 100, 10);
	}

	/**
	 * Top bar of the tabbed menu. The 32-pixel highlight sits at x 9 + 39 * tab, which is 9, 48 or
	 * 87, under labels centred at 25, 64 and 103.
	 */
	public void drawHud(Graphics g) { // 绘制顶部菜单栏
		drawPanel(g, 0xffffff, true, 0xdaa402, false, 0, 0, screenWidth, 16, 1, 0, 0);
		drawPanel(g, 0xffffff, true, 0x439958, false, 9 + cursors[0] * 39,0, 32, 16,1, 0, 0);

		g.setColor(0xffffff);
		g.drawString("精灵", 25, 3, 17);
		g.drawString("道具", screenWidth >> 1, 3, 17);
		g.drawString("信息", 103, 3, 17);
	}

	/**
	 * An 8-pixel yellow dot used as the selection marker. Callers subtract 4 from a fighter's
	 * centre to place it.
	 */
	public void drawCoin(Graphics g, int i, int j) {
		g.setColor(255, 255, 0);
		g.fillArc(i,j,8,8,0,360);
	}
    int counter;
    boolean enabled;
    int markerX;
    int markerY;
    int markerState;

	

	
	public void drawScreen(Graphics g) {

		
		// screenMode selects the screen: 1 is the tabbed screen chosen by cursors[0], 2 the shop, 6
		// the pause menu, and 7 and 8 single text screens.
		if(screenMode==1){
			// Tab 0 is the party. Phases 0 to 2 show the four members and the three commands,
			// phase 3 is the stat sheet and phase 4 the skill list of member cursors[1].
			if(cursors[0]==0){
				drawHud(g);
				drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 16, screenWidth, screenHeight-16, 1, 0, 0);//中
				drawPanel(g, 0XFFFFFF, true, 0X0, false, 96, 44, 32, 25, 1, 0, 0);//角色面板
				// Members stand 32 pixels apart from x 16, so reserve slot 3 lands in the black
				// box at x 96.
				for(int i=0;i<party.length;i++){
				 if( party[i]!=null){
					party[i].drawFighter(g, party[i].kind, 16+i*32, 45);
				 
				 }
				}
				// Phase 1 marks the chosen member with the dot. Phase 2 also highlights one of the
				// three commands at 9 + 39 * cursors[2].
				if(phase==1||phase==2){
					drawCoin(g, 12+cursors[1]*32, 90);
					if(phase==2){
						drawPanel(g, 0XFFFFFF, true, 0X439958, false, 9+cursors[2]*39, 100, 32, 16, 1, 0, 0);
					}
				}
				
				g.setColor(255,255,255);
				g.drawString(statusLabels[0] ,25, 103, 17);
				g.drawString(statusLabels[1] ,64, 103, 17);
				g.drawString(statusLabels[2] ,103, 103, 17);
				// Three centred outlines. With justify 1, the run of 3*32 + 2*7 = 110 pixels
				// starts at 64 - 55 = 9, giving boxes at 9, 48 and 87 that match the command
				// highlight.
				drawPanel(g, 0XFFFFFF, false, 0X0, false, 0, 100, 32, 16, 3, 7, 1);
			if(phase==3){
				drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 32, screenWidth, screenHeight-32, 1, 0, 0);
				drawPanel(g, 0XFFFFFF, true, 0XDAA402, false, 0, 0, screenWidth, 48, 1, 0, 0);//上面所有
				party[cursors[1]].drawInfoPanel(g, party[cursors[1]].kind, true);//人物设置
				// A two-column grid: cursors[3] picks the half (x 2 or 66) and rowCursors[3]
				// picks the 15-pixel row, matching the stat strings at x 5/69 and y 67/82.
				drawPanel(g, 0XFFFFFF, true, 0X439958, false, cursors[3]*(screenWidth>>1)+2, 66+rowCursors[3]*15, 32, 15, 1, 0, 0);//光标
				g.setColor(255, 255, 255);
				g.drawString(statusLabels[4]+"　"+party[cursors[1]].level, (screenWidth>>1), 52, 17);//名字、等级
				g.drawString(statusLabels[5]+"　"+party[cursors[1]].baseStats[0], 5, 67, 0);//攻武智速
				g.drawString(statusLabels[6]+"　"+party[cursors[1]].baseStats[1], (screenWidth>>1)+5, 67, 0);
				g.drawString(statusLabels[7]+"　"+party[cursors[1]].baseStats[2], 5, 82, 0);
				g.drawString(statusLabels[8]+"　"+party[cursors[1]].baseStats[3], (screenWidth>>1)+5, 82, 0);
				g.drawString("剩余点数　"+party[cursors[1]].pointsLeft, 44, 97, 0);
				// Only stage 0, 1 and 2 have a label; any other value leaves this spot blank.
				if(party[cursors[1]].difficultyLevel==0){
					g.drawString("传说", 5, 97, 0);//命运
				}else if(party[cursors[1]].difficultyLevel==1){
					g.drawString("神话", 5, 97, 0);//命运
				}else if(party[cursors[1]].difficultyLevel==2){
					g.drawString("噩梦", 5, 97, 0);//命运
				}
				g.drawString("按1键修改姓名", (screenWidth>>1), 112, 17);
				
			}
			// Skill sheet: category and level at the top left, the three skill names in a 15-pixel
			// column on the right, and the selected skill's description and figures below.
			if(phase==4){
			drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 32, screenWidth, screenHeight-32, 1, 0, 0);
			drawPanel(g, 0XFFFFFF, true, 0XDAA402, false, 0, 0, screenWidth, 45, 1, 0, 0);//上面所有
			drawPanel(g, 0XFFFFFF, true, 0XAF8E2D, false, 0, screenHeight-38, screenWidth, 38,1,0, 0);//下　
			drawPanel(g, 0XFFFFFF, false, 0XDAA402, true, (screenWidth>>1), 0, (screenWidth>>1), 15, 3, 0, 0);//右上 
			g.setColor(255, 255, 255);
			g.drawString("系别 "+party[cursors[1]].categories[party[cursors[1]].categoryIndex], 5, 10, 0);
			g.drawString("等级 "+party[cursors[1]].level, 5, 25, 0);
			// Highlight of the skill row. rowCursors[3] runs from 0 to 2, one per skill slot.
			drawPanel(g, 0XFFFFFF, true, 0X439958, false, (screenWidth>>1), rowCursors[3]*15, (screenWidth>>1), 15, 1, 0, 0);//右上选项
			for(int i=0;i<party[cursors[1]].skills.length;i++){
			 if( party[cursors[1]].skills[i]!=null){
				party[cursors[1]].skills[i].drawTooltip(g, (screenWidth>>2)*3,  2+i*15, 17, false);
			 }
			}
			// rowCursors[3] indexes skills directly, so it must stay below skills.length.
			if(party[cursors[1]].skills[rowCursors[3]]!=null){
				party[cursors[1]].skills[rowCursors[3]].drawTooltip(g, 16, 48, 0,true);
			}
			}
			}else if(cursors[0]==1){
				// Tab 1 is the items. Phases 0 and 1 show the list and the use button, phase 2
				// adds the row dot and the description, and phases 5 and 6 choose the member and,
				// for a skill book, the slot.
				drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 16, screenWidth, screenHeight-16, 1, 0, 0);//物品。。。
				if(phase==2||phase==3){
					drawCoin(g, 29, 22+rowCursors[2]*18);
				}
				if(phase<5){
					for(int i=0;i<inventory.length;i++)
					{
						if(inventory[i]!=null){
							// Rows are 18 pixels apart starting at 18. drawEntry adds
							// scrollOffset, so the list slides up as scrollOffset goes negative.
							inventory[i].drawEntry(g, 40, 18+i*18,false);
						}	
					}
				}
				if(phase==2||phase==3){
					drawPanel(g, 0XFFFFFF, true, 0XAF8E2D, false, 0, screenHeight-38, screenWidth, 38,1,0, 0);//下　背景
					// The list index is the cursor row minus the rows scrolled off, at 18 pixels
					// per row: cursor 5 with scrollOffset 36 reads inventory[3].
					if( inventory[rowCursors[2]-(scrollOffset/18)]!=null){
						drawWrappedText(g, inventory[rowCursors[2]-(scrollOffset/18)].description, 5, screenHeight-35, 15, 0, screenWidth);//介绍
					}
				}else if(phase==1||phase==0){			
					drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, screenHeight-38, screenWidth, 38, 1, 0, 0);
					if(phase==1){
						drawPanel(g, 0XFFFFFF, true, 0X439958, false, 48 , screenHeight-27, 32, 16,1,0, 0);//光标
					}
					g.setColor(255, 255, 255);
					g.drawString("使用", screenWidth>>1, screenHeight-24, 17);
				}else if(phase>=5){
						drawPanel(g, 0XFFFFFF, true, 0X0, false, 96, 38, 32, 32, 1, 0, 0);//角色面板
						for(int i=0;i<party.length;i++){
							 if( party[i]!=null){
								party[i].drawFighter(g, party[i].kind, 16+i*32, 38);
							 } 
						}
						drawCoin(g, 12+cursors[3]*32, 90);
					if(inventory[rowCursors[2]-(scrollOffset/18)]!=null){
						// Subtracting scrollOffset here cancels the scrollOffset that drawEntry
						// adds, so the chosen item stays at screenHeight - 25 whatever the list
						// position.
						inventory[rowCursors[2]-(scrollOffset/18)].drawEntry(g, screenWidth/2-20,  screenHeight-27-scrollOffset,false);//物品图标
					}
					// Phase 6 picks which skill slot a skill book fills. Slots 1 and 2 are listed
					// 16 pixels apart, and rowCursors[3] 0 or 1 selects them.
					if(phase==6){
						drawPanel(g, 0XFFFFFF, true, 0XDAA402, true, screenWidth>>2,screenHeight-36, screenWidth>>1, 16,2,0, 0);//装备
						drawPanel(g, 0XFFFFFF, true, 0X439958, false,screenWidth>>2, screenHeight-36+rowCursors[3]*16, screenWidth>>1, 16,1,0, 0);//装备光标
						for(int i=1;i<party[cursors[3]].skills.length;i++){
				 			if( party[cursors[3]].skills[i]!=null){
								party[cursors[3]].skills[i].drawTooltip(g, screenWidth>>1, 79+i*16,17, false);//6角色装备
							}
						}
						
					}
					
				}
				
				drawHud(g);
			}else if(cursors[0]==2){
				drawHud(g);	
				drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 16, screenWidth, screenHeight-16, 1, 0, 0);//背景
				g.setColor(255, 255, 255);
				g.drawString("金钱："+player.gold,(screenWidth>>1),40,17);
				
			}
		}else if(screenMode==2){//店
			drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 0, screenWidth, screenHeight, 1, 0, 0);//背景
			if(phase==1){
				// The dot marks rowCursors[1], the visible row, not the list index.
				drawCoin(g, 5, 22+rowCursors[1]*18);
			}
			if(cursors[0]==0){
			for(int i=0;i<shopItems.length;i++)
				{
					if(shopItems[i]!=null){
						shopItems[i].drawShopEntry(g, 16, 18+i*18, false);
					}
				}
			}else if(cursors[0]==1){
                for(int i=0;i<inventory.length;i++)
                {
                    if(inventory[i]!=null){
                        inventory[i].drawShopEntry(g, 16, 18+i*18 ,true);
                    }
                }
			}
			drawPanel(g, 0XFFFFFF, true, 0XDAA402, false, 0, 0, screenWidth, 16, 1, 0, 0);
			// The buy and sell tabs are 28 pixels apart at x 10 and 38, under labels centred at 18
			// and 46.
			drawPanel(g, 0XFFFFFF, true, 0X439958, false, 10 +cursors[0]*28, 0, 16, 16, 1, 0, 0);//买卖光标
			g.setColor(255, 255, 255);
			g.drawString("金 "+player.gold, (screenWidth>>1), 3, 0);
            g.drawString("买", 18 , 3, 17);
            g.drawString("卖", 46 , 3, 17);
			drawPanel(g, 0XFFFFFF, true, 0XAF8E2D, false, 0, screenHeight-38, screenWidth, 38,1,0, 0);//下　背景
			if(cursors[0]==0){
				if(phase==1){
					drawWrappedText(g, shopItems[rowCursors[1]-(scrollOffset/18)].description, 5, screenHeight-35, 15,0,screenWidth);//介绍
				}
			}else if(cursors[0]==1){
				if(phase==1&&inventory[rowCursors[1]-(scrollOffset/18)]!=null){
					drawWrappedText(g, inventory[rowCursors[1]-(scrollOffset/18)].description, 5, screenHeight-35, 15,0,screenWidth);//介绍
					// Anchor 24 is TOP | RIGHT, so the half price ends at the screen's right edge.
					g.drawString( (inventory[rowCursors[1]-(scrollOffset/18)].price>>1)+"金",screenWidth, screenHeight-20, 24);//从右侧开始写，价格

				}
				
			}
		}else if(screenMode==6){//菜单
			drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 0, screenWidth, screenHeight, 1, 0, 0);
			// Four outlines stacked about the vertical centre. 20*4 = 80 pixels centred in 128
			// start at 64 - 40 = 24, so rows sit at 24, 44, 64 and 84, matching the highlight and
			// the four labels.
			drawPanel(g, 0XFFFFFF, false, 0X7F7FFF, true, 34, 0, 60, 20, 4, 0, 1);
			drawPanel(g, 0XFFFFFF, true, 0X439958, true, 34, 24+rowCursors[0]*20, 60, 20, 1, 32, 0);
			g.setColor(255, 255, 255);
			g.drawString("继续游戏", (screenWidth>>1), 29, 17);
			g.drawString("存储游戏", (screenWidth>>1), 49, 17);
			g.drawString("帮助", (screenWidth>>1), 69, 17);
			g.drawString("返回主菜单", (screenWidth>>1), 89, 17);
		
		}else if(screenMode==7){
			drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 0, screenWidth, screenHeight, 1, 0, 0);
			drawWrappedText(g, "　　虽然暂时抑制住了守护兽，"+"但是黑骑士的进攻却一直持续着，战斗还远没有结束。", 3, 5, 16, 0,screenWidth);
		}else if(screenMode==8){
			drawPanel(g, 0XFFFFFF, true, 0XDAA402, false, 0, 54, screenWidth, 20,1,0, 0);
			g.setColor(255, 255, 255);
			g.drawString("被全灭了", (screenWidth>>1), 59, 17);
		}
	}

	/**
	 * Draws count rectangles of w by h with split pixels between them. Each is filled when isFill
	 * is set and always outlined in border.
	 */
	public void drawPanel(Graphics g, int border, boolean isFill, int fillColor, boolean flip, int startX, int startY, int w, int h, int count, int split, int justify) {
		// flip false lays the count boxes out in a row (x steps by w+split, y stays at startY);
		// flip true stacks them in a column instead.
		int inRow = flip ? 0 : 1;
		int inColumn = 1 - inRow;
		// justify 0 places the first box at startX, startY. Any other value centres the whole run
		// in the space between the start and the screen edge.
		int centred = 1;
		if (justify == 0) {
			centred = justify;
		}
		for (int i = 0; i < count; i++) {
			// Shift binds more loosely than minus, so this is (screenWidth - startX) / 2 minus
			// half the run's length. For three 32-pixel boxes with gap 7 from x 0, that is 64 - 55
			// = 9, then 48 and 87.
			int x = startX + inRow * (centred * ((screenWidth - startX >> 1) - (w * count + split * (count - 1) >> 1)) + i * (w + split));
			int y = startY + inColumn * (centred * ((screenHeight - startY >> 1) - (h * count + split * (count - 1) >> 1)) + i * (h + split));
			if (isFill) {
				g.setColor(fillColor);
				g.fillRect(x, y, w, h);
			}
			g.setColor(border);
			g.drawRect(x, y, w, h);
		}

	}
	

   
    /**
     * How many small system-font characters fit in width, measured with one wide CJK glyph. A
     * zero-width glyph makes it divide by width and return 1.
     */
    public int charsPerLine(int width) {
        return width / (Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL).stringWidth("一") > 0 ? Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL).stringWidth("一") : width);
    }
	/**
	 * Yes/no box: the question at the top, the no label at x 24 and the yes label at 104, and a
	 * 16-pixel highlight at 16 + 80 * cursor, so cursor 0 is no and 1 is yes. anchor is used for
	 * all three strings.
	 */
	public void drawConfirmDialog(Graphics g,String question,int x,int y,int w,int h,int anchor,int cursor){//询问对话框
			drawPanel(g, 0XFFFFFF, true, 0XAF8E2D,false,x, y, w, h,1,0, 0);
			drawPanel(g,0xFFFFFF,true,0x439958,false,80*cursor+16,y+h-16-8,16,16, 1,0,0);//光标
			g.setColor(255, 255, 255);
			g.drawString(question, (anchor==0?0:w>>1), y+3, anchor);
			g.drawString("否", 0+24 , y+h-22, anchor);
            g.drawString("是", 80+24 , y+h-22, anchor);	}
    // Draws the text in white, split into lines of as many characters as fit into the width
    public void drawWrappedText(Graphics g, String text,int x, int y,int spacing,int anchor, int screenWidth) {
        int charsPerLine = charsPerLine(screenWidth);
        int positionY = 0;
        g.setColor(0xFFFFFF);
        for (int i = 0; i < ((text.length() / charsPerLine) + 1); i++) {
            if(charsPerLine<text.length()){
                if (i == (text.length() / charsPerLine)) {
                    g.drawString(text.substring(i * charsPerLine), x, y + positionY, anchor);
                } else {
                    g.drawString(text.substring(i * charsPerLine, i * charsPerLine +charsPerLine), x, y + positionY, anchor);
                }
            }else{
            g.drawString(text.substring(i * charsPerLine), x, y + positionY, anchor);
            }
            positionY += spacing;
        }
    }	
	/**
	 * Drops the background buffer and loads only the sprite images that are still null.
	 * createBuffer does the reverse, so only one of the two sets is held at a time. An exception
	 * stops loading and leaves the remaining objectImgs null.
	 */
	public void loadFieldImages(){		
		mapBuffer=null;
		 try{
			 if(playerImg==null){
				playerImg=Image.createImage("/player.png"); 
			 }
			 for(int i=0;i<objectImgs.length;i++){	
				 if(objectImgs[i]==null){
					 objectImgs[i]=Image.createImage("/sp"+formatInt(i)+".png");
				 }
			}
			 return;
		 }catch(Exception e){
			 System.out.println("zzx");
		 }	
	}
	/**
	 * Called before a battle. It drops the field sprites and, when there is no buffer yet, draws
	 * the map tiles into a new off-screen image so the battle can paint the map with one
	 * drawImage.
	 */
	public void createBuffer(int screenwidth, int screenheight) {
		playerImg=null;
		for(int i=0;i<objectImgs.length;i++){	
			 objectImgs[i]=null;
		}
		// Built and drawn only once; later calls keep the existing buffer until loadFieldImages clears
		// it.
		if(mapBuffer==null){
			mapBuffer = Image.createImage(screenwidth, screenheight);
			drawMap(mapBuffer.getGraphics());
			
		}
	}
	int x, mode;
	int[] values;

	/**
	 * mode 1 draws the encounter prompt over the enemies. Any other mode draws the battle over the
	 * buffered map, then the overlay for the current phase.
	 */
	public void drawBattle(Graphics graphics, int mode) {
		if (mode == 1) {
			for (int k = 0; k < enemies.length; k++) {
				if (enemies[k] != null) {
					enemies[k].drawInBattle(graphics);
					graphics.setColor(0, 0, 255);
					graphics.drawString("LV " + enemies[k].level,
							enemies[k].centerX, enemies[k].centerY - 16,
							Graphics.HCENTER | Graphics.TOP);
				}
			}
			// The prompt's cursor is cursors[0]. update treats 0 as declining and releases the
			// enemies.
			drawConfirmDialog(graphics, "是否战斗？", 0, screenHeight - 41, screenWidth, 41,
					Graphics.HCENTER | Graphics.TOP, cursors[0]);
			return;
		}
		if (mapBuffer != null) {
			graphics.drawImage(mapBuffer, 0, 0, 0);
		}
		if (phase == 0) {
			// Party fighters stand at x 22 + 43 * slot, so the dot at 18 + 43 * cursors[0] sits 4
			// pixels left of the member's centre.
			drawCoin(graphics, 18 + cursors[0] * 43, screenHeight - 65);
		}
		// Below phase 8, the three fighting members are drawn as battle sprites. From phase 8 on,
		// all four slots, reserve included, are drawn as portraits so phase 9 can choose among
		// them.
		if (phase < 8) {
			for (int k = 0; k < party.length - 1; k++) {
				if (party[k] != null) {
					party[k].drawInBattle(graphics);
				}
			}
		} else {
			for (int k = 0; k < party.length; k++) {
				if (party[k] != null) {
					party[k].drawFighter(graphics, party[k].kind, 16 + k * 32,
							screenHeight - 60);
				}
			}
		}
		for (int k = 0; k < enemies.length; k++) {
			if (enemies[k] != null) {
				enemies[k].drawInBattle(graphics);
			}
		}
		if (phase == 1) {
			// 16777215, 14328834 and 4430168 are the decimal forms of 0xFFFFFF, 0xDAA402 and
			// 0x439958, the colours drawScreen writes in hex.
			drawPanel(graphics, 16777215, true, 14328834, false, 0, 0, screenWidth, 16, 1,
					0, 0);
			drawPanel(graphics, 16777215, true, 4430168, false,
					cursors[1] * 32, 0, 32, 16, 1, 0, 0);
			graphics.setColor(255, 255, 255);
			graphics.drawString("攻击", 16, 3, Graphics.HCENTER
					| Graphics.TOP);
			graphics.drawString("魔法", 48, 3, Graphics.HCENTER
					| Graphics.TOP);
			graphics.drawString("道具", 80, 3, Graphics.HCENTER
					| Graphics.TOP);
			graphics.drawString("查看", 112, 3, Graphics.HCENTER
					| Graphics.TOP);
			// Four outlines centred across the screen. 4*32 = 128 pixels from x 0 start at 64 - 64
			// = 0, one box per command label.
			drawPanel(graphics, 16777215, false, 0, false, 0, 0, 32, 16, 4, 0, 1);
		} else {
			if (phase == 2) {
				// Attack and inspect (commands 0 and 3) only need the target dot. Skill and item
				// draw their own bars.
				if (cursors[1] != 0 && cursors[1] != 3) {
					if (cursors[1] == 1) {
						drawPanel(graphics, 16777215, true, 14328834, false, 0,
								0, screenWidth, 16, 1, 0, 0);
						drawPanel(graphics, 16777215, true, 4430168, false,
								cursors[2] * (screenWidth >> 1), 0,
								screenWidth >> 1, 16, 1, 0, 0);
						// Only skill slots 1 and 2 are offered, each in a 64-pixel half. Slot 0 is
						// the plain attack.
						for (int k = 1; k < party[cursors[0]].skills.length;
								k++) {
							if (party[cursors[0]].skills[k] != null) {
								party[cursors[0]].skills[k].drawTooltip(graphics,
										32 + (k - 1) * 64, 3, Graphics.HCENTER
												| Graphics.TOP, false);
							}
						}
						drawPanel(graphics, 16777215, false, 0, false, 0, 0,
								screenWidth >> 1, 16, 2, 0, 1);
						return;
					}
					if (cursors[1] == 2) {
						drawPanel(graphics, 16777215, true, 14328834, false, 0,
								0, screenWidth, 16, 1, 0, 0);
						drawPanel(graphics, 16777215, true, 14328834, false, 0,
								0, 64, 16, 2, 0, 0);
						drawPanel(graphics, 16777215, true, 4430168, false,
								cursors[2] * 64, 0, 64, 16, 1, 0, 0);
						// Entries of -1 are empty slots. The rest index inventory and are shifted by
						// scrollOffset.
						for (int k = 0; k < quickItems.length; k++) {
							graphics.setColor(255, 255, 255);
							if (quickItems[k] != -1) {
								graphics.drawString(
										inventory[quickItems[k]].name
												+ inventory[quickItems[k]].count,
										32 + k * 64 + scrollOffset, 3,
										Graphics.HCENTER | Graphics.TOP);
							}
						}
					}
					return;
				}
				// Enemies stand at 64 - 21 * (count - 1) + 43 * slot (see resetPositions). The dot
				// uses 60 instead of 64 to centre its 8 pixels.
				drawCoin(graphics, 60 - 21 * (enemies.length - 1)
						+ cursors[2] * 43, 0);
				return;
			}
			if (phase == 3) {
				// Inspect: once the enemy's slot 13 animation sets phase 3, its sheet is shown
				// until the back key returns to phase 6.
				if (cursors[1] == 3) {
					drawPanel(graphics, 16777215, true, 8355839, false, 0, 32,
							screenWidth, screenHeight - 32, 1, 0, 0);
					drawPanel(graphics, 16777215, true, 14328834, false, 0, 0,
							screenWidth, 16 * 3, 1, 0, 0);
					enemies[cursors[2]].drawInfoPanel(graphics,
							enemies[cursors[2]].kind, false);
					graphics.setColor(255, 255, 255);
					// The kind 13 enemy hides its level.
					if (enemies[cursors[2]].kind == 13) {
						graphics.drawString(statusLabels[4] + "？？", 55, 34, 0);
					} else {
						graphics.drawString(statusLabels[4] + " "
								+ enemies[cursors[2]].level, 55, 34, 0);
					}
					graphics.drawString(statusLabels[5] + " "
							+ enemies[cursors[2]].baseStats[0], 0, 49, 0);
					graphics.drawString(statusLabels[6] + " "
							+ enemies[cursors[2]].baseStats[1],
							screenWidth >> 1, 49, 0);
					graphics.drawString(statusLabels[7] + " "
							+ enemies[cursors[2]].baseStats[2], 0, 49 + 15, 0);
					graphics.drawString(statusLabels[8] + " "
							+ enemies[cursors[2]].baseStats[3],
							screenWidth >> 1, 49 + 15, 0);
					// Enemies get skill 1 in slot 0 from their constructor. These lines show its
					// attack range, hit rate and crit rate per enemy level, as SkillTooltip does
					// for the party.
					if (enemies[cursors[2]].skills[0] != null) {
						graphics.drawString(enemies[cursors[2]].statNames[1]
								+ "　" + enemies[cursors[2]].attack + "～"
								+ enemies[cursors[2]].defense, 16, 79, 0);
						// per-level ratio shown as a percentage, capped at 100
						graphics.drawString(
								enemies[cursors[2]].statNames[2]
										+ "　"
										+ (enemies[cursors[2]].hitRate / enemies[cursors[2]].level < 100
												? enemies[cursors[2]].hitRate / enemies[cursors[2]].level
												: 100) + "％",
								16,
								94,
								0);
						// Crit rate per level in per mille, which matches the attack roll:
						// randomUpTo(1000) against critRate / level.
						graphics.drawString(
								enemies[cursors[2]].statNames[3]
										+ "　"
										+ (enemies[cursors[2]].critRate / enemies[cursors[2]].level)
										+ "‰",
								16,
								109,
								0);
					}
					return;
				}
				if (cursors[1] == 2) {
					drawCoin(graphics, 18 + cursors[3] * 43, screenHeight - 65);
				}
				return;
			}
			if (phase == 4) {
				drawCoin(graphics, 18 + cursors[3] * 43, screenHeight - 65);
				return;
			}
			if (phase == 5) {
				drawCoin(graphics, 60 - 21 * (enemies.length - 1)
						+ cursors[3] * 43, 0);
				return;
			}
			// Phase 8 chooses which surrendered enemy to recruit. Phase 9 then chooses the party
			// slot it takes.
			if (phase == 8) {
				drawPanel(graphics, 16777215, true, 14328834, false, 0, 60 - 6,
						screenWidth, 20, 1, 0, 0);
				graphics.setColor(255, 255, 255);
				graphics.drawString("选择投降的精灵", screenWidth >> 1, 65 - 6, Graphics.HCENTER
						| Graphics.TOP);
				drawCoin(graphics, 60 - 21 * (enemies.length - 1)
						+ cursors[2] * 43, 0);
				return;
			}
			if (phase == 9) {
				// Portraits in these phases stand 32 pixels apart from x 16, so the dot sits at 12
				// + 32 * slot.
				drawCoin(graphics, 12 + cursors[3] * 32, screenHeight - 65);
				return;
			}
			// Reward summary: the gold total, up to three loot names in two half-width columns,
			// and a text over each fighting member.
			if (phase == 10) {
				drawPanel(graphics, 16777215, true, 14328834, false, 0, 0,
						screenWidth, screenHeight, 1, 0, 0);
				graphics.setColor(255, 255, 255);
				graphics.drawString(
						"金钱："
								+ (goldRewards[0] + goldRewards[1] + goldRewards[2]),
						16, 3, 0);
				if (enemyDrops != null) {
					graphics.drawString("宝物：", 16, 18, 0);
					for (int k = 0; k < enemyDrops.length; k++) {
						if (enemyDrops[k] != null) {
							graphics.drawString(enemyDrops[k].name,
									2 + (k % 2) * (screenWidth >> 1), 18 + 15
											+ (k >> 1) * 15, 0);
						}
					}
				}
				for (int k = 0; k < party.length - 1; k++) {
					if (party[k] != null) {
						if (!party[k].leveledUp) {
							if (party[k].hp > 0) {
								// Level divides the gain here, so it must not be zero. Integer
								// division: expRewards summing to 30 at level 4 shows 37.
								graphics.drawString(formatInt((5 * (expRewards[0]
										+ expRewards[1] + expRewards[2]) / party[k].level)),
										party[k].centerX, party[k].centerY - 16,
										Graphics.HCENTER | Graphics.TOP);
							} else {
								graphics.drawString("0", party[k].centerX,
										party[k].centerY - 16, Graphics.HCENTER
												| Graphics.TOP);
							}
						} else {
							graphics.drawString("LVUP！", party[k].centerX,
									party[k].centerY - 16, Graphics.HCENTER
											| Graphics.TOP);
						}
						party[k].drawInBattle(graphics);
					}
				}
			}
		}
	}

	/**
	 * Chooses one of five views: title menu, loading screen, field with its text boxes, battle
	 * (state 1, or state 2 and 3) through drawBattle, or a menu screen through drawScreen.
	 */
	protected void paint(Graphics graphics) {
		// 0, 0 and 8 are Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
		graphics.setFont(Font.getFont(0, 0, 8));
		if (inTitleMenu) {
			titleMenu.drawMenu(graphics);
		} else if (loading) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (exitRequested) {
				drawBar(graphics, fadeCounter, 14, (screenHeight >> 1) - 5);
			} else {
				graphics.setColor(255, 255, 255);
				graphics.drawString(getAreaName(),
						screenWidth >> 1, screenHeight >> 1,
						Graphics.HCENTER | Graphics.TOP);
			}
		} else if (screenMode == 0) {
			if (state == 0) {
				// The player is drawn before the objects because drawSprite and drawShadow repaint
				// it only where it stands in front.
				drawMap(graphics);
				player.draw(graphics);
				drawObjects(graphics);
				if (inDialog) {
					// Two option boxes stacked 20 pixels apart, with the highlight on
					// rowCursors[4]: promptOption on top, talk below.
					drawPanel(graphics, 16777215, true, 14328834, true,
							(screenWidth >> 1) - 30, screenHeight - 41, 60, 20, 2,
							0, 0);
					drawPanel(graphics, 16777215, true, 4430168, true,
							(screenWidth >> 1) - 30,
							screenHeight - 41 + rowCursors[4] * 20, 60, 20, 1,
							0, 0);
					graphics.setColor(255, 255, 255);
					graphics.drawString(promptOption, screenWidth >> 1, screenHeight - 37,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("对话", screenWidth >> 1, screenHeight - 17,
							Graphics.HCENTER | Graphics.TOP);
				} else if (textShowing) {
					if (pageText != null) {
						// Bottom text box, 45 pixels tall. The current page of at most two lines
						// is drawn inside.
						drawPanel(graphics, 1580056, true, 6710886, false, 0,
								screenHeight - 45, screenWidth, 45, 1, 0, 0);
						drawWrappedText(graphics, pageText, 3,
								screenHeight - 38, 16, 0, screenWidth);
					}
				}
			} else if (state == 1) {
				drawBattle(graphics, 1);
			} else {
				// States 2 and 3 both draw the battle.
				drawBattle(graphics, 2);
			}
		} else {
			drawScreen(graphics);
		}
		System.gc();
	}

	/**
	 * True only when the two boxes overlap by at least one pixel. Boxes that only touch at an edge
	 * do not count.
	 */
	public boolean intersects(int x, int y, int w, int h,
			int x2, int y2, int w2, int h2) {
		if (x2 < x + w && x2 + w2 > x && y2 < y + h && y2 + h2 > y) {
			return true;
		}
		return false;
	}

	/**
	 * Begins a move only when the player is between steps (halfStep 0) and no text or prompt is
	 * open. The run loop then calls stepMovement every 50 ms until finishMove stops it.
	 */
	public void startMove(int keyCode, int direction) {
		if (player.halfStep == 0 && !textShowing && !inDialog) {
			player.direction = direction;
			player.moveStartX = player.x;
			player.moveStartY = player.y;
			player.walking = true;
			moveKeyHeld = true;
		}
	}

	/**
	 * Unselectable slots keep their own index in order, so a match means the cursor sits on one
	 * and must move on. Only the first fighters.length - skipped slots are considered, which lets
	 * the party's last slot be left out.
	 */
	public void moveCursor(Fighter[] fighters, int skipped, int slot, boolean backward) {
		// 10 marks a selectable slot; any other value is the index of a slot to skip
		int[] order = new int[fighters.length - skipped];
		for (int j = 0; j < fighters.length - skipped; j++) {
			if (fighters[j] == null || fighters[j].hp == 0 || fighters[j].effectActive[15]) {
				order[j] = j;
			} else {
				order[j] = 10;
			}
		}
		// Example with slots 0 and 2 alive, slot 1 down and skipped 1: order is {10, 1, 10}.
		// Moving forward from 0 lands on 1, matches order[1] and goes on to 2. Moving back from 2
		// lands on 1 and goes on to 0.
		if (backward) {
			// Moving back wraps from 0 to the last slot considered, fighters.length - 1 - skipped.
			cursors[slot] = cursors[slot] - 1 >= 0 ? cursors[slot] - 1 : fighters.length - 1 - skipped;
			for (int m = order.length - 1; m >= 0; m--) {
				if (cursors[slot] == order[m]) {
					cursors[slot] = order[m] - 1;
					if (cursors[slot] < 0) {
						for (int n = order.length - 1; n >= 0; n--) {
							if (order[n] == 10) {
								cursors[slot] = n;
								break;
							}
						}
					}
				}
			}
			return;
		}
		cursors[slot] = cursors[slot] + 1 <= fighters.length - 1 - skipped ? cursors[slot] + 1 : 0;
		for (int m = 0; m < order.length; m++) {
			if (cursors[slot] == order[m]) {
				cursors[slot] = order[m] + 1;
				if (cursors[slot] > fighters.length - 1 - skipped) {
					for (int n = 0; n < order.length; n++) {
						if (order[n] == 10) {
							cursors[slot] = n;
							break;
						}
					}
				}
			}
		}
	}

	public void keyReleased(int keyCode) {
		if (!inTitleMenu && screenMode == 0 && state == 0) {
			// On the plain map, releasing any key clears the pending confirm set by
			// startMove.
			moveKeyHeld = false;
		}
	}

	/**
	 * Frees each enemy's texts and clears its slot. The array itself is kept.
	 */
	void releaseEnemies() {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				enemies[i].releaseResources();
				enemies[i] = null;
			}
		}
	}
	int enemyAction;
	int actingEnemy;

	/**
	 * Key codes: 50/-1 up, 56/-2 down, 52/-3 left, 54/-4 right, 53/-5 select, -6 and -7 the soft
	 * keys, 57 and 49 the digits 9 and 1. Title keys go to the menu, nothing is handled during
	 * transitions, and screens 7 and 8 and a won battle take the next key of any kind.
	 */
	public void keyPressed(int keyCode)
	 {
	    if(inTitleMenu)
	    {
	        titleMenu.handleKey(keyCode);
	    }
	    else if(!loading)
	    {
	        // endRound sets screenMode to 7. The next key press leaves the field and sets inTitleMenu,
	        // which routes every later key to titleMenu.handleKey.
	        if(screenMode == 7)
	        {
	            // The game is saved first, then everything is released and the save is read back,
	            // so the title's difficulty menu opens on the state just written. A titleMenu
	            // phase of 50 is past the splash, so handleKey accepts keys.
	            resetSelections();
	            releaseResources();
	            titleMenu.phase = 50;
	            inTitleMenu = true;
	            screenMode = 0;
	            initGame(2);
	            titleMenu.inDifficultyMenu = true;
	            menuLocked = false;
	            return;
	        }
	        if(screenMode == 8)
	        {
	            // Party wiped: the first member in slots 0 to 2 comes back at full hp, the enemies
	            // are dropped, and the player returns to stage 0 at spawn point 0 with the field
	            // images reloaded.
	            scrollOffset = 0;
	            moveKeyHeld = false;
	            if(activeScript != null)
	                activeScript.battlePending = false;
	            for(int i = 0; i < party.length - 1; i++)
	            {
	                if(party[i] == null)
	                    continue;
	                party[i].hp = party[i].maxHp;
	                party[i].effectActive[11] = false;
	                party[i].animating = false;
	                party[i].effectTimers[11] = 0;
	                party[i].alive = true;
	                // The break stops after the first non-null member, so only one is revived
	                // here. setStartPosition revives the rest when stage 0 finishes loading.
	                break;
	            }

	            fleeing = false;
	            releaseEnemies();
	            screenMode = 0;
	            phase = 0;
	            state = 0;
	            entryPoint = 0;
	            loadLevel(0);
	            loadFieldImages();
	            return;
	        }
	        // A won battle: the next key of any kind pays out gold and loot, then either ends the
	        // round or, if any enemy surrendered, offers to recruit one.
	        if(battleWon)
	        {
	            // The three goldRewards values are added to player.gold before the new
	            // entries are stored.
	            player.gold += goldRewards[0] + goldRewards[1] + goldRewards[2];
	            for(int i = 0; i < enemyDrops.length; i++)
	            {
	                if(enemyDrops[i] == null)
	                    continue;
	                // Type 26 entries never stack. Each takes its own slot with count 1, unlike
	                // addItem, which merges by level.
	                if(enemyDrops[i].type == 26)
	                {
	                    int emptySlot = 0;
	                    // emptySlot ends as the index of the first free slot, or as inventory.length
	                    // when every slot is taken; in that case this entry is not stored.
	                    for(int j = 0; j < inventory.length; j++)
	                    {
	                        if(inventory[j] == null)
	                        {
	                            inventory[j] = new Item(26, 1);
	                            break;
	                        }
	                        emptySlot++;
	                    }

	                    if(emptySlot == 20)
	                    {
	                        inventory[20] = null;
	                        inventory[20] = new Item(26, 1);
	                    }
	                } else
	                {
	                    addItem(inventory, enemyDrops[i].type, 1);
	                }
	            }

	            battleWon = false;
	            // Without enemySurrendered the round ends at once. Otherwise the screen moves to phase 8
	            // with the first remaining enemy selected and every enemy effect flag cleared.
	            if(!enemySurrendered)
	            {
	                endRound(true);
	            } else
	            {
	                phase = 8;
	                selectTarget(2, false);
	                cursors[3] = 0;
	                for(int i = 0; i < enemies.length; i++)
	                {
	                    if(enemies[i] == null)
	                        continue;
	                    enemies[i].animating = false;
	                    // A surrendered boss counts as defeated, the same as a killed one.
	                    if(enemies[i].kind == 13)
	                        bossDefeated = true;
	                    for(int j = 0; j < enemies[i].effectActive.length; j++)
	                    {
	                        enemies[i].effectActive[j] = false;
	                        // 12634242 is 0xC0C882, the normal fighter colour.
	                        enemies[i].colorCode = 12634242;
	                    }

	                }

	            }
	            
	            return;
	        }
	        
	        // Up key. On the field it starts a move toward direction 3, up-right on screen, or
	        // flips the prompt choice. In menus it moves the row cursor of the current screen.
	        if(keyCode == 50 || keyCode == -1)
	        {
	            if(screenMode == 0)
	            {
	                if(state == 0)
	                {
	                    if(!inDialog)
	                        startMove(keyCode, 3);
	                    else
	                        rowCursors[4] = rowCursors[4] != 0 ? 0 : 1;
	                }
	            } else if(screenMode == 1)
	            {
	                if(cursors[0] == 0)
	                {
	                    if(phase == 3)
	                        rowCursors[3] = rowCursors[3] != 0 ? 0 : 1;
	                    else
	                    if(phase == 4)
	                        rowCursors[3] = rowCursors[3] - 1 < 0 ? 2 : rowCursors[3] - 1;
	                } else if(cursors[0] == 1)
	                {
	                    if(phase == 2 || phase == 3)
	                    {
	                        // The highlight stays on row 0 and the list scrolls instead while rows
	                        // are hidden above. With scrollOffset -36, row 0 is entry 2, so 0 + 2
	                        // > 0 and the offset moves to -18.
	                        if(rowCursors[2] == 0 && rowCursors[2] - scrollOffset / 18 > 0)
	                            scrollOffset += 18;
	                        else
	                            rowCursors[2] = rowCursors[2] - 1 < 0 ? 0 : rowCursors[2] - 1;
	                    } else
	                    if(phase == 6)
	                        rowCursors[3] = rowCursors[3] != 0 ? 0 : 1;
	                }
	            } else if(screenMode == 2)
	            {
	                if(phase == 1)
	                {
	                    if(rowCursors[1] == 0 && rowCursors[1] - scrollOffset / 18 > 0)
	                        scrollOffset += 18;
	                    else
	                        rowCursors[1] = rowCursors[1] - 1 < 0 ? 0 : rowCursors[1] - 1;
	                }
	            } else if(screenMode == 6)
	            {
	                // In the screenMode 6 menu, rowCursors[0] wraps through 0 to 3.
	                rowCursors[0] = rowCursors[0] - 1 < 0 ? 3 : rowCursors[0] - 1;
	            }
	        } else if(keyCode == 52 || keyCode == -3)
	        {
	            // Left key. On the field it starts a move toward direction 0, up-left. In the
	            // encounter prompt it toggles fight or decline, and in battle it moves the cursor
	            // of the current phase, skipping fighters that cannot be chosen.
	            if(screenMode == 0)
	            {
	                if(state == 0)
	                    startMove(keyCode, 0);
	                else
	                if(state == 1)
	                    cursors[0] = cursors[0] != 0 ? 0 : 1;
	                else
	                if(phase == 0)
	                    moveCursor(party, 1, 0, true);
	                else
	                if(phase == 1)
	                    cursors[1] = cursors[1] - 1 < 0 ? 3 : cursors[1] - 1;
	                else
	                if(phase == 2)
	                {
	                    if(cursors[1] == 0 || cursors[1] == 3)
	                        moveCursor(enemies, 0, 2, true);
	                    else
	                    if(cursors[1] == 1)
	                        cursors[2] = cursors[2] != 0 ? 0 : 1;
	                    else
	                    if(cursors[1] == 2)
	                    {
	                        // The item bar shows two 64-pixel cells. At the left cell it scrolls
	                        // back while items are hidden to the left; scrollOffset / 64 is minus
	                        // the number of hidden cells.
	                        if(cursors[2] == 0 && cursors[2] - scrollOffset / 64 > 0)
	                            scrollOffset += 64;
	                        else
	                            cursors[2] = cursors[2] != 0 ? 0 : 1;
	                    }
	                } else
	                if(phase == 3)
	                {
	                    if(cursors[1] == 2)
	                    {
	                        if(cursors[2] < 3)
	                            moveCursor(party, 1, 3, true);
	                        else
	                            cursors[3] = cursors[3] - 1 < 0 ? 2 : cursors[3] - 1;
	                    }
	                } else
	                if(phase == 4)
	                    moveCursor(party, 1, 3, true);
	                else
	                if(phase == 5)
	                    moveCursor(enemies, 0, 3, true);
	                else
	                if(phase == 8)
	                    moveCursor(enemies, 0, 2, true);
	                else
	                if(phase == 9)
	                    cursors[3] = cursors[3] - 1 < 0 ? 3 : cursors[3] - 1;
	            } else if(screenMode == 1)
	            {
	                // In the menu, phase 0 switches tabs. The checks below then run with the new
	                // tab but act only in later phases.
	                if(phase == 0)
	                    cursors[0] = cursors[0] - 1 < 0 ? 2 : cursors[0] - 1;

	                if(cursors[0] == 0)
	                {
	                    if(phase == 1)
	                        cursors[1] = cursors[1] - 1 < 0 ? 3 : cursors[1] - 1;
	                    else if(phase == 2)
	                        cursors[2] = cursors[2] - 1 < 0 ? 2 : cursors[2] - 1;
	                    else if(phase == 3 && rowCursors[3] != 2)
	                        cursors[3] = cursors[3] != 1 ? 1 : 0;
	                } else if(cursors[0] == 1 && phase == 5)
	                {
	                    cursors[3] = cursors[3] - 1 < 0 ? 3 : cursors[3] - 1;
	                }
	            } else if(screenMode == 2)
	            {
	                if(phase == 0)
	                    cursors[0] = cursors[0] != 1 ? 1 : 0;
	                else if(phase == 1)
	                {
	                    if(cursors[0] == 0)
	                    {
	                        // The selected entry is rowCursors[1] - scrollOffset / 18. Rows are
	                        // 18 pixels high and scrollOffset only goes to zero or below, so
	                        // cursor row 2 with scrollOffset -36 reads slot 2 + 2 = 4.
	                        if(shopItems[rowCursors[1] - scrollOffset / 18] != null && shopItems[rowCursors[1] - scrollOffset / 18].count > 0)
	                        {
	                            // Left undoes one pending purchase: its price comes back off the
	                            // running total in player.tradeTotal and count drops, but only
	                            // while count is above zero.
	                            player.tradeTotal -= shopItems[rowCursors[1] - scrollOffset / 18].price;
	                            shopItems[rowCursors[1] - scrollOffset / 18].count--;
	                        }
	                    } else if(cursors[0] == 1 && inventory[rowCursors[1] - scrollOffset / 18] != null && inventory[rowCursors[1] - scrollOffset / 18].type < 23 && inventory[rowCursors[1] - scrollOffset / 18].sellCount > 0)
	                    {
	                        // A sold entry is credited at half price (price >> 1, so a price of 25
	                        // gives 12). Only entries with type below 23 can be sold, and value
	                        // counts how many are marked for sale.
	                        player.tradeTotal -= inventory[rowCursors[1] - scrollOffset / 18].price >> 1;
	                        inventory[rowCursors[1] - scrollOffset / 18].sellCount--;
	                    }
	                }
	            }
	        } else if(keyCode == 56 || keyCode == -2)
	        {
	            // Down key. On the field it starts a move toward direction 1, down-left, or flips
	            // the prompt choice.
	            if(screenMode == 0)
	            {
	                if(state == 0)
	                {
	                    if(!inDialog)
	                        startMove(keyCode, 1);
	                    else
	                        rowCursors[4] = rowCursors[4] != 0 ? 0 : 1;
	                }
	            } else if(screenMode == 1)
	            {
	                if(cursors[0] == 0)
	                {
	                    if(phase == 3)
	                        rowCursors[3] = rowCursors[3] != 0 ? 0 : 1;
	                    else
	                    if(phase == 4)
	                        rowCursors[3] = rowCursors[3] + 1 > 2 ? 0 : rowCursors[3] + 1;
	                } else if(cursors[0] == 1)
	                {
	                    if(phase == 2 || phase == 3)
	                    {
	                        // The highlight stops at row 3, the fourth visible row, and the list
	                        // scrolls while entries remain below. Row 3 with scrollOffset 0 is
	                        // entry 3, below 24, so the offset becomes -18 and row 3 shows entry
	                        // 4.
	                        if(rowCursors[2] == 3 && rowCursors[2] - scrollOffset / 18 < inventory.length - 1)
	                            scrollOffset -= 18;
	                        else
	                            rowCursors[2] = rowCursors[2] + 1 < 3 ? rowCursors[2] + 1 : 3;
	                    } else
	                    if(phase == 6)
	                        rowCursors[3] = rowCursors[3] != 0 ? 0 : 1;
	                }
	            } else if(screenMode == 2)
	            {
	                if(cursors[0] == 0)
	                {
	                    if(phase == 1)
	                    {
	                        if(rowCursors[1] == 3 && rowCursors[1] - scrollOffset / 18 < shopItems.length - 1)
	                            scrollOffset -= 18;
	                        else
	                            rowCursors[1] = rowCursors[1] + 1 < 3 ? rowCursors[1] + 1 : 3;
	                    }
	                } else if(cursors[0] == 1 && phase == 1)
	                {
	                    if(rowCursors[1] == 3 && rowCursors[1] - scrollOffset / 18 < inventory.length - 1)
	                        scrollOffset -= 18;
	                    else
	                        rowCursors[1] = rowCursors[1] + 1 < 3 ? rowCursors[1] + 1 : 3;
	                }
	            } else if(screenMode == 6)
	            {
	                rowCursors[0] = rowCursors[0] + 1 < 4 ? rowCursors[0] + 1 : 0;
	            }
	        } else
	        if(keyCode == 54 || keyCode == -4)
	        {
	            // Right key. On the field it starts a move toward direction 2, down-right.
	            if(screenMode == 0)
	            {
	                if(state == 0)
	                    startMove(keyCode, 2);
	                else if(state == 1 )
	                    cursors[0] = cursors[0] == 0 ? 1 : 0;
	                else if(phase == 0)
	                    moveCursor(party, 1, 0, false);
	                else if(phase == 1)
	                    cursors[1] = cursors[1] + 1 > 3 ? 0 : cursors[1] + 1;
	                else if(phase == 2)
	                {
	                    if(cursors[1] == 0 || cursors[1] == 3)
	                        moveCursor(enemies, 0, 2, false);
	                    else if(cursors[1] == 1)
	                        cursors[2] = cursors[2] == 0 ? 1 : 0;
	                    else if(cursors[1] == 2)
	                    {
	                        // Scrolls right when the cursor is on the right cell and the item
	                        // under it is below index 4, so the last of the five item types can
	                        // reach that cell. Otherwise the cursor toggles between the two cells.
	                        if(cursors[2] != 1 || cursors[2] - scrollOffset / 64 >= 4)
	                        {
	                            cursors[2] = cursors[2] == 0 ? 1 : 0;
	                        } else
	                        {
	                            scrollOffset -= 64;
	                        }
	                    }
	                } else if(phase == 3)
	                {
	                	if(cursors[1] == 2)
	                    {
	                        if(cursors[2] < 3)
	                            moveCursor(party, 1, 3, false);
	                        else
	                            cursors[3] = cursors[3] + 1 > 2 ? 0 : cursors[3] + 1;
	                    }
	                }
	                else if(phase == 4)
	                    moveCursor(party, 1, 3, false);
	                else if(phase == 5)
	                    moveCursor(enemies, 0, 3, false);
	                else if(phase == 8)
	                    moveCursor(enemies, 0, 2, false);
	                else if(phase == 9)
	                    cursors[3] = cursors[3] + 1 > 3 ? 0 : cursors[3] + 1;
	            } else if(screenMode == 1)
	            {
	            	if(phase == 0)
	                    cursors[0] = cursors[0] + 1 > 2 ? 0 : cursors[0] + 1;
	               
	                if(cursors[0] == 0)
	                {
	                    if(phase == 1)
	                        cursors[1] = cursors[1] + 1 > 3 ? 0 : cursors[1] + 1;
	                    else if(phase == 2)
	                        cursors[2] = cursors[2] + 1 > 2 ? 0 : cursors[2] + 1;
	                    else if(phase == 3 && rowCursors[3] != 2)
	                        cursors[3] = cursors[3] != 1 ? 1 : 0;
	                } else if(cursors[0] == 1 && phase == 5)
	                {
	                    cursors[3] = cursors[3] + 1 > 3 ? 0 : cursors[3] + 1;
	                }
	            } else if(screenMode == 2)
	            {
	                if(phase == 0)
	                    cursors[0] = cursors[0] != 1 ? 1 : 0;
	                else if(phase == 1)
	                {
	                    if(cursors[0] == 0)
	                    {
	                        // A purchase is accepted only while the running total plus this price
	                        // stays within player.gold. For example, with gold 100,
	                        // a total of 80 and a price of 30, the key does nothing.
	                        if(shopItems[rowCursors[1] - scrollOffset / 18] != null && player.gold >= player.tradeTotal + shopItems[rowCursors[1] - scrollOffset / 18].price)
	                        {
	                            player.tradeTotal += shopItems[rowCursors[1] - scrollOffset / 18].price;
	                            shopItems[rowCursors[1] - scrollOffset / 18].count++;
	                        }
	                        
	                    } else if(cursors[0] == 1)
	                    {
	                        // value rises only up to count, so no more can be marked for sale
	                        // than are held.
	                        if(inventory[rowCursors[1] - scrollOffset / 18] != null && inventory[rowCursors[1] - scrollOffset / 18].type < 23 && inventory[rowCursors[1] - scrollOffset / 18].sellCount < inventory[rowCursors[1] - scrollOffset / 18].count)
	                        {
	                            player.tradeTotal += inventory[rowCursors[1] - scrollOffset / 18].price >> 1;
	                            inventory[rowCursors[1] - scrollOffset / 18].sellCount++;
	                        }
	                    }
	                }
	            }
	        } else if(keyCode == -5 || keyCode == 53)
	        {
	            // Select key. All confirmation logic is in update.
	            if(!loading)
	                update();
	        } else if(keyCode == -6)
	        {
	            // The left soft key opens the screenMode 6 menu only from the idle field state;
	            // anywhere else it acts like the select key.
	            if(screenMode == 0 && !textShowing && state == 0 && !inDialog)
	            	screenMode = 6;
	            else
	                update();
	        } else if(keyCode == -7)
	        {
	            // Right soft key: backs out one level of the current screen.
	            if(screenMode == 0)
	            {
	                if(state == 0)
	                {
	                    if(inDialog)
	                    {
	                    	inDialog = false;
	                        rowCursors[4] = 0;
	                        phase = 0;
	                    }
	                } else
	                if(state == 2)
	                {
	                    if(phase == 1)
	                    {
	                        phase = 0;
	                        clearSubSelections();
	                    } else
	                    if(phase == 2)
	                    {
	                        phase = 1;
	                        cursors[2] = 0;
	                    } else
	                    if(phase >= 3 && phase <= 5)
	                    {
	                        // Phases 4 and 5 go back to the target list. Phase 3 after inspect
	                        // returns to 6, which lets the enemy's slot 13 animation, held while
	                        // phase is 3, run on to resetTurn and end the party's turn. Phase 3
	                        // with an item returns to the item bar.
	                        if(phase > 3)
	                        {
	                            phase = 2;
	                        } else
	                        if(cursors[1] == 3)
	                            phase = 6;
	                        else
	                        if(cursors[1] == 2)
	                            phase = 2;

	                        cursors[3] = 0;
	                    } else
	                    if(phase == 8)
	                    	endRound(true);
	                    else
	                    if(phase == 9)
	                    {
	                    	// From slot choice back to enemy choice, with the cursor on the first
	                    	// remaining enemy.
	                    	selectTarget(2, false);
	                        phase = 8;
	                    }
	                }
	            }
	            if(screenMode == 1)
	            {
	                if(cursors[0] == 0)
	                {
	                    if(phase == 2)
	                    {
	                        phase = 1;
	                        cursors[2] = 0;
	                    } else
	                    if(phase == 1)
	                    {
	                        phase = 0;
	                        // Backing out of phase 1 clears every depth below the top, keeping
	                        // only cursors[0] and rowCursors[0].
	                        for(int i = 1; i < cursors.length; i++)
	                        {
	                            cursors[i] = 0;
	                            rowCursors[i] = 0;
	                        }
	                        return;
	                    } else
	                    if(phase == 0)
	                    {
	                        screenMode = 0;
	                        cursors[0] = 0;
	                        rowCursors[0] = 0;                           
	                    } else
	                    if(phase == 3 || phase == 4)
	                    {
	                        phase = 2;
	                        cursors[3] = 0;
	                        rowCursors[3] = 0;
	                    }
	                } else
	                if(cursors[0] == 1)
	                {
	                    if(phase == 1)
	                    {
	                        phase = 0;
	                        clearSubSelections();
	                    } else
	                    if(phase == 0)
	                    {
	                        screenMode = 0;
	                        cursors[0] = 0;
	                        rowCursors[0] = 0;
	                    } else
	                    if(phase >= 2)
	                    {
	                        scrollOffset = 0;
	                        phase = 1;
	                        cursors[2] = 0;
	                        rowCursors[2] = 0;
	                    }
	                } else
	                if(cursors[0] == 2)
	                {
	                    screenMode = 0;
	                    cursors[0] = 0;
	                    rowCursors[0] = 0;
	                }
	            } else
	            if(screenMode == 2)
	            {
	                if(phase == 0)
	                {
	                	// Leaving the shop releases every entry and drops the array. Every slot of
	                	// shopItems must therefore be non-null here, and shopItems must be filled
	                	// again before screenMode 2 is entered.
	                	screenMode = 0;
	                    cursors[0] = 0;
	                    rowCursors[0] = 0;
	                    for(int i = 0; i < shopItems.length; i++)
	                    {
	                    	shopItems[i].release();
	                        shopItems[i] = null;
	                    }
	                    shopItems = null;
	                    return;
	                }
	                if(cursors[0] == 0)
	                {
	                    // Backing out of a shop list cancels every pending purchase or sale:
	                    // counts or marks go back to 0 and the running total is cleared.
	                    for(int i = 0; i < shopItems.length; i++)
	                        shopItems[i].count = 0;
	                } else
	                if(cursors[0] == 1)
	                {
	                    for(int i = 0; i < inventory.length; i++)
	                        if(inventory[i] != null)
	                        	inventory[i].sellCount = 0;
	                }
	                
	                scrollOffset = 0;
	                player.tradeTotal = 0;
	                phase = 0;
	                clearSubSelections();
	            } else
	            if(screenMode == 6)
	            {
	                screenMode = 0;
	                cursors[0] = 0;
	                rowCursors[0] = 0;
	            }
	        } else if(keyCode == 57)
	        {
	            // Key 9 opens the screenMode 1 menu only from the idle field state, with every cursor
	            // starting at zero.
	            if(screenMode == 0 && !textShowing && state == 0)
	            {
	                phase = 0;
	                for(int i = 0; i < cursors.length; i++)
	                {
	                    cursors[i] = 0;
	                    rowCursors[i] = 0;
	                }
	                screenMode = 1;
	                return;
	            }
	        } else if(keyCode == 49 && screenMode == 1 && phase == 3)
	        {
	            // Key 1 on the stat sheet opens the MIDlet's name input.
	            midlet.showNameInput();
	        }
	    }
	}

	/**
	 * Ends a battle and returns to the field: it advances or ends the scripted battle, frees the
	 * enemies, clears cursors and level-up marks, and swaps the battle buffer back for the field
	 * sprites. won is false only when the party escapes by item.
	 */
	void endRound(boolean won)
	{
	    // Only a won round with an active activeScript record counts. With progress[3] at 4 it marks
	    // stageBattleWon for the stage, which must then be 0 to 4; otherwise it increments part and
	    // stage. A round that is not won drops the pending scripted battle.
	    if(won && activeScript != null && activeScript.battlePending)
	    {
	        activeScript.battlePending = false;
	        if(progress[3] == 4)
	        {
	            if(!stageBattleWon[stage])
	                stageBattleWon[stage] = true;
	        } else
	        {
	            // A scripted win moves the script one line and one step on. This is how the quest
	            // dialogs in update learn that the battle was won.
	            activeScript.lineIndex++;
	            activeScript.scriptStep++;
	        }
	    } else if(activeScript != null)
	        activeScript.battlePending = false;
	    if(stage == 3 && !stageThreeReached)
	        stageThreeReached = true;
	    scrollOffset = 0;
	    for(int i = 0; i < enemies.length; i++)
	    {
	        if(enemies[i] != null)
	        {
	            enemies[i].releaseResources();
	            enemies[i] = null;
	        }
	    }
	    for(int i = 0; i < party.length; i++)
	    {
	        if(party[i] != null)
	            party[i].leveledUp = false;
	    }
	    for(int i = 0; i < cursors.length; i++)
	    {
	        cursors[i] = 0;
	        rowCursors[i] = 0;
	    }
	    enemySurrendered = false;
	    state = 0;
	    phase = 0;
	    moveKeyHeld = false;
	    repaint();
	    loadFieldImages();
	    // reaching tile (43, 13) on stage 5 at this point of the story leads to the naming screen state
	    if(progress[4] == 3 && stage == 5 && activeScript != null && player.x >> 3 == 43 && player.y >> 3 == 13)
	    {
	        // x >> 3 is the 8-pixel tile column, so any x from 344 to 351 gives 43. Setting
	        // screenMode to 7 makes the next key press enter the battle view in keyPressed.
	        progress[4] = 4;
	        activeScript.clearText();
	        activeScript = null;
	        screenMode = 7;
	    }
	}
	
	/**
	 * Clears depths 1 and 2 only, keeping the tab in cursors[0] and the second target in
	 * cursors[3].
	 */
	void clearSubSelections()
	{
	    for(int i = 1; i < 3; i++)
	    {
	        cursors[i] = 0;
	        rowCursors[i] = 0;
	    }

	}

	/**
	 * Adds amount to the entry with this type, or else puts a new entry in the first null slot.
	 * When neither exists, nothing is added.
	 */
	void addItem(Item[] items, int type, int amount)
	{
	    int found = 0;
	    if(found == 0)
	    {
	        for(int i = 0; i < items.length; i++)
	        {
	            if(items[i] != null && items[i].type == type)
	            {
	                items[i].count += amount;
	                found = 1;
	                break;
	            }
	        }
	    }
	    if(found == 0)
	    {
	        for(int i = 0; i < items.length; i++)
	        {
	            if(items[i] == null)
	            {
	                items[i] = new Item(type, amount);
	                return;
	            }
	        }
	    }
	}

	/**
	 * Decides what the chosen skill needs next. Ids 2 and 4 wait for an ally (phase 4), ids 3, 5,
	 * 8 and 9 wait for an enemy (phase 5), and ids 6 and 7 act at once on every living fighting
	 * member.
	 */
	public void useSkill(Fighter[] group, int index, int slot)
	{
	    if(group[index].skills[slot] != null)
	    {
	        if(group[index].skills[slot].skillId == 2 || group[index].skills[slot].skillId == 4)
	        {
	            phase = 4;
	        } else
	        if(group[index].skills[slot].skillId == 5 || group[index].skills[slot].skillId == 8 || group[index].skills[slot].skillId == 9 || group[index].skills[slot].skillId == 3)
	        {
	            phase = 5;
	        } else
	        if(group[index].skills[slot].skillId == 6 || group[index].skills[slot].skillId == 7)
	        {
	            for(int i = 0; i < party.length - 1; i++)
	            {
	                if(party[i] != null && party[i].hp > 0)
	                {
	                    if(group[index].skills[slot].skillId == 6)
	                    {
	                        party[i].actionLabel = "\u5927\u5730\u6e90\u6cc9";
	                    } else
	                    {
	                        party[i].actionLabel = "\u751f\u547d\u675f\u7f1a";
	                        // Type 7 also records the current turn in effectStartTurns[6] and restarts
	                        // statusHitChance at 100.
	                        party[i].effectTimers[6] = 0;
	                        party[i].effectStartTurns[6] = turn;
	                        statusHitChance = 100;
	                    }
	                    // The flag index is the skill id minus one, so skill 6 sets slot 5 (the
	                    // heal in Fighter.updateFrame) and skill 7 sets slot 6 (damage sharing).
	                    // The skill is read through cursors, which is the same skill as
	                    // group[index].skills[slot] when update passes cursors[0] and cursors[2] +
	                    // 1.
	                    party[i].effectActive[party[cursors[0]].skills[cursors[2] + 1].skillId - 1] = true;
	                    party[i].animating = true;
	                }
	            }
	            // stepForward by 16 lifts the caster and switches to phase 6 while the effects
	            // play.
	            stepForward(party, cursors[0], 16);
	            return;
	        }
	    }
	}
	
	/**
	 * Writes into cursors[slot] the first living party member among the first three slots, or the
	 * first non-null enemy. When none exists, the cursor keeps its old value.
	 */
	void selectTarget(int slot, boolean fromParty)
	{
	    if(fromParty) {
		   for(int j = 0; j < party.length - 1; j++)
	        {
	            if(party[j] != null && party[j].hp > 0) 
	            {
	                cursors[slot] = j;                 
	                break;
	            }
	        }
		} else {
		for(int j = 0; j < enemies.length; j++)
	        {
	            if(enemies[j] != null && enemies[j].hp > 0) 
	            {
	                cursors[slot] = j;
	                break;
	            }
	        }
		}

	}
	
	/**
	 * Places fighters for battle. The party stands at x 22, 65 and 108 on y screenHeight - 48.
	 * Enemies are centred in 43-pixel steps at y 17: two enemies at 43 and 86, three at 22, 65 and
	 * 108. Living members get the normal colour and downed ones grey.
	 */
	void resetPositions()
	{
	    for(int i = 0; i < party.length - 1; i++)
	    {
	        if(party[i] != null)
	        {
	            party[i].drawX = 22 + i * 43;
	            party[i].screenY = screenHeight - 48;
	            party[i].centerX = party[i].drawX;
	            party[i].centerY = party[i].screenY;
	            party[i].bobDirection = false;
	            party[i].bobTicks = 0;
	            if(party[i].hp > 0)
	            {
	            	party[i].colorCode = 0xC0C882;
	            } else
	            {
	            	party[i].colorCode = 0xABABAB;
	            }
	        }
	    }

	    for(int i = 0; i < enemies.length; i++)
	    {
	        if(enemies[i] != null)
	        {
	            enemies[i].drawX = 64 - 21 * (enemies.length - 1) + i * 43;
	            enemies[i].screenY = 17;
	            enemies[i].centerX = enemies[i].drawX;
	            enemies[i].centerY = enemies[i].screenY;
	            enemies[i].bobDirection = false;
	            enemies[i].bobTicks = 0;
	            enemies[i].colorCode = 0xC0C882;
	        }
	    }
	}
    int[] slots;
    int selection;

    // Shows the text one page (two lines) per call; the call after the last page clears it.
    public void setText(String text) {
        if (!textShowing) {
            dialogText = text;
            pageStart = 0;
            // A page is two lines of charsPerLine characters, and pageEnd marks where it ends. At 20
            // characters per line, a 100-character text shows 0–40, then 40–80, then 80–100.
            pageEnd = (charsPerLine(screenWidth) << 1) < dialogText.length() ? (charsPerLine(screenWidth) << 1) : dialogText.length();
            pageText = dialogText.substring(pageStart, pageEnd);
            textShowing = true;
        } else if (pageEnd >= dialogText.length()) {
            textShowing = false;
            dialogText = null;
            pageText = null;
            phase = 0;
            rowCursors[4] = 0;
        } else {
            pageStart = pageEnd;
            pageEnd = pageStart + (charsPerLine(screenWidth) << 1) < dialogText.length() ? pageStart + (charsPerLine(screenWidth) << 1) : dialogText.length();
            pageText = dialogText.substring(pageStart, pageEnd);
            textShowing = true;
        }
    }

    /**
     * Marks the status of the acting member's chosen skill on targets[cursors[3]] and restarts its
     * animation timer. statusHitChance must already be set.
     */
    void applyEffect(String label, Fighter[] targets) {
        targets[cursors[3]].actionLabel = label;
        // Entry ids are 1-based and index the target's effectTimers and effectActive arrays.
        targets[cursors[3]].effectTimers[party[cursors[0]].skills[cursors[2] + 1].skillId - 1] = 0;
        targets[cursors[3]].effectActive[party[cursors[0]].skills[cursors[2] + 1].skillId - 1] = true;
        targets[cursors[3]].animating = true;
    }

    /**
     * Sets statusHitChance for the chosen skill against targets[cursors[3]] using stat statIndex.
     * A fresh status scales level times stat: 10*12*30 / (10*12) gives 30. A repeat on a target
     * that already has the status gets 100 and keeps the old start turn, so the duration is not
     * restarted.
     */
    void calcHitChance(Fighter[] targets, int statIndex) {
        if (!targets[cursors[3]].effectActive[party[cursors[0]].skills[cursors[2] + 1].skillId - 1]) {
            statusHitChance = (party[cursors[0]].level * party[cursors[0]].baseStats[statIndex] * 30) / (targets[cursors[3]].level * targets[cursors[3]].baseStats[statIndex]);
            targets[cursors[3]].effectStartTurns[party[cursors[0]].skills[cursors[2] + 1].skillId - 1] = turn;
        } else {
            statusHitChance = 100;
        }
    }

    /**
     * Starts a fixed battle: leadKind in the middle slot with escorts on both sides. Each gets a
     * random slot-1 skill from 2 to 4 and a slot-2 skill from 6 to 9. State 3 makes run call
     * settleEnemies until their growth pools are spent, then the battle begins. A scripted battle
     * needs activeScript to be non-null.
     */
    public void startBattle(int leadKind, int leadRank, int leadLevel, int escortKind, int escortRank, int escortLevel, boolean scripted) {
        int i;
        phase = 0;
        i = 0;
        // cursors.length also bounds rowCursors, so the two arrays must keep the same length.
        while (i < cursors.length) {
            cursors[i] = 0;
            rowCursors[i] = 0;
            i++;
        }
        if (scripted) {
            activeScript.battlePending = true;
        }
        enemiesReady = false;
        enemies = new Fighter[3];
        enemies[1] = new Fighter(leadKind, leadRank, leadLevel, randomUpTo(2) + 2, randomUpTo(3) + 6, difficulty, true);
        enemies[0] = new Fighter(escortKind, escortRank, escortLevel, randomUpTo(2) + 2, randomUpTo(3) + 6, difficulty, true);
        enemies[2] = new Fighter(escortKind, escortRank, escortLevel, randomUpTo(2) + 2, randomUpTo(3) + 6, difficulty, true);
        // Loot is rolled now, so it exists before any enemy surrenders or flees.
        rollDrops();
        selectTarget(0, true);
        resetPositions();
        turn = 0;
        state = 3;
    }

    /**
     * Quest hand-in: counts items of itemType over all slots and compares the total with 10.
     * activeScript must be non-null whenever any are held.
     */
    public void exchangeItems(int itemType, int rewardType) {
        int heldCount;
        int i;
        heldCount = 0;
        i = 0;
        while (i < inventory.length) {
            if (inventory[i] != null && inventory[i].type == itemType) {
                heldCount += inventory[i].count;
            }
            i++;
        }
        // Ten or more held items of this type are handed in: all of them are removed and two of
        // rewardType are added. Zero leaves activeScript untouched.
        if (heldCount >= 10) {
            activeScript.lineIndex = 2;
            activeScript.scriptStep = 2;
            i = 0;
            while (i < inventory.length) {
                if (inventory[i] != null && inventory[i].type == itemType) {
                    inventory[i].release();
                    inventory[i] = null;
                }
                i++;
            }
            addItem(inventory, rewardType, 2);
        } else if (heldCount > 0) {
            activeScript.lineIndex = 1;
        }
    }
    int speed;
    int step;

    /**
     * Select action for whatever is active. On the field it talks to the cell the player faces,
     * whose thousands digit names the speaker. In the encounter prompt it fights or declines, in
     * battle it confirms the current phase, and in the menus, shop and pause menu it confirms the
     * highlighted entry.
     */
    public void update() {
        if (screenMode == 0) {
            if (state == 0) {
                // The stage 3 and stage 5 story texts are paged here while the player stands
                // still. When the stage 3 text closes, chain 4 moves on to 2.
                if (!player.walking && textShowing && activeScript != null) {
                    if (progress[4] == 1 && stage == 3) {
                        setText(activeScript.lines[activeScript.lineIndex]);
                        if (!textShowing) progress[4] = 2;
                    } else if (progress[4] == 3 && stage == 5 && player.x >> 3 == 43 && player.y >> 3 == 13) {
                        setText(activeScript.lines[activeScript.lineIndex]);
                    }
                }
                // the thousands digit of the faced tile selects who is spoken to
                if (player.tileInDirection(player.direction) / 1000 % 10 == 2 && !player.walking) {
                    String s = "我能为你提供一下你需要的东西。";
                    // Trader: the first press opens the prompt and the second acts on the choice.
                    // Row 0 opens the shop and row 1 talks.
                    if (phase == 0) {
                        promptOption = "交易";
                        inDialog = true;
                        phase = 1;
                    } else if (phase == 1) {
                        inDialog = false;
                        if (rowCursors[4] == 0) {
                            // The trade list holds 8 entries plus 4 per storyStep. For example,
                            // storyStep = 2 gives 16 slots, and every slot gets a fresh Item so
                            // later loops never meet null.
                            shopItems = new Item[8 + (storyStep << 2)];
                            phase = 0;
                            for (int i = 0; i < cursors.length; i++) {
                                cursors[i] = 0;
                                rowCursors[i] = 0;
                            }
                            screenMode = 2;
                            for (int i = 0; i < shopItems.length; i++) {
                                if (shopItems[i] == null) {
                                    // Stock is item types 0 upward with count 0, so at storyStep 0
                                    // the shop sells types 0 to 7. count becomes the number to
                                    // buy.
                                    shopItems[i] = new Item(i, 0);
                                }
                            }
                            return;
                        } else if (rowCursors[4] == 1) {
                            // Chain 1 starts here once chain 0 is done (3). Step 0 shows the
                            // request and moves to step 1. Each later talk tries to exchange type
                            // 24 items for two of type 20, which sets step 2 on success, and the
                            // chain ends at 2 when that text closes.
                            if (progress[0] == 3 && progress[1] == 0 && activeScript == null) {
                                activeScript = new DialogText(1);
                                progress[1] = 1;
                            }
                            if (activeScript != null) {
                                if (progress[1] < 2 && progress[1] > 0) {
                                    if (activeScript.scriptStep == 0) {
                                        activeScript.lineIndex = 0;
                                        activeScript.scriptStep = 1;
                                    } else if (activeScript.scriptStep == 1) {
                                        exchangeItems(24, 20);
                                    }
                                    setText(activeScript.lines[activeScript.lineIndex]);
                                    if (!textShowing && activeScript.scriptStep == 2) {
                                        progress[1] = 2;
                                        activeScript.clearText();
                                        activeScript = null;
                                    }
                                } else setText(s);
                            } else setText(s);
                        }
                    }
                } else if (player.tileInDirection(player.direction) / 1000 % 10 == 3 && !player.walking) {
                    String s = "我是大法师希尔。";
                    // Chain 2 (a hand-in of type 23 for two of type 21) starts after chain 1 is
                    // done, and chain 3 starts after chain 2 is done.
                    if (progress[1] == 2 && progress[2] == 0) {
                        if (activeScript == null) {
                            activeScript = new DialogText(2);
                            progress[2] = 1;
                        }
                    } else if (progress[2] == 2 && progress[3] == 0 && activeScript == null) {
                        activeScript = new DialogText(3);
                        progress[3] = 1;
                    }
                    if (activeScript != null) {
                        if (progress[2] < 2 && progress[2] > 0) {
                            if (activeScript.scriptStep == 0) {
                                activeScript.lineIndex = 0;
                                activeScript.scriptStep = 1;
                            } else if (activeScript.scriptStep == 1) {
                                exchangeItems(23, 21);
                            }
                            setText(activeScript.lines[activeScript.lineIndex]);
                            if (!textShowing && activeScript.scriptStep == 2) {
                                progress[2] = 2;
                                activeScript.clearText();
                                activeScript = null;
                            }
                        } else if (progress[3] > 0 && progress[3] <= 4) {
                            if (activeScript.scriptStep >= 0 && activeScript.scriptStep <= 2) {
                                activeScript.lineIndex = 0;
                                activeScript.scriptStep = 1;
                            } else if (activeScript.scriptStep == 3) {
                                activeScript.lineIndex = 5;
                                activeScript.scriptStep = 4;
                                addItem(inventory, 22, 2);
                                player.gold += 5000;
                            } else if (activeScript.scriptStep >= 4) {
                                activeScript.lineIndex = 6;
                            }
                            setText(activeScript.lines[activeScript.lineIndex]);
                        } else if (progress[4] >= 2 && progress[4] < 4) {
                            if (activeScript.scriptStep == 0 || activeScript.scriptStep == 1) {
                                activeScript.lineIndex = 6;
                            }
                            setText(activeScript.lines[activeScript.lineIndex]);
                        } else setText(s);
                    } else setText(s);
                } else if (player.tileInDirection(player.direction) / 1000 % 10 == 6 && !player.walking) {
                    String s = "......";
                    // Chain 0 starts with the first talk to this speaker.
                    if (progress[0] == 0 && activeScript == null) {
                        activeScript = new DialogText(0);
                        progress[0] = 1;
                    }
                    if (activeScript != null) {
                        if (progress[0] < 3 && progress[0] > 0) {
                            // Chain 0 with this speaker: step 3, reached at the tile-7 speaker
                            // after the first battle, moves to step 4 and sets progress[0] to 2.
                            // Step 6, after the second battle, gives a random skill book of type 8
                            // to 15 and 2000 gold, and the chain ends at 3 when that text closes.
                            if (activeScript.scriptStep == 3) {
                                activeScript.lineIndex = 3;
                                progress[0] = 2;
                                activeScript.scriptStep = 4;
                            } else if (activeScript.scriptStep < 3) {
                                activeScript.lineIndex = 0;
                            } else if (activeScript.scriptStep > 3 && activeScript.scriptStep < 6) {
                                activeScript.lineIndex = 3;
                            } else if (activeScript.scriptStep == 6) {
                                activeScript.scriptStep = 7;
                                activeScript.lineIndex = 6;
                                addItem(inventory, randomUpTo(7) + 8, 1);
                                player.gold += 2000;
                            }
                            setText(activeScript.lines[activeScript.lineIndex]);
                            if (!textShowing && activeScript.scriptStep == 7) {
                                progress[0] = 3;
                                activeScript.clearText();
                                activeScript = null;
                            }
                        } else if (progress[3] > 0 && progress[3] < 5) {
                            if (activeScript.scriptStep == 1) {
                                activeScript.lineIndex = 1;
                            } else if (activeScript.scriptStep == 3 || activeScript.scriptStep == 4) {
                                activeScript.lineIndex = 4;
                                progress[3] = 2;
                            }
                            setText(activeScript.lines[activeScript.lineIndex]);
                        } else if (progress[4] >= 2 && progress[4] < 4) {
                            if (activeScript.scriptStep == 0 || activeScript.scriptStep == 1) {
                                activeScript.lineIndex = 1;
                                activeScript.scriptStep = 1;
                                progress[4] = 3;
                            }
                            setText(activeScript.lines[activeScript.lineIndex]);
                        } else setText(s);
                    } else setText(s);
                } else if (player.tileInDirection(player.direction) / 1000 % 10 == 7 && !player.walking) {
                    if (activeScript != null && progress[0] < 3 && progress[0] > 0) {
                        if (activeScript.scriptStep == 0 || activeScript.scriptStep == 1) {
                            activeScript.lineIndex = 1;
                            activeScript.scriptStep = 1;
                        } else if (activeScript.scriptStep == 2) {
                            activeScript.lineIndex = 2;
                            activeScript.scriptStep = 3;
                        } else if (activeScript.scriptStep == 4 || activeScript.scriptStep == 5) {
                            activeScript.lineIndex = 4;
                            activeScript.scriptStep = 5;
                        } else if (activeScript.scriptStep == 6) {
                            activeScript.lineIndex = 5;
                        }
                        setText(activeScript.lines[activeScript.lineIndex]);
                        if (!textShowing && activeScript.scriptStep == 1) {
                            startBattle(14, randomRarity(), randomEnemyLevel(), 14, randomRarity(), randomEnemyLevel(), true);
                        } else if (!textShowing && activeScript.scriptStep == 5) {
                            startBattle(14, randomRarity(), randomEnemyLevel(), 14, randomRarity(), randomEnemyLevel(), true);
                        }
                    } else setText("没发现异常。");
                } else if (player.tileInDirection(player.direction) / 1000 % 10 == 8 && !player.walking) {
                    String s = "有事吗？";
                    if (activeScript != null) {
                        if (progress[3] >= 2 && progress[3] < 5) {
                            if (activeScript.scriptStep == 3 || activeScript.scriptStep == 4) {
                                activeScript.scriptStep = 5;
                                activeScript.lineIndex = 7;
                                progress[3] = 3;
                            } else if (activeScript.scriptStep == 5 && stage == 0) {
                                // The larger reward needs all five stageBattleWon entries set. Otherwise
                                // progress[3] drops to 4, which lets the tile-9 branch start
                                // further battles.
                                if (stageBattleWon[0] && stageBattleWon[1] && stageBattleWon[2] && stageBattleWon[3] && stageBattleWon[4]) {
                                    activeScript.lineIndex = 9;
                                    activeScript.scriptStep = 6;
                                    addItem(inventory, 9, 2);
                                    addItem(inventory, 15, 2);
                                    player.gold += 5000;
                                } else {
                                    activeScript.lineIndex = 8;
                                    progress[3] = 4;
                                }
                            } else if (activeScript.scriptStep == 6) {
                                activeScript.lineIndex = 10;
                            }
                            setText(activeScript.lines[activeScript.lineIndex]);
                        } else setText(s);
                    } else setText(s);
                } else if (player.tileInDirection(player.direction) / 1000 % 10 == 9 && !player.walking) {
                    if (activeScript != null) {
                        if (progress[3] == 1) {
                            if (activeScript.scriptStep == 1) {
                                activeScript.scriptStep = 2;
                                activeScript.lineIndex = 2;
                            }
                            setText(activeScript.lines[activeScript.lineIndex]);
                            if (!textShowing && activeScript.scriptStep == 2) {
                                startBattle(14, randomRarity(), randomEnemyLevel(), 14, randomRarity(), randomEnemyLevel(), true);
                            }
                        } else if (progress[3] == 4 && !textShowing && activeScript.scriptStep == 5 && stage < stageBattleWon.length && !stageBattleWon[stage]) {
                            startBattle(14, randomRarity(), randomEnemyLevel(), 14, randomRarity(), randomEnemyLevel(), true);
                        }
                    }
                    if (stage == 6 && !bossDefeated) {
                        startBattle(13, randomRarity(), 37 + difficulty * 5, randomUpTo(8), 3, randomEnemyLevel(), false);
                    }
                }
            } else if (state == 1) {
                if (cursors[0] == 0) {
                    releaseEnemies();
                    state = 0;
                    moveKeyHeld = false;
                } else {
                    if (mapBuffer == null) {
                        createBuffer(screenWidth, screenHeight);
                    }
                    if (enemiesReady) {
                        phase = 0;
                        for (int i = 0; i < cursors.length; i++) {
                            cursors[i] = 0;
                            rowCursors[i] = 0;
                        }
                        rollDrops();
                        for (int i = 0; i < party.length - 1; i++) {
                            if (party[i] != null) party[i].resetBattleState();
                        }
                        selectTarget(0, true);
                        turn = 0;
                        state = 2;
                        return;
                    }
                }
            } else if (state == 2) {
                if (party[cursors[0]].effectActive[2] || party[cursors[0]].effectActive[8] || party[cursors[0]].effectActive[11]) return;
                if (phase == 0) {
                    phase = 1;
                } else if (phase == 1) {
                    phase = 2;
                    cursors[2] = 0;
                    if (cursors[1] == 0 || cursors[1] == 3) {
                        selectTarget(2, false);
                    } else if (cursors[1] == 2) {
                        quickItems = null;
                        // Maps item categories 0 to 4 (the type value) to an inventory index,
                        // where -1 means none is held. If two slots share a category, the later
                        // slot wins.
                        quickItems = new int[]{-1, -1, -1, -1, -1};
                        for (int i = 0; i < inventory.length; i++) {
                            if (inventory[i] != null && inventory[i].type >= 0 && inventory[i].type <= 4) {
                                quickItems[inventory[i].type] = i;
                            }
                        }
                        return;
                    }
                } else if (phase == 2) {
                    if (cursors[1] == 0) {
                        boolean splitHit = false;
                        if (enemies[cursors[2]].effectActive[6]) {
                            splitHit = true;
                        }
                        int floor;
                        // Damage is a random spread above the floor, plus the floor itself. For
                        // example, hit = 30 and floor = 10 give randomUpTo(20) + 10. The spread becomes
                        // 0 if hit <= floor, and the floor is ignored if it is negative.
                        int hit = party[cursors[0]].attack + party[cursors[0]].computeDamage(party[cursors[0]].categoryIndex, party[cursors[0]].rank, enemies[cursors[2]].level, true);
                        floor = party[cursors[0]].defense + party[cursors[0]].computeDamage(party[cursors[0]].categoryIndex, party[cursors[0]].rank, enemies[cursors[2]].level, false);
                        enemies[cursors[2]].pendingDamage = (randomUpTo(hit - floor > 0 ? hit - floor : 0)) + ((floor > 0) ? floor : 0);
                        enemies[cursors[2]].pendingDamage = enemies[cursors[2]].pendingDamage > 0 ? enemies[cursors[2]].pendingDamage : 0;
                        if (randomUpTo(1000) < party[cursors[0]].critRate / enemies[cursors[2]].level) {
                            enemies[cursors[2]].pendingDamage = enemies[cursors[2]].pendingDamage << 1;
                        }
                        // hit now keeps the full hit, so it can be split over all enemies below.
                        hit = enemies[cursors[2]].pendingDamage;
                        if (splitHit) {
                            for (int i2 = 0; i2 < enemies.length; i2++) {
                                if (enemies[i2] != null) {
                                    if (randomUpTo(100) < party[cursors[0]].hitRate / enemies[i2].level) {
                                        enemies[i2].hitLands = true;
                                    }
                                    enemies[i2].effectTimers[0] = 0;
                                    enemies[i2].effectActive[0] = true;
                                    enemies[i2].animating = true;
                                    enemies[i2].pendingDamage = hit / countAlive(enemies, 0);
                                }
                            }
                        } else {
                            enemies[cursors[2]].effectTimers[0] = 0;
                            enemies[cursors[2]].effectActive[0] = true;
                            enemies[cursors[2]].animating = true;
                            enemies[cursors[2]].effectStartTurns[0] = turn;
                            if (randomUpTo(100) < party[cursors[0]].hitRate / enemies[cursors[2]].level) {
                                enemies[cursors[2]].hitLands = true;
                            }
                        }
                        stepForward(party, cursors[0], 16);
                    } else if (cursors[1] == 1) {
                        useSkill(party, cursors[0], cursors[2] + 1);
                        selectTarget(3, phase == 4);
                    } else if (cursors[1] == 2) {
                        if (quickItems[cursors[2] - scrollOffset / 64] != -1) {
                            if (cursors[2] - scrollOffset / 64 == 3) {
                                fleeing = false;
                                for (int i = 0; i < party.length - 1; i++) {
                                    if (party[i] != null) {
                                        party[i].actionLabel = inventory[quickItems[cursors[2] - scrollOffset / 64]].name;
                                        party[i].effectActive[16] = true;
                                        party[i].animating = true;
                                        party[i].busy = true;
                                        party[i].bobDirection = false;
                                        party[i].bobTicks = 0;
                                        phase = 6;
                                    }
                                }
                                inventory[quickItems[cursors[2] - scrollOffset / 64]].count--;
                                if (inventory[quickItems[cursors[2] - scrollOffset / 64]].count == 0) {
                                    inventory[quickItems[cursors[2] - scrollOffset / 64]].release();
                                    inventory[quickItems[cursors[2] - scrollOffset / 64]] = null;
                                }
                                return;
                            } else {
                                selectTarget(3, true);
                                phase = 3;
                            }
                        }
                    } else if (cursors[1] == 3) {
                        selectTarget(3, false);
                        enemies[cursors[3]].actionLabel = "调查";
                        enemies[cursors[3]].effectActive[13] = true;
                        enemies[cursors[3]].animating = true;
                        stepForward(party, cursors[0], 16);
                    }
                } else if (phase == 3) {
                    if (cursors[1] == 2) {
                        party[cursors[3]].healParams = new int[]{inventory[quickItems[cursors[2] - scrollOffset / 64]].effects[0], 0};
                        party[cursors[3]].actionLabel = inventory[quickItems[cursors[2] - scrollOffset / 64]].name;
                        party[cursors[3]].effectActive[12] = true;
                        party[cursors[3]].animating = true;
                        stepForward(party, cursors[0], 16);
                        inventory[quickItems[cursors[2] - scrollOffset / 64]].count--;
                        if (inventory[quickItems[cursors[2] - scrollOffset / 64]].count == 0) {
                            inventory[quickItems[cursors[2] - scrollOffset / 64]].release();
                            inventory[quickItems[cursors[2] - scrollOffset / 64]] = null;
                        }
                    }
                } else if (phase == 4 || phase == 5) {
                    if (party[cursors[0]].skills[cursors[2] + 1].skillId == 2) {
                        calcHitChance(party, 2);
                        applyEffect("吸收之盾", party);
                    } else if (party[cursors[0]].skills[cursors[2] + 1].skillId == 3) {
                        calcHitChance(enemies, 2);
                        applyEffect("束缚锁链", enemies);
                    } else if (party[cursors[0]].skills[cursors[2] + 1].skillId == 4) {
                        if (!party[cursors[3]].effectActive[party[cursors[0]].skills[cursors[2] + 1].skillId - 1]) {
                            party[cursors[3]].effectStartTurns[party[cursors[0]].skills[cursors[2] + 1].skillId - 1] = turn;
                            party[cursors[3]].defenseBoost = party[cursors[3]].defense * 20 / 100;
                            party[cursors[3]].attackBoost = party[cursors[3]].attack * 20 / 100;
                            party[cursors[3]].defense += party[cursors[3]].defenseBoost;
                            party[cursors[3]].attack += party[cursors[3]].attackBoost;
                        }
                        statusHitChance = 100;
                        applyEffect("战鼓雷鸣", party);
                    } else if (party[cursors[0]].skills[cursors[2] + 1].skillId == 5) {
                        calcHitChance(enemies, 0);
                        applyEffect("战争呼叫", enemies);
                    } else if (party[cursors[0]].skills[cursors[2] + 1].skillId == 8) {
                        if (!enemies[cursors[3]].effectActive[party[cursors[0]].skills[cursors[2] + 1].skillId - 1]) {
                            enemies[cursors[3]].effectStartTurns[party[cursors[0]].skills[cursors[2] + 1].skillId - 1] = turn;
                            // The ratio of level times baseStats[1] is scaled by 30. For
                            // example, 5 * 6 * 30 / (3 * 10) gives 30. A target already cursed
                            // gets 100.
                            statusHitChance = party[cursors[0]].level * party[cursors[0]].baseStats[1] * 30 / (enemies[cursors[3]].level * enemies[cursors[3]].baseStats[1]);
                            enemies[cursors[3]].attackMax = party[cursors[0]].defense;
                            enemies[cursors[3]].attackMin = party[cursors[0]].attack;
                        } else {
                            statusHitChance = 100;
                        }
                        applyEffect("诅咒", enemies);
                    } else if (party[cursors[0]].skills[cursors[2] + 1].skillId == 9) {
                        calcHitChance(enemies, 1);
                        applyEffect("催眠", enemies);
                    }
                    stepForward(party, cursors[0], 16);
                } else if (phase == 8) {
                    phase = 9;
                } else if (phase == 9) {
                    if (enemies[cursors[2]] != null) {
                        enemies[cursors[2]].morale = 50 + averagePartyLevel() * enemies[cursors[2]].level < 100 ? 50 + averagePartyLevel() * enemies[cursors[2]].level : 100;
                        if (party[cursors[3]] != null) {
                            Fighter tmp = party[cursors[3]];
                            party[cursors[3]] = enemies[cursors[2]];
                            enemies[cursors[2]] = tmp;
                            tmp = null;
                        } else {
                            party[cursors[3]] = enemies[cursors[2]];
                            enemies[cursors[2]] = null;
                        }
                    }
                    endRound(true);
                }
            }
        } else if (screenMode == 1) {
            if (cursors[0] == 0) {
                if (phase == 0) {
                    phase = 1;
                } else if (phase == 1) {
                    phase = 2;
                } else if (phase == 2) {
                    if (cursors[2] == 0) {
                        if (party[cursors[1]] != null) {
                            phase = 3;
                            cursors[3] = 0;
                            rowCursors[3] = 0;
                        }
                    } else if (cursors[2] == 1) {
                        if (party[cursors[1]] != null) {
                            phase = 4;
                        }
                    } else if (cursors[2] == 2) {
                        int livingCount = 0;
                        for (int i5 = 0; i5 < party.length - 1; i5++) {
                            if (party[i5] == null || party[i5].hp <= 0) continue;
                            livingCount++;
                        }
                        // With at most one member alive and no living reserve, the only move
                        // allowed is sending a fallen member (hp 0) into the reserve, in place of
                        // any fallen one there. Otherwise the selected slot swaps with the reserve
                        // or moves into it.
                        if (livingCount <= 1 && (party[3] == null || party[3].hp <= 0) && party[cursors[1]] != null) {
                            if (cursors[1] != 3) {
                                if (party[cursors[1]] != null && party[cursors[1]].hp == 0) {
                                    Fighter tmp = party[3];
                                    party[3] = party[cursors[1]];
                                    party[cursors[1]] = tmp;
                                }
                            }
                        } else {
                            if (party[cursors[1]] != null) {
                                if (party[3] != null) {
                                    Fighter tmp = party[cursors[1]];
                                    party[cursors[1]] = party[3];
                                    party[3] = tmp;
                                    tmp = null;
                                } else {
                                    party[3] = party[cursors[1]];
                                    party[cursors[1]] = null;
                                }
                            } else if (party[3] != null) {
                                party[cursors[1]] = party[3];
                                party[3] = null;
                            }
                        }
                    }
                } else if (phase == 3) {
                    if (party[cursors[1]].pointsLeft > 0) {
                        // The stat grid has two columns, so the index is row * 2 + column. For
                        // example, row 1, column 1 is baseStats[3]. Each raise spends one
                        // pointsLeft point, and nothing happens once pointsLeft is 0.
                        party[cursors[1]].baseStats[(rowCursors[3] << 1) + cursors[3]]++;
                        party[cursors[1]].computeStats();
                        party[cursors[1]].pointsLeft--;
                    }
                }
            }
            if (cursors[0] == 1) {
                if (phase == 0) {
                    phase = 1;
                } else if (phase == 1) {
                    for (int i = 0; i <= 3; i++) {
                        if (cursors[1] != i) continue;
                        phase = 2 + i;
                        break;
                    }
                } else if (phase == 2) {
                    // The inventory row is rowCursors[2] less scrollOffset / 18.
                    int slot = rowCursors[2] - scrollOffset / 18;
                    if (inventory[slot] != null) {
                        if (inventory[slot].type >= 0 && inventory[slot].type <= 2 || inventory[slot].type == 5 || inventory[slot].type >= 8 && inventory[slot].type <= 22) {
                            phase = 5;
                        } else if (inventory[slot].type == 3) {
                            entryPoint = 0;
                            screenMode = 0;
                            phase = 0;
                            for (int i7 = 0; i7 < cursors.length; i7++) {
                                cursors[i7] = 0;
                                rowCursors[i7] = 0;
                            }
                            scrollOffset = 0;
                            inventory[slot].count--;
                            if (inventory[slot].count <= 0) inventory[slot] = null;
                            loadLevel(0);
                            return;
                        } else if (inventory[slot].type == 6 || inventory[slot].type == 7) {
                            player.spawnChance = 50;
                            player.spawnChance += inventory[slot].effects[0];
                            screenMode = 0;
                            phase = 0;
                            for (int i8 = 0; i8 < cursors.length; i8++) {
                                cursors[i8] = 0;
                                rowCursors[i8] = 0;
                            }
                            scrollOffset = 0;
                            inventory[slot].count--;
                            if (inventory[slot].count <= 0) inventory[slot] = null;
                            return;
                        }
                    }
                } else if (phase == 5) {
                    int slot = rowCursors[2] - scrollOffset / 18;
                    if (party[cursors[3]] != null && party[cursors[3]].hp > 0) {
                        if (inventory[slot] != null) {
                            if (inventory[slot].type >= 0 && inventory[slot].type <= 2) {
                                party[cursors[3]].hp = party[cursors[3]].hp + inventory[slot].effects[0] < party[cursors[3]].maxHp ? party[cursors[3]].hp + inventory[slot].effects[0] : party[cursors[3]].maxHp;
                            } else if (inventory[slot].type == 5) {
                                party[cursors[3]].morale += inventory[slot].effects[0];
                            } else if (inventory[slot].type >= 16 && inventory[slot].type <= 19) {
                                // Categories 16 to 19 raise baseStats[0] to baseStats[3].
                                party[cursors[3]].baseStats[inventory[slot].type - 16] += randomUpTo(3);
                            } else if (inventory[slot].type == 20) {
                                party[cursors[3]].hpUpgrades++;
                            } else if (inventory[slot].type == 21) {
                                party[cursors[3]].levelUp();
                            } else if (inventory[slot].type == 22) {
                                party[cursors[3]].resetStats();
                                party[cursors[3]].pointsLeft = party[cursors[3]].level * party[cursors[3]].pointsPerLevel;
                            } else if (inventory[slot].type >= 8 && inventory[slot].type <= 15) {
                                phase = 6;
                            }
                            party[cursors[3]].computeStats();
                            // A skill book is used up in phase 6, once its skill is set.
                            if (phase == 5) inventory[slot].count--;
                            if (inventory[slot].count <= 0) {
                                inventory[slot] = null;
                            }
                        }
                    }
                } else if (phase == 6) {
                    int slot = rowCursors[2] - scrollOffset / 18;
                    if (inventory[slot] != null) {
                        party[cursors[3]].setSkill(rowCursors[3] + 1, inventory[slot].effects[0]);
                        party[cursors[3]].computeStats();
                        inventory[slot].count--;
                        if (inventory[slot].count <= 0) inventory[slot] = null;
                    }
                }
            }
        } else if (screenMode == 2) {
            if (cursors[0] == 0) {
                if (phase == 1) {
                    // Buying needs the balance to cover the whole total. The total is deducted
                    // once, on the first line moved, because tradeTotal is zeroed right after.
                    if (player.gold >= player.tradeTotal) {
                        for (int i = 0; i < shopItems.length; i++) {
                            if (shopItems[i].count > 0) {
                                addItem(inventory, shopItems[i].type, shopItems[i].count);
                                shopItems[i].count = 0;
                                player.gold -= player.tradeTotal;
                                player.tradeTotal = 0;
                            }
                        }
                        return;
                    }
                } else phase = 1;
            } else if (cursors[0] == 1) {
                if (phase == 1) {
                    for (int i = 0; i < inventory.length; i++) {
                        if (inventory[i] != null) {
                            // Selling removes the quantity marked in value from each slot. The
                            // total is then credited once.
                            inventory[i].count -= inventory[i].sellCount;
                            inventory[i].sellCount = 0;
                            if (inventory[i].count <= 0) {
                                inventory[i].release();
                                inventory[i] = null;
                            }
                        }
                    }
                    player.gold += player.tradeTotal;
                    player.tradeTotal = 0;
                    return;
                } else phase = 1;
            }
        } else if (screenMode == 6) {
            if (rowCursors[0] <= 1) {
                if (rowCursors[0] == 1) {
                    resetSelections();
                }
                screenMode = 0;
                cursors[0] = 0;
                rowCursors[0] = 0;
            } else if (rowCursors[0] == 2) {
                midlet.showHelp();
            } else if (rowCursors[0] == 3) {
                exitRequested = true;
                loading = true;
            }
        }
    }
    int targetMember;
    int skillSlot;

    public void stepForward(Fighter[] fighters, int index, int amount) {
        fighters[index].busy = true;
        fighters[index].screenY -= amount;
        fighters[index].centerY -= amount;
        fighters[index].bobDirection = false;
        fighters[index].bobTicks = 0;
        // Only a positive 16 switches phase to 6: the party steps up by 16, enemies down by -16.
        if (amount == 16) {
            phase = 6;
        }
    }

    public void resetSelections() {
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] != null) {
                // 26 marks an empty sprite slot and 20 an empty party slot. itemIds must be at
                // least as long as inventory.
                itemIds[i] = i;
            } else {
                itemIds[i] = 26;
            }
        }
        for (int j = 0; j < party.length; j++) {
            if (party[j] != null) {
                memberIds[j] = j;
            } else {
                memberIds[j] = 20;
            }
        }

        if (activeScript != null) {
            scriptState[0] = activeScript.lineIndex;
            scriptState[1] = activeScript.scriptStep;
            scriptState[2] = activeScript.battlePending ? 1 : 0;
        } else if (storyStep == difficulty) {
            scriptState[0] = 20;
            scriptState[1] = 20;
            scriptState[2] = 20;
        }

        if (storyStep == difficulty) {
            for (int j = 0; j < progress.length; j++) {
                savedProgress[j] = progress[j];
            }
        }

        // The slot arrays are filled before writeSaveFile is called.
        new SaveManager().writeSaveFile();
    }

    public int averagePartyLevel() {
        int total = 0;
        int count = 0;
        for (int i = 0; i < party.length - 1; i++) {
            if (party[i] != null && party[i].hp > 0) {
                total += party[i].level;
                count++;
            }
        }
        return (total / count) > 0 ? total / count : total;
    }

    // Each region is a decimal number terminated by '*'; lines end with '\n'.
    public void loadStageMap(InputStream inputstream) {
        int packed = 0;
        int entry = 0;
        regions = null;
        regions = new Region[regionCounts[stage]];
        try {
            int ch;
            while ((ch = inputstream.read()) != -1) {
                switch (ch) {
                    case 10:{
                        packed = 0;
                        break;
                    }
                    case 42:{
                        // Each entry packs four fields as cellY*100000 + cellX*1000 + sprite*10 + heightLevel.
                        // For example, "1204053*" gives cellY 12, cellX 4, sprite 5 and heightLevel 3. The
                        // stage checks below test the sprite field, packed % 1000 / 10.
                        regions[entry] = new Region(packed % 100000 / 1000, packed / 100000, packed % 1000 / 10, packed % 10);
                        if (stage == 0) {
                            if (progress[3] >= 3 && progress[3] < 5 && packed % 1000 / 10 == 4) {
                                regions[entry] = null;
                            }
                            if ((progress[3] < 3 || progress[3] == 5) && packed % 1000 / 10 == 8) {
                                regions[entry] = null;
                            }
                            if (progress[3] < 4 && packed % 1000 / 10 == 9) {
                                regions[entry] = null;
                            }
                        } else if (stage == 1) {
                            if (progress[3] < 4 && packed % 1000 / 10 == 9) {
                                regions[entry] = null;
                            }
                        } else if (stage == 2) {
                            if (progress[0] == 0) {
                                if (packed % 1000 / 10 == 7) {
                                    regions[entry] = null;
                                }
                            } else if (progress[0] == 1) {
                                // Here entry is the running entry index, not the packed field, so only
                                // the fifth to eighth entries in the file are dropped.
                                if (packed % 1000 / 10 == 7 && entry >= 4 && entry <= 7) {
                                    regions[entry] = null;
                                }
                            }
                            if (progress[3] < 4 && packed % 1000 / 10 == 9) {
                                regions[entry] = null;
                            }
                        } else if (stage == 3) {
                            if (progress[3] < 4 && packed % 1000 / 10 == 9) {
                                regions[entry] = null;
                            }
                            if (progress[4] < 3 && packed % 1000 / 10 == 18) {
                                regions[entry] = null;
                            }
                        } else if (stage == 4) {
                            if (progress[3] >= 3 && progress[3] != 5 && packed % 1000 / 10 == 8) {
                                regions[entry] = null;
                            }
                            if (progress[3] < 4 && packed % 1000 / 10 == 9) {
                                regions[entry] = null;
                            }
                        }
                        entry++;
                        packed = 0;
                        break;
                    }
                    default:{
                        packed = packed * 10 + ch - 48;
                    }
                }
            }
        } catch (IOException ioexception) {
        }
        stream = null;
    }

    // Tiles are decimal numbers terminated by '*'; '~' sets the column from the preceding number.
    public void loadStageLayout(InputStream inputstream) {
        int row = 0;
        int column = 0;
        int cell = 0;
        mapData = null;
        mapData = new int[mapWidths[stage] * mapHeights[stage]];
        try {
            int ch;
            while ((ch = inputstream.read()) != -1) {
                switch (ch) {
                    case 10:{
                        row++;
                        column = 0;
                        cell = 0;
                        break;
                    }
                    case 42:{
                        if (stage == 0) {
                            if (progress[3] >= 3 && progress[3] < 5 && cell == 6101) {
                                cell = 101;
                            }
                            if ((progress[3] < 3 || progress[3] == 5) && cell == 8004) {
                                cell = 4;
                            }
                            if (progress[3] < 4 && cell == 9001) {
                                cell = 1;
                            }
                        } else if (stage == 1) {
                            if (progress[3] != 1 && cell == 9101) {
                                cell = 101;
                            }
                            if (progress[3] < 4 && cell == 9104) {
                                cell = 104;
                            }
                        } else if (stage == 2) {
                            if (progress[0] == 0) {
                                if (cell == 7006 || cell == 100001006) {
                                    cell = 6;
                                }
                            } else if (progress[0] == 1) {
                                if (cell == 100001006) {
                                    cell = 6;
                                }
                            }
                            if (progress[3] < 4 && cell == 9006) {
                                cell = 6;
                            }
                        } else if (stage == 3) {
                            if (progress[3] != 1 && cell == 9003) {
                                cell = 3;
                            }
                            if (progress[3] < 4 && cell == 9004) {
                                cell = 4;
                            }
                            if (progress[4] < 3 && cell == 740103) {
                                cell = 103;
                            }
                        } else if (stage == 4) {
                            if (progress[3] >= 3 && progress[3] != 5 && cell == 8001) {
                                cell = 1;
                            }
                            if (progress[3] != 1 && cell == 9004) {
                                cell = 4;
                            }
                            if (progress[3] < 4 && cell == 9001) {
                                cell = 1;
                            }
                        }
                        // Tiles are stored row-major, and column++ moves to the next column after the
                        // store. With width 13, row 2 column 3 lands at index 29. Rows must not
                        // exceed mapHeights[stage].
                        mapData[row * mapWidths[stage] + column++] = cell;
                        cell = 0;
                        break;
                    }
                    case 126:{
                        column = cell;
                        cell = 0;
                        break;
                    }
                    default:{
                        cell = cell * 10 + ch - 48;
                    }
                }
            }
        } catch (IOException ioexception) {
            System.out.println("z");
        }
        stream = null;
    }

    String formatInt(int i) {
        return String.valueOf(i);
    }

    public void updateCamera() {
        cameraX = player.x - (screenWidth >> 1);
        cameraY = player.y - (screenHeight >> 1);
        player.anchorX = player.x;
        player.anchorCameraX = cameraX;
        player.anchorY = player.y;
        player.anchorCameraY = cameraY;
    }

    public void setStartPosition() {
        for (int i = 0; i < 4; i++) {
            cameraSteps[i] = 0;
        }
        switch (stage) {
            case 0:{
                for (int k = 0; k < party.length; k++) {
                    if (party[k] != null) {
                        party[k].effectActive[11] = false;
                        party[k].animating = false;
                        party[k].effectTimers[11] = 0;
                        party[k].alive = true;
                        party[k].hp = party[k].maxHp;
                    }
                }
                if (entryPoint == 1) {
                    player.x = 104;
                    player.y = 128;
                } else if (entryPoint == 2) {
                    player.x = 296;
                    player.y = 144;
                } else if (entryPoint == 0) {
                    player.x = 184;
                    player.y = 88;
                } else if (entryPoint == 6) {
                    player.x = 152;
                    player.y = 56;
                }
                player.heightLevel = 0;
                player.slopeOffset = 0;
                updateCamera();
                break;
            }
            case 1:{
                if (entryPoint == 0) {
                    player.x = 296;
                    player.y = 160;
                    player.heightLevel = 0;
                } else if (entryPoint == 3) {
                    player.x = 120;
                    player.y = 152;
                    player.heightLevel = 0;
                } else if (entryPoint == 4) {
                    player.x = 248;
                    player.y = 32;
                    player.heightLevel = 1;
                }
                updateCamera();
                break;
            }
            case 2:{
                player.x = 280;
                player.y = 40;
                player.heightLevel = 0;
                updateCamera();
                break;
            }
            case 3:{
                if (entryPoint == 1 || entryPoint == 5) {
                    player.x = 744;
                    player.y = 320;
                } else if (entryPoint == 4) {
                    player.x = 40;
                    player.y = 128;
                } else if (entryPoint == 6) {
                    player.x = 504;
                    player.y = 104;
                } else if (entryPoint == 7) {
                    player.x = 152;
                    player.y = 72;
                } else if (entryPoint == 8) {
                    player.x = 664;
                    player.y = 152;
                } else if (entryPoint == 9) {
                    player.x = 328;
                    player.y = 0;
                }
                player.heightLevel = 0;
                updateCamera();
                break;
            }
            case 4:{
                if (entryPoint == 2) {
                    player.x = 424;
                    player.y = 112;
                } else if (entryPoint == 6) {
                    player.x = 136;
                    player.y = 112;
                }
                player.heightLevel = 0;
                updateCamera();
                break;
            }
            case 5:{
                player.x = 280;
                player.y = 328;
                player.heightLevel = 0;
                updateCamera();
                break;
            }
            case 6:{
                player.x = 360;
                player.y = 144;
                player.heightLevel = 0;
                updateCamera();
            }
        }
        player.spawnChance = 50;
    }

    // Returns a value from 0 to max inclusive.
    int randomUpTo(int max) {
        return Math.abs(random.nextInt()) % (max + 1);
    }

    int countAlive(Fighter[] fighters, int skipped) {
        int i = 0;
        // skipped trims that many slots from the end of the array.
        for(int j = 0; j < fighters.length - skipped; j++) {
            if(fighters[j] != null && fighters[j].hp > 0) {
                i++;
            }
        }
        return i;
    }

    public void chooseEnemyAction() {
        int unavailable = 0;
        int disabled = 0;
        actingEnemy = randomUpTo(enemies.length - 1);
        if(enemies[actingEnemy] == null || enemies[actingEnemy].effectActive[2] || enemies[actingEnemy].effectActive[8] || enemies[actingEnemy].effectActive[9] || enemies[actingEnemy].effectActive[10] || enemies[actingEnemy].effectActive[14]) {
            for(int i = 0; i < enemies.length; i++) {
                if(enemies[i] != null && !enemies[i].effectActive[9] && !enemies[i].effectActive[14] && !enemies[i].effectActive[10]) {
                    if(!enemies[i].effectActive[2] && !enemies[i].effectActive[8]) {
                        actingEnemy = i;
                        break;
                    }
                    if(enemies[i].effectActive[8]) {
                        actingEnemy = i;
                    }
                    disabled++;
                } else {
                    unavailable++;
                }
            }
        }
        enemyAction = randomUpTo(1);
        if(disabled == enemies.length - unavailable) {
            if(disabled == 1 && enemies[actingEnemy] != null && enemies[actingEnemy].effectActive[8]) {
                enemyAction = 5;
            } else {
                enemyAction = 4;
            }
        } else if(randomUpTo(50) > enemies[actingEnemy].hp * 100 / enemies[actingEnemy].maxHp) { // 按HP百分比行动
            if(enemies[actingEnemy].kind < 12) {
                if(randomUpTo(100) < 20 - enemies[actingEnemy].rank * 5) {
                    if(randomUpTo(1) == 1) {
                        enemyAction = 3; // 逃跑
                    } else {
                        enemyAction = 2; // 投降
                    }
                }
            } else if(randomUpTo(100) < enemies[actingEnemy].kind - 2) {
                enemyAction = 2;
            }
        }
        targetMember = randomUpTo(2);
        if(party[targetMember] == null || party[targetMember].hp <= 0) {
            for(int i = 0; i < party.length - 1; i++) {
                if(party[i] != null && party[i].hp > 0) {
                    targetMember = i;
                    break;
                }
            }
        }
        // 保护
        boolean protect = false;
        if(party[targetMember] != null && party[targetMember].hp > 0 && party[targetMember].effectActive[6]) {
            protect = true;
        }

        Fighter u = enemies[actingEnemy];
        switch(enemyAction) {
        case 0: { // 通常攻击
            int attackPower = u.attack + u.computeDamage(u.categoryIndex, u.rank, party[targetMember].level, true);
            int defensePower = u.defense + u.computeDamage(u.categoryIndex, u.rank, party[targetMember].level, false);
            party[targetMember].pendingDamage = randomUpTo(attackPower - defensePower > 0 ? attackPower - defensePower : 0) + (defensePower > 1 ? defensePower : 1);
            party[targetMember].pendingDamage = party[targetMember].pendingDamage > 1 ? party[targetMember].pendingDamage : 1;
            if(randomUpTo(1000) < u.critRate / party[targetMember].level) { // 暴击
                party[targetMember].pendingDamage = party[targetMember].pendingDamage << 1;
            }
            int value = party[targetMember].pendingDamage;
            if(protect) {
                for(int i = 0; i < party.length - 1; i++) {
                    if(party[i] != null) {
                        if(randomUpTo(100) < u.hitRate / party[i].level) {
                            party[i].hitLands = true; // 中毒
                        }
                        party[i].effectTimers[0] = 0;
                        party[i].effectActive[0] = true;
                        party[i].animating = true;
                        party[i].pendingDamage = value / countAlive(party, 1);
                    }
                }
            } else {
                if(randomUpTo(100) < u.hitRate / party[targetMember].level) {
                    party[targetMember].hitLands = true;
                }
                party[targetMember].effectTimers[0] = 0;
                party[targetMember].effectActive[0] = true;
                party[targetMember].animating = true;
            }
            stepForward(enemies, actingEnemy, -16);
            break;
        }

        case 1: // 技能
            skillSlot = randomUpTo(1);
            if(u.skills[skillSlot + 1].skillId != 2 && u.skills[skillSlot + 1].skillId != 4) {
                if(u.skills[skillSlot + 1].skillId == 6 || u.skills[skillSlot + 1].skillId == 7) {
                    for(int i = 0; i < enemies.length; i++) {
                        if(enemies[i] != null && !enemies[i].effectActive[14]) {
                            if(u.skills[skillSlot + 1].skillId == 6) {
                                enemies[i].actionLabel = "\u5927\u5730\u6e90\u6cc9";
                                enemies[i].effectTimers[u.skills[skillSlot + 1].skillId - 1] = 0;
                            } else {
                                enemies[i].actionLabel = "\u751f\u547d\u675f\u7f1a";
                                enemies[i].effectTimers[6] = 0;
                                enemies[i].effectStartTurns[6] = turn;
                                statusHitChance = 100;
                            }
                            enemies[i].effectActive[u.skills[skillSlot + 1].skillId - 1] = true;
                            enemies[i].animating = true;
                        }
                    }
                } else if(u.skills[skillSlot + 1].skillId == 3 || u.skills[skillSlot + 1].skillId == 8 || u.skills[skillSlot + 1].skillId == 9) {
                    if(!party[targetMember].effectActive[u.skills[skillSlot + 1].skillId - 1]) {
                        party[targetMember].effectStartTurns[u.skills[skillSlot + 1].skillId - 1] = turn;
                        if(u.skills[skillSlot + 1].skillId == 3) {
                            party[targetMember].actionLabel = "\u675f\u7f1a\u9501\u94fe";
                            statusHitChance = u.level * u.baseStats[2] * 30 / (party[targetMember].level * party[targetMember].baseStats[2]);
                        } else {
                            statusHitChance = u.level * u.baseStats[1] * 30 / (party[targetMember].level * party[targetMember].baseStats[1]);
                            party[targetMember].attackMax = u.defense;
                            party[targetMember].attackMin = u.attack;
                        }
                    } else {
                        statusHitChance = 100;
                    }
                    if(u.skills[skillSlot + 1].skillId == 9) {
                        party[targetMember].actionLabel = "\u50ac\u7720";
                        party[targetMember].sleepRollTurn = turn + 6;
                    } else if(u.skills[skillSlot + 1].skillId == 8) {
                        party[targetMember].actionLabel = "\u8bc5\u5492";
                    }
                    party[targetMember].effectTimers[u.skills[skillSlot + 1].skillId - 1] = 0;
                    party[targetMember].effectActive[u.skills[skillSlot + 1].skillId - 1] = true;
                    party[targetMember].animating = true;
                }
            } else {
                int ally = randomUpTo(enemies.length - 1);
                if(enemies[ally] == null || enemies[ally].effectActive[14]) {
                    for(int i = 0; i < enemies.length; i++) {
                        if(enemies[i] != null && !enemies[i].effectActive[14]) {
                            ally = i;
                            break;
                        }
                    }
                }
                if(u.skills[skillSlot + 1].skillId == 2) {
                    if(!enemies[ally].effectActive[u.skills[skillSlot + 1].skillId - 1]) {
                        statusHitChance = u.level * u.baseStats[2] * 30 / (enemies[ally].level * enemies[ally].baseStats[2]);
                        enemies[ally].effectStartTurns[u.skills[skillSlot + 1].skillId - 1] = turn;
                    } else {
                        statusHitChance = 100;
                    }
                    enemies[ally].actionLabel = "\u5438\u6536\u4e4b\u76fe";
                } else {
                    // 攻击力提升
                    if(!enemies[ally].effectActive[u.skills[skillSlot + 1].skillId - 1]) {
                        enemies[ally].effectStartTurns[u.skills[skillSlot + 1].skillId - 1] = turn;
                        enemies[ally].defenseBoost = enemies[ally].defense * 20 / 100;
                        enemies[ally].attackBoost = enemies[ally].attack * 20 / 100;
                        enemies[ally].defense += enemies[ally].defenseBoost;
                        enemies[ally].attack += enemies[ally].attackBoost;
                    }
                    statusHitChance = 100;
                    enemies[ally].actionLabel = "\u6218\u9f13\u96f7\u9e23";
                }
                enemies[ally].effectTimers[u.skills[skillSlot + 1].skillId - 1] = 0;
                enemies[ally].effectActive[u.skills[skillSlot + 1].skillId - 1] = true;
                enemies[ally].animating = true;
            }
            stepForward(enemies, actingEnemy, -16);
            break;

        case 2: // 投降
            u.actionLabel = "\u6295\u964d";
            u.animating = true;
            u.effectActive[9] = true;
            u.expReward = 0;
            u.goldReward = 0;
            if(enemyDrops[actingEnemy] != null) {
                enemyDrops[actingEnemy].release();
                enemyDrops[actingEnemy] = null;
            }
            break;

        case 3: // 逃跑
            u.actionLabel = "\u9003\u8dd1";
            u.animating = true;
            u.effectActive[10] = true;
            u.expReward = 0;
            u.goldReward = 0;
            if(enemyDrops[actingEnemy] != null) {
                enemyDrops[actingEnemy].release();
                enemyDrops[actingEnemy] = null;
            }
            break;

        case 4: // 等待
            phase = 0;
            turn++;
            break;
        }
    }

    public void startPartyTurn() {
        int unavailable = 0;
        int disabled = 0;
        int members = 0;
        int fleeDone = 0;
        for (int k = 0; k < party.length - 1; k++) {
            if (party[k] != null) {
                members++;
            }
        }
        // A lone member never flees
        if (members == 1) {
            fleeDone = 1;
        }
        for (int k = 0; k < party.length - 1; k++) {
            if (party[k] != null && party[k].hp > 0 && fleeDone == 0 && randomUpTo(10000) < 100 - party[k].morale && party[k].morale < 40) {
                fleeDone = 1;
                party[k].actionLabel = "\u9003\u8dd1";
                party[k].effectActive[15] = true;
                party[k].animating = true;
            }
            if (party[k] != null && party[k].hp > 0 && !party[k].effectActive[15]) {
                cursors[0] = k;
                if (party[k].effectActive[2] || party[k].effectActive[8]) {
                    disabled++;
                }
            } else {
                unavailable++;
            }
        }
        if (disabled == party.length - 1 - unavailable) {
            turn++;
            phase = 7;
            chooseEnemyAction();
        } else {
            phase = 0;
        }
    }

    public void advanceTurn() {
        Fighter u;

        int enemiesDone = 0, partyDone = 0, surrendered = 0, downedParty = 0, downedEnemies = 0;
        for(int i = 0; i < enemies.length; i++) {
            if(enemies[i] != null) {
                u = enemies[i];
                if(u.animating || u.actionWait > 0) {
                    u.updateFrame();
                }
                if(u.effectActive[9] && u.effectTimers[9] > 10) {
                    enemiesDone++;
                    surrendered++;
                    u.expReward = 0;
                    u.goldReward = 0;
                }

                expRewards[i] = u.expReward;
                goldRewards[i] = u.goldReward;

                if(u.hp <= 0) {
                    u.animating = true;
                    u.effectActive[14] = true;
                    if(u.effectTimers[14] >= 10) {
                        if(u.kind == 13) {
                            bossDefeated = true;
                        }
                        u.releaseResources();
                        enemies[i] = null;
                    }
                }
            } else {
                enemiesDone++;
                downedEnemies++;
            }
        }
        for(int i = 0; i < party.length - 1; i++) {
            if(party[i] != null) {
                u = party[i];
                if(u.animating || u.actionWait > 0) {
                    // 攻击后硬直时间
                    u.updateFrame();
                }

                if(u.hp <= 0) {
                    if(u.effectActive[15]) {
                        u.releaseResources();
                        party[i] = null;
                    } else {
                        if(!u.effectActive[11]) {
                            u.morale = u.morale - 5 > 0 ? u.morale - 5 : 0;
                            u.effectActive[11] = true;
                            u.animating = true;
                        }
                    }
                    partyDone++;
                }
            } else {
                partyDone++;
                downedParty++;
            }
        }
        if(enemiesDone == enemies.length) {
            moveKeyHeld = false;

            int gained = 10 * (expRewards[0] + expRewards[1] + expRewards[2]);
            for(int i = 0; i < party.length - 1; i++) {
                if(party[i] != null && party[i].hp > 0) {
                    u = party[i];
                    u.animating = false;
                    if(u.effectActive[3]) {
                        u.attack -= u.attackBoost;
                        u.defense -= u.defenseBoost;
                    }
                    for(int j = 0; j < u.effectActive.length; j++) {
                        u.effectActive[j] = false;
                    }
                    if(u.level < 99) {
                        u.experience += gained / u.level;
                        if(u.experience >= u.expNeeded) {
                            u.leveledUp = true;
                            u.levelUp();
                        }
                    }
                }
            }
            if(surrendered > 0) {
                enemySurrendered = true;
            }
            battleWon = true;
            phase = 10;
            return;
        }
        if(partyDone == party.length - 1) {
            screenMode = 8;
        }
    }
	int scrollX;
	int scrollY;

	// Settles the enemies' pending stats; the battle starts once every enemy is settled
	public void settleEnemies() {
		if (state == 3 && mapBuffer == null) {
			createBuffer(screenWidth, screenHeight);
		}
		// Null enemy slots are never counted, so the battle only starts here when every slot holds a
		// settled enemy.
		int settledCount = 0;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				// applyPending runs once per entry of baseStats on every tick, not once per enemy.
				for (int k = 0; k < enemies[i].baseStats.length; k++) {
					enemies[i].applyPending();
				}
				if (enemies[i].statsSettled) {
					settledCount++;
				}
			}
		}
		if (settledCount == enemies.length) {
			if (state == 3) {
				state = 2;
			}
			enemiesReady = true;
		}
	}

	public void run() {
		while (true) {
			try {
				while (true) {
					if (inTitleMenu) {
						titleMenu.updateMenu();
						Thread.sleep(50L);
					} else if (!loading) {
						if (state == 0 && screenMode == 0) {
							player.stepMovement();
							Thread.sleep(50L);
						} else if (state != 1 && state != 3) {
							if (state == 2) {
								// Turns are only taken while phase is below 8.
								if (phase < 8) {
									advanceTurn();
									// party and enemies act in turns
									if (turn % 2 == 0) {
										// An actionWait of 0 means nothing has started; once
										// above 0 it counts up each tick and the action resolves
										// on reaching 8.
										if (party[cursors[0]].actionWait > 0) {
											if (party[cursors[0]].actionWait == 8) {
												party[cursors[0]].actionWait = 0;
												phase = 7;
												chooseEnemyAction();
												turn++;
											} else {
												party[cursors[0]].actionWait++;
											}
										}
									} else if (enemies[actingEnemy] != null && !enemies[actingEnemy].effectActive[9]
											&& !enemies[actingEnemy].effectActive[10]) {
										if (enemies[actingEnemy].actionWait > 0) {
											if (enemies[actingEnemy].actionWait == 8) {
												enemies[actingEnemy].actionWait = 0;
												startPartyTurn();
												turn++;
											} else {
												enemies[actingEnemy].actionWait++;
											}
										}
									} else if (enemies[actingEnemy] != null) {
										// Under flag 9 the enemy acts once effectTimers[9] passes
										// 10; under flag 10 it only acts after centerY drops below
										// -45.
										if (enemies[actingEnemy].effectActive[9]) {
											if (enemies[actingEnemy].effectTimers[9] > 10) {
												startPartyTurn();
												turn++;
											}
										} else if (enemies[actingEnemy].effectActive[10] && enemies[actingEnemy].centerY + 45 < 0) {
											startPartyTurn();
											turn++;
										}
									} else {
										startPartyTurn();
										turn++;
									}
								}
								Thread.sleep(50L);
							}
						} else {
							settleEnemies();
							Thread.sleep(50L);
						}
					} else {
						if (exitRequested) {
							fadeCounter = fadeCounter + 2 < 50 ? fadeCounter + 2 : 50;
							if (fadeCounter == 50) {
								releaseResources();
								titleMenu.loadImages(1);
								inTitleMenu = true;
								screenMode = 0;
								exitRequested = false;
								fadeCounter = 0;
							}
						} else {
							// setStartPosition runs when the counter reaches 10 and the transition ends
							// at 12. A counter at 15 or above falls back to 9, so it still passes
							// 10 and 12.
							fadeCounter = fadeCounter < 15 ? fadeCounter + 1 : 9;
							if (fadeCounter == 10) {
								setStartPosition();
							} else if (fadeCounter == 12) {
								loading = false;
								fadeCounter = 0;
							}
						}
						Thread.sleep(50L);
					}
					repaint();
				}
			} catch (Exception e) {
				System.out.println("zah");
			}
		}
	}

	// Decides the reward of each enemy: an item, gold or a rare item
	public void rollDrops() {
		if (enemyDrops != null) {
			for (int i = 0; i < enemyDrops.length; i++) {
				if (enemyDrops[i] != null) {
					enemyDrops[i].release();
					enemyDrops[i] = null;
				}
			}
			enemyDrops = null;
		}
		for (int i = 0; i < 3; i++) {
			expRewards[i] = 0;
			goldRewards[i] = 0;
		}
		enemyDrops = new Item[enemies.length];
		for (int i = 0; i < enemies.length; i++) {
			int roll = randomUpTo(100);
			if (roll <= 25) {
				enemyDrops[i] = new Item(randomItemId(), 1);
			} else if (roll > 25 && roll <= 50) {
				enemies[i].goldReward = 10 * enemies[i].level * enemies[i].level / (randomUpTo(19) + 1);
			} else if (roll > 50 && roll <= 90) {
				if (progress[1] == 1) {
					if (stage == 3 && randomUpTo(100) < 15) {
						enemyDrops[i] = new Item(24, 1);
					}
				} else if (progress[2] == 1 && randomUpTo(100) < 15) {
					enemyDrops[i] = new Item(23, 1);
				}
			}
			enemies[i].expReward = enemies[i].level * enemies[i].level;
		}
	}

	public String getAreaName() {
		String name = "";
		// Any stage outside 0..6 yields an empty name.
		if (stage == 0) {
			name = "\u77ee\u4eba\u6751";
		} else if (stage == 1) {
			name = "\u68ee\u6797";
		} else if (stage == 2) {
			name = "\u6d77\u6ee9";
		} else if (stage == 3) {
			name = "\u57cb\u9aa8\u573a";
		} else if (stage == 4) {
			name = "\u7cbe\u7075\u8c37";
		} else if (stage == 5) {
			name = "\u5c71\u6d1e";
		} else if (stage == 6) {
			name = "\u796d\u575b";
		}
		return name;
	}

	public int randomItemId() {
		int itemId = randomUpTo(7);
		// At difficulty 0 the bands are tier 0, 1..2 and 3..5; at difficulty 1 they are 0..1, 2..6
		// and 7..8. From difficulty 3 on, the third band is empty. Tiers outside every band keep
		// the first randomUpTo(7) id.
		int tier = randomUpTo(9 + difficulty);
		if (tier >= 0 && tier <= 0 + difficulty) {
			itemId = randomUpTo(1) + 21;
		} else if (tier >= 1 + difficulty && tier <= 2 + (difficulty << 2)) {
			itemId = randomUpTo(4) + 16;
		} else if (tier >= 3 + (difficulty << 2) && tier <= 5 + difficulty * 3) {
			itemId = randomUpTo(7) + 8;
		}
		return itemId;
	}

	public int randomRarity() {
		int rarity = 0;
		int tier = randomUpTo(9 + difficulty);
		if (tier >= 0 && tier <= 0 + difficulty) {
			rarity = 3;
		} else if (tier >= 1 + difficulty && tier <= 2 + (difficulty << 2)) {
			rarity = 2;
		} else if (tier >= 3 + (difficulty << 2) && tier <= 5 + difficulty * 3) {
			rarity = 1;
		}
		return rarity;
	}

	public int randomEnemyLevel() {
		int level = 1;
		if (stage == 1) {
			// Each difficulty step adds 5 levels; for example stage 3 at difficulty 1 gives 28 plus
			// randomUpTo(8). A stage of 0 or below stays at level 1.
			level = randomUpTo(5) + 8 + difficulty * 5;
		} else if (stage == 2) {
			level = randomUpTo(6) + 1 + difficulty * 5;
		} else if (stage == 3) {
			level = randomUpTo(8) + 20 + difficulty * 5;
		} else if (stage == 4) {
			level = randomUpTo(5) + 14 + difficulty * 5;
		} else if (stage >= 5) {
			level = randomUpTo(7) + 30 + difficulty * 5;
		}
		return level;
	}

	public int itemCategory(int itemId) {
		int category = 0;
		if (itemId >= 0 && itemId <= 2) {
			category = 0;
		} else if (itemId >= 3 && itemId <= 5) {
			category = itemId - 2;
		} else if (itemId >= 6 && itemId <= 7) {
			category = 4;
		} else if (itemId >= 8 && itemId <= 11) {
			category = 5;
		} else if (itemId == 12) {
			category = 6;
		} else if (itemId >= 13 && itemId <= 22) {
			category = 7;
		} else if (itemId >= 23 && itemId <= 25) {
			category = 8;
		}
		return category;
	}

	public class SaveManager {
		RecordStore recordStore = null;
		byte[] data;

		SaveManager() {
		}

		public boolean saveFileExists() {
			boolean result = false;
			try {
				recordStore = RecordStore.openRecordStore("temp", true);
				if (recordStore.enumerateRecords(null, null, false).hasNextElement())
					result = true;
				else
					result = false;
				closeStore();
			} catch (RecordStoreException e) {
			}
			return result;
		}

		public void deleteSaveFile() {
			try {
				RecordStore.deleteRecordStore("temp");
			} catch (RecordStoreException e) {
				System.err.println(e.getMessage());
			}
		}

		public void closeStore() {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}

		// Layout: item ids, type/count pairs, party ids, 38 bytes per party member, then the game flags
		public void writeSaveFile() {
			data = new byte[itemIds.length * 2 + memberIds.length * 38 + 56];
			try {
				for (int m = 0; m < inventory.length; m++) {
					data[m] = (byte) (itemIds[m] & 0xff);
					// An id of 26 marks an empty slot, and its type/count pair is left as zero.
					if (itemIds[m] != 26) {
						data[m * 2 + itemIds.length + 0] = (byte) (inventory[m].type & 0xff);
						data[m * 2 + itemIds.length + 1] = (byte) (inventory[m].count & 0xff);
					}
				}
				for (int m = 0; m < memberIds.length; m++) {
					data[75 + m] = (byte) (memberIds[m] & 0xff);
					if (memberIds[m] != 20) {
						data[m * 38 + 79 + 0] = (byte) (party[m].hp >> 8 & 0xff);
						data[m * 38 + 79 + 1] = (byte) (party[m].hp & 0xff);
						data[m * 38 + 79 + 2] = (byte) (party[m].experience >> 8 & 0xff);
						data[m * 38 + 79 + 3] = (byte) (party[m].experience & 0xff);
						data[m * 38 + 79 + 4] = (byte) (party[m].pointsLeft >> 8 & 0xff);
						data[m * 38 + 79 + 5] = (byte) (party[m].pointsLeft & 0xff);
						data[m * 38 + 79 + 6] = (byte) (party[m].hpUpgrades >> 8 & 0xff);
						data[m * 38 + 79 + 7] = (byte) (party[m].hpUpgrades & 0xff);
						data[m * 38 + 79 + 8] = (byte) (party[m].baseStats[0] >> 8 & 0xff);
						data[m * 38 + 79 + 9] = (byte) (party[m].baseStats[0] & 0xff);
						data[m * 38 + 79 + 10] = (byte) (party[m].baseStats[1] >> 8 & 0xff);
						data[m * 38 + 79 + 11] = (byte) (party[m].baseStats[1] & 0xff);
						data[m * 38 + 79 + 12] = (byte) (party[m].baseStats[2] >> 8 & 0xff);
						data[m * 38 + 79 + 13] = (byte) (party[m].baseStats[2] & 0xff);
						data[m * 38 + 79 + 14] = (byte) (party[m].baseStats[3] >> 8 & 0xff);
						data[m * 38 + 79 + 15] = (byte) (party[m].baseStats[3] & 0xff);
						data[m * 38 + 79 + 16] = (byte) (party[m].morale & 0xff);
						data[m * 38 + 79 + 17] = (byte) (party[m].pointsPerLevel & 0xff);
						data[m * 38 + 79 + 18] = (byte) (party[m].level & 0xff);
						data[m * 38 + 79 + 19] = (byte) (party[m].rank & 0xff);
						data[m * 38 + 79 + 20] = (byte) (party[m].kind & 0xff);
						data[m * 38 + 79 + 21] = (byte) (party[m].skillIds[0] & 0xff);
						data[m * 38 + 79 + 22] = (byte) (party[m].skillIds[1] & 0xff);
						data[m * 38 + 79 + 23] = (byte) (party[m].skillIds[2] & 0xff);
						data[m * 38 + 79 + 24] = (byte) (party[m].effectTimers[11] & 0xff);
						data[m * 38 + 79 + 25] = (byte) (party[m].effectActive[11] ? 1 : 0);
						data[m * 38 + 79 + 26] = (byte) (party[m].leveledUp ? 1 : 0);
						data[m * 38 + 79 + 27] = (byte) (party[m].difficultyLevel & 0xff);
						try {
							byte[] nameBytes = party[m].name.getBytes("UTF-8");
							data[m * 38 + 79 + 28] = (byte) (nameBytes.length & 0xff);
							if (nameBytes != null) {
								for (int b = 0; b < nameBytes.length; b++) {
									data[m * 38 + 79 + 29 + b] = nameBytes[b];
								}
							}
						} catch (Exception e) {
						}
					}
				}
				for (int m = 0; m < progress.length; m++) {
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + m] = (byte) (progress[m] & 0xff);
				}
				for (int m = 0; m < scriptState.length; m++) {
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + 5 + m] = (byte) (scriptState[m] & 0xff);
				}
				for (int m = 0; m < stageBattleWon.length; m++) {
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + 8 + m] = (byte) (stageBattleWon[m] ? 1 : 0);
				}
				data[itemIds.length * 2 + memberIds.length * 38 + 29 + 13] = (byte) (confirmed ? 1 : 0);
				data[itemIds.length * 2 + memberIds.length * 38 + 29 + 14] = (byte) (entryPoint & 0xff);
				data[itemIds.length * 2 + memberIds.length * 38 + 29 + 15] = (byte) (stage & 0xff);
				data[itemIds.length * 2 + memberIds.length * 38 + 29 + 16] = (byte) (player.spawnChance & 0xff);
				if (player.gold > 65535) {
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + 17] = -1;
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + 18] = -1;
				} else {
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + 17] = (byte) (player.gold >> 8 & 0xff);
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + 18] = (byte) (player.gold & 0xff);
				}
				data[itemIds.length * 2 + memberIds.length * 38 + 29 + 19] = (byte) (storyStep & 0xff);
				for (int m = 0; m < savedProgress.length; m++) {
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + 20 + m] = (byte) (savedProgress[m] & 0xff);
				}
				data[itemIds.length * 2 + memberIds.length * 38 + 29 + 25] = (byte) (stageThreeReached ? 1 : 0);
				data[itemIds.length * 2 + memberIds.length * 38 + 29 + 26] = (byte) (bossDefeated ? 1 : 0);
				if (saveFileExists()) {
					deleteSaveFile();
					recordStore = RecordStore.openRecordStore("temp", true);
					recordStore.addRecord(data, 0, data.length);
					closeStore();
				} else {
					recordStore = RecordStore.openRecordStore("temp", true);
					recordStore.addRecord(data, 0, data.length);
					closeStore();
				}
				data = null;
			} catch (NullPointerException e) {
			} catch (RecordStoreException e) {
			}
		}

		public void readSaveFile() {
			try {
				recordStore = RecordStore.openRecordStore("temp", true);
				data = new byte[itemIds.length * 2 + memberIds.length * 38 + 56];
				int recordId = recordStore.enumerateRecords(null, null, false).nextRecordId();
				data = recordStore.getRecord(recordId);
				for (int m = 0; m < inventory.length; m++) {
					itemIds[m] = data[m] & 0xff;
					if (itemIds[m] != 26) {
						inventory[m] = new Item(data[m * 2 + 25 + 0] & 0xff, data[m * 2 + 25 + 1] & 0xff);
					}
				}
				for (int m = 0; m < memberIds.length; m++) {
					memberIds[m] = data[75 + m] & 0xff;
					if (memberIds[m] != 20) {
						// eight 16-bit values followed by eleven single bytes
						int[] values = new int[19];
						for (int k = 0; k < values.length; k++) {
							if (k < 8) {
								values[k] = (data[m * 38 + 79 + k * 2] << 8 & 0xff00) + (data[m * 38 + 79 + k * 2 + 1] & 0xff);
							} else {
								values[k] = data[m * 38 + 79 + 16 + k - 8] & 0xff;
							}
						}
						int difficultyLevel = data[m * 38 + 79 + 27] & 0xff;
						byte[] nameBytes = new byte[data[m * 38 + 79 + 28] & 0xff];
						for (int b = 0; b < nameBytes.length; b++) {
							nameBytes[b] = data[m * 38 + 79 + 29 + b];
						}
						try {
							String name = new String(nameBytes, "UTF-8");
							party[m] = new Fighter(values[0], values[1], values[2], values[3], values[4], values[5],
									values[6], values[7], values[8], values[9], values[10], values[11], values[12],
									values[13], values[14], values[15], values[16], values[17] != 0, values[18] != 0,
									name, difficultyLevel);
						} catch (Exception e) {
						}
					}
				}
				for (int m = 0; m < progress.length; m++) {
					progress[m] = data[itemIds.length * 2 + memberIds.length * 38 + 29 + m] & 0xff;
				}
				for (int m = 0; m < scriptState.length; m++) {
					scriptState[m] = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 5 + m] & 0xff;
				}
				for (int m = 0; m < stageBattleWon.length; m++) {
					stageBattleWon[m] = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 8 + m] != 0;
				}
				confirmed = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 13] != 0;
				entryPoint = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 14] & 0xff;
				stage = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 15] & 0xff;
				player = new Player(data[itemIds.length * 2 + memberIds.length * 38 + 29 + 16] & 0xff,
						(data[itemIds.length * 2 + memberIds.length * 38 + 29 + 17] << 8 & 0xff00)
						+ (data[itemIds.length * 2 + memberIds.length * 38 + 29 + 18] & 0xff));
				storyStep = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 19] & 0xff;
				for (int m = 0; m < savedProgress.length; m++) {
					savedProgress[m] = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 20 + m] & 0xff;
				}
				stageThreeReached = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 25] == 1;
				bossDefeated = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 26] == 1;
				closeStore();
				data = null;
			} catch (RecordStoreException e) {
			}
		}
	}
    int frame;
    int select;

    //菜单对象
    public class MenuScreen {

        //0: 启动画面, 1: 菜单底图
        public Image[] images = new Image[2];
        int phase; //菜单状态
        int blinkTicks;
        int idleTicks;
        int frameCounter;
        boolean showingCredits;
        boolean pendingFlag;
        boolean loadingFlag;
        boolean loadingSave;
        boolean startingNewGame;
        boolean awake;

        boolean inDifficultyMenu;
        int selection;

        public MenuScreen() {
            this.loadImages(0);
        }

        //加载菜单图片
        public void loadImages(int offset) {
            try {
                for (int i = offset; i < images.length; ++i) {
                    if (images[i] == null) {
                        images[i] = Image.createImage("/logo" + formatInt(i) + ".png");
                    }
                }
            } catch (Exception ex) {
                System.out.println("z");
            }
        }

        /**
         * When b is true, the difficulty is set and the stats are re-initialised; otherwise the
         * current stats are kept. menuLocked is set so that keys are blocked for the next few ticks.
         */
        public void enterStage(boolean setDifficulty, int newDifficulty) {
            if (setDifficulty) {
                difficulty = newDifficulty;
                syncStory();
            }

            menuLocked = true;
            phase = 5;
            showingCredits = inDifficultyMenu = loadingSave = startingNewGame = false;
            awake = false;
            blinkTicks = selection = 0;
            GameScreen.this.resetMenus();
            inTitleMenu = false;
        }

        public void handleKey(int key) {
            // Keys are ignored during the splash, during loading transitions, and while menuLocked is
            // set.
            if (startingNewGame || loadingSave || menuLocked || phase < 5) {
                return;
            }
            //第一次按键只唤醒菜单
            if (!awake) {
                awake = true;
                idleTicks = blinkTicks = 0;
                return;
            }
            switch (key) {
                case -5:
                case -6:
                case 53:
                    if (inDifficultyMenu) {
                        if (selection == 0) {
                            enterStage(true, 0);
                        } else if (selection == 1) {
                            // Locked difficulties ignore the select key: 1 needs storyStep
                            // above 0, and 2 needs storyStep equal to 2.
                            if (storyStep > 0) {
                                enterStage(true, 1);
                            }
                        } else if (selection == 2) {
                            if (storyStep == 2) {
                                enterStage(true, 2);
                            }
                        }
                    } else {
                        switch (selection) {
                            case 0:
                                startingNewGame = true;
                                break;
                            case 1:
                                SaveManager menu = new SaveManager();
                                // Loading starts only if saveFileExists() reports success.
                                if (menu.saveFileExists()) {
                                    loadingSave = true;
                                }
                                break;
                            case 2:
                                GameScreen.midlet.showHelp();
                                break;
                            case 3:
                                GameScreen.midlet.showAbout();
                                break;
                            case 4:
                                showingCredits = true;
                        }
                    }
                    break;
                case -1:
                case 50:
                    if (inDifficultyMenu) {
                        selection = (selection - 1 >= 0) ? selection - 1 : 2;
                    } else {
                        selection = (selection - 1 >= 0) ? selection - 1 : 4;
                    }
                    break;
                case -2:
                case 56:
                    if (inDifficultyMenu) {
                        selection++;
                        selection = (selection <= 2) ? selection : 0;
                    } else {
                        selection++;
                        selection = (selection <= 4) ? selection : 0;
                    }
                    break;
            }

        }

        //释放菜单图片
        public void releaseImages() {
            for (int i = 0; i < images.length; ++i) {
                if (images[i] != null) {
                    images[i] = null;
                }
            }
        }

        public void drawMenuItem(Graphics g, int item) {
            g.setColor(66, 20, 33);
            if (selection == item) {
                g.setColor(255, 0, 0);
            }
        }

        //渲染menu
        public void drawMenu(Graphics g) {

            if (phase > 3 || phase <= 0) {
                if (phase == 4) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0, 0, 0);
                    g.drawString("示例工作室", screenWidth / 2, (screenHeight / 2) - 8, Graphics.HCENTER | Graphics.TOP);
                } else if (phase == 5) {
                    g.setColor(16, 12, 41);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(images[1], 0, screenHeight - 45, 0);
                    //主菜单五个选项框
                    for (int i = 0; i < 5; i++) {
                        g.setColor(189, 154, 115);
                        g.fillRect(31, (1 + (i * 17)), 66, 17);
                        g.setColor(66, 20, 33);
                        g.drawRect(31, (1 + (i * 17)), 66, 17);
                    }
                    g.setColor(250, 198, 144);
                    g.fillRect(30, (selection * 17), 66, 17);
                    g.setColor(66, 20, 33);
                    g.drawRect(30, (selection * 17), 68, 19);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

                    g.drawString("王子召唤", screenWidth >> 1, 3, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("重返家园", screenWidth >> 1, 3 + 17, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("精灵秘史", screenWidth / 2, 3 + 2 * 17, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("王国手册", screenWidth / 2, (3 + (3 * 17)), Graphics.HCENTER | Graphics.TOP);
                    g.drawString("修养生息", screenWidth / 2, (3 + (4 * 17)), Graphics.HCENTER | Graphics.TOP);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                }
            } else {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(images[0], 0, 0, 0);
            }
            if (showingCredits) {
                g.setColor(0, 0, 150);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(255, 255, 255);
                g.drawString("感谢使用示例工作室产品", screenWidth / 2, 32, Graphics.HCENTER | Graphics.TOP);
                g.drawString("请访问", screenWidth / 2, 48, Graphics.HCENTER | Graphics.TOP);
                g.drawString("www.studio.example", screenWidth / 2, 64, Graphics.HCENTER | Graphics.TOP);
                g.drawString("获得更多娱乐", screenWidth / 2, 80, Graphics.HCENTER | Graphics.TOP);
            } else if (startingNewGame) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawBar(g, phase, 14, (screenHeight / 2) - 5);
            } else if (loadingSave) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawBar(g, phase, 14, (screenHeight / 2) - 5);
            } else if (inDifficultyMenu) {
                GameScreen.this.drawPanel(g, 16777215, true, 14328834, false, 0, 0, screenWidth, screenHeight, 1, 0, 0);

                GameScreen.this.drawPanel(g, 16777215, false, 8355839, true, 48, 0, 32, 20, 3, 0, 1);

                GameScreen.this.drawPanel(g, 16777215, true, 4430168, true, 48, 34 + (selection * 20), 32, 20, 1, 0, 0);
                g.setColor(255, 255, 255);
                //未解锁的难度用黑色显示
                g.drawString("传说", screenWidth >> 1, 39, Graphics.HCENTER | Graphics.TOP);
                if (storyStep == 0) {
                    g.setColor(0, 0, 0);
                }
                g.drawString("神话", screenWidth >> 1, 59, Graphics.HCENTER | Graphics.TOP);
                if (storyStep < 2) {
                    g.setColor(0, 0, 0);
                }
                g.drawString("恶梦", screenWidth >> 1, 79, Graphics.HCENTER | Graphics.TOP);
            }
        }

        public void updateMenu() {
            //启动画面每20帧推进一步，到5进入主菜单
            if (frameCounter % 20 == 0 && phase < 5) {
                phase++;
                if (phase == 5) {
                    images[0] = null;
                }
            }
            if (frameCounter <= 85) {
                frameCounter++;
            }

            if (this.loadingSave) {
                this.phase = (this.phase + 2 < 50) ? this.phase + 2 : 50;
                if (this.phase == 50) {
                    this.releaseImages();
                    GameScreen.this.initGame(2);
                    this.selection = 0;
                    this.loadingSave = false;
                    this.inDifficultyMenu = true;
                }
            } else if (this.startingNewGame) {
                this.phase = (this.phase + 2 < 50) ? this.phase + 2 : 50;
                if (this.phase == 50) {
                    this.releaseImages();
                    GameScreen.this.initGame(0);
                    this.idleTicks = 0;
                    menuLocked = true;
                    this.showingCredits = this.loadingFlag = this.loadingSave = this.startingNewGame = false;
                    this.awake = false;
                    this.blinkTicks = this.selection = 0;
                    GameScreen.this.resetMenus();
                    GameScreen.this.inTitleMenu = false;
                    this.phase = 5;
                }
            }
            if (this.showingCredits) {
                this.phase++;
                if (this.phase == 30) {
                    this.releaseImages();
                    midlet.exitApp();
                }
            }
            if (this.awake) {
                this.blinkTicks = (this.blinkTicks < 5) ? this.blinkTicks + 1 : 5;
            } else if (this.idleTicks == 100) {
                this.awake = true;
                this.idleTicks = 0;
            } else {
                this.idleTicks = (this.idleTicks < 100) ? this.idleTicks + 1 : 100;
            }
            // menuLocked shares idleTicks with the idle timer. It clears once the count reaches 5, and
            // handleKey ignores keys until then.
            if (menuLocked) {
                if (idleTicks == 5) {
                    idleTicks = 0;
                    menuLocked = false;
                } else {
                    idleTicks++;
                }

            }
        }

    }

    //对话
    public class DialogText {

        String[] speakers;
        String[] lines;
        int lineIndex, scriptStep;
        boolean battlePending;

        public DialogText(int chapter) {
            switch (chapter) {
                case 0:
                    lineIndex = 0;
                    scriptStep = 0;
                    speakers = new String[]{"菲里特王子：", "守卫："};
                    lines = new String[7];
                    lines[0] = speakers[0] + "这几天总有不祥的预感，你帮我去海滩看看吧！";
                    lines[1] = speakers[1] + "黑骑士又来进攻了！";
                    lines[2] = speakers[1] + "谢谢，请帮忙交给菲里特王子。\u3000\u3000\u3000得到了信件。";

                    lines[3] = speakers[0] + "黑骑士比我预料的来得更快！海滩需要我们的支援。";
                    lines[4] = speakers[1] + "坚持住！";

                    lines[5] = speakers[1] + "总算把他们赶走了。";
                    lines[6] = "得到了技能书。";

                    break;
                case 1:
                    lineIndex = 0;
                    scriptStep = 0;
                    speakers = new String[]{"练金术士："};
                    lines = new String[3];
                    lines[0] = speakers[0] + "你能帮我去埋谷场收集一些复活石吗？";

                    lines[1] = speakers[0] + "数量还不足。";
                    lines[2] = "得到了两个生命果实。";

                    break;

                case 2:
                    lineIndex = 0;
                    scriptStep = 0;
                    speakers = new String[]{"大法师希尔："};
                    lines = new String[3];
                    lines[0] = speakers[0] + "你能帮我收集一些魔法石吗？";
                    lines[1] = speakers[0] + "数量还不足。";
                    lines[2] = "得到了两本战神之书。";

                    break;

                case 3:
                    lineIndex = 0;
                    scriptStep = 0;
                    speakers = new String[]{"大法师希尔：", "菲里特王子：", "结界师："};
                    lines = new String[11];
                    lines[0] = speakers[0] + "我们又遭到了黑骑士的进攻，但是海滩防线没有发现任何迹象，希望你四处搜寻一下。";

                    lines[1] = speakers[1] + "黑骑士从哪过来的？";
                    lines[2] = "这是什么？";

                    lines[3] = "法师说得没错，这个地方出现了一个黑洞，得赶快告诉他们。";
                    lines[4] = speakers[1] + "黑洞吗？你赶快前往精灵谷，将结界师找来。";

                    lines[5] = speakers[0] + "看来事态相当严重。\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000得到了两本毁灭之书。";

                    lines[6] = speakers[0] + "我们一定要阻止黑骑士。";
                    lines[7] = speakers[2] + "现在就出发吧！";
                    lines[8] = speakers[2] + "王子好像不在，你去点燃所有火炬阵，但是我担心敌人会比我快一步到那里。";
                    lines[9] = speakers[2] + "火炬阵构建了结界场，这样黑骑士就不可能再进来了。";
                    lines[10] = speakers[2] + "不知道王子去哪了。你去埋骨场看看吧。";
                    break;
                case 4:
                    lineIndex = 0;
                    scriptStep = 0;
                    speakers = new String[]{"菲里特王子：", "大法师希尔："};
                    lines = new String[7];
                    lines[0] = "这个黑洞看起来很奇怪，回矮人村问问其它人。";
                    lines[1] = speakers[0] + "那是封印守护的山洞，如今封印已经解除。";

                    lines[2] = "我是守护兽阿尔斯，愚蠢的人类啊，见识一下我的力量吧！";
                    break;
                default:
                    break;
            }
        }

        public void clearText() {

            for (int i = 0; i < speakers.length; i++) {
                speakers[i] = null;
            }
            for (int i = 0; i < lines.length; i++) {
                lines[i] = null;
            }
        }
    }
    int cursor;
    int selectedIndex;

    public class Item {
        int category;
        int stock;
        int type;
        int count;
        int sellCount;
        int price;
        int[] effects;
        String name = "";
        String description = "";

        public Item(int type, int count) {
            this.type = type;
            this.count = count;
            setType(this.type);
        }

        public void release() {
            name = null;
            description = null;
        }

        public void setType(int itemType) {
            if (itemType >= 0 && itemType <= 2) {
                // Heal is 50, plus 100 per size, plus 150 per storyStep, fixed when the type is
                // set. Size 1 at storyStep 2 heals 450. Later storyStep changes do not update
                // existing items. The price of 50, 150 or 250 ignores storyStep.
                effects = new int[] { 50 + itemType * 100 + storyStep * 150 };
                description = new StringBuffer().append("恢复").append(effects[0]).append("体力").toString();
                name = new StringBuffer().append(itemType == 0 ? "小" : itemType == 1 ? "中" : "大")
                        .append("露水\u3000").toString();
                price = 50 + itemType * 100;
            } else if (itemType == 3) {
                name = "传送轴\u3000";
                description = "返回城镇";
                price = 100;
            } else if (itemType == 4) {
                name = "幸运召唤";
                description = "战斗中一定几率使精灵复活";
                price = 500;
                effects = new int[] { 0 };
            } else if (itemType == 5) {
                name = "美味小鱼";
                description = "提高\uff15点忠诚度";
                price = 500;
                effects = new int[] { 5 };
            } else if (itemType == 6) {
                name = "诅咒之符";
                description = "提高遇敌几率";
                price = 300;
                effects = new int[] { 50 };
            } else if (itemType == 7) {
                name = "灵魂护符";
                description = "降低遇敌几率";
                price = 300;
                effects = new int[] { -50 };
            } else if (itemType >= 8 && itemType <= 15) {
                name = "技能书\u3000";
                price = 2000;
                effects = new int[] { itemType - 6 };
                // A temporary fighter supplies the description of the taught skill.
                Fighter fighter = new Fighter(0, 0, 1, effects[0], 0, 0, false);
                description = fighter.skills[1].textLines[0];
                fighter.releaseResources();
                fighter = null;
            } else if (itemType == 16) {
                name = "力量石\u3000";
                description = "提高力量";
                price = 2500;
            } else if (itemType == 17) {
                name = "敏捷石\u3000";
                description = "提高敏捷";
                price = 2500;
            } else if (itemType == 18) {
                name = "魔悟石\u3000";
                description = "提高魔悟";
                price = 2500;
            } else if (itemType == 19) {
                name = "体质石\u3000";
                description = "提高体质";
                price = 2500;
            } else if (itemType == 20) {
                name = "生命果实";
                description = "增加生命值";
                price = 2500;
                effects = new int[] { 5 };
            } else if (itemType == 21) {
                name = "战神之书";
                description = "提升等级";
                price = 5000;
                effects = new int[] { 1 };
            } else if (itemType == 22) {
                name = "毁灭之书";
                description = "重新分配剩余点数";
                price = 8000;
            } else if (itemType == 23) {
                name = "魔法石\u3000";
            } else if (itemType == 24) {
                name = "复活之石";
            }
        }

        public void drawShopEntry(Graphics graphics, int x, int y, boolean showValue) {
            graphics.setColor(255, 255, 255);
            graphics.drawString(new StringBuffer().append(name).append("×").append(count).toString(), x,
                    y + 2 + scrollOffset, 0);
            if (showValue) {
                // Anchor 17 centres the sellCount on x=100, and anchor 24 right-aligns the price at
                // the screen edge.
                graphics.drawString(formatInt(sellCount), 100, y + 2 + scrollOffset, 17);
            } else {
                graphics.drawString(new StringBuffer().append(price).append("金").toString(), screenWidth,
                        y + 2 + scrollOffset, 24);
            }
        }

        public void drawEntry(Graphics graphics, int x, int y, boolean showValue) {
            graphics.setColor(255, 255, 255);
            graphics.drawString(new StringBuffer().append(name).append("×").append(count).toString(), x,
                    y + 2 + scrollOffset, 0);
            if (showValue) {
                // The sellCount column starts at three quarters of the width, which is 96 on a 128-px
                // screen.
                graphics.drawString(formatInt(sellCount), (screenWidth >> 2) * 3, y + scrollOffset, 0);
            }
        }
    }

    public class Player {
        int direction;
        int cameraStepLimit = 5;
        int anchorX;
        int anchorY;
        int anchorCameraX;
        int anchorCameraY;
        int stepCount;
        int halfStep;
        int x;
        int y;
        int walkFrameX = 0;
        int frameRowY = 0;
        boolean walking;
        boolean canMove;
        int stepX = 4;
        int stepY = 2;
        int heightLevel;
        int slopeOffset;
        boolean blocked;
        int moveStartY;
        int moveStartX;
        int gold;
        int tradeTotal;
        int spawnChance;

        public Player() {
            this.gold = 1000;
            this.moveStartY = 0;
            this.moveStartX = 0;
            this.heightLevel = 0;
            this.slopeOffset = 0;
            this.x = 0;
            this.y = 0;
        }

        public Player(int spawnChance, int gold) {
            this.gold = gold;
            this.spawnChance = spawnChance;
            this.moveStartY = 0;
            this.moveStartX = 0;
            this.heightLevel = 0;
            this.slopeOffset = 0;
            this.x = 0;
            this.y = 0;
        }

        public int tileInDirection(int dir) {
            int value = 0;
            // Feet row in pixels: sprite top plus 30, plus slopeOffset while on a slope, plus 8 per
            // height level in heightLevel. Rows are 8 px tall (>>3) and columns 32 px wide (>>5). For
            // example, y=40, slopeOffset=0 and heightLevel=1 give 78, which is row 9. The index is not
            // range-checked, so the probe must stay inside mapData.
            int feetY = this.y + 30 + (this.slopeOffset + (this.heightLevel << 3));
            switch (dir) {
            case 0:
                value = mapData[((feetY - 8) >> 3) * mapWidths[stage] + ((this.x - 16) >> 5)];
                break;
            case 1:
                value = mapData[((feetY + 8) >> 3) * mapWidths[stage] + ((this.x - 16) >> 5)];
                break;
            case 2:
                value = mapData[((feetY + 8) >> 3) * mapWidths[stage] + ((this.x + 16) >> 5)];
                break;
            case 3:
                value = mapData[((feetY - 8) >> 3) * mapWidths[stage] + ((this.x + 16) >> 5)];
                break;
            default:
                break;
            }
            return value;
        }

        // Map cell digits: terrain (last two), height level (hundreds), blocking flag (thousands).
        public void checkCollision(int offsetY, int offsetX, int tileAttr) {
            if (this.halfStep == 0) {
                int cell = ((this.y + 30 + (this.slopeOffset + (this.heightLevel << 3)) + offsetY) >> 3) * mapWidths[stage]
                        + ((this.x + offsetX) >> 5);
                if (cell > 0 && cell < mapWidths[stage] * mapHeights[stage]) {
                    if (mapData[cell] % 100 != tileAttr && this.slopeOffset == 0) {
                        stepX = 8;
                        stepY = 4;
                        if (mapData[cell] % 100 != 0 && mapData[cell] / 100 % 10 == this.heightLevel
                                && mapData[cell] / 1000 % 10 == 0 && !textShowing && !fleeing) {
                            this.canMove = true;
                        } else {
                            this.canMove = false;
                        }
                    } else {
                        stepX = 8;
                        stepY = 6;
                        if (this.slopeOffset != 0) {
                            if (mapData[(this.y + 30 + (this.slopeOffset + this.heightLevel * 8)) / 8 * mapWidths[stage]
                                    + (this.x >> 5)] % 100 == tileAttr) {
                                this.heightLevel = mapData[cell] / 100 % 10;
                                this.slopeOffset = 0;
                                this.canMove = true;
                            } else {
                                this.canMove = false;
                            }
                        } else {
                            this.canMove = true;
                            if (mapData[cell] / 100 % 10 != this.heightLevel) {
                                this.slopeOffset = 4;
                            } else {
                                this.slopeOffset = -4;
                            }
                        }
                    }
                } else {
                    this.canMove = false;
                }
            }
        }

        public void finishMove(int dir, int oppositeDir) {
            if (!moveKeyHeld) {
                walking = false;
            }
            // stepCount counts completed moves; finishMove is reached when halfStep hits 2.
            if (this.halfStep == 2) {
                this.stepCount++;
            }
            this.halfStep = 0;
            // The camera re-anchors when this direction's count reaches cameraStepLimit or when the
            // 16×32 sprite box leaves the screen.
            if (!blocked) {
                if (cameraSteps[dir] != cameraStepLimit && this.x - cameraX >= 0 && this.x - cameraX + 16 <= screenWidth
                        && this.y - cameraY >= 0 && this.y - cameraY + 32 <= screenHeight) {
                    cameraSteps[dir]++;
                    if (cameraSteps[oppositeDir] - 1 < 0) {
                        cameraSteps[oppositeDir] = 0;
                    } else {
                        cameraSteps[oppositeDir] = cameraSteps[oppositeDir] - 1;
                    }
                } else {
                    cameraX = this.x - anchorX + anchorCameraX;
                    cameraY = this.y - anchorY + anchorCameraY;
                    cameraSteps[dir] = 0;
                }
            }
            blocked = false;
            applyTileEvent();
            checkTileTrigger();
            // Random encounters only on plain ground, every fifth step.
            if (!loading && this.slopeOffset == 0 && stage > 0
                    && mapData[((this.y + 30 + (this.slopeOffset + (this.heightLevel << 3))) >> 3) * mapWidths[stage]
                            + (this.x >> 5)] < 1000
                    && this.stepCount % 5 == 0) {
                if (randomUpTo(100) < this.spawnChance) {
                    moveKeyHeld = false;
                    enemiesReady = false;
                    enemies = new Fighter[randomUpTo(2) + 1];
                    for (int idx = 0; idx < enemies.length; idx++) {
                        if (randomUpTo(100) < 2) {
                            enemies[idx] = new Fighter(stage + 8, randomRarity(), randomEnemyLevel(), randomUpTo(2) + 2,
                                    randomUpTo(3) + 6, difficulty, true);
                        } else {
                            enemies[idx] = new Fighter(randomUpTo(8), randomRarity(), randomEnemyLevel(), randomUpTo(2) + 2,
                                    randomUpTo(3) + 6, difficulty, true);
                        }
                    }
                    resetPositions();
                    state = 1;
                }
                this.stepCount = 1;
            }
        }

        public void applyTileEvent() {
            // The 10^7 digit is the event id. Id 3 always calls startBattle, and id 5 does so only
            // while bossDefeated is false, because && binds before ||.
            int eventId = mapData[((this.y + 30 + (this.slopeOffset + (this.heightLevel << 3))) >> 3) * mapWidths[stage]
                    + (this.x >> 5)] / 10000000 % 10;
            if (eventId == 3 || eventId == 5 && !bossDefeated) {
                startBattle(randomUpTo(8), randomRarity(), randomEnemyLevel(), randomUpTo(8), randomRarity(), randomEnemyLevel(), false);
            }
        }

        public void checkTileTrigger() {
            // The 10^4 digit is the target map plus one, so 0 means no trigger. The 10^5 and 10^6
            // digits hold entryPoint plus one. For example, cell 2030105 has terrain 5, height
            // 1, blocking 0, target map 2 and entryPoint 19.
            int targetMap = mapData[((this.y + 30 + (this.slopeOffset + (this.heightLevel << 3))) >> 3) * mapWidths[stage]
                    + (this.x >> 5)] / 10000 % 10 - 1;
            if (targetMap >= 0) {
                entryPoint = mapData[((this.y + 30 + (this.slopeOffset + (this.heightLevel << 3))) >> 3) * mapWidths[stage]
                        + (this.x >> 5)] / 100000 % 100 - 1;
                if (stage == 0) {
                    // Leaving the first map needs at least one living party member.
                    for (int i = 0; i < party.length - 1; i++) {
                        if (party[i] != null && party[i].hp > 0) {
                            // While paused the level is not loaded, but moveKeyHeld is still
                            // cleared.
                            if (!paused) {
                                loadLevel(targetMap);
                                moveKeyHeld = false;
                            }
                            moveKeyHeld = false;
                            return;
                        }
                    }
                    return;
                }
                if (!paused) {
                    loadLevel(targetMap);
                    moveKeyHeld = false;
                }
                moveKeyHeld = false;
            }
        }

        public void stepMovement() {
            // walkFrameX toggles between 0 and 16 on each call, picking the walk frame column.
            walkFrameX = (walkFrameX + 16 <= 16) ? walkFrameX + 16 : 0;
            if (this.direction == 3) {
                if (this.walking) {
                    if (this.halfStep == 2) {
                        finishMove(direction, 1);
                    } else {
                        checkCollision(-8, 16, 8);
                        // frameRowY picks the 32-px frame row by direction: 0, 32, 64 or 96.
                        frameRowY = 16 * 4;
                        if (this.canMove) {
                            this.y -= stepY;
                            this.x += stepX;
                        } else {
                            this.blocked = true;
                        }
                        this.halfStep++;
                    }
                }
            } else if (this.direction == 0) {
                if (this.walking) {
                    if (this.halfStep == 2) {
                        finishMove(direction, 2);
                    } else {
                        checkCollision(-8, -16, 2);
                        frameRowY = 16 * 0;
                        if (this.canMove) {
                            this.x -= stepX;
                            this.y -= stepY;
                        } else {
                            this.blocked = true;
                        }
                        this.halfStep++;
                    }
                }
            } else if (this.direction == 1) {
                if (this.walking) {
                    if (this.halfStep == 2) {
                        finishMove(direction, 3);
                    } else {
                        checkCollision(8, -16, 8);
                        frameRowY = 16 * 2;
                        if (this.canMove) {
                            this.y += stepY;
                            this.x -= stepX;
                        } else {
                            this.blocked = true;
                        }
                        this.halfStep++;
                    }
                }
            } else if (this.direction == 2) {
                if (this.walking) {
                    if (this.halfStep == 2) {
                        finishMove(direction, 0);
                    } else {
                        checkCollision(8, 16, 2);
                        frameRowY = 16 * 6;
                        if (this.canMove) {
                            this.x += stepX;
                            this.y += stepY;
                        } else {
                            this.blocked = true;
                        }
                        this.halfStep++;
                    }
                }
            }

            // Scripted story events on maps 3 and 5.
            if (progress[4] == 1 && stage == 3 && !walking) {
                if (Math.abs((this.x >> 3) - 43) <= 6 && Math.abs((this.y >> 3) + 3) <= 5 && activeScript == null) {
                    activeScript = new DialogText(4);
                    setText(activeScript.lines[activeScript.lineIndex]);
                }
            } else if (progress[4] == 3 && stage == 5 && !walking && activeScript != null && this.x >> 3 == 43
                    && this.y >> 3 == 13) {
                // Script states: 1 jumps to step 2 and becomes 2; 2 becomes 3 only when not textShowing;
                // 3 calls startBattle with kind 12 and a third argument of 40 + 5 × difficulty (50
                // at difficulty 2), then returns to 1.
                if (activeScript.scriptStep == 1) {
                    fleeing = false;
                    activeScript.lineIndex = 2;
                    activeScript.scriptStep = 2;
                    setText(activeScript.lines[activeScript.lineIndex]);
                } else if (!textShowing && activeScript.scriptStep == 2) {
                    activeScript.scriptStep = 3;
                } else if (activeScript.scriptStep == 3) {
                    startBattle(12, randomRarity(), 40 + difficulty * 5, randomUpTo(8), 3, randomEnemyLevel(), true);
                    activeScript.scriptStep = 1;
                }
            }
        }

        public void draw(Graphics graphics) {
            graphics.setClip(this.x - cameraX, this.y - cameraY, 16, 32);
            if (this.direction != 0 && this.direction != 1) {
                DirectUtils.getDirectGraphics(graphics).drawImage(playerImg,
                        this.x - 16 - cameraX + walkFrameX,
                        this.y - cameraY - frameRowY + 64, 0,
                        DirectGraphics.FLIP_HORIZONTAL);
            } else {
                graphics.drawImage(playerImg,
                        this.x - cameraX - walkFrameX, this.y - cameraY - frameRowY,
                        0);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public class Fighter {
        int difficultyLevel;
        int morale = 100;
        int maxHp;
        int hp;
        int expNeeded;
        int experience;
        int pointsLeft;
        int pointsPerLevel;
        int level = 1;
        int rank;
        int kind;
        int categoryIndex;
        int strength;
        int agility;
        int intellect;
        int vitality;
        int attack;
        int defense;
        int magicAttack;
        int magicDefense;
        int speed;
        int[] baseStats = new int[4];
        int[] skillIds = new int[3];
        SkillTooltip[] skills = new SkillTooltip[3];
        int posX;
        int posY;
        int botMoves;
        int targetIndex;
        int actionIndex;
        int dodgeRate;
        int critRate;
        int critDamage;
        boolean busy;
        boolean alive = true;
        boolean hitLands;
        String popupText = "";
        String actionLabel = "";
        boolean animating;
        boolean[] effectActive = new boolean[17];
        boolean leveledUp;
        int[] effectTimers = new int[17];
        int rankCount;
        int fleeCount;
        int animTick;
        int[] effectStartTurns = new int[17];
        int sleepRollTurn;
        int dodgeRoll;
        int bobOffset;
        int dragOffset;
        int loyalty;
        int mana;
        int[] growthPool = new int[5];
        String name = "精灵";
        String[] categories = {
                "普通",
                "强化",
                "灵隐",
                "狂暴",
                "魔法",
                "精英",
                "终结"
        };
        String variantName;
        String[] statNames = new String[] { "成功率", "攻击力", "同级命中", "同级倍击" };
        int[] healParams;
        boolean bobDirection;
        int goldReward;
        int expReward;
        int lastPoisonTurn;
        int statPoints;
        boolean defending;
        int reviveCount;

        /**
         * Encounters pass difficulty as difficultyLevel, and levelUp compares difficultyLevel against difficulty.
         */
        public Fighter(int kind, int rank, int level, int skill1,
                int skill2, int difficultyLevel, boolean isEnemy) {
            this.difficultyLevel = difficultyLevel;
            // Skill slots are filled before kind is stored. For kind 12, slot 2 gets a random
            // skill instead of skill2.
            setSkill(0, 1);
            setSkill(1, skill1);
            if (kind == 12) {
                setSkill(2, randomUpTo(2) + 7);
            } else {
                setSkill(2, skill2);
            }
            this.level = level;
            this.kind = kind;
            this.rank = rank;
            this.experience = 0;
            // updateCategory needs kind and level to be set already.
            updateCategory();
            resetStats();

            if (!isEnemy) {
                this.pointsLeft = this.level * this.pointsPerLevel;
                computeStats();
                this.hp = this.maxHp;
            } else {
                // With isEnemy set, hp is fixed at 100 and growthPool comes from level. At level
                // 10, [0] is 5 (half the level, rounded up) and [1] is 5 × pointsPerLevel. [2] and
                // [3] are [1]'s quotient and remainder by 4, and [4] is 2. [4] is level/4 but
                // never below 1, so level 3 gives 1.
                this.maxHp = 100;
                this.hp = this.maxHp;
                this.growthPool[0] = (this.level >> 1) + this.level % 2;
                this.growthPool[1] = (this.level >> 1) * this.pointsPerLevel;
                this.growthPool[2] = this.growthPool[1] >> 2;
                this.growthPool[3] = this.growthPool[1] % 4;
                if (this.level > 3) {
                    this.growthPool[4] = this.level >> 2;
                } else {
                    this.growthPool[4] = 1;
                }
            }
        }

        public Fighter(int hp, int experience, int pointsLeft, int hpUpgrades, int bonus0, int bonus1, int bonus2,
                int bonus3, int hitChance, int pointsPerLevel, int level, int rank, int kind, int skill0,
                int skill1, int skill2, int effectValue, boolean effectActive, boolean leveledUp,
                String label, int difficultyLevel) {
            this.difficultyLevel = difficultyLevel;
            this.hp = hp;
            if (this.hp < 0) {
                this.alive = false;
            }
            this.experience = experience;
            this.pointsLeft = pointsLeft;
            this.hpUpgrades = hpUpgrades;
            this.baseStats[0] = bonus0;
            this.baseStats[1] = bonus1;
            this.baseStats[2] = bonus2;
            this.baseStats[3] = bonus3;
            this.morale = hitChance;
            this.pointsPerLevel = pointsPerLevel;
            this.level = level;
            this.rank = rank;
            this.kind = kind;
            this.skillIds[0] = skill0;
            this.skillIds[1] = skill1;
            this.skillIds[2] = skill2;
            this.effectTimers[11] = effectValue;
            this.effectActive[11] = effectActive;
            this.leveledUp = leveledUp;
            // Slots with a value of 0 or less stay without a SkillTooltip.
            for (int idx = 0; idx < this.skillIds.length; idx++) {
                if (this.skillIds[idx] > 0) {
                    setSkill(idx, this.skillIds[idx]);
                }
            }
            this.name = label;
            updateCategory();
            computeStats();
        }

        public void updateCategory() {
            if (this.kind == 0) {
                categoryIndex = 0;
            } else if (this.kind <= 8 && this.kind >= 1) {
                // Kinds 1 to 8 pair up: 1 and 2 give 1, 3 and 4 give 2, 5 and 6 give 3, 7 and 8
                // give 4. Kinds 9 to 11 and 14 give 5, and every other kind except 0 gives 6.
                // categoryIndex thus stays within the seven category names.
                categoryIndex = (this.kind % 2 == 1) ? (1 + this.kind) / 2 : this.kind / 2;
            } else if ((this.kind >= 9 && this.kind <= 11) || (this.kind == 14)) {
                categoryIndex = 5;
            } else {
                categoryIndex = 6;
            }
            this.expNeeded = 10 + 5 * this.level * this.level;
        }

        public void resetBattleState() {
            for (int i = 0; i < this.effectStartTurns.length; i++) {
                this.effectStartTurns[i] = 0;
            }
            this.sleepRollTurn = 0;
            this.dodgeRoll = 0;
            if (this.hp > 0) {
                this.alive = true;
            } else {
                this.alive = false;
            }
            this.popupText = null;
            this.actionLabel = null;
            this.hitLands = false;
        }

        public void releaseResources() {
            this.popupText = null;
            this.actionLabel = null;
            this.name = null;
            for (int i = 0; i < this.categories.length; i++) {
                this.categories[i] = null;
            }
            for (int i = 0; i < this.statNames.length; i++) {
                this.statNames[i] = null;
            }
            for (int i = 0; i < this.skills.length; i++) {
                if (this.skills[i] != null) {
                    this.skills[i].clearText();
                    this.skills[i] = null;
                }
            }
        }

        /**
         * A value of 0 or less records the value but keeps whatever SkillTooltip the slot already holds.
         */
        public void setSkill(int idx, int value) {
            this.skillIds[idx] = value;
            if (value > 0) {
                this.skills[idx] = new SkillTooltip(value);
            }
        }

        public void levelUp() {
            // Level caps at 99. Each level adds 5 max hp, refills hp and resets experience, and level
            // 10 needs 510. Fighters whose difficultyLevel is at least difficulty also gain difficulty extra
            // pointsLeft.
            if (this.level < 99) {
                this.level++;
                this.expNeeded = 10 + 5 * this.level * this.level;
                this.maxHp += 5;
                this.hp = this.maxHp;
                this.experience = 0;
                if (this.difficultyLevel >= difficulty) {
                    this.pointsLeft += this.pointsPerLevel + difficulty;
                } else {
                    this.pointsLeft += this.pointsPerLevel;
                }
            }
        }
        int hitRate;
        int screenY;
        int colorCode;
        int screenX, centerX, centerY;
        int savedY, bobTicks;
        int drawX;
        int cooldown;
        int savedX;
        boolean statsSettled;
        int actionWait, healStep, hpUpgrades;
        int
                attackBoost, defenseBoost, pendingDamage;

    int attackMin,attackMax;

        public int computeDamage(int category, int tierLevel, int targetLevel, boolean magic)
        {
            int damage = 0;
            if (category == 0 || category == 1 || category == 5)
            {
                // Skills 0, 1, 3 and 5 use the same formula. targetLevel is taken from level, so a
                // targetLevel above level gives negative damage. For example, bonus 7, level 5 and targetLevel 2
                // give 2*7*3/10 = 4. A category outside 0 to 6 returns 0.
                damage = (2 * baseStats[0] * ((this.level) - targetLevel)) / 10;
            }
            else if (category == 2 || category == 6)
            {
                damage = (2 * ((this.level) - targetLevel) * ((5 * this.baseStats[0] / 10) + (4 * this.baseStats[1] / 10))) / 10;
            }
            else if (category == 3)
            {
                damage = (2 * this.baseStats[0] * ((this.level) - targetLevel)) / 10;
            }
            else if (category == 4)
            {
                // Skill 4 mixes baseStats[0] and [2]. Tier 3 and magic raise the weights, and
                // every step truncates.
                if (tierLevel == 3)
                {
                    if (!magic)
                    {
                        damage = ((2 * ((this.level) - targetLevel) * ((5 * this.baseStats[0] / 10) + (4 * this.baseStats[2] / 10))) / 10);
                    }
                    else
                    {
                        damage = ((2 * ((this.level) - targetLevel) * ((8 * this.baseStats[0] / 10) + (6 * this.baseStats[2] / 10))) / 10);
                    }
                }
                else
                {
                    if (!magic)
                    {
                        damage = ((2 * ((this.level) - targetLevel) * ((3 * this.baseStats[0] / 10) + (2 * this.baseStats[2] / 10))) / 10);
                    }
                    else
                    {
                        damage = ((2 * ((this.level) - targetLevel) * ((8 * this.baseStats[0] / 10) + (4 * this.baseStats[2] / 10))) / 10);
                    }
                }
            }
            return damage;

        }

        /**
         * A categoryIndex outside 0 to 6 leaves every stat unchanged.
         */
        public void computeStats()
        {
            if (this.categoryIndex == 0)
            {
                // maxHp grows by 5 per level and 5 per hpUpgrades. For example, all bonuses 5, hpUpgrades 0
                // and level 1 give 4*5 + 5 = 25.
                this.maxHp = 4 * this.baseStats[3] + hpUpgrades * 5 + 5 * this.level;
                this.attack = 5 + 4 * this.baseStats[0] / 10;
                this.defense = 5 + 8 * this.baseStats[0] / 10;
                // Dividing by baseStats[0] before the *10 truncates the result to a multiple of
                // 10, and baseStats[0] must not be 0. With all bonuses 5 at level 1 this gives
                // 14*5*1/5*10 = 140.
                this.hitRate = 14 * this.baseStats[1] * this.level / this.baseStats[0] * 10;
                this.critRate = 2 * this.level * this.baseStats[2] * 5 / 10;
            }
            else if (this.categoryIndex == 1)
            {

                if (this.rank == 3)
                {
                    this.maxHp = 5 * this.baseStats[3] + hpUpgrades * 5 + 5 * this.level;
                    this.attack = 5 + 10 * this.baseStats[0] / 10;
                    this.defense = 5 + 12 * this.baseStats[0] / 10;
                    this.hitRate = 16 * this.baseStats[1] * this.level / this.baseStats[0] * 10;
                    this.critRate = 45 * this.level * this.baseStats[2] * 5 / 100;
                }
                else
                {
                    this.maxHp = 5 * this.baseStats[3] + hpUpgrades * 5 + 5 * this.level;
                    this.attack = 5 + 6 * this.baseStats[0] / 10;
                    this.defense = 5 + 8 * this.baseStats[0] / 10;
                    this.hitRate = 15 * this.baseStats[1] * this.level / this.baseStats[0] * 10;
                    this.critRate = 3 * this.level * this.baseStats[2] * 5 / 10;

                }

            }
            else if (this.categoryIndex == 2)
            {
                if (this.rank == 3)
                {
                    this.maxHp = 5 * this.baseStats[3] + hpUpgrades * 5 + 5 * this.level;
                    this.attack = 5 + 9 * (5 * this.baseStats[0] / 10 + 4 * this.baseStats[1] / 10) / 10;
                    this.defense = 5 + 12 * (5 * this.baseStats[0] / 10 + 4 * this.baseStats[1] / 10) / 10;
                    this.hitRate = 18 * this.baseStats[1] * this.level / this.baseStats[0] * 10;

                    this.critRate = 75 * this.level * this.baseStats[2] * 5 / 100;
                }
                else
                {
                    this.maxHp = 4 * this.baseStats[3] + hpUpgrades * 5 + 5 * this.level;
                    this.attack = 5 + 6 * (5 * this.baseStats[0] / 10 + 4 * this.baseStats[1] / 10) / 10;
                    this.defense = 5 + 8 * (5 * this.baseStats[0] / 10 + 4 * this.baseStats[1] / 10) / 10;
                    this.hitRate = 16 * this.baseStats[1] * this.level / this.baseStats[0] * 10;
                    this.critRate = 5 * this.level * this.baseStats[2] * 5 / 10;
                }

            }
            else if (this.categoryIndex == 3)
            {
                if (this.rank == 3)
                {
                    this.maxHp = 5 * this.baseStats[3] + hpUpgrades * 5 + 5 * this.level;
                    // baseStats[3] / baseStats[0] is integer division, so equal bonuses add
                    // exactly 8 here, and baseStats[0] must be nonzero.
                    this.attack = 6 * this.baseStats[0] / 10 + 8 * (this.baseStats[3] / this.baseStats[0]);
                    this.defense = 8 * this.baseStats[0] / 10 + 10 * (this.baseStats[3] / this.baseStats[0]);
                    this.hitRate = 16 * this.baseStats[1] * this.level / this.baseStats[0] * 10;
                    this.critRate = 120 * this.level * this.baseStats[2] * 5 / 100;
                }
                else
                {
                    this.maxHp = 4 * this.baseStats[3] + hpUpgrades * 5 + 5 * this.level;
                    this.attack = 5 * this.baseStats[0] / 10 + 8 * (this.baseStats[3] / this.baseStats[0]);
                    this.defense = 5 * this.baseStats[0] / 10 + 10 * (this.baseStats[3] / this.baseStats[0]);
                    this.hitRate = 15 * this.baseStats[1] * this.level / this.baseStats[0] * 10;
                    this.critRate = 8 * this.level * this.baseStats[2] * 5 / 10;

                }
            }
            else if (this.categoryIndex == 4)
            {
                if (this.rank == 3)
                {
                    this.maxHp = 5 * this.baseStats[3] + hpUpgrades * 5 + 5 * this.level;
                    this.attack = 5 + 6 * (5 * baseStats[0] / 10 + 4 * baseStats[2] / 10) / 10;
                    this.defense = 5 + 10 * (8 * this.baseStats[0] / 10 + 6 * this.baseStats[2] / 10) / 10;
                    this.hitRate = 14 * this.baseStats[1] * this.level / this.baseStats[0] * 10;
                    this.critRate = 150 * this.level * this.baseStats[2] * 5 / 100;
                }
                else
                {
                    this.maxHp = 3 * this.baseStats[3] + hpUpgrades * 5 + 5 * this.level;
                    this.attack = 5 + 6 * (3 * this.baseStats[0] / 10 + 2 * this.baseStats[2] / 10) / 10;
                    this.defense = 5 + 8 * (8 * this.baseStats[0] / 10 + 4 * this.baseStats[2] / 10) / 10;
                    this.hitRate = 13 * this.baseStats[1] * this.level / this.baseStats[0] * 10;
                    this.critRate = 10 * this.level * this.baseStats[2] * 5 / 10;
                }
            }
            else if (this.categoryIndex == 5)
            {
                this.maxHp = 5 * this.baseStats[3] + hpUpgrades * 5+ 5 * this.level;
                this.attack = 5 + 12 * this.baseStats[0] / 10;
                this.defense = 5 + 15 * this.baseStats[0] / 10;
                this.hitRate = 18 * this.baseStats[1] * this.level / this.baseStats[0] * 10;
                this.critRate = 20 * this.level * this.baseStats[2] * 5 / 100;

            }
            else if (this.categoryIndex == 6)
            {
                this.maxHp = 8 * this.baseStats[3] + hpUpgrades * 5+ 5 * this.level;
                this.attack = 5 + 15 * (5 * this.baseStats[0] / 10 + 4 * this.baseStats[1] / 10) / 10;
                this.defense = 5 + 20 * (5 * this.baseStats[0] / 10 + 4 * this.baseStats[1] / 10) / 10;
                this.hitRate = 21 * this.baseStats[1] * this.level / this.baseStats[0] * 10;

                this.critRate = 30 * this.level * this.baseStats[2] * 5 / 100;

            }
        }

        public void resetStats()
        {
            if (this.categoryIndex == 0)
            {

                for (int i = 0; i < this.baseStats.length; i++)
                {
                    // rank << 1 is rank*2, so rank 3 starts every bonus at 11. A categoryIndex outside 0
                    // to 6 leaves the bonuses as they were.
                    this.baseStats[i] = 5 + (rank << 1);
                }
                this.pointsPerLevel = 4 + this.rank;
            }
            else if (this.categoryIndex == 1)
            {
                this.baseStats[0] = 7 + (rank << 1);
                this.baseStats[1] = 5 + (rank << 1);
                this.baseStats[2] = 3 + (rank << 1);
                this.baseStats[3] = 5 + (rank << 1);
                this.pointsPerLevel = 4 + this.rank;

            }
            else if (this.categoryIndex == 2)
            {
                this.baseStats[0] = 5 + (rank << 1);
                this.baseStats[1] = 8 + (rank << 1);
                this.baseStats[2] = 2 + (rank << 1);
                this.baseStats[3] = 5 + (rank << 1);
                this.pointsPerLevel = 4 + this.rank;
            }
            else if (this.categoryIndex == 3)
            {
                this.baseStats[0] = 5 + (rank << 1);
                this.baseStats[1] = 7 + (rank << 1);
                this.baseStats[2] = 3 + (rank << 1);
                this.baseStats[3] = 5 + (rank << 1);
                this.pointsPerLevel = 4 + this.rank;
            }
            else if (this.categoryIndex == 4)
            {
                for (int i = 0; i < this.baseStats.length; i++)
                {
                    this.baseStats[i] = 5 + (rank << 1);
                }
                this.pointsPerLevel = 4 + this.rank;
            }
            else if (this.categoryIndex == 5)
            {
                for (int i = 0; i < this.baseStats.length; i++)
                {
                    baseStats[i] = 6 + rank*3;
                }
                this.pointsPerLevel = 7;
            }
            else if (this.categoryIndex == 6)
            {
                for (int i = 0; i < this.baseStats.length; i++)
                {
                    baseStats[i] = 8 + (rank << 2);
                }
                this.pointsPerLevel = 8;
            }
        }

        /**
         * Each call runs only the first stage that has work, in this order: spread pointsLeft, spread
         * the growthPool[1] pool, turn growthPool[0] into pointsLeft, and finally recompute
         * stats and refill hp. Repeated calls are needed to finish a level-up.
         */
        public void applyPending()
        {
            if (this.pointsLeft > 0)
            {
                for (int i = 0; i < this.baseStats.length; i++)
                {
                    // Each stat gets a share only when randomUpTo(100) is below 25, and the share
                    // is at most growthPool[4]. Whatever is left of pointsLeft stays for the next
                    // call.
                    if (randomUpTo(100) < 25)
                    {
                        if (this.pointsLeft <= this.growthPool[4])
                        {
                            this.baseStats[i] += this.pointsLeft;
                            this.pointsLeft = 0;
                            return;
                        }
                        else
                        {
                            this.baseStats[i] += this.growthPool[4];
                            this.pointsLeft -= this.growthPool[4];
                        }
                    }
                }
                return;
            }
            if (this.growthPool[1] > 0)
            {
                for (int i = 0; i < this.baseStats.length; i++)
                {
                    // Each stat takes at most growthPool[2] from the pool. For example, a pool
                    // of 7 with a cap of 3 gives 3, 3 and then 1, and the pool ends at 0. A cap of
                    // 0 never drains the pool.
                    if (this.growthPool[1] <= this.growthPool[2])
                    {
                        this.baseStats[i] += this.growthPool[1];
                        this.growthPool[1] = 0;
                        return;
                    }
                    else
                    {
                        this.baseStats[i] += this.growthPool[2];
                        this.growthPool[1] -= this.growthPool[2];
                    }
                }
                return;
            }
            if (this.growthPool[0] > 0)
            {
                // Pending levels become experience points. For example, 2 levels with pointsPerLevel
                // 4 give pointsLeft 8.
                pointsLeft = this.growthPool[0] * this.pointsPerLevel;
                this.growthPool[0] = 0;
            }
            else
            {
                this.computeStats();
                this.hp = this.maxHp;
                statsSettled = true;
            }
        }

        public void resetTurn()
        {
            if (effectActive[9] || effectActive[11])
            {
                colorCode = 0xABABAB;
            }
            else
            {
                colorCode = 0xC0C882;
            }
            // The colour and the saved position are restored on this fighter, but the turn fields
            // below are reset on whichever fighter's turn it is. Even turns pick party[cursors[0]]
            // and odd turns pick enemies[actingEnemy], so the fighter reset may not be this one.
            drawX = savedX;
            screenY = savedY;
            if (turn % 2 == 0)
            {
                party[cursors[0]].busy = false;
                party[cursors[0]].screenY = screenHeight - 48;
                party[cursors[0]].centerY = party[cursors[0]].screenY;
                party[cursors[0]].bobDirection = false;
                party[cursors[0]].bobTicks = 0;
                party[cursors[0]].actionWait = 1;
            }
            else
            {
                enemies[actingEnemy].busy = false;
                enemies[actingEnemy].screenY = 17;
                enemies[actingEnemy].centerY = enemies[actingEnemy].screenY;
                enemies[actingEnemy].bobDirection = false;
                enemies[actingEnemy].bobTicks = 0;
                enemies[actingEnemy].actionWait = 1;
            }

        }

        public boolean isIdle()
        {
            return !effectActive[0]
                    && !effectActive[1]
                    && !effectActive[2]
                    && !effectActive[3]
                    && !effectActive[4]
                    && !effectActive[5]
                    && !effectActive[6]
                    && !effectActive[7]
                    && !effectActive[8]
                    && !effectActive[9]
                    && !effectActive[10]
                    && !effectActive[11]
                    && !effectActive[12]
                    && !effectActive[13];
        }

        //状态闪烁动画，结束后保持到持续回合数用完
        public void updateSlot(int slot, int color, int duration)
        {
            // The timer steps by 2 from 0 to 30, giving 16 flashing frames. It then sits at 32,
            // above 30, so later calls only check whether duration turns have passed since
            // effectStartTurns[slot].
            if (effectTimers[slot] <= 30)
            {
                if (effectTimers[slot] % 4 == 2)
                {
                    colorCode = 0xC0C882;
                }
                else
                {
                    colorCode = color;
                }
                if (effectTimers[slot] == 30)
                {
                    // statusHitChance here is the GameScreen field, which acts as the hit chance out of
                    // 100. A roll above it ends the status at once as a miss; otherwise the status
                    // stays until its duration runs out.
                    if (this.dodgeRoll > statusHitChance)
                    {
                        effectActive[slot] = false;
                        effectTimers[slot] = 0;
                    }
                    if (!effectActive[9])
                    {
                        this.colorCode = 0xC0C882;
                    }
                    resetTurn();
                }
                else if (effectTimers[slot] == 0)
                {
                    this.dodgeRoll = randomUpTo(100);
                    if (this.dodgeRoll > statusHitChance)
                    {
                        this.popupText = "Miss";
                    }
                    else
                    {
                        this.popupText = "";
                    }
                    this.savedX = this.drawX;
                    this.savedY = this.screenY;
                }
                effectTimers[slot] += (2);
            }
            else if (turn - effectStartTurns[slot] >= duration)
            {
                effectTimers[slot] = 0;
                effectActive[slot] = false;
                if (this.isIdle())
                {
                    animating = false;
                }
            }
        }

        public void updateFrame()
        {
            try
            {
                int offset;
                if (effectActive[0])
                {//受击：抖动后扣血

                    if (effectTimers[0] == 20)
                    {

                        if (this.hitLands)
                        {
                            this.hp = this.hp - pendingDamage > 0 ? this.hp - pendingDamage : 0;
                        }

                        effectActive[0] = false;
                        if (this.effectActive[8])
                        {
                            this.effectActive[8] = false;
                        }
                        if (this.isIdle())
                        {
                            animating = false;
                        }
                        effectTimers[0] = 0;

                        if (!this.effectActive[2] && !this.effectActive[8])
                        {
                            this.alive = true;
                        }
                    }
                    else if (effectTimers[0] == 0)
                    {
                        this.popupText = "";
                        if (this.hitLands)
                        {
                            // While slot 1 is active the pendingDamage is zeroed before it is shown.
                            // The zero also stays in pendingDamage, so the later hp step takes
                            // nothing.
                            if (effectActive[1])
                            {
                                pendingDamage = 0;
                            }
                            popupText = formatInt(pendingDamage);
                        }
                        else
                        {
                            popupText = "Miss";
                        }
                        this.alive = false;
                        
                        savedX = drawX;
                        savedY = screenY;
                        effectTimers[0] += 2;
                    }
                    else if (effectTimers[0] == 14)
                    {
                        
                        this.resetTurn();
                        effectTimers[0] += 2;
                    }
                    else
                    {
                        
                        effectTimers[0] += 2;
                        if (effectTimers[0] < 14)
                        {
                            drawX += (random.nextInt() % 2);
                            screenY += (random.nextInt() % 2);
                            if (effectTimers[0] % 4 == 2)
                            {
                                colorCode = 0xFD4D4D;
                            }
                            else
                            {
                                colorCode = 0xC88282;
                            }
                        }
                    }
                }
                if (effectActive[1])
                {
                    this.updateSlot(1, 0x02DAD8, 4);
                }
                if (effectActive[2])
                {
                    this.updateSlot(2, 0xAF9C18, 6);
                }
                if (effectActive[3])
                {
                    if (effectTimers[3] > 30)
                    {
                        if (turn - effectStartTurns[3] >= 8)
                        {
                            this.attack -= attackBoost;
                            this.defense -= defenseBoost;
                        }
                    }
                    this.updateSlot(3, 0xFFC032, 8);
                }
                if (effectActive[5] || effectActive[12])
                {//回血
                    
                    // The timer cycles 0, 12, 24, 36, 48 and then wraps to 0. healStep goes up once
                    // per wrap, so the heal lands when healStep reaches 5.
                    effectTimers[5] = effectTimers[5] + 12 <= 48 ? effectTimers[5] + 12 : 0;
                    if (healStep == 0)
                    {
                        savedX = drawX;
                        savedY = screenY;
                        popupText = "";
                        if (effectActive[5])
                        {
                            // The heal is 20% of maxHp, so maxHp 50 shows 10. The same amount is
                            // added at healStep 5, capped at maxHp.
                            popupText = formatInt(this.maxHp * 20 / 100);
                        }
                        else
                        {
                            // When healParams[0] is 0, a roll of 50 or more restores full hp
                            // and revives the fighter, and anything lower heals nothing. Otherwise
                            // healParams[0] is a fixed heal amount. healParams needs at
                            // least 2 elements here.
                            if (healParams[0] == 0)
                            {
                                healParams[1] = randomUpTo(100);
                                if (healParams[1] < 50)
                                {
                                    popupText = formatInt(0);
                                }
                                else
                                {
                                    popupText = formatInt(this.maxHp);
                                }
                            }
                            else
                            {
                                popupText = formatInt(healParams[0]);
                            }
                        }

                    }
                    else if (healStep == 5)
                    {
                        if (effectActive[5])
                        {
                            this.hp = this.hp + this.maxHp * 20 / 100 <= this.maxHp ? this.hp + this.maxHp * 20 / 100 : this.maxHp;
                            effectActive[5] = false;
                        }
                        else
                        {
                            if (healParams[0] == 0)
                            {
                                if (healParams[1] >= 50)
                                {
                                    this.hp = this.maxHp;
                                    this.alive = true;
                                    
                                    this.effectActive[11] = false;
                                    this.effectTimers[11] = 0;
                                    if (this.isIdle())
                                    {
                                        animating = false;
                                    }
                                }
                            }
                            else
                            {
                                this.hp = this.hp + healParams[0] <= this.maxHp ? this.hp + healParams[0] : this.maxHp;
                            }
                            effectActive[12] = false;
                        }
                        healStep = 0;
                        if (this.isIdle())
                        {
                            animating = false;
                        }
                        // Restarting at 1 keeps the timer off 0 on this frame, so healStep is not
                        // counted up straight after being reset. The cycle from 1 is 13, 25, 37,
                        // then 0.
                        effectTimers[5] = 1;
                        resetTurn();
                    }
                    if (effectTimers[5] == 0)
                    {
                        healStep++;
                    }
                }
                if (effectActive[6])
                {
                    this.updateSlot(6, 0x02DAD8, 6);
                }
                if (effectActive[7])
                {//每隔一回合扣血
                    this.updateSlot(7, 0xFD4D4D, 6);
                    if (effectTimers[7] > 30)
                    {
                        // Poison deals damage only within the 6-turn duration, on every odd
                        // elapsed turn. The check against lastPoisonTurn stops it from hitting more
                        // than once in the same turn.
                        if ((turn - effectStartTurns[7] < 6))
                        {
                            if ((turn - effectStartTurns[7]) % 2 == 1 && turn != lastPoisonTurn)
                            {
                                lastPoisonTurn = turn;
                                hp -= ((randomUpTo(attackMax - attackMin)) + attackMin) / 2;

                            }
                            effectTimers[7]++;
                        }
                    }
                }
                if (effectActive[4])
                {
                    if (effectTimers[4] == 0)
                    {
                        dodgeRoll = randomUpTo(100);
                        if (dodgeRoll > statusHitChance)
                        {
                            popupText = "Miss";
                        }
                        else
                        {
                            popupText = "";
                        }
                        savedX = drawX;
                        savedY = screenY;
                        effectTimers[4]++;

                    }
                    else if (effectTimers[4] == 16)
                    {
                        // A roll equal to statusHitChance shows no "Miss" but does not trigger the reaction
                        // either. The chance is 28 - 8*rank percent, which is 28 at rank 0 and 4
                        // at rank 3, and only sprites below index 12 react.
                        if (dodgeRoll < statusHitChance)
                        {
                            if (randomUpTo(100) < (28 - (rank << 3)))
                            {
                                if (kind < 12)
                                {
                                    fleeOrSurrender();
                                }
                            }
                        }
                        effectTimers[4] = 0;
                        effectActive[4] = false;
                        if (this.isIdle())
                        {
                            animating = false;
                        }

                        if (!this.effectActive[2])
                        {
                            this.alive = true;
                        }
                        resetTurn();
                    }
                    else
                    {
                        offset = effectTimers[4] % 2 == 0 ? -2 : 2;
                        screenY += offset;
                        effectTimers[4]++;
                    }
                }
                if (effectActive[8])
                {
                    this.updateSlot(8, 0xAF9C18, 6);
                    if (effectTimers[8] > 30)
                    {
                        if ((turn - effectStartTurns[8] < 6))
                        {
                            // sleepRollTurn limits this to one roll per odd turn while slot 8 is
                            // active. The chance is 30 - 6*rank percent.
                            if (turn > sleepRollTurn)
                            {
                                if (turn % 2 == 1)
                                {
                                    sleepRollTurn = turn;
                                    if (randomUpTo(100) < (30 - (rank * 6)) && kind < 12)
                                    {
                                        fleeOrSurrender();
                                    }
                                    else if (enemyAction == 5)
                                    {
                                        turn++;
                                        phase = 0;
                                    }
                                }

                            }
                            effectTimers[8]++;
                        }
                    }
                }
                if (effectActive[10])
                {//逃跑：向上移出屏幕
                    if (effectTimers[10] == 0)
                    {
                        busy = true;
                        for (int i = 0; i < 9; i++)
                        {
                            effectActive[i] = false;
                        }
                        alive = true;
                        
                        bobTicks = 0;
                        bobDirection = false;
                    }
                    effectTimers[10]++;
                    screenY -= 6;
                    this.centerY = screenY;
                    if ((this.centerY + 45) < 0)
                    {
                        this.hp = 0;
                    }

                }
                /*************************投降 ******************************/
                if (effectActive[9])
                {
                    if (effectTimers[9] == 0)
                    {
                        for (int i = 0; i < 9; i++)
                        {
                            effectActive[i] = false;
                        }
                        alive = true;
                       
                        colorCode = 0xABABAB;
                    }
                    if (effectTimers[9] < 11)
                    {
                        effectTimers[9]++;
                    }
                }

                if (effectActive[11])
                {
                    if (effectTimers[11] == 0)
                    {
                        for (int i = 0; i < 9; i++)
                        {
                            effectActive[i] = false;
                        }
                        for (int i = 0; i < party.length - 1; i++)
                        {
                            if (party[i] != null)
                            {
                                party[i].effectActive[6] = false;
                                party[i].effectTimers[6] = 0;
                            }
                        }
                        if (this.isIdle())
                        {
                            animating = false;
                        }
                        alive = false;
                        colorCode = 0xABABAB;
                        effectTimers[11]++;


                    }
                }

                if (effectActive[13] && phase != 3)
                {
                    if (effectTimers[13] == 0)
                    {
                        
                        savedX = drawX;
                        savedY = screenY;

                    }
                    else if (effectTimers[13] == 10)
                    {
                        phase = 3;

                    }
                    else if (effectTimers[13] == 15)
                    {
                        effectActive[13] = false;
                        if (this.isIdle())
                        {
                            animating = false;
                        }
                        effectTimers[13] = 0;
                        resetTurn();

                    }
                    effectTimers[13]++;
                }

                
                if (effectActive[14])
                {
                    if (effectTimers[14] == 0)
                    {
                        for (int i = 0; i < enemies.length ; i++)
                        {
                            if (enemies[i] != null)
                            {
                                enemies[i].effectActive[6] = false;
                                enemies[i].effectTimers[6] = 0;
                            }
                        }
                    }
                    

                    effectTimers[14]++;

                }

                if (effectActive[15])
                {//向下移出屏幕
                    if (effectTimers[15] == 0)
                    {
                        busy = true;
                        for (int i = 0; i < 9; i++)
                        {
                            effectActive[i] = false;
                        }
                        alive = true;
                        
                        bobTicks = 0;
                        bobDirection = false;
                    }
                    effectTimers[15]++;
                    screenY += 3;
                    this.centerY = screenY;;
                    if (this.centerY > screenHeight)
                    {
                        for (int i = 0; i < party.length - 1; i++)
                        {
                            if (party[i] != null)
                            {
                                party[i].effectActive[6] = false;
                                party[i].effectTimers[6] = 0;
                                if (this.isIdle())
                                {
                                    animating = false;
                                }

                            }

                        }
                        this.hp = 0;

                    }

                }

                if (effectActive[16])
                {//移出屏幕后重新载入
                    if (effectTimers[16] == 0)
                    {

                        // Clears both timers and flags of slots 0 to 8, so an interrupted
                        // animation cannot resume after the reload. A 战鼓雷鸣 boost is taken off.
                        if (effectActive[3])
                        {
                            this.attack -= attackBoost;
                            this.defense -= defenseBoost;
                        }
                        for (int i = 0; i < 9; i++)
                        {
                            effectTimers[i] = 0;
                            effectActive[i] = false;
                        }
                    }
                    effectTimers[16]++;
                    screenY += 3;
                    this.centerY = screenY;;
                    if (this.centerY > screenHeight)
                    {
                        animating = false;
                        entryPoint = 0;
                        loadLevel(0);
                        endRound(false);
                        effectTimers[16] = 0;
                        effectActive[16] = false;
                        busy = false;
                    }


                }

            }
            catch (Exception ex)
            {
                // Any exception while stepping effects, such as a null enemies or healParams,
                // puts the position back through resetTurn instead of ending the frame loop.
                resetTurn();
            }
        }

        public  void fleeOrSurrender() {
        if (randomUpTo(1) == 1)
        {
            actionLabel = "逃跑";
            effectActive[10] = true;
           
            this.fleeCount = 0;
        }
        else
        {
            actionLabel = "投降";
           
            effectActive[9] = true;
        }
    }


        /**
         * kind 0 to 2 is tier 0, 3 to 8 is tier 1, and 9 and above is tier 2. Each tier
         * selects a sheet in monsterImgs.
         */
        public int sizeTier()
        {
            int result = 0;
            if (kind <= 2) {
                result = 0;
            } else if (kind >= 3 && kind <= 8) {
                result = 1;
            } else {
                result = 2;
            }
            return result;
        }

        /**
         * This is the first kind of the tier, used to turn kind into a column on
         * that tier's sheet.
         */
        public int tierOffset() {
            int result = 0;
            if (sizeTier() == 1) {
                result = 3;
            } else if (sizeTier() == 2) {
                result = 9;
            }
            return result;
        }

        
        public void drawFighter(Graphics graphics,int action,int drawX, int drawY)
        {
            if(monsterImgs[sizeTier()] != null)
                    {
          // Each frame is a 24x24 cell. For example, kind 5 is tier 1, column 2, so the
          // source x is 48.
          drawImageClipped(graphics, monsterImgs[sizeTier()], drawX-12, drawY, (kind-tierOffset())*24, 0, 24, 24);
        }
        if(hp<=0)
        {
           drawImageClipped(graphics, effectImg, drawX-8, drawY, 160, 0, 16, 16);
        }
         graphics.setColor(0xff0000);
            graphics.fillRect(drawX-16, drawY + 32, hp * 32 / maxHp, 3);
            graphics.setColor(0xffff00);
            graphics.fillRect(drawX-16, drawY+ 38, experience * 32 / expNeeded, 3);
            graphics.setColor(0xffffff);
            graphics.drawRect(drawX-16, drawY + 32, 32, 3);
            graphics.drawRect(drawX-16, drawY + 38, 32, 3);
            setRankColor(graphics);
            graphics.drawString(name, drawX , drawY - 13, Graphics.HCENTER | Graphics.TOP);
        }
        boolean selected;
        boolean done;
        int bonus;

        public void setRankColor(Graphics g) {
            // Rank colours take precedence over the colours chosen by kind.
            if (rank == 3) {
                g.setColor(253, 77, 79);
            } else if (rank == 2) {
                g.setColor(2, 58, 218);
            } else if (rank == 1) {
                g.setColor(100, 253, 77);
            } else if (kind != 13 && kind != 12) {
                if (kind >= 9 && kind <= 11) {
                    g.setColor(77, 253, 252);
                } else {
                    g.setColor(255, 255, 255);
                }
            } else {
                g.setColor(188, 2, 218);
            }
        }

        public void drawInfoPanel(Graphics g, int sY, boolean showLoyalty) {
            drawImageClipped(g, monsterImgs[sizeTier()], 2, 2, (kind - tierOffset()) * 24, 0, 24, 24);
            if (hp <= 0) {
                drawImageClipped(g, effectImg, 10, 2, 160, 0, 16, 16);
            }
            g.setColor(255, 255, 255);
            g.drawString(hp + "/" + maxHp, 3, 34, 0);
            g.drawString("姓名：", 55, 4, 0);
            g.drawString("系别：" + categories[categoryIndex], 55, 19, 0);
            if (showLoyalty) {
                g.drawString("忠诚：" + morale, 55, 34, 0);
            }
            setRankColor(g);
            g.drawString(name, (screenWidth >> 1) + 27, 5, 0);
        }

        public void drawBanner(Graphics g) {
            // An empty actionLabel still draws the 13 px strip. Only null skips it.
            if (actionLabel != null) {
                drawPanel(g, 0xffffff, true, 0x2dafaf, false, 0, 0, screenWidth, 13, 1, 0, 0);
                g.setColor(255, 255, 255);
                g.drawString(actionLabel, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            }
        }

        public void drawInBattle(Graphics g) {
            g.setColor(colorCode);
            g.fillRect(centerX - 15, centerY - 4, 30, 35);
            g.setColor(255, 255, 255);
            g.drawRect(centerX - 15, centerY - 4, 30, 35);
            g.setColor(255, 0, 0);
            g.fillRect(centerX - 12, centerY + 25, hp * 24 / maxHp, 3);
            g.setColor(255, 255, 255);
            g.drawRect(centerX - 12, centerY + 25, 24, 3);
            if (!effectActive[14]) {
                drawImageClipped(g, monsterImgs[sizeTier()], drawX - 12,
                        screenY + (alive ? bobOffset : 0), (kind - tierOffset()) * 24, 0, 24, 24);
            }
            if (animating) {
                if (effectActive[0]) {
                    if (effectTimers[0] < 15) {
                        for (int i = 0; i < 3; i++) {
                            drawImageClipped(g, effectImg, drawX - 12 + randomUpTo(12), screenY + randomUpTo(20),
                                    randomUpTo(1) << 4, 0, 16, 16);
                        }
                    } else {
                        g.setColor(255, 0, 0);
                        g.drawString(popupText, centerX, centerY - 17, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                if (effectActive[1]) {
                    if (effectTimers[1] <= 10) {
                        drawBanner(g);
                    } else if (effectTimers[1] >= 15 && effectTimers[1] <= 25) {
                        g.setColor(255, 0, 0);
                        g.drawString(popupText, centerX, centerY - 17, Graphics.TOP | Graphics.HCENTER);
                    }
                    drawImageClipped(g, effectImg, drawX - 8, centerY + 4, 32, 0, 16, 16);
                }
                if (effectActive[2]) {
                    if (effectTimers[2] <= 10) {
                        drawBanner(g);
                    } else if (effectTimers[2] >= 15 && effectTimers[2] <= 25) {
                        g.setColor(255, 0, 0);
                        g.drawString(popupText, centerX, centerY - 17, Graphics.TOP | Graphics.HCENTER);
                    }
                    for (int i = 0; i < 2; i++) {
                        drawImageClipped(g, effectImg, drawX - 16 + (i << 4), centerY + 4, 48, 0, 16, 16);
                    }
                }
                if (effectActive[3]) {
                    if (effectTimers[3] <= 10) {
                        drawBanner(g);
                    }
                    drawImageClipped(g, effectImg, drawX - 8, centerY + 4, 64, 0, 16, 16);
                }
                if (effectActive[4]) {
                    if (effectTimers[4] <= 10) {
                        drawBanner(g);
                    }
                    drawImageClipped(g, effectImg, drawX - 8, centerY - 4, 80, 0, 16, 16);
                    drawImageClipped(g, effectImg, drawX - 8, centerY + 16, 80, 0, 16, 16);
                }
                if (effectActive[5] || effectActive[12]) {
                    // healStep, not effectTimers[5], decides when the banner and the heal text
                    // show. Step 3 shows neither.
                    if (healStep <= 2) {
                        drawBanner(g);
                    } else if (healStep > 3) {
                        g.setColor(0x1eda02);
                        g.drawString(popupText, centerX, centerY - 17, Graphics.TOP | Graphics.HCENTER);
                    }
                    // the icon rises in and then shrinks away as the timer runs
                    drawImageClipped(g, effectImg, drawX - 8,
                            centerY + 32 - (effectTimers[5] <= 32 ? effectTimers[5] : 32), 96,
                            effectTimers[5] <= 32 ? 0 : effectTimers[5] - 32, 16,
                            effectTimers[5] <= 32 ? effectTimers[5] <= 16 ? effectTimers[5] : 16 : 48 - effectTimers[5]);
                }
                if (effectActive[6]) {
                    if (effectTimers[6] <= 5) {
                        drawBanner(g);
                    }
                    for (int i = 0; i < 2; i++) {
                        drawImageClipped(g, effectImg, drawX - 16 + (i << 4), centerY + 4, 112, 0, 16, 16);
                    }
                }
                if (effectActive[8]) {
                    if (effectTimers[8] <= 10) {
                        drawBanner(g);
                    } else if (effectTimers[8] >= 11 && effectTimers[8] <= 16) {
                        g.setColor(255, 0, 0);
                        g.drawString(popupText, centerX, centerY - 17, Graphics.TOP | Graphics.HCENTER);
                    }
                    drawImageClipped(g, effectImg, drawX, centerY - 3 + (effectTimers[8] % 2 == 1 ? 2 : 0),
                            144, 0, 16, 16);
                }
                if (effectActive[7]) {
                    if (effectTimers[7] <= 10) {
                        drawBanner(g);
                    } else if (effectTimers[7] >= 15 && effectTimers[7] <= 25) {
                        g.setColor(255, 0, 0);
                        g.drawString(popupText, centerX, centerY - 17, Graphics.TOP | Graphics.HCENTER);
                    }
                    drawImageClipped(g, effectImg, drawX - 8, centerY - 4 + (effectTimers[7] % 2 == 1 ? 2 : 0),
                            128, 0, 16, 16);
                }
                if (effectActive[10] || effectActive[15]) {
                    if (effectTimers[10] <= 5 || effectTimers[15] <= 5) {
                        drawBanner(g);
                    }
                }
                if (effectActive[11]) {
                    drawImageClipped(g, effectImg, drawX - 8, centerY, 160, 0, 16, 16);
                }
                if (effectActive[13] || effectActive[9] || effectActive[15] || effectActive[16]) {
                    if (effectTimers[13] <= 10 && effectTimers[9] <= 10
                            && effectTimers[15] <= 10 && effectTimers[16] <= 10) {
                        drawBanner(g);
                    }
                }
                if (effectActive[14]) {
                    drawImageClipped(g, monsterImgs[sizeTier()], drawX - 12 - effectTimers[14], screenY,
                            (kind - tierOffset()) * 24, 0, 24, 6);
                    drawImageClipped(g, monsterImgs[sizeTier()], drawX - 12 + effectTimers[14], screenY + 12,
                            (kind - tierOffset()) * 24, 12, 24, 6);
                }
            }
            // idle bobbing, or a fast shake while busy is set
            if (!busy) {
                bobTicks++;
                if (bobTicks % 3 == 0) {
                    bobDirection = !bobDirection;
                    if (bobDirection) {
                        bobOffset++;
                    } else {
                        bobOffset--;
                    }
                }
            } else {
                bobDirection = !bobDirection;
                if (bobDirection) {
                    bobOffset = 5;
                } else {
                    bobOffset = 0;
                }
            }
        }

        public class SkillTooltip {
            int skillId;
            String[] textLines = new String[2];

            public SkillTooltip(int skillId) {
                setSkillText(skillId);
            }

            public void clearText() {
                textLines[0] = null;
                textLines[1] = null;
            }

            public void setSkillText(int skillId) {
                this.skillId = skillId;
                switch (this.skillId) {
                    case 1:
                        textLines[0] = "攻击";
                        textLines[1] = "";
                        break;
                    case 2:
                        textLines[0] = "吸收之盾";
                        textLines[1] = "防御攻击。";
                        break;
                    case 3:
                        textLines[0] = "束缚锁链";
                        textLines[1] = "不能行动。";
                        break;
                    case 4:
                        textLines[0] = "战鼓雷鸣";
                        textLines[1] = "提高攻击力。";
                        break;
                    case 5:
                        textLines[0] = "战争呼叫";
                        textLines[1] = "敌逃跑或投降。";
                        break;
                    case 6:
                        textLines[0] = "大地源泉";
                        textLines[1] = "回复体力。";
                        break;
                    case 7:
                        textLines[0] = "生命束缚";
                        textLines[1] = "平分伤害。";
                        break;
                    case 8:
                        textLines[0] = "诅咒";
                        textLines[1] = "持续减血。";
                        break;
                    case 9:
                        textLines[0] = "催眠";
                        textLines[1] = "睡眠状态。";
                        break;
                    default:
                        break;
                }
            }

            public void drawTooltip(Graphics g, int x, int y, int anchor, boolean showDetails) {
                if (textLines[0] != null) {
                    g.setColor(255, 255, 255);
                    if (!showDetails) {
                        g.drawString(textLines[0], x, y, anchor);
                    } else {
                        drawWrappedText(g, textLines[1], 3, screenHeight - 35, 15, 0, screenWidth);
                        if (skillId == 1) {
                            g.drawString(statNames[1] + "　" + attack + "～" + defense, x, y, anchor);
                            g.drawString(statNames[2] + "　" + (hitRate / level < 100 ? hitRate / level : 100) + "％", x, y + 15, anchor);
                            g.drawString(statNames[3] + "　" + critRate / level + "‰", x, y + 30, anchor);
                        } else if (skillId == 8) {
                            g.drawString(statNames[1] + "　" + (attack / 2) + "～" + (defense / 2), x, y + 15, anchor);
                        }
                    }
                }
            }
        }
    }
    int coins3;
    int[] slotData;
    int score;
    int finalReward;
}
