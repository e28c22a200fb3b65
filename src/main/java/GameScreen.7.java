import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    String caption;
    Image image;
    int savedSlot;
    int currentSlot;
    int status;
    int[] selection = new int[5];
    int phase;
    int[] counters;
    int skillHitChance;
    String text = "";
    String[] lines;
    Image tilesImage;
    public static GameMidlet midlet;
    int screenWidth = 128;
    int screenHeight = 128;
    Player player;
    Sprite[] sprites = new Sprite[25];
    Random random = new Random(System.currentTimeMillis());
    int cameraX;
    int cameraY;
    int entryPoint;
    int[] actionFlags = new int[4];
    boolean running;
    int[] mapData;
    int[] mapWidths = {13, 13, 14, 29, 15, 12, 15};
    int[] mapHeights = {27, 29, 28, 56, 27, 47, 27};
    InputStream resourceStream;
    int stage;
    int[] regionCounts = {42, 38, 36, 78, 34, 12, 3};
    Region[] regions;
    Unit[] party = new Unit[4];
    Unit[] enemies;
    int turnCounter;
    boolean battleWon;
    boolean enemySurrendered;
    int[] itemDrops = new int[3];
    int[] bonuses = new int[3];
    Sprite[] enemySprites;
    boolean showDialog;
    String dialogText;
    String speakerName;
    int dialogIndex;
    Script activeScript;
    int[] progress = new int[5];
    int[] savedProgress = new int[5];
    boolean musicOn;
    int[] spriteSlots;
    int[] scriptState = new int[3];
    int[] partySlots = new int[4];
    boolean paused;
    boolean menuShown;
    boolean bossDefeated;
    boolean initialized;
    boolean inBattle;
    int tick;
    int actingEnemy;
    int targetMember;
    int enemyAction;
    int skillSlot;

    public class Region {

        int kind;

        int x;

        int y;

        int bottom;

        public Region(int kind, int x, int y, int bottom) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.bottom = bottom;
        }
    }

    public void applyHit(Unit[] units, int index, int amount) {
        units[index].busy = true;
        units[index].screenY -= amount;
        units[index].centerY -= amount;
        units[index].hitReady = false;
        units[index].hitCount = 0;
        // Only a positive 16 switches phase to 6. Callers here pass -16.
        if (amount == 16) {
            phase = 6;
        }
    }

    public void resetSelections() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                // 26 marks an empty sprite slot and 20 an empty party slot. spriteSlots must be at
                // least as long as sprites.
                spriteSlots[i] = i;
            } else {
                spriteSlots[i] = 26;
            }
        }
        for (int j = 0; j < party.length; j++) {
            if (party[j] != null) {
                partySlots[j] = j;
            } else {
                partySlots[j] = 20;
            }
        }

        if (activeScript != null) {
            scriptState[0] = activeScript.type;
            scriptState[1] = activeScript.value;
            scriptState[2] = activeScript.flag ? 1 : 0;
        } else if (currentSlot == savedSlot) {
            scriptState[0] = 20;
            scriptState[1] = 20;
            scriptState[2] = 20;
        }

        if (currentSlot == savedSlot) {
            for (int j = 0; j < progress.length; j++) {
                savedProgress[j] = progress[j];
            }
        }

        // The slot arrays are filled before saveState is called.
        new Menu().saveState();
    }

    public int averagePartyLevel() {
        int total = 0;
        int count = 0;
        // The last party slot is left out here and in the other party loops.
        for (int i = 0; i < party.length - 1; i++) {
            if (party[i] != null && party[i].hp > 0) {
                total += party[i].level;
                count++;
            }
        }
        // At least one of the first three members must be alive, or total / count throws
        // ArithmeticException. Levels 5, 6 and 8 average to 6.
        return (total / count) > 0 ? total / count : total;
    }

    // Each region is a decimal number terminated by '*'; lines end with '\n'.
    public void loadStageMap(InputStream inputstream) {
        int i = 0;
        int y = 0;
        regions = null;
        // The file must hold no more '*'-terminated entries than regionCounts[stage], or the store
        // into regions goes out of bounds.
        regions = new Region[regionCounts[stage]];
        try {
            int ch;
            while ((ch = inputstream.read()) != -1) {
                switch (ch) {
                    // A newline discards any digits not yet closed by '*'.
                    case 10:{
                        i = 0;
                        break;
                    }
                    case 42:{
                        // Each entry packs four fields as x*100000 + kind*1000 + y*10 + bottom.
                        // For example, "1204053*" gives x 12, kind 4, y 5 and bottom 3. The stage
                        // checks below test the y field, i % 1000 / 10.
                        regions[y] = new Region(i % 100000 / 1000, i / 100000, i % 1000 / 10, i % 10);
                        if (stage == 0) {
                            if (progress[3] >= 3 && progress[3] < 5 && i % 1000 / 10 == 4) {
                                // A dropped region stays as a null slot, so indices keep matching
                                // file order and readers of regions must skip nulls.
                                regions[y] = null;
                            }
                            if ((progress[3] < 3 || progress[3] == 5) && i % 1000 / 10 == 8) {
                                regions[y] = null;
                            }
                            if (progress[3] < 4 && i % 1000 / 10 == 9) {
                                regions[y] = null;
                            }
                        } else if (stage == 1) {
                            if (progress[3] < 4 && i % 1000 / 10 == 9) {
                                regions[y] = null;
                            }
                        } else if (stage == 2) {
                            if (progress[0] == 0) {
                                if (i % 1000 / 10 == 7) {
                                    regions[y] = null;
                                }
                            } else if (progress[0] == 1) {
                                // Here y is the running entry index, not the packed field, so only
                                // the fifth to eighth entries in the file are dropped.
                                if (i % 1000 / 10 == 7 && y >= 4 && y <= 7) {
                                    regions[y] = null;
                                }
                            }
                            if (progress[3] < 4 && i % 1000 / 10 == 9) {
                                regions[y] = null;
                            }
                        } else if (stage == 3) {
                            if (progress[3] < 4 && i % 1000 / 10 == 9) {
                                regions[y] = null;
                            }
                            if (progress[4] < 3 && i % 1000 / 10 == 18) {
                                regions[y] = null;
                            }
                        } else if (stage == 4) {
                            if (progress[3] >= 3 && progress[3] != 5 && i % 1000 / 10 == 8) {
                                regions[y] = null;
                            }
                            if (progress[3] < 4 && i % 1000 / 10 == 9) {
                                regions[y] = null;
                            }
                        }
                        y++;
                        i = 0;
                        break;
                    }
                    default:{
                        // Any byte other than '\n' and '*' is folded in as a decimal digit, so the
                        // file may contain only digits, '*' and '\n'.
                        i = i * 10 + ch - 48;
                    }
                }
            }
        } catch (IOException ioexception) {
        }
        resourceStream = null;
    }

    // Tiles are decimal numbers terminated by '*'; '~' sets the column from the preceding number.
    public void loadStageLayout(InputStream inputstream) {
        int i = 0;
        int x = 0;
        int j = 0;
        mapData = null;
        mapData = new int[mapWidths[stage] * mapHeights[stage]];
        try {
            int ch;
            while ((ch = inputstream.read()) != -1) {
                switch (ch) {
                    case 10:{
                        i++;
                        x = 0;
                        j = 0;
                        break;
                    }
                    case 42:{
                        if (stage == 0) {
                            // Each override swaps a marked tile code for its last three digits
                            // when the progress condition holds. For example, on stage 0 with
                            // progress[3] below 4, "9001*" stores 1.
                            if (progress[3] >= 3 && progress[3] < 5 && j == 6101) {
                                j = 101;
                            }
                            if ((progress[3] < 3 || progress[3] == 5) && j == 8004) {
                                j = 4;
                            }
                            if (progress[3] < 4 && j == 9001) {
                                j = 1;
                            }
                        } else if (stage == 1) {
                            if (progress[3] != 1 && j == 9101) {
                                j = 101;
                            }
                            if (progress[3] < 4 && j == 9104) {
                                j = 104;
                            }
                        } else if (stage == 2) {
                            if (progress[0] == 0) {
                                if (j == 7006 || j == 100001006) {
                                    j = 6;
                                }
                            } else if (progress[0] == 1) {
                                if (j == 100001006) {
                                    j = 6;
                                }
                            }
                            if (progress[3] < 4 && j == 9006) {
                                j = 6;
                            }
                        } else if (stage == 3) {
                            if (progress[3] != 1 && j == 9003) {
                                j = 3;
                            }
                            if (progress[3] < 4 && j == 9004) {
                                j = 4;
                            }
                            if (progress[4] < 3 && j == 740103) {
                                j = 103;
                            }
                        } else if (stage == 4) {
                            if (progress[3] >= 3 && progress[3] != 5 && j == 8001) {
                                j = 1;
                            }
                            if (progress[3] != 1 && j == 9004) {
                                j = 4;
                            }
                            if (progress[3] < 4 && j == 9001) {
                                j = 1;
                            }
                        }
                        // Tiles are stored row-major, and x++ moves to the next column after the
                        // store. With width 13, row 2 column 3 lands at index 29. Rows must not
                        // exceed mapHeights[stage].
                        mapData[i * mapWidths[stage] + x++] = j;
                        j = 0;
                        break;
                    }
                    case 126:{
                        // The number before '~' is a column, not a tile. "5~12*" writes tile 12 at
                        // column 5 of the current row.
                        x = j;
                        j = 0;
                        break;
                    }
                    default:{
                        j = j * 10 + ch - 48;
                    }
                }
            }
        } catch (IOException ioexception) {
            System.out.println("z");
        }
        resourceStream = null;
    }

    String formatInt(int i) {
        return String.valueOf(i);
    }

    public void updateCamera() {
        // Centers the player on the 128x128 screen. Player x 184 gives cameraX 120.
        cameraX = player.x - (screenWidth >> 1);
        cameraY = player.y - (screenHeight >> 1);
        player.lastX = player.x;
        player.lastCameraX = cameraX;
        player.lastY = player.y;
        player.lastCameraY = cameraY;
    }

    public void setStartPosition() {
        for (int i = 0; i < 4; i++) {
            actionFlags[i] = 0;
        }
        switch (stage) {
            case 0:{
                // Entering stage 0 clears effect 11 and restores every member to full HP.
                for (int k = 0; k < party.length; k++) {
                    if (party[k] != null) {
                        party[k].effectActive[11] = false;
                        party[k].attacking = false;
                        party[k].effectTimers[11] = 0;
                        party[k].alive = true;
                        party[k].hp = party[k].maxHp;
                    }
                }
                // An entryPoint not listed for the stage leaves the position unchanged.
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
                updateCamera();
                break;
            }
            case 1:{
                if (entryPoint == 0) {
                    player.x = 296;
                    player.y = 160;
                    player.facing = 0;
                } else if (entryPoint == 3) {
                    player.x = 120;
                    player.y = 152;
                    player.facing = 0;
                } else if (entryPoint == 4) {
                    player.x = 248;
                    player.y = 32;
                    player.facing = 1;
                }
                updateCamera();
                break;
            }
            case 2:{
                player.x = 280;
                player.y = 40;
                player.facing = 0;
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
                player.facing = 0;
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
                player.facing = 0;
                updateCamera();
                break;
            }
            case 5:{
                player.x = 280;
                player.y = 328;
                player.facing = 0;
                updateCamera();
                break;
            }
            case 6:{
                player.x = 360;
                player.y = 144;
                player.facing = 0;
                updateCamera();
            }
        }
        // Reset for every stage, after the position is set.
        player.spawnChance = 50;
    }

    // Returns a value from 0 to max inclusive.
    int randomUpTo(int max) {
        // max must not be negative. randomUpTo(2) returns 0, 1 or 2.
        return Math.abs(random.nextInt()) % (max + 1);
    }

    int countAlive(Unit[] a, int etc) {
        int i = 0;
        // etc trims that many slots from the end of the array.
        for(int j = 0; j < a.length - etc; j++) {
            if(a[j] != null && a[j].hp > 0) {
                i++;
            }
        }
        return i;
    }

    public void chooseEnemyAction() {
        int unavailable = 0;
        int disabled = 0;
        actingEnemy = randomUpTo(enemies.length - 1);
        // A null, dead, fled, surrendered or effect-2/8 enemy cannot act, so the loop takes the
        // first fully able one. If none is able, the last one under effect 8 is kept.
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
        // The counts only cover the whole array when the loop ran without breaking. In that case,
        // when every remaining enemy is disabled, the turn is spent waiting (4). It is spent as
        // action 5 when the only one is under effect 8. Action 5 has no case in the switch below.
        if(disabled == enemies.length - unavailable) {
            if(disabled == 1 && enemies[actingEnemy] != null && enemies[actingEnemy].effectActive[8]) {
                enemyAction = 5;
            } else {
                enemyAction = 4;
            }
        } else if(randomUpTo(50) > enemies[actingEnemy].hp * 100 / enemies[actingEnemy].maxHp) { // 按HP百分比行动
            if(enemies[actingEnemy].kind < 12) {
                // Kinds below 12 give up with a chance of 20 - rank*5 percent, so rank 4 and up
                // never do. The result is then split evenly between fleeing and surrendering.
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
        // If the random pick among the first three is down, the first living one among them is
        // used. If none is alive, the pick is left as it was.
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

        Unit u = enemies[actingEnemy];
        switch(enemyAction) {
        case 0: { // 通常攻击
            int attackPower = u.attack + u.computeDamage(u.kind2, u.rank, party[targetMember].level, true);
            int defensePower = u.defense + u.computeDamage(u.kind2, u.rank, party[targetMember].level, false);
            party[targetMember].decrement = randomUpTo(attackPower - defensePower > 0 ? attackPower - defensePower : 0) + defensePower > 1 ? defensePower : 1;
            party[targetMember].decrement = party[targetMember].decrement > 1 ? party[targetMember].decrement : 1;
            // A critical hit lands when a roll of 0..1000 is below critRate / level, and it
            // doubles the damage. With critRate 200 against level 10 the odds are 20 in 1001.
            if(randomUpTo(1000) < u.critRate / party[targetMember].level) { // 暴击
                party[targetMember].decrement = party[targetMember].decrement << 1;
            }
            int value = party[targetMember].decrement;
            // Under protection the hit is split across the first three slots. countAlive is at
            // least 1 here because protection requires a living target.
            if(protect) {
                for(int i = 0; i < party.length - 1; i++) {
                    if(party[i] != null) {
                        if(randomUpTo(100) < u.poisonChance / party[i].level) {
                            party[i].poisoned = true; // 中毒
                        }
                        party[i].effectTimers[0] = 0;
                        party[i].effectActive[0] = true;
                        party[i].attacking = true;
                        party[i].decrement = value / countAlive(party, 1);
                    }
                }
            } else {
                if(randomUpTo(100) < u.poisonChance / party[targetMember].level) {
                    party[targetMember].poisoned = true;
                }
                party[targetMember].effectTimers[0] = 0;
                party[targetMember].effectActive[0] = true;
                party[targetMember].attacking = true;
            }
            // With amount -16 the sprite moves down 16 and phase is not changed.
            applyHit(enemies, actingEnemy, -16);
            break;
        }

        case 1: // 技能
            skillSlot = randomUpTo(1);
            // Enemy skills come from slots 1 and 2. A skill's type minus one is the effect index
            // it sets.
            if(u.skills[skillSlot + 1].type != 2 && u.skills[skillSlot + 1].type != 4) {
                if(u.skills[skillSlot + 1].type == 6 || u.skills[skillSlot + 1].type == 7) {
                    for(int i = 0; i < enemies.length; i++) {
                        if(enemies[i] != null && !enemies[i].effectActive[14]) {
                            if(u.skills[skillSlot + 1].type == 6) {
                                enemies[i].actionLabel = "\u5927\u5730\u6e90\u6cc9";
                                enemies[i].effectTimers[u.skills[skillSlot + 1].type - 1] = 0;
                            } else {
                                enemies[i].actionLabel = "\u751f\u547d\u675f\u7f1a";
                                enemies[i].effectTimers[6] = 0;
                                enemies[i].skillDurations[6] = turnCounter;
                                skillHitChance = 100;
                            }
                            enemies[i].effectActive[u.skills[skillSlot + 1].type - 1] = true;
                            enemies[i].attacking = true;
                        }
                    }
                } else if(u.skills[skillSlot + 1].type == 3 || u.skills[skillSlot + 1].type == 8 || u.skills[skillSlot + 1].type == 9) {
                    // An effect that is already active is not restarted, and its hit chance is
                    // 100.
                    if(!party[targetMember].effectActive[u.skills[skillSlot + 1].type - 1]) {
                        party[targetMember].skillDurations[u.skills[skillSlot + 1].type - 1] = turnCounter;
                        if(u.skills[skillSlot + 1].type == 3) {
                            party[targetMember].actionLabel = "\u675f\u7f1a\u9501\u94fe";
                            // Hit chance is 30 times the caster's level*stat over the target's
                            // level*stat. With caster level 10 and stat 12 against level 10 and
                            // stat 8, that is 45. The target's stat must be nonzero.
                            skillHitChance = u.level * u.stats[2] * 30 / (party[targetMember].level * party[targetMember].stats[2]);
                        } else {
                            skillHitChance = u.level * u.stats[1] * 30 / (party[targetMember].level * party[targetMember].stats[1]);
                            party[targetMember].casterDefense = u.defense;
                            party[targetMember].casterAttack = u.attack;
                        }
                    } else {
                        skillHitChance = 100;
                    }
                    if(u.skills[skillSlot + 1].type == 9) {
                        party[targetMember].actionLabel = "\u50ac\u7720";
                        party[targetMember].lastGuard = turnCounter + 6;
                    } else if(u.skills[skillSlot + 1].type == 8) {
                        party[targetMember].actionLabel = "\u8bc5\u5492";
                    }
                    party[targetMember].effectTimers[u.skills[skillSlot + 1].type - 1] = 0;
                    party[targetMember].effectActive[u.skills[skillSlot + 1].type - 1] = true;
                    party[targetMember].attacking = true;
                }
            } else {
                int ally = randomUpTo(enemies.length - 1);
                // The fallback ally is the first enemy that is not dead. If there is none, the
                // random pick stands.
                if(enemies[ally] == null || enemies[ally].effectActive[14]) {
                    for(int i = 0; i < enemies.length; i++) {
                        if(enemies[i] != null && !enemies[i].effectActive[14]) {
                            ally = i;
                            break;
                        }
                    }
                }
                if(u.skills[skillSlot + 1].type == 2) {
                    if(!enemies[ally].effectActive[u.skills[skillSlot + 1].type - 1]) {
                        skillHitChance = u.level * u.stats[2] * 30 / (enemies[ally].level * enemies[ally].stats[2]);
                        enemies[ally].skillDurations[u.skills[skillSlot + 1].type - 1] = turnCounter;
                    } else {
                        skillHitChance = 100;
                    }
                    enemies[ally].actionLabel = "\u5438\u6536\u4e4b\u76fe";
                } else {
                    // 攻击力提升
                    if(!enemies[ally].effectActive[u.skills[skillSlot + 1].type - 1]) {
                        enemies[ally].skillDurations[u.skills[skillSlot + 1].type - 1] = turnCounter;
                        enemies[ally].defenseBoost = enemies[ally].defense * 20 / 100;
                        enemies[ally].attackBoost = enemies[ally].attack * 20 / 100;
                        enemies[ally].defense += enemies[ally].defenseBoost;
                        enemies[ally].attack += enemies[ally].attackBoost;
                    }
                    skillHitChance = 100;
                    enemies[ally].actionLabel = "\u6218\u9f13\u96f7\u9e23";
                }
                enemies[ally].effectTimers[u.skills[skillSlot + 1].type - 1] = 0;
                enemies[ally].effectActive[u.skills[skillSlot + 1].type - 1] = true;
                enemies[ally].attacking = true;
            }
            applyHit(enemies, actingEnemy, -16);
            break;

        case 2: // 投降
            u.actionLabel = "\u6295\u964d";
            u.attacking = true;
            u.effectActive[9] = true;
            u.expReward = 0;
            u.rewardItem = 0;
            if(enemySprites[actingEnemy] != null) {
                enemySprites[actingEnemy].clear();
                enemySprites[actingEnemy] = null;
            }
            break;

        case 3: // 逃跑
            u.actionLabel = "\u9003\u8dd1";
            u.attacking = true;
            u.effectActive[10] = true;
            u.expReward = 0;
            u.rewardItem = 0;
            if(enemySprites[actingEnemy] != null) {
                enemySprites[actingEnemy].clear();
                enemySprites[actingEnemy] = null;
            }
            break;

        case 4: // 等待
            phase = 0;
            turnCounter++;
            break;
        }
    }

    public void checkUnitDown() {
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
            // At most one member flees per call, and only when morale is below 40. The roll is
            // against 100 - morale out of 10001, so morale 30 gives about 0.7%.
            if (party[k] != null && party[k].hp > 0 && fleeDone == 0 && randomUpTo(10000) < 100 - party[k].morale && party[k].morale < 40) {
                fleeDone = 1;
                party[k].actionLabel = "\u9003\u8dd1";
                party[k].effectActive[15] = true;
                party[k].attacking = true;
            }
            if (party[k] != null && party[k].hp > 0 && !party[k].effectActive[15]) {
                // This ends as the last member able to act.
                selection[0] = k;
                if (party[k].effectActive[2] || party[k].effectActive[8]) {
                    disabled++;
                }
            } else {
                unavailable++;
            }
        }
        // When every member who can still act is under effect 2 or 8, the party's turn is skipped
        // and the enemy acts at once.
        if (disabled == party.length - 1 - unavailable) {
            turnCounter++;
            phase = 7;
            chooseEnemyAction();
        } else {
            phase = 0;
        }
    }

    public void advanceTurn() {
        Unit u;

        int enemiesDone = 0, partyDone = 0, surrendered = 0, downedParty = 0, downedEnemies = 0;
        for(int i = 0; i < enemies.length; i++) {
            if(enemies[i] != null) {
                u = enemies[i];
                if(u.attacking || u.poisonTurns > 0) {
                    u.updateFrame();
                }
                if(u.effectActive[9] && u.effectTimers[9] > 10) {
                    enemiesDone++;
                    surrendered++;
                    u.expReward = 0;
                    u.rewardItem = 0;
                }

                // Bonuses and drops are recorded on every pass. A slot that has become null keeps
                // its last values, so a removed enemy's reward still counts in the total. Enemies
                // may have at most three slots.
                bonuses[i] = u.expReward;
                itemDrops[i] = u.rewardItem;

                if(u.hp <= 0) {
                    u.attacking = true;
                    u.effectActive[14] = true;
                    // A dead enemy stays in place until its effect-14 timer reaches 10, and only
                    // then is it released and its slot cleared.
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
                if(u.attacking || u.poisonTurns > 0) {
                    // 攻击后硬直时间
                    u.updateFrame();
                }

                if(u.hp <= 0) {
                    if(u.effectActive[15]) {
                        u.releaseResources();
                        party[i] = null;
                    } else {
                        if(!u.effectActive[11]) {
                            // Morale drops by 5, not below 0, once per downing; effect 11 prevents
                            // a repeat.
                            u.morale = u.morale - 5 > 0 ? u.morale - 5 : 0;
                            u.effectActive[11] = true;
                            u.attacking = true;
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
            inBattle = false;

            // Each living member gains gained / level experience below level 99. Bonuses of 3 and
            // 5 give 80, so a level-8 member gains 10.
            int gained = 10 * (bonuses[0] + bonuses[1] + bonuses[2]);
            for(int i = 0; i < party.length - 1; i++) {
                if(party[i] != null && party[i].hp > 0) {
                    u = party[i];
                    u.attacking = false;
                    for(int j = 0; j < u.effectActive.length; j++) {
                        u.effectActive[j] = false;
                    }
                    if(u.level < 99) {
                        u.exp += gained / u.level;
                        if(u.exp >= u.expNeeded) {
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
        // Defeat is only checked when the battle was not won in the same pass.
        if(partyDone == party.length - 1) {
            status = 8;
        }
    }
}
