import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * mapData is row-major with mapWidths[stage] cells per row, and all map arrays are indexed by
 * stage.
 */
public class GameScreen extends FullCanvas implements Runnable {
    String message;
    Image backgroundImage;
    int difficulty;
    int healTier;
    int textOffsetY;
    int cursor;
    int[] menuValues;
    String[] menuLabels;
    Image[] frameImages = new Image[2];
    Image backImage;
    Image iconImage;
    public Thread thread;
    public static GameMidlet midlet;
    int screenWidth = 128;
    int screenHeight = 128;
    Item[] inventory;
    boolean loaded;
    int menuIndex;
    int menuOffset;
    int cameraX;
    int cameraY;
    int battleResult;
    int[] actionFlags = new int[4];
    boolean paused;
    int[] mapData;
    int[] mapWidths = { 13, 13, 14, 29, 15, 12, 15 };
    int[] mapHeights = { 27, 29, 28, 56, 27, 47, 27 };
    int stage;
    int[] stageParams = { 42, 38, 36, 78, 34, 12, 3 };
    Quad[] quads;
    Fighter[] party = new Fighter[4];
    Fighter[] enemies;
    int state;
    boolean encounterPending;
    int[] counters = new int[3];
    Item[] shopItems;
    boolean ended;
    boolean waiting;
    String dialogText;
    AttackInfo activeScript;
    int[] progress = new int[5];
    int[] progressMarks = new int[5];
    boolean dataChanged;
    boolean[] progressDone = new boolean[5];
    int[] targetIds;
    int[] slots = new int[4];
    boolean inDialog;
    boolean confirmed;
    boolean bossDefeated;
    boolean exitRequested;
    boolean fleeing;
    int frame;
    boolean confirmPending;
    int tick;
    int scrollY;
    int selectedIndex;

    public class Quad {
        int first;
        int second;
        int third;
        int fourth;

        public Quad(int first, int second, int third, int fourth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }
    }

    public class Item {
        int category;
        int stock;
        int type;
        int count;
        int value;
        int price;
        int[] effects;
        String name = "";
        String description = "";

        public Item(int type, int count) {
            this.type = type;
            this.count = count;
            setType(this.type);
        }

        /**
         * After this, drawing the item prints "null" for the name.
         */
        public void release() {
            name = null;
            description = null;
        }

        /**
         * Types outside 0 to 24 keep the empty name and description and price 0. Types 3, 16 to 19
         * and 22 to 24 leave effects unchanged, which is null for a new item. Types 23 and 24 also
         * leave the price unchanged.
         */
        public void setType(int itemType) {
            if (itemType >= 0 && itemType <= 2) {
                // Heal is 50, plus 100 per size, plus 150 per healTier, fixed when the type is
                // set. Size 1 at healTier 2 heals 450. Later healTier changes do not update
                // existing items. The price of 50, 150 or 250 ignores healTier.
                effects = new int[] { 50 + itemType * 100 + healTier * 150 };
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
                // Skill books 8 to 15 teach skills 2 to 9; for example, type 10 teaches skill 4.
                effects = new int[] { itemType - 6 };
                // A temporary fighter supplies the description of the taught skill.
                Fighter fighter = new Fighter(0, 0, 1, effects[0], 0, 0, false);
                description = fighter.skills[1].descriptions[0];
                // The description is read before releaseResources, which clears skills.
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
                    y + 2 + textOffsetY, 0);
            if (showValue) {
                // Anchor 17 centres the value on x=100, and anchor 24 right-aligns the price at
                // the screen edge.
                graphics.drawString(formatNumber(value), 100, y + 2 + textOffsetY, 17);
            } else {
                graphics.drawString(new StringBuffer().append(price).append("金").toString(), screenWidth,
                        y + 2 + textOffsetY, 24);
            }
        }

        public void drawEntry(Graphics graphics, int x, int y, boolean showValue) {
            graphics.setColor(255, 255, 255);
            graphics.drawString(new StringBuffer().append(name).append("×").append(count).toString(), x,
                    y + 2 + textOffsetY, 0);
            if (showValue) {
                // The value column starts at three quarters of the width, which is 96 on a 128-px
                // screen.
                graphics.drawString(formatNumber(value), (screenWidth >> 2) * 3, y + textOffsetY, 0);
            }
        }
    }

    public class Player {
        int direction;
        int moveLimit = 5;
        int hitOffsetX;
        int hitOffsetY;
        int hitWidth;
        int hitHeight;
        int stepCount;
        int moveState;
        int x;
        int y;
        int bobOffset = 0;
        int jumpHeight = 0;
        boolean moving;
        boolean canMove;
        int stepX = 4;
        int stepY = 2;
        int subX;
        int subY;
        boolean blocked;
        int attackCooldown;
        int lastAction;
        int cooldownMax;
        int turnCounter;
        int spawnChance;

        public Player() {
            // The default constructor leaves spawnChance at 0.
            this.cooldownMax = 1000;
            this.attackCooldown = 0;
            this.lastAction = 0;
            this.subX = 0;
            this.subY = 0;
            this.x = 0;
            this.y = 0;
        }

        public Player(int spawnChance, int cooldownMax) {
            this.cooldownMax = cooldownMax;
            this.spawnChance = spawnChance;
            this.attackCooldown = 0;
            this.lastAction = 0;
            this.subX = 0;
            this.subY = 0;
            this.x = 0;
            this.y = 0;
        }

        public int tileInDirection(int dir) {
            int value = 0;
            // Feet row in pixels: sprite top plus 30, plus subY while on a slope, plus 8 per
            // height level in subX. Rows are 8 px tall (>>3) and columns 32 px wide (>>5). For
            // example, y=40, subY=0 and subX=1 give 78, which is row 9. The index is not
            // range-checked, so the probe must stay inside mapData.
            int dpx = this.y + 30 + (this.subY + (this.subX << 3));
            // Directions are 0 up-left, 1 down-left, 2 down-right and 3 up-right. Each one probes
            // 8 px above or below the feet and 16 px to the side.
            switch (dir) {
            case 0:
                value = mapData[((dpx - 8) >> 3) * mapWidths[stage] + ((this.x - 16) >> 5)];
                break;
            case 1:
                value = mapData[((dpx + 8) >> 3) * mapWidths[stage] + ((this.x - 16) >> 5)];
                break;
            case 2:
                value = mapData[((dpx + 8) >> 3) * mapWidths[stage] + ((this.x + 16) >> 5)];
                break;
            case 3:
                value = mapData[((dpx - 8) >> 3) * mapWidths[stage] + ((this.x + 16) >> 5)];
                break;
            default:
                break;
            }
            return value;
        }

        // Map cell digits: terrain (last two), height level (hundreds), blocking flag (thousands).
        public void checkCollision(int offsetY, int offsetX, int tileAttr) {
            // Only the first sub-step of a move tests the target cell. The second sub-step reuses
            // canMove, stepX and stepY. A move is two sub-steps, so flat ground moves 16 px across
            // and 8 px vertically, and a slope moves 16 and 12.
            if (this.moveState == 0) {
                int cell = ((this.y + 30 + (this.subY + (this.subX << 3)) + offsetY) >> 3) * mapWidths[stage]
                        + ((this.x + offsetX) >> 5);
                // Cell 0, and any index at or past width times height, blocks the move.
                if (cell > 0 && cell < mapWidths[stage] * mapHeights[stage]) {
                    // tileAttr is the slope terrain for this axis: 2 for directions 0 and 2, 8 for
                    // directions 1 and 3. Stepping onto a different terrain while not on a slope
                    // needs nonzero terrain, the same height level, a zero blocking digit, and no
                    // end or flee in progress.
                    if (mapData[cell] % 100 != tileAttr && this.subY == 0) {
                        stepX = 8;
                        stepY = 4;
                        if (mapData[cell] % 100 != 0 && mapData[cell] / 100 % 10 == this.subX
                                && mapData[cell] / 1000 % 10 == 0 && !ended && !fleeing) {
                            this.canMove = true;
                        } else {
                            this.canMove = false;
                        }
                    } else {
                        stepX = 8;
                        stepY = 6;
                        // Mid-slope, the move finishes only if the current cell is still slope
                        // terrain. The player then takes the target cell's height level and leaves
                        // the slope.
                        if (this.subY != 0) {
                            if (mapData[(this.y + 30 + (this.subY + this.subX * 8)) / 8 * mapWidths[stage]
                                    + (this.x >> 5)] % 100 == tileAttr) {
                                this.subX = mapData[cell] / 100 % 10;
                                this.subY = 0;
                                this.canMove = true;
                            } else {
                                this.canMove = false;
                            }
                        } else {
                            this.canMove = true;
                            // Entering a slope shifts the feet row by +4 when the height level
                            // changes and by -4 when it stays.
                            if (mapData[cell] / 100 % 10 != this.subX) {
                                this.subY = 4;
                            } else {
                                this.subY = -4;
                            }
                        }
                    }
                } else {
                    this.canMove = false;
                }
            }
        }

        public void updateTurn(int dir, int originalDir) {
            if (!confirmPending) {
                moving = false;
            }
            // stepCount counts completed moves; updateTurn is reached when moveState hits 2.
            if (this.moveState == 2) {
                this.stepCount++;
            }
            this.moveState = 0;
            // The camera re-anchors when this direction's count reaches moveLimit or when the
            // 16×32 sprite box leaves the screen.
            if (!blocked) {
                if (actionFlags[dir] != moveLimit && this.x - cameraX >= 0 && this.x - cameraX + 16 <= screenWidth
                        && this.y - cameraY >= 0 && this.y - cameraY + 32 <= screenHeight) {
                    actionFlags[dir]++;
                    int[] flags = actionFlags;
                    int value;
                    if (actionFlags[1]-- < 0) {
                        value = 0;
                    } else {
                        int[] sameFlags = actionFlags;
                        sameFlags[originalDir] = (value = sameFlags[originalDir]) - 1;
                    }
                    flags[originalDir] = value;
                } else {
                    cameraX = this.x - hitOffsetX + hitWidth;
                    cameraY = this.y - hitOffsetY + hitHeight;
                    actionFlags[dir] = 0;
                }
            }
            blocked = false;
            // The tile event and the level trigger run before the encounter roll.
            applyTileEvent();
            checkTileTrigger();
            // Random encounters only on plain ground, every fifth step.
            if (!loaded && this.subY == 0 && stage > 0
                    && mapData[((this.y + 30 + (this.subY + (this.subX << 3))) >> 3) * mapWidths[stage]
                            + (this.x >> 5)] < 1000
                    && this.stepCount % 5 == 0) {
                if (randomUpTo(100) < this.spawnChance) {
                    confirmPending = false;
                    encounterPending = false;
                    enemies = new Fighter[randomUpTo(2) + 1];
                    for (int idx = 0; idx < enemies.length; idx++) {
                        // A rare roll uses kind stage + 8 instead of a random ordinary kind.
                        if (randomUpTo(100) < 2) {
                            enemies[idx] = new Fighter(stage + 8, pickTier(), randomBonus(), randomUpTo(2) + 2,
                                    randomUpTo(3) + 6, difficulty, true);
                        } else {
                            enemies[idx] = new Fighter(randomUpTo(8), pickTier(), randomBonus(), randomUpTo(2) + 2,
                                    randomUpTo(3) + 6, difficulty, true);
                        }
                    }
                    resetPositions();
                    state = 1;
                }
                // The counter restarts at 1 after each check. The first check therefore falls on
                // move 5 and later checks every 4 moves. A cell value of 1000 or more skips the
                // roll, because it carries a blocking, trigger or event digit.
                this.stepCount = 1;
            }
        }

        public void applyTileEvent() {
            // The 10^7 digit is the event id. Id 3 always calls startGame, and id 5 does so only
            // while bossDefeated is false, because && binds before ||.
            int eventId = mapData[((this.y + 30 + (this.subY + (this.subX << 3))) >> 3) * mapWidths[stage]
                    + (this.x >> 5)] / 10000000 % 10;
            if (eventId == 3 || eventId == 5 && !bossDefeated) {
                startGame(randomUpTo(8), pickTier(), randomBonus(), randomUpTo(8), pickTier(), randomBonus(), false);
            }
        }

        public void checkTileTrigger() {
            // The 10^4 digit is the target map plus one, so 0 means no trigger. The 10^5 and 10^6
            // digits hold battleResult plus one. For example, cell 2030105 has terrain 5, height
            // 1, blocking 0, target map 2 and battleResult 19.
            int tileId = mapData[((this.y + 30 + (this.subY + (this.subX << 3))) >> 3) * mapWidths[stage]
                    + (this.x >> 5)] / 10000 % 10 - 1;
            if (tileId >= 0) {
                battleResult = mapData[((this.y + 30 + (this.subY + (this.subX << 3))) >> 3) * mapWidths[stage]
                        + (this.x >> 5)] / 100000 % 100 - 1;
                if (stage == 0) {
                    // Leaving the first map needs at least one living party member.
                    for (int i = 0; i < party.length - 1; i++) {
                        if (party[i] != null && party[i].hp > 0) {
                            // While paused the level is not loaded, but confirmPending is still
                            // cleared.
                            if (!paused) {
                                loadLevel(tileId);
                                confirmPending = false;
                            }
                            confirmPending = false;
                            return;
                        }
                    }
                    return;
                }
                if (!paused) {
                    loadLevel(tileId);
                    confirmPending = false;
                }
                confirmPending = false;
            }
        }

        public void stepMovement() {
            // bobOffset toggles between 0 and 16 on each call, picking the walk frame column.
            bobOffset = (bobOffset + 16 <= 16) ? bobOffset + 16 : 0;
            if (this.direction == 3) {
                if (this.moving) {
                    if (this.moveState == 2) {
                        updateTurn(direction, 1);
                    } else {
                        checkCollision(-8, 16, 8);
                        // jumpHeight picks the 32-px frame row by direction: 0, 32, 64 or 96.
                        jumpHeight = 16 * 4;
                        if (this.canMove) {
                            this.y -= stepY;
                            this.x += stepX;
                        } else {
                            this.blocked = true;
                        }
                        this.moveState++;
                    }
                }
            } else if (this.direction == 0) {
                if (this.moving) {
                    if (this.moveState == 2) {
                        updateTurn(direction, 2);
                    } else {
                        checkCollision(-8, -16, 2);
                        jumpHeight = 16 * 0;
                        if (this.canMove) {
                            this.x -= stepX;
                            this.y -= stepY;
                        } else {
                            this.blocked = true;
                        }
                        this.moveState++;
                    }
                }
            } else if (this.direction == 1) {
                if (this.moving) {
                    if (this.moveState == 2) {
                        updateTurn(direction, 3);
                    } else {
                        checkCollision(8, -16, 8);
                        jumpHeight = 16 * 2;
                        if (this.canMove) {
                            this.y += stepY;
                            this.x -= stepX;
                        } else {
                            this.blocked = true;
                        }
                        this.moveState++;
                    }
                }
            } else if (this.direction == 2) {
                if (this.moving) {
                    if (this.moveState == 2) {
                        updateTurn(direction, 0);
                    } else {
                        checkCollision(8, 16, 2);
                        jumpHeight = 16 * 6;
                        if (this.canMove) {
                            this.x += stepX;
                            this.y += stepY;
                        } else {
                            this.blocked = true;
                        }
                        this.moveState++;
                    }
                }
            }

            // Scripted story events on maps 3 and 5.
            if (progress[4] == 1 && stage == 3 && !moving) {
                // The zone is in 8-px units: x>>3 within 6 of 43 and y>>3 within 5 of -3. The
                // script starts only while no script is active.
                if (Math.abs((this.x >> 3) - 43) <= 6 && Math.abs((this.y >> 3) + 3) <= 5 && activeScript == null) {
                    activeScript = new AttackInfo(4);
                    tierOf(activeScript.sequence[activeScript.index]);
                }
            } else if (progress[4] == 3 && stage == 5 && !moving && activeScript != null && this.x >> 3 == 43
                    && this.y >> 3 == 13) {
                // Script states: 1 jumps to step 2 and becomes 2; 2 becomes 3 only when not ended;
                // 3 calls startGame with kind 12 and a third argument of 40 + 5 × difficulty (50
                // at difficulty 2), then returns to 1.
                if (activeScript.state == 1) {
                    fleeing = false;
                    activeScript.index = 2;
                    activeScript.state = 2;
                    tierOf(activeScript.sequence[activeScript.index]);
                } else if (!ended && activeScript.state == 2) {
                    activeScript.state = 3;
                } else if (activeScript.state == 3) {
                    startGame(12, pickTier(), 40 + difficulty * 5, randomUpTo(8), 3, randomBonus(), true);
                    activeScript.state = 1;
                }
            }
        }

        public void draw(Graphics graphics) {
            graphics.setClip(this.x - cameraX, this.y - cameraY, 16, 32);
            // Directions 2 and 3 draw the image mirrored and add 64. Direction 3 (64) thus reuses
            // row 0 of direction 0, and direction 2 (96) reuses row 32 of direction 1. The 16×32
            // clip shows one frame and is reset to the full screen afterwards.
            if (this.direction != 0 && this.direction != 1) {
                DirectUtils.getDirectGraphics(graphics).drawImage(backImage,
                        this.x - 16 - cameraX + bobOffset,
                        this.y - cameraY - jumpHeight + 64, 0,
                        DirectGraphics.FLIP_HORIZONTAL);
            } else {
                graphics.drawImage(backImage,
                        this.x - cameraX - bobOffset, this.y - cameraY - jumpHeight,
                        0);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public class Fighter {
        int stage;
        int hitChance = 100;
        int maxHp;
        int hp;
        int expNeeded;
        int power;
        int baseExp;
        int expPerLevel;
        int level = 1;
        int rank;
        int kind;
        int kind2;
        int strength;
        int agility;
        int intellect;
        int vitality;
        int attack;
        int defense;
        int magicAttack;
        int magicDefense;
        int speed;
        int[] statBonuses = new int[4];
        int[] skillValues = new int[3];
        Menu[] skills = new Menu[3];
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
        boolean flag;
        String displayName = "";
        String actionLabel = "";
        boolean attacking;
        boolean[] effectActive = new boolean[17];
        boolean isSummoned;
        int[] effectValues = new int[17];
        int rankCount;
        int fleeCount;
        int animTick;
        int[] skillDurations = new int[17];
        int turnCounter;
        int dodgeRoll;
        int bobOffset;
        int dragOffset;
        int loyalty;
        int mana;
        int[] equipmentBonus = new int[5];
        String label = "精灵";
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
        int[] tierAbilityThresholds;
        boolean bobDirection;
        int rewardItem;
        int actionCount;
        int statPoints;
        boolean defending;
        int reviveCount;

        /**
         * Encounters pass difficulty as stage, and levelUp compares stage against difficulty.
         */
        public Fighter(int kind, int rank, int level, int skillIndex,
                int skillLevel, int stage, boolean flag) {
            this.stage = stage;
            // Skill slots are filled before kind is stored. For kind 12, slot 2 gets a random
            // skill instead of skillLevel.
            setSkill(0, 1);
            setSkill(1, skillIndex);
            if (kind == 12) {
                setSkill(2, randomUpTo(2) + 7);
            } else {
                setSkill(2, skillLevel);
            }
            this.level = level;
            this.kind = kind;
            this.rank = rank;
            this.power = 0;
            // updateRank needs kind and level to be set already.
            updateRank();
            resetStats();

            if (!flag) {
                this.baseExp = this.level * this.expPerLevel;
                recalcStats();
                this.hp = this.maxHp;
            } else {
                // With flag set, hp is fixed at 100 and equipmentBonus comes from level. At level
                // 10, [0] is 5 (half the level, rounded up) and [1] is 5 × expPerLevel. [2] and
                // [3] are [1]'s quotient and remainder by 4, and [4] is 2. [4] is level/4 but
                // never below 1, so level 3 gives 1.
                this.maxHp = 100;
                this.hp = this.maxHp;
                this.equipmentBonus[0] = (this.level >> 1) + this.level % 2;
                this.equipmentBonus[1] = (this.level >> 1) * this.expPerLevel;
                this.equipmentBonus[2] = this.equipmentBonus[1] >> 2;
                this.equipmentBonus[3] = this.equipmentBonus[1] % 4;
                if (this.level > 3) {
                    this.equipmentBonus[4] = this.level >> 2;
                } else {
                    this.equipmentBonus[4] = 1;
                }
            }
        }

        public Fighter(int hp, int power, int baseExp, int rewardItem, int bonus0, int bonus1, int bonus2,
                int bonus3, int hitChance, int expPerLevel, int level, int rank, int kind, int skill0,
                int skill1, int skill2, int effectValue, boolean effectActive, boolean isSummoned,
                String label, int stage) {
            this.stage = stage;
            this.hp = hp;
            // Only negative hp marks a loaded fighter as dead; hp 0 keeps alive true until
            // resetBattleState.
            if (this.hp < 0) {
                this.alive = false;
            }
            this.power = power;
            this.baseExp = baseExp;
            this.rewardItem = rewardItem;
            this.statBonuses[0] = bonus0;
            this.statBonuses[1] = bonus1;
            this.statBonuses[2] = bonus2;
            this.statBonuses[3] = bonus3;
            this.hitChance = hitChance;
            this.expPerLevel = expPerLevel;
            this.level = level;
            this.rank = rank;
            this.kind = kind;
            this.skillValues[0] = skill0;
            this.skillValues[1] = skill1;
            this.skillValues[2] = skill2;
            this.effectValues[11] = effectValue;
            this.effectActive[11] = effectActive;
            this.isSummoned = isSummoned;
            // Slots with a value of 0 or less stay without a Menu.
            for (int idx = 0; idx < this.skillValues.length; idx++) {
                if (this.skillValues[idx] > 0) {
                    setSkill(idx, this.skillValues[idx]);
                }
            }
            this.label = label;
            // expNeeded is recomputed from level rather than loaded.
            updateRank();
            recalcStats();
        }

        public void updateRank() {
            if (this.kind == 0) {
                kind2 = 0;
            } else if (this.kind <= 8 && this.kind >= 1) {
                // Kinds 1 to 8 pair up: 1 and 2 give 1, 3 and 4 give 2, 5 and 6 give 3, 7 and 8
                // give 4. Kinds 9 to 11 and 14 give 5, and every other kind except 0 gives 6.
                // kind2 thus stays within the seven category names.
                kind2 = (this.kind % 2 == 1) ? (1 + this.kind) / 2 : this.kind / 2;
            } else if ((this.kind >= 9 && this.kind <= 11) || (this.kind == 14)) {
                kind2 = 5;
            } else {
                kind2 = 6;
            }
            // For example, level 3 needs 55.
            this.expNeeded = 10 + 5 * this.level * this.level;
        }

        /**
         * alive follows hp > 0 at the start of a battle.
         */
        public void resetBattleState() {
            for (int i = 0; i < this.skillDurations.length; i++) {
                this.skillDurations[i] = 0;
            }
            this.turnCounter = 0;
            this.dodgeRoll = 0;
            if (this.hp > 0) {
                this.alive = true;
            } else {
                this.alive = false;
            }
            this.displayName = null;
            this.actionLabel = null;
            this.flag = false;
        }

        /**
         * After this the fighter's names, category names and skills are gone, so it must not be
         * drawn or used again.
         */
        public void releaseResources() {
            this.displayName = null;
            this.actionLabel = null;
            this.label = null;
            for (int i = 0; i < this.categories.length; i++) {
                this.categories[i] = null;
            }
            for (int i = 0; i < this.statNames.length; i++) {
                this.statNames[i] = null;
            }
            for (int i = 0; i < this.skills.length; i++) {
                if (this.skills[i] != null) {
                    this.skills[i].release();
                    this.skills[i] = null;
                }
            }
        }

        /**
         * A value of 0 or less records the value but keeps whatever Menu the slot already holds.
         */
        public void setSkill(int idx, int value) {
            this.skillValues[idx] = value;
            if (value > 0) {
                this.skills[idx] = new Menu(value);
            }
        }

        public void levelUp() {
            // Level caps at 99. Each level adds 5 max hp, refills hp and resets power, and level
            // 10 needs 510. Fighters whose stage is at least difficulty also gain difficulty extra
            // baseExp.
            if (this.level < 99) {
                this.level++;
                this.expNeeded = 10 + 5 * this.level * this.level;
                this.maxHp += 5;
                this.hp = this.maxHp;
                this.power = 0;
                if (this.stage >= difficulty) {
                    this.baseExp += this.expPerLevel + difficulty;
                } else {
                    this.baseExp += this.expPerLevel;
                }
            }
        }
    }
}
