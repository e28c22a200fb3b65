import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

/**
 * Main canvas and state machine. update() is driven by phase2: 0 is the field or battle, 1 is the
 * party and item menu, 2 is the trade screen, and 6 is the pause menu. Within each mode, phase
 * counts the steps of the current selection.
 */
public class GameScreen extends FullCanvas implements Runnable {
    String message;
    Image logoImage;
    int column;
    int coins2;
    int scrollOffset;
    int phase2;
    int[] cursors = new int[5];
    int[] actionParams = new int[5];
    int phase;
    int[] quickItems;
    int damage;
    String text = "";
    String[] centerTextLines;
    Image[] frameImages = new Image[2];
    Image background;
    public static GameMidlet midlet;
    int screenWidth = 128;
    int screenHeight = 128;
    Player player;
    Effect[] effects;
    /**
     * Inventory of 25 slots. addItem fills it, and a slot is set back to null once its count drops
     * to zero.
     */
    Effect[] units = new Effect[25];
    boolean loaded;
    int tick;
    int timer;
    int scrollY;
    int selection;
    int battleResult;
    int[] slotValues = new int[4];
    boolean visible;
    int[] labelWidths = {27, 29, 28, 56, 27, 47, 27};
    int stage;
    Tile[] regions;
    /**
     * Slots 0 to 2 are the active party and slot 3 is the reserve. Loops bounded by party.length -
     * 1 therefore skip the reserve.
     */
    Unit[] party = new Unit[4];
    Unit[] enemies;
    int state;
    int turn;
    boolean dirty;
    boolean redraw;
    int[] counts = new int[3];
    Effect[] newEffects;
    boolean moving;
    boolean inDialog;
    String caption;
    int menuIndex;
    AttackInfo activeScript;
    int[] progress = new int[5];
    int[] progressMarks = new int[5];
    boolean paused;
    boolean[] flags2 = new boolean[5];
    int[] flags;
    boolean soundEnabled;
    boolean exitRequested;
    boolean menuOpen;
    boolean bossDefeated;
    boolean fading;
    boolean fleeing;
    int offsetX;
    boolean inBattle;
    int frame;
    int speed;
    int step;

    public class Tile {
        int kind;
        int x;
        int y;
        int bottom;

        public Tile(int kind, int x, int y, int bottom) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.bottom = bottom;
        }
    }

    /**
     * Called once per confirm input. Each branch moves the selection one step further, and several
     * branches return early so that no later step runs on the same press.
     */
    public void update() {
        if (phase2 == 0) {
            if (state == 0) {
                // Scripted lines that play without talking to anyone. These only run once the
                // player has stopped walking and a script is active.
                if (!player.moving && moving && activeScript != null) {
                    if (progress[4] == 1 && stage == 3) {
                        setText(activeScript.lines[activeScript.state]);
                        if (!moving) progress[4] = 2;
                    } else if (progress[4] == 3 && stage == 5 && player.x >> 3 == 43 && player.y >> 3 == 13) {
                        setText(activeScript.lines[activeScript.state]);
                    }
                }
                // the thousands digit of the faced tile selects who is spoken to
                if (player.tileInDirection(player.direction) / 1000 % 10 == 2 && !player.moving) {
                    String s = "我能为你提供一下你需要的东西。";
                    if (phase == 0) {
                        text = "交易";
                        inDialog = true;
                        phase = 1;
                    } else if (phase == 1) {
                        inDialog = false;
                        if (actionParams[4] == 0) {
                            // The trade list holds 8 entries plus 4 per coins2. For example,
                            // coins2 = 2 gives 16 slots, and every slot gets a fresh Effect so
                            // later loops never meet null.
                            effects = new Effect[8 + (coins2 << 2)];
                            phase = 0;
                            // Cursors are cleared before switching to the trade screen so it opens
                            // on its first entry.
                            for (int i = 0; i < cursors.length; i++) {
                                cursors[i] = 0;
                                actionParams[i] = 0;
                            }
                            phase2 = 2;
                            for (int i = 0; i < effects.length; i++) {
                                if (effects[i] == null) {
                                    effects[i] = new Effect(i, 0);
                                }
                            }
                            return;
                        } else if (actionParams[4] == 1) {
                            // The story chain advances through progress[0] to progress[4]. Each
                            // stage starts only when the one before has reached its final value:
                            // progress[0] == 3 unlocks stage 1, progress[1] == 2 unlocks stage 2,
                            // and progress[2] == 2 unlocks stage 3. Only one script can be active
                            // at a time.
                            if (progress[0] == 3 && progress[1] == 0 && activeScript == null) {
                                activeScript = new AttackInfo(1);
                                progress[1] = 1;
                            }
                            if (activeScript != null) {
                                if (progress[1] < 2 && progress[1] > 0) {
                                    if (activeScript.activeIndex == 0) {
                                        activeScript.state = 0;
                                        activeScript.activeIndex = 1;
                                    } else if (activeScript.activeIndex == 1) {
                                        tallyUnits(24, 12);
                                    }
                                    setText(activeScript.lines[activeScript.state]);
                                    // A script finishes only when its text has stopped and its
                                    // index has reached the end. It is then reset and set to null,
                                    // so the next stage's script can be created.
                                    if (!moving && activeScript.activeIndex == 2) {
                                        progress[1] = 2;
                                        activeScript.reset();
                                        activeScript = null;
                                    }
                                } else setText(s);
                            } else setText(s);
                        }
                    }
                } else if (player.tileInDirection(player.direction) / 1000 % 10 == 3 && !player.moving) {
                    String s = "我是大法师希尔。";
                    if (progress[1] == 2 && progress[2] == 0) {
                        if (activeScript == null) {
                            activeScript = new AttackInfo(2);
                            progress[2] = 1;
                        }
                    } else if (progress[2] == 2 && progress[3] == 0 && activeScript == null) {
                        activeScript = new AttackInfo(3);
                        progress[3] = 1;
                    }
                    if (activeScript != null) {
                        if (progress[2] < 2 && progress[2] > 0) {
                            if (activeScript.activeIndex == 0) {
                                activeScript.state = 0;
                                activeScript.activeIndex = 1;
                            } else if (activeScript.activeIndex == 1) {
                                tallyUnits(23, 13);
                            }
                            setText(activeScript.lines[activeScript.state]);
                            if (!moving && activeScript.activeIndex == 2) {
                                progress[2] = 2;
                                activeScript.reset();
                                activeScript = null;
                            }
                        } else if (progress[3] > 0 && progress[3] <= 4) {
                            if (activeScript.activeIndex >= 0 && activeScript.activeIndex <= 2) {
                                activeScript.state = 0;
                                activeScript.activeIndex = 1;
                            } else if (activeScript.activeIndex == 3) {
                                activeScript.state = 5;
                                activeScript.activeIndex = 4;
                                addItem(units, 14, 2);
                                // cooldownMax is the balance that the trade screen checks
                                // purchases against, so quest rewards add to it.
                                player.cooldownMax += 5000;
                            } else if (activeScript.activeIndex >= 4) {
                                activeScript.state = 6;
                            }
                            setText(activeScript.lines[activeScript.state]);
                        } else if (progress[4] >= 2 && progress[4] < 4) {
                            if (activeScript.activeIndex == 0 || activeScript.activeIndex == 1) {
                                activeScript.state = 6;
                            }
                            setText(activeScript.lines[activeScript.state]);
                        } else setText(s);
                    } else setText(s);
                } else if (player.tileInDirection(player.direction) / 1000 % 10 == 6 && !player.moving) {
                    String s = "......";
                    if (progress[0] == 0 && activeScript == null) {
                        activeScript = new AttackInfo(0);
                        progress[0] = 1;
                    }
                    if (activeScript != null) {
                        if (progress[0] < 3 && progress[0] > 0) {
                            // Index 3 marks progress[0] as 2 and moves on to 4. Index 6 gives a
                            // random item and balance once, then moves to 7, which ends the script
                            // below.
                            if (activeScript.activeIndex == 3) {
                                activeScript.state = 3;
                                progress[0] = 2;
                                activeScript.activeIndex = 4;
                            } else if (activeScript.activeIndex < 3) {
                                activeScript.state = 0;
                            } else if (activeScript.activeIndex > 3 && activeScript.activeIndex < 6) {
                                activeScript.state = 3;
                            } else if (activeScript.activeIndex == 6) {
                                activeScript.activeIndex = 7;
                                activeScript.state = 6;
                                addItem(units, randomUpTo(7) + 15, 1);
                                player.cooldownMax += 2000;
                            }
                            setText(activeScript.lines[activeScript.state]);
                            if (!moving && activeScript.activeIndex == 7) {
                                progress[0] = 3;
                                activeScript.reset();
                                activeScript = null;
                            }
                        } else if (progress[3] > 0 && progress[3] < 5) {
                            if (activeScript.activeIndex == 1) {
                                activeScript.state = 1;
                            } else if (activeScript.activeIndex == 3 || activeScript.activeIndex == 4) {
                                activeScript.state = 4;
                                progress[3] = 2;
                            }
                            setText(activeScript.lines[activeScript.state]);
                        } else if (progress[4] >= 2 && progress[4] < 4) {
                            if (activeScript.activeIndex == 0 || activeScript.activeIndex == 1) {
                                activeScript.state = 1;
                                activeScript.activeIndex = 1;
                                progress[4] = 3;
                            }
                            setText(activeScript.lines[activeScript.state]);
                        } else setText(s);
                    } else setText(s);
                } else if (player.tileInDirection(player.direction) / 1000 % 10 == 7 && !player.moving) {
                    if (activeScript != null && progress[0] < 3 && progress[0] > 0) {
                        if (activeScript.activeIndex == 0 || activeScript.activeIndex == 1) {
                            activeScript.state = 1;
                            activeScript.activeIndex = 1;
                        } else if (activeScript.activeIndex == 2) {
                            activeScript.state = 2;
                            activeScript.activeIndex = 3;
                        } else if (activeScript.activeIndex == 4 || activeScript.activeIndex == 5) {
                            activeScript.state = 4;
                            activeScript.activeIndex = 5;
                        } else if (activeScript.activeIndex == 6) {
                            activeScript.state = 5;
                        }
                        setText(activeScript.lines[activeScript.state]);
                        // Talking here at script index 1 or 5 starts a battle, and that battle
                        // keeps the script in place.
                        if (!moving && activeScript.activeIndex == 1) {
                            startGame(14, pickTier(), randomBonus(), 14, pickTier(), randomBonus(), true);
                        } else if (!moving && activeScript.activeIndex == 5) {
                            startGame(14, pickTier(), randomBonus(), 14, pickTier(), randomBonus(), true);
                        }
                    } else setText("没发现异常。");
                } else if (player.tileInDirection(player.direction) / 1000 % 10 == 8 && !player.moving) {
                    String s = "有事吗？";
                    if (activeScript != null) {
                        if (progress[3] >= 2 && progress[3] < 5) {
                            if (activeScript.activeIndex == 3 || activeScript.activeIndex == 4) {
                                activeScript.activeIndex = 5;
                                activeScript.state = 7;
                                progress[3] = 3;
                            } else if (activeScript.activeIndex == 5 && stage == 0) {
                                // The larger reward needs all five flags2 entries set. Otherwise
                                // progress[3] drops to 4, which lets the tile-9 branch start
                                // further battles.
                                if (flags2[0] && flags2[1] && flags2[2] && flags2[3] && flags2[4]) {
                                    activeScript.state = 9;
                                    activeScript.activeIndex = 6;
                                    addItem(units, 9, 2);
                                    addItem(units, 15, 2);
                                    player.cooldownMax += 5000;
                                } else {
                                    activeScript.state = 8;
                                    progress[3] = 4;
                                }
                            } else if (activeScript.activeIndex == 6) {
                                activeScript.state = 10;
                            }
                            setText(activeScript.lines[activeScript.state]);
                        } else setText(s);
                    } else setText(s);
                } else if (player.tileInDirection(player.direction) / 1000 % 10 == 9 && !player.moving) {
                    if (activeScript != null) {
                        if (progress[3] == 1) {
                            if (activeScript.activeIndex == 1) {
                                activeScript.activeIndex = 2;
                                activeScript.state = 2;
                            }
                            setText(activeScript.lines[activeScript.state]);
                            if (!moving && activeScript.activeIndex == 2) {
                                startGame(14, pickTier(), randomBonus(), 14, pickTier(), randomBonus(), true);
                            }
                        } else if (progress[3] == 4 && !moving && activeScript.activeIndex == 5 && !flags2[stage]) {
                            startGame(14, pickTier(), randomBonus(), 14, pickTier(), randomBonus(), true);
                        }
                    }
                    if (stage == 6 && !bossDefeated) {
                        startGame(13, pickTier(), 37 + column * 5, randomUpTo(8), 3, randomBonus(), false);
                    }
                }
            } else if (state == 1) {
                if (cursors[0] == 0) {
                    releaseEnemies();
                    state = 0;
                    inBattle = false;
                } else {
                    if (background == null) {
                        createBuffer(screenWidth, screenHeight);
                    }
                    if (dirty) {
                        phase = 0;
                        for (int i = 0; i < cursors.length; i++) {
                            cursors[i] = 0;
                            actionParams[i] = 0;
                        }
                        spawnEnemies();
                        for (int i = 0; i < party.length - 1; i++) {
                            if (party[i] != null) party[i].resetPositions();
                        }
                        selectTarget(0, true);
                        turn = 0;
                        state = 2;
                        return;
                    }
                }
            } else if (state == 2) {
                // A party member under effect 2, 8 or 11 takes no command input.
                if (party[cursors[0]].effectActive[2] || party[cursors[0]].effectActive[8] || party[cursors[0]].effectActive[11]) return;
                if (phase == 0) {
                    phase = 1;
                } else if (phase == 1) {
                    phase = 2;
                    cursors[2] = 0;
                    // Commands 0 and 3 need an enemy target. Command 2 builds the quick item list
                    // and waits for the next press.
                    if (cursors[1] == 0 || cursors[1] == 3) {
                        selectTarget(2, false);
                    } else if (cursors[1] == 2) {
                        quickItems = null;
                        // Maps item categories 0 to 4 (the attempts value) to an inventory index,
                        // where -1 means none is held. If two slots share a category, the later
                        // slot wins.
                        quickItems = new int[]{-1, -1, -1, -1, -1};
                        for (int i = 0; i < units.length; i++) {
                            if (units[i] != null && units[i].attempts >= 0 && units[i].attempts <= 4) {
                                quickItems[units[i].attempts] = i;
                            }
                        }
                        return;
                    }
                } else if (phase == 2) {
                    if (cursors[1] == 0) {
                        boolean flag = false;
                        if (enemies[cursors[2]].effectActive[6]) {
                            flag = true;
                        }
                        int i;
                        // Damage is a random spread above the floor, plus the floor itself. For
                        // example, i1 = 30 and i = 10 give randomUpTo(20) + 10. The spread becomes
                        // 0 if i1 <= i, and the floor is ignored if it is negative.
                        int i1 = party[cursors[0]].attack + party[cursors[0]].calcCost(party[cursors[0]].weapon, party[cursors[0]].armor, enemies[cursors[2]].level, true);
                        i = party[cursors[0]].defense + party[cursors[0]].calcCost(party[cursors[0]].weapon, party[cursors[0]].armor, enemies[cursors[2]].level, false);
                        enemies[cursors[2]].decrement = (randomUpTo(i1 - i > 0 ? i1 - i : 0)) + ((i > 0) ? i : 0);
                        enemies[cursors[2]].decrement = enemies[cursors[2]].decrement > 0 ? enemies[cursors[2]].decrement : 0;
                        // The critical chance is out of 1000 and shrinks with the target's level,
                        // using integer division. critRate 200 against level 4 gives 50 in 1000,
                        // and a critical doubles the damage.
                        if (randomUpTo(1000) < party[cursors[0]].critRate / enemies[cursors[2]].level) {
                            enemies[cursors[2]].decrement = enemies[cursors[2]].decrement << 1;
                        }
                        // i1 now keeps the full hit, so it can be split over all enemies below.
                        i1 = enemies[cursors[2]].decrement;
                        if (flag) {
                            for (int i2 = 0; i2 < enemies.length; i2++) {
                                if (enemies[i2] != null) {
                                    if (randomUpTo(100) < party[cursors[0]].attackPower / enemies[i2].level) {
                                        enemies[i2].flag = true;
                                    }
                                    enemies[i2].effectTimers[0] = 0;
                                    enemies[i2].effectActive[0] = true;
                                    enemies[i2].attacking = true;
                                    // With effect 6 on the target, the hit is shared evenly over
                                    // the living enemies. For example, 90 damage against 3 living
                                    // enemies gives 30 each.
                                    enemies[i2].decrement = i1 / countAlive(enemies, 0);
                                }
                            }
                        } else {
                            enemies[cursors[2]].effectTimers[0] = 0;
                            enemies[cursors[2]].effectActive[0] = true;
                            enemies[cursors[2]].attacking = true;
                            enemies[cursors[2]].skillDurations[0] = turn;
                            if (randomUpTo(100) < party[cursors[0]].attackPower / enemies[cursors[2]].level) {
                                enemies[cursors[2]].flag = true;
                            }
                        }
                        applyHit(party, cursors[0], 16);
                    } else if (cursors[1] == 1) {
                        castSpell(party, cursors[0], cursors[2] + 1);
                        selectTarget(3, false);
                    } else if (cursors[1] == 2) {
                        // The item row is cursors[2] less scrollOffset / 64. Category 3 acts on
                        // the whole party at once. Every other category first needs a party
                        // target, chosen in phase 3.
                        if (quickItems[cursors[2] - scrollOffset / 64] != -1) {
                            if (cursors[2] - scrollOffset / 64 == 3) {
                                fleeing = false;
                                for (int i = 0; i < party.length - 1; i++) {
                                    if (party[i] != null) {
                                        party[i].actionLabel = units[quickItems[cursors[2] - scrollOffset / 64]].title;
                                        party[i].effectActive[16] = true;
                                        party[i].attacking = true;
                                        party[i].busy = true;
                                        party[i].bobDirection = false;
                                        party[i].actionCount2 = 0;
                                        phase = 6;
                                    }
                                }
                                // Each use removes one item, and the slot is cleared and freed
                                // when the last one is gone.
                                units[quickItems[cursors[2] - scrollOffset / 64]].count--;
                                if (units[quickItems[cursors[2] - scrollOffset / 64]].count == 0) {
                                    units[quickItems[cursors[2] - scrollOffset / 64]].clear();
                                    units[quickItems[cursors[2] - scrollOffset / 64]] = null;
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
                        enemies[cursors[3]].attacking = true;
                        applyHit(party, cursors[0], 16);
                    }
                } else if (phase == 3) {
                    if (cursors[1] == 2) {
                        party[cursors[3]].evolutionLevels = new int[]{units[quickItems[cursors[2] - scrollOffset / 64]].effectValues[0], 0};
                        party[cursors[3]].actionLabel = units[quickItems[cursors[2] - scrollOffset / 64]].title;
                        party[cursors[3]].effectActive[12] = true;
                        party[cursors[3]].attacking = true;
                        applyHit(party, cursors[0], 16);
                        units[quickItems[cursors[2] - scrollOffset / 64]].count--;
                        if (units[quickItems[cursors[2] - scrollOffset / 64]].count == 0) {
                            units[quickItems[cursors[2] - scrollOffset / 64]].clear();
                            units[quickItems[cursors[2] - scrollOffset / 64]] = null;
                        }
                    }
                } else if (phase == 4 || phase == 5) {
                    if (party[cursors[0]].skills[cursors[2] + 1].kind == 2) {
                        applyStatus(party, 2);
                        setPlayerLabel("吸收之盾", party);
                    } else if (party[cursors[0]].skills[cursors[2] + 1].kind == 3) {
                        applyStatus(enemies, 2);
                        setPlayerLabel("束缚锁链", enemies);
                    } else if (party[cursors[0]].skills[cursors[2] + 1].kind == 4) {
                        // The skill kind minus one is used as the effect index, so the buff is not
                        // stacked while it is still active. The steps are stored so the same
                        // amounts can be taken off again. For example, defense 50 gives a step of
                        // 10.
                        if (!party[cursors[3]].effectActive[party[cursors[0]].skills[cursors[2] + 1].kind - 1]) {
                            party[cursors[3]].skillDurations[party[cursors[0]].skills[cursors[2] + 1].kind - 1] = turn;
                            party[cursors[3]].defenseStep = party[cursors[3]].defense * 20 / 100;
                            party[cursors[3]].attackStep = party[cursors[3]].attack * 20 / 100;
                            party[cursors[3]].defense += party[cursors[3]].defenseStep;
                            party[cursors[3]].attack += party[cursors[3]].attackStep;
                        }
                        damage = 100;
                        setPlayerLabel("战鼓雷鸣", party);
                    } else if (party[cursors[0]].skills[cursors[2] + 1].kind == 5) {
                        applyStatus(enemies, 0);
                        setPlayerLabel("战争呼叫", enemies);
                    } else if (party[cursors[0]].skills[cursors[2] + 1].kind == 8) {
                        if (!enemies[cursors[3]].effectActive[party[cursors[0]].skills[cursors[2] + 1].kind - 1]) {
                            enemies[cursors[3]].skillDurations[party[cursors[0]].skills[cursors[2] + 1].kind - 1] = turn;
                            // The ratio of level times statBonuses[1] is scaled by 30. For
                            // example, 5 * 6 * 30 / (3 * 10) gives 30. A target already cursed
                            // gets 100.
                            damage = party[cursors[0]].level * party[cursors[0]].statBonuses[1] * 30 / (enemies[cursors[3]].level * enemies[cursors[3]].statBonuses[1]);
                            enemies[cursors[3]].displayName = party[cursors[0]].defense;
                            enemies[cursors[3]].critRate2 = party[cursors[0]].attack;
                        } else {
                            damage = 100;
                        }
                        setPlayerLabel("诅咒", enemies);
                    } else if (party[cursors[0]].skills[cursors[2] + 1].kind == 9) {
                        applyStatus(enemies, 1);
                        setPlayerLabel("催眠", enemies);
                    }
                    applyHit(party, cursors[0], 16);
                } else if (phase == 8) {
                    phase = 9;
                } else if (phase == 9) {
                    if (enemies[cursors[2]] != null) {
                        // Capped at 100. For example, an average party level of 5 against a level
                        // 4 enemy gives 70, and level 10 against level 8 gives 100.
                        enemies[cursors[2]].score = 50 + averagePartyLevel() * enemies[cursors[2]].level < 100 ? 50 + averagePartyLevel() * enemies[cursors[2]].level : 100;
                        // The captured enemy takes party slot cursors[3]. Any unit already there
                        // is swapped back into the enemy array rather than lost.
                        if (party[cursors[3]] != null) {
                            Unit tmp = party[cursors[3]];
                            party[cursors[3]] = enemies[cursors[2]];
                            enemies[cursors[2]] = tmp;
                            tmp = null;
                        } else {
                            party[cursors[3]] = enemies[cursors[2]];
                            enemies[cursors[2]] = null;
                        }
                    }
                    endBattle();
                }
            }
        } else if (phase2 == 1) {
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
                            actionParams[3] = 0;
                        }
                    } else if (cursors[2] == 1) {
                        if (party[cursors[1]] != null) {
                            phase = 4;
                        }
                    } else if (cursors[2] == 2) {
                        // Counts the living members in slots 0 to 2, leaving out the reserve.
                        int i3 = 0;
                        for (int i5 = 0; i5 < party.length - 1; i5++) {
                            if (party[i5] == null || party[i5].hp <= 0) continue;
                            i3++;
                        }
                        // With at most one member alive and no living reserve, the only move
                        // allowed is sending a fallen member (hp 0) into the reserve. Otherwise
                        // the selected slot swaps with the reserve or moves into it.
                        if (i3 <= 1 && (party[3] == null || party[3].hp <= 0) && party[cursors[1]] != null) {
                            if (cursors[1] != 3) {
                                if (party[cursors[1]] != null && party[cursors[1]].hp == 0) {
                                    party[3] = party[cursors[1]];
                                    party[cursors[1]] = null;
                                }
                            }
                        } else {
                            if (party[cursors[1]] != null) {
                                if (party[3] != null) {
                                    Unit tmp = party[cursors[1]];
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
                    if (party[cursors[1]].baseExp > 0) {
                        // The stat grid has two columns, so the index is row * 2 + column. For
                        // example, row 1, column 1 is statBonuses[3]. Each raise spends one
                        // baseExp point, and nothing happens once baseExp is 0.
                        party[cursors[1]].statBonuses[(actionParams[3] << 1) + cursors[3]]++;
                        party[cursors[1]].recalcStats();
                        party[cursors[1]].baseExp--;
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
                    // The inventory row is actionParams[2] less scrollOffset / 18.
                    int i6 = actionParams[2] - scrollOffset / 18;
                    if (units[i6] != null) {
                        // Categories 0 to 2, 5 and 8 to 22 need a party member, so they go to
                        // phase 5. Categories 3, 6 and 7 take effect at once, close the menu and
                        // use up one item.
                        if (units[i6].attempts >= 0 && units[i6].attempts <= 2 || units[i6].attempts == 5 || units[i6].attempts >= 8 && units[i6].attempts <= 22) {
                            phase = 5;
                        } else if (units[i6].attempts == 3) {
                            battleResult = 0;
                            phase2 = 0;
                            phase = 0;
                            for (int i7 = 0; i7 < cursors.length; i7++) {
                                cursors[i7] = 0;
                                actionParams[i7] = 0;
                            }
                            units[i6].count--;
                            if (units[i6].count <= 0) units[i6] = null;
                            loadLevel(0);
                            return;
                        } else if (units[i6].attempts == 6 || units[i6].attempts == 7) {
                            // The spawn chance is rebuilt from 50 each time rather than stacking
                            // on earlier uses.
                            player.spawnChance = 50;
                            player.spawnChance += units[i6].effectValues[0];
                            phase2 = 0;
                            phase = 0;
                            for (int i8 = 0; i8 < cursors.length; i8++) {
                                cursors[i8] = 0;
                                actionParams[i8] = 0;
                            }
                            units[i6].count--;
                            if (units[i6].count <= 0) units[i6] = null;
                            return;
                        }
                    }
                } else if (phase == 5) {
                    int i9 = actionParams[2] - scrollOffset / 18;
                    // Items have no effect on a missing or fallen member, and none is used up.
                    if (party[cursors[3]] != null && party[cursors[3]].hp > 0) {
                        if (units[i9] != null) {
                            if (units[i9].attempts >= 0 && units[i9].attempts <= 2) {
                                // Healing is clamped to maxHp. For example, hp 80, maxHp 100 and a
                                // value of 30 give 100.
                                party[cursors[3]].hp = party[cursors[3]].hp + units[i9].effectValues[0] < party[cursors[3]].maxHp ? party[cursors[3]].hp + units[i9].effectValues[0] : party[cursors[3]].maxHp;
                            } else if (units[i9].attempts == 5) {
                                party[cursors[3]].score += units[i9].effectValues[0];
                            } else if (units[i9].attempts >= 16 && units[i9].attempts <= 19) {
                                // Categories 16 to 19 raise statBonuses[7] to statBonuses[10].
                                party[cursors[3]].statBonuses[units[i9].attempts - 9] += randomUpTo(3);
                            } else if (units[i9].attempts == 20) {
                                party[cursors[3]].combo++;
                            } else if (units[i9].attempts == 21) {
                                party[cursors[3]].levelUp();
                            } else if (units[i9].attempts == 22) {
                                party[cursors[3]].resetStats();
                                party[cursors[3]].baseExp = party[cursors[3]].level * party[cursors[3]].expPerLevel;
                            } else if (units[i9].attempts >= 8 && units[i9].attempts <= 15) {
                                phase = 6;
                            }
                            party[cursors[3]].recalcStats();
                            units[i9].count--;
                            if (units[i9].count <= 0) {
                                units[i9] = null;
                            }
                        }
                    }
                } else if (phase == 6) {
                    int i10 = actionParams[2] - scrollOffset / 18;
                    if (units[i10] != null) {
                        // Skill slots start at 1, so slot 0 is never written from this menu.
                        party[cursors[3]].setSkill(actionParams[3] + 1, units[i10].effectValues[0]);
                        party[cursors[1]].recalcStats();
                        units[i10].count--;
                        if (units[i10].count <= 0) units[i10] = null;
                    }
                }
            }
        } else if (phase2 == 2) {
            if (cursors[0] == 0) {
                // The first press only sets phase 1. A second press while phase is 1 commits the
                // trade.
                if (phase == 1) {
                    // Buying needs the balance to cover the whole total. The total is deducted
                    // once, on the first line moved, because turnCounter is zeroed right after.
                    if (player.cooldownMax >= player.turnCounter) {
                        for (int i = 0; i < effects.length; i++) {
                            if (effects[i].count > 0) {
                                addItem(units, effects[i].attempts, effects[i].count);
                                effects[i].count = 0;
                                player.cooldownMax -= player.turnCounter;
                                player.turnCounter = 0;
                            }
                        }
                        return;
                    }
                } else phase = 1;
            } else if (cursors[0] == 1) {
                if (phase == 1) {
                    for (int i = 0; i < units.length; i++) {
                        if (units[i] != null) {
                            // Selling removes the quantity marked in valueId from each slot. The
                            // total is then credited once.
                            units[i].count -= units[i].valueId;
                            units[i].valueId = 0;
                            if (units[i].count <= 0) {
                                units[i].clear();
                                units[i] = null;
                            }
                        }
                    }
                    player.cooldownMax += player.turnCounter;
                    player.turnCounter = 0;
                    return;
                } else phase = 1;
            }
        } else if (phase2 == 6) {
            // Pause menu: 0 resumes, 1 resets the selections and then resumes, 2 shows help and 3
            // requests exit.
            if (actionParams[0] <= 1) {
                if (actionParams[0] == 1) {
                    resetSelections();
                }
                phase2 = 0;
                cursors[0] = 0;
                actionParams[0] = 0;
            } else if (actionParams[0] == 2) {
                midlet.showHelp();
            } else if (actionParams[0] == 3) {
                exitRequested = true;
                loaded = true;
            }
        }
    }
}
