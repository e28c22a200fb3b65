import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {

	// 地图上的物体：位置、种类与高度层
	public class TileFloor {
		int kind;
		int x;
		int y;
		int bottom;

		public TileFloor(int kind, int x, int y, int bottom) {
			this.kind = kind;
			this.x = x;
			this.y = y;
			this.bottom = bottom;
		}
	}

	String currentText;
	Image bufferImg;
	int storyTarget;
	int storyStep;
	int coins;
	boolean[] stageCleared = new boolean[7];
	int menuLevel;
	int[] menuIndex = new int[5];
	int[] menuOffset = new int[5];
	int selectedSlot;
	int[] itemList;
	int itemTotal;
	String[] dialogLines;
	String messageText = "";
	String[] menuLabels;
	public Image roadImg;
	public Image tileImg[] = new Image[2];
	public Image backImg;
	public Image monsterImg[] = new Image[3];
	public Image onRoadFlagImg;
	Image panelImg;
	public Thread gameThread; // 游戏主线程
	public static GameMidlet midlet; // MIDlet对象

	public int screenWidth = 128; // 屏幕宽度
	public int screenHeight = 128; // 屏幕高度

	Toolbox toolbox = new Toolbox();
	public Player pl; // 玩家对象

	public AttackEffect[] bullets;
	public AttackEffect[] spirits = new AttackEffect[25]; // 精灵数组
	public Random r = new Random(System.currentTimeMillis()); // Random对象

	boolean running;
	boolean levelReady;
	int levelTimer;
	int scrollState;
	public int cameraX; // 视图x坐标
	public int cameraY; // 视图y坐标
	int eventStage;
	int[] keyStates = new int[4];
	boolean ready;
	public int[] mapData;

	public int[] mapDataWidth = { 13, 13, 14, 29, 15, 12, 15 };// 地图宽度
	public int[] mapDataHeight = { 27, 29, 28, 56, 27, 47, 27 };// 地图高度

	InputStream inputStream;
	public int stage;
	public int[] tileType = { 42, 38, 36, 78, 34, 12, 3 };
	public TileFloor[] tiles; // 地图物体数组
	Creature[] party = new Creature[4];
	Creature[] opponents;
	int targetIndex;
	int actionIndex;
	boolean showPanel;
	boolean showDialog;
	boolean keyLocked;
	int[] itemCounts = new int[3];
	int[] itemPrices = new int[3];
	public AttackEffect[] playerEffects;
	boolean dialogOpen;
	boolean dialogDone;
	String dialogText;
	String speakerName;
	int dialogIndex;
	int dialogLength;
	public Shingoki noneBoss;
	public int finalScore[] = new int[5];
	int[] savedProgress = new int[5];
	public boolean confirmed;
	boolean[] eventFlags = new boolean[5];
	int[] spiritKinds;
	int[] bossState = new int[3];
	int[] reserveState = new int[4];
	boolean menuOpen;
	boolean shopOpen;
	boolean bagOpen;
	boolean eventActive;
	boolean talking;
	boolean fading;
	int targetX;
	int targetY;
	boolean moving;
	int walkFrame;
	int stepCount;
	int delay;
	int timer;

	public GameScreen(GameMidlet m) { // 构造函数
		midlet = m;
		// Set before the thread starts, so the thread begins with running already true.
		running = true;
		
		// 初始化游戏主线程
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	void syncStory() {
		if (savedProgress[4] == 4) {
			if (storyStep == storyTarget) {
				for (int i = 0; i < finalScore.length; i++) {
					finalScore[i] = 0;
				}
				for (int i = 0; i < eventFlags.length; i++) {
					eventFlags[i] = false;
				}
				eventActive = false;
				eventStage = 0;
				stage = 0;
				return;
			}
			storyStep--;
		} else {
			if (storyStep == storyTarget) {
				for (int i = 0; i < finalScore.length; i++) {
					finalScore[i] = savedProgress[i];
				}
				// 查找第一个为0的进度位置
				int emptyIndex = 0;
				int emptyCount = 0;
				// Finds only the first zero. emptyCount ends as 0 or 1.
				for (int i = 0; i < finalScore.length; i++) {
					if (finalScore[i] == 0) {
						emptyIndex = i;
						emptyCount++;
						break;
					}
				}
				// bossState[0] of 20 means no boss is restored, which is how a new game leaves it.
				// Otherwise the index is the one before the first zero, 0 if the first entry is
				// zero, or the last if none is zero. E.g. {3,2,0,…} gives index 1.
				if (bossState[0] != 20) {
					if (emptyCount > 0) {
						if (emptyIndex > 0) {
							noneBoss = new Shingoki(emptyIndex - 1);
						} else {
							noneBoss = new Shingoki(emptyIndex);
						}
					} else {
						noneBoss = new Shingoki(finalScore.length - 1);
					}
					noneBoss.type = bossState[0];
					noneBoss.power = bossState[1];
					noneBoss.active = bossState[2] != 0;
				}
				return;
			}
			// When the steps differ, finalScore is overwritten with fixed values.
			finalScore[0] = 3;
			finalScore[1] = 2;
			finalScore[2] = 2;
			finalScore[3] = 5;
			finalScore[4] = 4;
		}
	}

	void advanceStory() {
		if (savedProgress[4] == 4) {
			// storyStep moves 0→1→2 and stays at 2.
			if (storyStep == 0) {
				storyStep = 1;
			} else if (storyStep == 1) {
				storyStep = 2;
			}
		}
	}

	void releaseResources() { // 释放资源
		for (int i = 0; i < menuIndex.length; i++) {
			menuIndex[i] = 0;
			menuOffset[i] = 0;
		}
		spiritKinds = null;
		if (dialogLines != null) {
			for (int i = 0; i < dialogLines.length; i++) {
				dialogLines[i] = null;
			}
		}
		// menuLabels and tiles must be non-null here. Call initGame and load a level first.
		for (int i = 0; i < menuLabels.length; i++) {
			menuLabels[i] = null;
		}
		currentText = null;
		pl = null;
		if (noneBoss != null) {
			noneBoss.reset();
			noneBoss = null;
		}
		for (int i = 0; i < party.length; i++) {
			if (party[i] != null) {
				party[i].release();
				party[i] = null;
			}
		}
		for (int i = 0; i < spirits.length; i++) {
			if (spirits[i] != null) {
				spirits[i].dispose();
				spirits[i] = null;
			}
		}
		mapData = null;
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = null;
		}
		onRoadFlagImg = null;
		backImg = null;
		roadImg = null;
		for (int i = 0; i < tileImg.length; i++) {
			tileImg[i] = null;
		}
		for (int i = 0; i < monsterImg.length; i++) {
			monsterImg[i] = null;
		}
	}

	void initGame(int mode) { // mode为0时开始新游戏，否则读取记录
		menuLabels = new String[] { "状态", "技能", "替换", "放生", "等级", "力量",
				"敏捷", "魔悟", "体质" };
		// One kind per spirit slot (25).
		spiritKinds = new int[spirits.length];
		if (mode == 0) {
			storyStep = 0;
			storyTarget = 0;
			for (int i = 0; i < spiritKinds.length; i++) {
				spiritKinds[i] = 26;
			}
			for (int i = 0; i < bossState.length; i++) {
				bossState[i] = 20;
			}
			for (int i = 0; i < reserveState.length; i++) {
				reserveState[i] = 20;
			}
			for (int i = 0; i < finalScore.length; i++) {
				finalScore[i] = 0;
			}
			for (int i = 0; i < eventFlags.length; i++) {
				eventFlags[i] = false;
			}
			confirmed = false;
			eventStage = 0;
			pl = new Player();
			party[0] = new Creature(0, 0, 10, 0, 0, storyTarget, false);
			party[0].skills[0] = 17;
			party[0].skills[1] = 18;
			party[0].skills[2] = 10;
			party[0].skills[3] = 15;
			party[0].computeStats();
			party[0].hp = party[0].maxHp;
			party[0].experience = 0;
			stage = 0;
		} else {
			new Record().load();
			Object o = null;
			advanceStory();
		}
		loadImages();
	}

	void resetMenus() {
		for (int i = 0; i < keyStates.length; i++) {
			keyStates[i] = 0;
		}
		for (int i = 0; i < menuIndex.length; i++) {
			menuIndex[i] = 0;
			menuOffset[i] = 0;
		}
		menuLevel = 0;
		loadLevel(stage);
	}

	public void loadImages() {
		try {
		
			// Only null images are loaded, so after releaseResources a later call reloads just
			// what was dropped. Any exception stops the remaining loads and leaves them null.
			if (backImg == null)
				backImg = Image.createImage("/player.png");
			
			if (roadImg == null)
				roadImg = Image.createImage("/road.png");
			
			for (int i = 0; i < tileImg.length; i++) {
				if (tileImg[i] == null)
					tileImg[i] = Image.createImage("/sp" + formatInt(i) + ".png");
            }
			
			if (onRoadFlagImg == null) 
				onRoadFlagImg = Image.createImage("/tec.png");
			
			for (int i = 0; i < monsterImg.length; i++) {
				if (monsterImg[i] == null)
					monsterImg[i] = Image.createImage("/monster" + formatInt(i) + ".png");
            }
			} catch (Exception e) {
				System.out.println("zzx");
			}
		}

	public void loadLevel(int index) { // 加载关卡
		levelReady = true;
		// stage is set before the file names are built from it. The ground layout is loaded before
		// the buildings.
		stage = index;
		levelTimer = 0;

		inputStream = getClass().getResourceAsStream(
				"/dimian" + formatInt(stage) + ".txt");
		loadStageLayout(inputStream); // 加载关卡地面
		inputStream = getClass().getResourceAsStream("/build" + formatInt(stage) + ".txt");
		loadStageMap(inputStream); // 加载关卡建筑

		// The promotion of finalScore[3] to 5 below takes effect here only on the next loadLevel,
		// when noneBoss is already null.
		if (finalScore[3] >= 1 && finalScore[3] < 5) {
			confirmed = false;
			if (stage == 1 || stage == 3 || stage == 4)
				if (randomInt(100) < 100)
					confirmed = true;
		} else if (finalScore[3] == 5 && finalScore[4] == 0 && noneBoss == null)
			finalScore[4] = 1;
		if (finalScore[3] == 4) {
			if (noneBoss != null)
				if (noneBoss.power == 6) {
					finalScore[3] = 5;

					noneBoss.reset();
					noneBoss = null;
				}
		}
	}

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
		// Rows are 8 px tall and columns 32 px wide. Drawing starts one row and one column before
		// the camera (unless at 0) so raised or shifted tiles entering from the top or left are
		// not cut off. E.g. cameraY=40 with height 128 draws rows 4 to 21.
		for (int i=((cameraY >> 3)==0?0:(cameraY >> 3) - 1); i <= ((cameraY + screenHeight) >> 3); i++) {
			for (int j = ((cameraX >> 5)==0?0:(cameraX >> 5) - 1); j <= ((cameraX + screenWidth) >> 5)+1; j++) {
				int row = i * mapDataWidth[stage];
				int collum = j;
				int index = row + collum;
				// The j bounds are checked apart from index, so that a column past the right edge
				// does not wrap into the next row.
				if (index >= 0 && index < mapDataWidth[stage] * mapDataHeight[stage]
						&& j < mapDataWidth[stage]&&j >= 0) {
					// The low two digits (1 to 16) pick the road frame and the hundreds digit
					// lifts the tile 9 px per level. E.g. 312 gives frame 12, raised 27 px.
					int mdt = mapData[index] % 1000;
					if (mdt % 100 > 0 && mdt % 100 <= 16) {
						// Even rows are shifted 16 px to the right to stagger the tiles. The 32x24
						// clip lets only one frame of the roadImg strip show, and the image is
						// moved left by (frame-1)*32 to reach it.
						g.setClip((j << 5) - cameraX + ((i % 2 == 1) ? 0 : 16), (i << 3) - cameraY - mdt / 100 % 10 * 9, 32, 24);
						g.drawImage(roadImg, (j << 5) - cameraX+ ((i % 2 == 1) ? 0 : 16)- ((mdt % 100 - 1) << 5), (i << 3) - cameraY- mdt / 100 % 10 * 9, 20);
					}						
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public void drawImageClipped(Graphics g, Image img, int xDest, int yDest,
			int xSrc, int ySrc, int width, int height) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();

		g.setClip(xDest, yDest, width, height);
		g.drawImage(img, xDest - xSrc, yDest - ySrc, 20);
		// Leaves the clip at full screen, not at the clip in force on entry.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public void drawSprite(Graphics g, Image img, int xDest, int yDest,
			int xSrc, int ySrc, int width, int height, int offsetX, int offsetY) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();

		g.setClip(xDest, yDest, width, height);
		g.drawImage(img, xDest - xSrc, yDest - ySrc, 20);
		g.setClip(0, 0, screenWidth, screenHeight);

		// 玩家在物体前方且重叠时，重新绘制玩家
		if (pl.y + offsetX + pl.subY + (pl.subX << 3) - cameraY >= yDest
				+ offsetY
				&& intersects(pl.x - cameraX, pl.y + pl.subY + (pl.subX << 3)
						- cameraY, 16, 32, xDest, yDest, width, height)) {
			pl.draw(g);
		}
	}

	public void drawObjects(Graphics g) { // 绘制地图上的物体
		if (tiles != null) {
			// tiles must hold at least tileType[stage] entries. Null entries are skipped.
			for (int i = 0; i < tileType[stage]; i++) {
				if (tiles[i] == null)
					continue;
				// Here kind is the horizontal cell and x the vertical cell, both 8 px. Culling
				// allows a 64 px margin above and to the left.
				if ((tiles[i].kind << 3) - cameraX >= -64
						&& (tiles[i].kind << 3) - cameraX < screenWidth
						&& (tiles[i].x << 3) - cameraY >= -64
						&& (tiles[i].x << 3) - cameraY < screenHeight) {
					// y selects the sprite: 0-3 are 32 px frames of tileImg[0], 4-9 are 16 px
					// frames of tileImg[1] (10 is 32 px wide), 11-17 are roadImg frames lifted 10
					// px per bottom, and 18 is a shadow.
					if (tiles[i].y >= 0 && tiles[i].y <= 3) {
						drawSprite(g, tileImg[0], (tiles[i].kind << 3)
								- cameraX,
								(tiles[i].x << 3) - (tiles[i].bottom << 3)
										- cameraY, tiles[i].y << 5, 0, 32, 32,
								0, 0);
					} else if (tiles[i].y >= 4 && tiles[i].y <= 10) {
						drawSprite(g, tileImg[1], (tiles[i].kind << 3)
								- cameraX,
								(tiles[i].x << 3) - (tiles[i].bottom << 3)
										- cameraY, (tiles[i].y - 4) << 4, 0,
								tiles[i].y == 10 ? 32 : 16, 32, 0, 0);
					} else if (tiles[i].y >= 11 && tiles[i].y <= 17) {
						drawSprite(g, roadImg, (tiles[i].kind << 3) - cameraX,
								(tiles[i].x << 3) - tiles[i].bottom * 10
										- cameraY, (tiles[i].y - 11) << 5, 0,
								32, 24, 16, -tiles[i].bottom * 10);
					} else if (tiles[i].y == 18) {
						drawShadow(g, tiles[i].kind << 3,
								(tiles[i].x << 3) - tiles[i].bottom * 10);
					}
				}
			}
		}
		if (finalScore[4] >= 1) {
			if (stage == 3)
				drawShadow(g, 344, -24);
			else if (stage == 5 && finalScore[4] <= 4)
				drawShadow(g, 344, 104);

		} else if (noneBoss != null && finalScore[3] >= 1
				&& finalScore[3] < 5 && confirmed) {
			if (stage == 1)
				drawShadow(g, 120, 32);
			else if (stage == 3)
				drawShadow(g, 840, 240);
			else if (stage == 4)
				drawShadow(g, 104, 80);
		}

	}

	public void drawShadow(Graphics g, int x, int y) {
		g.setColor(0, 0, 0);
		g.fillArc(x - cameraX, y - cameraY, 16, 32, 0, 360);
		// Same overlap rule as drawSprite, with the player redrawn once his feet pass 5 px below
		// the shadow's top.
		if (pl.y + pl.subY + (pl.subX << 3) - cameraY >= y - cameraY + 5
				&& intersects(pl.x - cameraX, pl.y + pl.subY + (pl.subX << 3)
						- cameraY, 16, 32, x - cameraX, y - cameraY, 16, 32)) {
			pl.draw(g);
		}
	}

	public void drawBar(Graphics g, int percentage, int x, int y) { // 绘制进度条
		g.setColor(0, 255, 255);
		// The fill is 2 px per unit, e.g. 30 gives 60 px, while the outline stays 100 px wide.
		g.fillRect(x, y, percentage << 1, 10);
		g.setColor(255, 255, 255);
		g.drawRect(x, y, 100, 10);
	}

	public void drawHud(Graphics g) { // 绘制顶部菜单栏
		drawPanel(g, 0xffffff, true, 0xdaa402, false, 0, 0, screenWidth, 16, 1, 0, 0);
		// The 32 px highlight moves 39 px per tab: x = 9, 48, 87. Its centres 25, 64 and 103 match
		// the labels below.
		drawPanel(g, 0xffffff, true, 0x439958, false, 9 + menuIndex[0] * 39,0, 32, 16,1, 0, 0);

		g.setColor(0xffffff);
		// Anchor 17 is HCENTER|TOP.
		g.drawString("精灵", 25, 3, 17);
		g.drawString("道具", screenWidth >> 1, 3, 17);
		g.drawString("信息", 103, 3, 17);
	}

	public void drawCoin(Graphics g, int i, int j) {
		g.setColor(255, 255, 0);
		g.fillArc(i,j,8,8,0,360);
	}

}
