import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    Image image;
    int difficulty;
    int unlockedLevel;
    int[] data;
    Image[] icons = new Image[2];
    public static GameMidlet midlet;
    int screenWidth = 128;
    int screenHeight = 128;
    Effect[] effects;
    boolean inBattle;
    int counter;
    int frame;
    Region[] regions;
    int[] buttonStates = new int[3];
    boolean moving;
    boolean dirty;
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
        boolean startingGame;
        boolean startingIntro;
        boolean idle;

        boolean inSubMenu;
        int selection;

        public MenuScreen() {
            this.loadImages(0);
        }

        //加载菜单图片
        public void loadImages(int offset) {
            // Images that are already loaded are skipped. The first failure prints a marker and
            // leaves the remaining slots null.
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
         * current stats are kept. moving is set so that keys are blocked for the next few ticks.
         */
        public void enterStage(boolean b, int i) {
            if (b) {
                difficulty = i;
                initStats();
            }

            moving = true;
            phase = 5;
            showingCredits = inSubMenu = startingGame = startingIntro = false;
            idle = false;
            blinkTicks = selection = 0;
            GameScreen.this.resetState();
            inBattle = false;
        }

        public void handleKey(int key) {
            // Keys are ignored during the splash, during loading transitions, and while moving is
            // set.
            if (startingIntro || startingGame || moving || phase < 5) {
                return;
            }
            //第一次按键只唤醒菜单
            if (!idle) {
                idle = true;
                idleTicks = blinkTicks = 0;
                return;
            }
            switch (key) {
                // Select is -5, -6 or keypad 5, up is -1 or keypad 2, and down is -2 or keypad 8.
                case -5:
                case -6:
                case 53:
                    if (inSubMenu) {
                        if (selection == 0) {
                            enterStage(true, 0);
                        } else if (selection == 1) {
                            // Locked difficulties ignore the select key: 1 needs unlockedLevel
                            // above 0, and 2 needs unlockedLevel equal to 2.
                            if (unlockedLevel > 0) {
                                enterStage(true, 1);
                            }
                        } else if (selection == 2) {
                            if (unlockedLevel == 2) {
                                enterStage(true, 2);
                            }
                        }
                    } else {
                        switch (selection) {
                            case 0:
                                startingIntro = true;
                                break;
                            case 1:
                                Menu menu = new Menu();
                                // Loading starts only if load() reports success.
                                if (menu.load()) {
                                    startingGame = true;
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
                    if (inSubMenu) {
                        // The sub-menu wraps over 0..2 and the main menu over 0..4.
                        selection = (selection - 1 >= 0) ? selection - 1 : 2;
                    } else {
                        selection = (selection - 1 >= 0) ? selection - 1 : 4;
                    }
                    break;
                case -2:
                case 56:
                    if (inSubMenu) {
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
            // After this, loadImages will reload every slot.
            for (int i = 0; i < images.length; ++i) {
                if (images[i] != null) {
                    images[i] = null;
                }
            }
        }

        /**
         * This only picks the colour: red for the selected item, dark red for the others.
         */
        public void drawMenuItem(Graphics g, int item) {
            g.setColor(66, 20, 33);
            if (selection == item) {
                g.setColor(255, 0, 0);
            }
        }

        //渲染menu
        public void drawMenu(Graphics g) {

            // Phases 1 to 3 show the splash image, 4 shows the studio text, and 5 shows the main
            // menu. Phase 0 and phases above 5 draw nothing here, only the overlays below.
            if (phase > 3 || phase <= 0) {
                if (phase == 4) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0, 0, 0);
                    g.drawString("示例工作室", screenWidth / 2, (screenHeight / 2) - 8, Graphics.HCENTER | Graphics.TOP);
                } else if (phase == 5) {
                    g.setColor(16, 12, 41);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The bottom image is drawn 45 pixels above the bottom edge, which is y 83 on
                    // a 128-pixel screen.
                    g.drawImage(images[1], 0, screenHeight - 45, 0);
                    //主菜单五个选项框
                    for (int i = 0; i < 5; i++) {
                        g.setColor(189, 154, 115);
                        // The main menu rows are 17 pixels tall, starting at y 1. The highlight is
                        // drawn at 17 * selection and the text at 3 + 17 * i.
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
                    // The font goes back to small so that the credits and sub-menu text drawn
                    // later use it.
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
            } else if (startingIntro) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawBar(g, phase, 14, (screenHeight / 2) - 5);
            } else if (startingGame) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawBar(g, phase, 14, (screenHeight / 2) - 5);
            } else if (inSubMenu) {
                GameScreen.this.drawPanel(g, 16777215, true, 14328834, false, 0, 0, screenWidth, screenHeight, 1, 0, 0);

                GameScreen.this.drawPanel(g, 16777215, false, 8355839, true, 48, 0, 32, 20, 3, 0, 1);

                // The highlight box steps 20 pixels per selection, starting at y 34, which lines
                // up with the labels at 39, 59 and 79.
                GameScreen.this.drawPanel(g, 16777215, true, 4430168, true, 48, 34 + (selection * 20), 32, 20, 1, 0, 0);
                g.setColor(255, 255, 255);
                //未解锁的难度用黑色显示
                g.drawString("传说", screenWidth >> 1, 39, Graphics.HCENTER | Graphics.TOP);
                // The colour is never set back to white, so once it turns black every later label
                // stays black. At level 0 both the second and third labels are black; at level 1
                // only the third is.
                if (unlockedLevel == 0) {
                    g.setColor(0, 0, 0);
                }
                g.drawString("神话", screenWidth >> 1, 59, Graphics.HCENTER | Graphics.TOP);
                if (unlockedLevel < 2) {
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

            if (this.startingGame) {
                // While loading, phase is reused as the progress value for drawBar. It rises by 2
                // per tick and is clamped at 50, so from 5 it takes 23 ticks to finish. After
                // this, phase stays at 50 until enterStage puts it back to 5.
                this.phase = (this.phase + 2 < 50) ? this.phase + 2 : 50;
                if (this.phase == 50) {
                    this.releaseImages();
                    GameScreen.this.initLevel(2);
                    this.selection = 0;
                    this.startingGame = false;
                    this.inSubMenu = true;
                }
            } else if (this.startingIntro) {
                this.phase = (this.phase + 2 < 50) ? this.phase + 2 : 50;
                if (this.phase == 50) {
                    this.releaseImages();
                    GameScreen.this.initLevel(0);
                    this.idleTicks = 0;
                    moving = true;
                    this.showingCredits = this.loadingFlag = this.startingGame = this.startingIntro = false;
                    this.idle = false;
                    this.blinkTicks = this.selection = 0;
                    GameScreen.this.resetState();
                    GameScreen.this.inBattle = false;
                    this.phase = 5;
                }
            }
            if (this.showingCredits) {
                // From the menu phase of 5, the credits run 25 ticks before the app exits at 30.
                this.phase++;
                if (this.phase == 30) {
                    this.releaseImages();
                    midlet.exitApp();
                }
            }
            if (this.idle) {
                // blinkTicks is capped at 5.
                this.blinkTicks = (this.blinkTicks < 5) ? this.blinkTicks + 1 : 5;
            } else if (this.idleTicks == 100) {
                this.idle = true;
                this.idleTicks = 0;
            } else {
                this.idleTicks = (this.idleTicks < 100) ? this.idleTicks + 1 : 100;
            }
            // moving shares idleTicks with the idle timer. It clears once the count reaches 5, and
            // handleKey ignores keys until then.
            if (moving) {
                if (idleTicks == 5) {
                    idleTicks = 0;
                    moving = false;
                } else {
                    idleTicks++;
                }

            }
        }

    }

    public class Region {

        /**
         * Creates a new instance of Region
         */
        int kind;
        int x, y, bottom;

        /**
         * The arguments are stored by position: poleLen into x, start into y and end into bottom.
         */
        public Region(int kind, int poleLen, int start, int end) {
            this.kind = kind;
            this.x = poleLen;
            this.y = start;
            this.bottom = end;
        }
    }

    //对话
    public class DialogText {

        String[] speakers;
        String[] lines;
        int part, stage;
        boolean done;

        /**
         * Only chapters 0 to 4 fill speakers and lines. For any other chapter both stay null, so
         * clearText needs one of these chapters.
         */
        public DialogText(int chapter) {
            switch (chapter) {
                case 0:
                    part = 0;
                    stage = 0;
                    speakers = new String[]{"菲里特王子：", "守卫："};
                    lines = new String[7];
                    lines[0] = speakers[0] + "这几天总有不祥的预感，你帮我去海滩看看吧！";
                    lines[1] = speakers[1] + "黑骑士又来进攻了！";
                    // Lines are prefixed with their speaker's name. Lines without a prefix are
                    // narration or item notes.
                    lines[2] = speakers[1] + "谢谢，请帮忙交给菲里特王子。\u3000\u3000\u3000得到了信件。";

                    lines[3] = speakers[0] + "黑骑士比我预料的来得更快！海滩需要我们的支援。";
                    lines[4] = speakers[1] + "坚持住！";

                    lines[5] = speakers[1] + "总算把他们赶走了。";
                    lines[6] = "得到了技能书。";

                    break;
                case 1:
                    part = 0;
                    stage = 0;
                    speakers = new String[]{"练金术士："};
                    lines = new String[3];
                    lines[0] = speakers[0] + "你能帮我去埋谷场收集一些复活石吗？";

                    lines[1] = speakers[0] + "数量还不足。";
                    lines[2] = "得到了两个生命果实。";

                    break;

                case 2:
                    part = 0;
                    stage = 0;
                    speakers = new String[]{"大法师希尔："};
                    lines = new String[3];
                    lines[0] = speakers[0] + "你能帮我收集一些魔法石吗？";
                    lines[1] = speakers[0] + "数量还不足。";
                    lines[2] = "得到了两本战神之书。";

                    break;

                case 3:
                    part = 0;
                    stage = 0;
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
                    part = 0;
                    stage = 0;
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
}
