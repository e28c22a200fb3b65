import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen Nokia canvas for the battle screen, which also runs as the game thread.
 */
public class GameScreen extends FullCanvas implements Runnable
{
    int screenWidth = 128;
    int screenHeight = 128;
    public Thread gameThread;
    public static GameMidlet midlet;
    int[] buttonStates = new int[3];
    int phase;
    int phase2;
    boolean paused;
    boolean moving;
    int difficulty;
    InputStream stream;
    String[] labels2;
    Fighter[] party = new Fighter[4];
    Fighter[] enemies;
    int cameraX;
    int cameraY;
    int scrollOffset;
    int activeIndex;
    boolean confirmed;
    int turn;
    int coins3;
    int damage;
    int[] actionFlags = new int[4];
    Image background, background2;
    int[] cursors = new int[5];
    boolean[] flags2 = new boolean[5];
    Effect[] effects,newEffects;
    boolean battleOver;
    int battleResult;
    int menuIndex;
    int[] progress=new int[5];
    int coins;
    boolean exitRequested;
    int[] hiddenFlags=new int[5];
    int[] cells;
    Image titleImage;
    Image[] cardSprites=new Image[3];
    Image deadIcon;
    boolean bossDefeated;
    int attempts;

    int[] mapHeights=new int[]{27,29,28,56,27,47,27};
    Random random = new Random(System.currentTimeMillis());
    boolean inDialog,inBattle;
    String dialogText,infoText;
    int[] spriteIds={42,38,36,78,34,12,3};
    boolean ended;
    AttackInfo activeScript;
    String message;
    String inputText = "";
    int[] slotData;
    int counter;

    /**
     * A battle fighter. Its effect animations are 17 slots, each with an active flag, a frame
     * timer and a start turn, and updateFrame advances them all once per frame.
     */
    public class Fighter
    {

        int kind2;
        int rank;

        int maxHp;
        int hp;
        int level = 1;

        int power;
        int expNeeded;
        int expPerLevel;
        int baseExp;
        int attackPower;
        int critRate;
        int[] statBonuses = new int[4];
        int[] equipmentBonus = new int[5];
        Menu[] skills = new Menu[3];
        boolean flag;
        boolean alive=true;
        String label = "精灵";
        String displayName = "";
        String actionLabel = "";
        boolean busy;
        int screenY;
        int colorCode;
        int screenX, centerX, centerY;
        int dodgeRoll;
        boolean attacking;
        boolean[] effectActive = new boolean[17];
        int[] effectTimers = new int[17];
        int[] skillDurations = new int[17];
        int counterCount, actionCount2, animTick;
        boolean bobDirection;
        int elementIndex, fleeCount;
        int cooldown;
        int spriteIndex;
        int[] evolutionLevels;
        int lastDamage;
        boolean dirty;
        int poisonTurns,hitStep,combo,actionCount,lastGuard;
        int
                attack, attackStep, defense, defenseStep,
                decrement;

    /**
     * attackMin and attackMax give the range used for poison damage in slot 7.
     */
    int attackMin,attackMax;

        public int computeDamage(int skillId, int tierLevel, int armor, boolean magic)
        {
            int damage = 0;
            if (skillId == 0 || skillId == 1 || skillId == 5)
            {
                // Skills 0, 1, 3 and 5 use the same formula. Armor is taken from level, so armor
                // above level gives negative damage. For example, bonus 7, level 5 and armor 2
                // give 2*7*3/10 = 4. A skillId outside 0 to 6 returns 0.
                damage = (2 * statBonuses[0] * ((this.level) - armor)) / 10;
            }
            else if (skillId == 2 || skillId == 6)
            {
                damage = (2 * ((this.level) - armor) * ((5 * this.statBonuses[0] / 10) + (4 * this.statBonuses[1] / 10))) / 10;
            }
            else if (skillId == 3)
            {
                damage = (2 * this.statBonuses[0] * ((this.level) - armor)) / 10;
            }
            else if (skillId == 4)
            {
                // Skill 4 mixes statBonuses[0] and [2]. Tier 3 and magic raise the weights, and
                // every step truncates.
                if (tierLevel == 3)
                {
                    if (!magic)
                    {
                        damage = ((2 * ((this.level) - armor) * ((5 * this.statBonuses[0] / 10) + (4 * this.statBonuses[2] / 10))) / 10);
                    }
                    else
                    {
                        damage = ((2 * ((this.level) - armor) * ((8 * this.statBonuses[0] / 10) + (6 * this.statBonuses[2] / 10))) / 10);
                    }
                }
                else
                {
                    if (!magic)
                    {
                        damage = ((2 * ((this.level) - armor) * ((3 * this.statBonuses[0] / 10) + (2 * this.statBonuses[2] / 10))) / 10);
                    }
                    else
                    {
                        damage = ((2 * ((this.level) - armor) * ((8 * this.statBonuses[0] / 10) + (4 * this.statBonuses[2] / 10))) / 10);
                    }
                }
            }
            return damage;

        }

        /**
         * A kind2 outside 0 to 6 leaves every stat unchanged.
         */
        public void computeStats()
        {
            if (this.kind2 == 0)
            {
                // maxHp grows by 5 per level and 5 per combo. For example, all bonuses 5, combo 0
                // and level 1 give 4*5 + 5 = 25.
                this.maxHp = 4 * this.statBonuses[3] + combo * 5 + 5 * this.level;
                this.attack = 5 + 4 * this.statBonuses[0] / 10;
                this.defense = 5 + 8 * this.statBonuses[0] / 10;
                // Dividing by statBonuses[0] before the *10 truncates the result to a multiple of
                // 10, and statBonuses[0] must not be 0. With all bonuses 5 at level 1 this gives
                // 14*5*1/5*10 = 140.
                this.attackPower = 14 * this.statBonuses[1] * this.level / this.statBonuses[0] * 10;
                // With all bonuses 5 at level 1, this gives 2*1*5*5/10 = 5.
                this.critRate = 2 * this.level * this.statBonuses[2] * 5 / 10;
            }
            else if (this.kind2 == 1)
            {

                if (this.rank == 3)
                {
                    this.maxHp = 5 * this.statBonuses[3] + combo * 5 + 5 * this.level;
                    this.attack = 5 + 10 * this.statBonuses[0] / 10;
                    this.defense = 5 + 12 * this.statBonuses[0] / 10;
                    this.attackPower = 16 * this.statBonuses[1] * this.level / this.statBonuses[0] * 10;
                    this.critRate = 45 * this.level * this.statBonuses[2] * 5 / 100;
                }
                else
                {
                    this.maxHp = 5 * this.statBonuses[3] + combo * 5 + 5 * this.level;
                    this.attack = 5 + 6 * this.statBonuses[0] / 10;
                    this.defense = 5 + 8 * this.statBonuses[0] / 10;
                    this.attackPower = 15 * this.statBonuses[1] * this.level / this.statBonuses[0] * 10;
                    this.critRate = 3 * this.level * this.statBonuses[2] * 5 / 10;

                }

            }
            else if (this.kind2 == 2)
            {
                if (this.rank == 3)
                {
                    this.maxHp = 5 * this.statBonuses[3] + combo * 5 + 5 * this.level;
                    this.attack = 5 + 9 * (5 * this.statBonuses[0] / 10 + 4 * this.statBonuses[1] / 10) / 10;
                    this.defense = 5 + 12 * (5 * this.statBonuses[0] / 10 + 4 * this.statBonuses[1] / 10) / 10;
                    this.attackPower = 18 * this.statBonuses[1] * this.level / this.statBonuses[0] * 10;

                    this.critRate = 75 * this.level * this.statBonuses[2] * 5 / 100;
                }
                else
                {
                    this.maxHp = 4 * this.statBonuses[3] + combo * 5 + 5 * this.level;
                    this.attack = 5 + 6 * (5 * this.statBonuses[0] / 10 + 4 * this.statBonuses[1] / 10) / 10;
                    this.defense = 5 + 8 * (5 * this.statBonuses[0] / 10 + 4 * this.statBonuses[1] / 10) / 10;
                    this.attackPower = 16 * this.statBonuses[1] * this.level / this.statBonuses[0] * 10;
                    this.critRate = 5 * this.level * this.statBonuses[2] * 5 / 10;
                }

            }
            else if (this.kind2 == 3)
            {
                if (this.rank == 3)
                {
                    this.maxHp = 5 * this.statBonuses[3] + combo * 5 + 5 * this.level;
                    // statBonuses[3] / statBonuses[0] is integer division, so equal bonuses add
                    // exactly 8 here, and statBonuses[0] must be nonzero.
                    this.attack = 6 * this.statBonuses[0] / 10 + 8 * (this.statBonuses[3] / this.statBonuses[0]);
                    this.defense = 8 * this.statBonuses[0] / 10 + 10 * (this.statBonuses[3] / this.statBonuses[0]);
                    this.attackPower = 16 * this.statBonuses[1] * this.level / this.statBonuses[0] * 10;
                    this.critRate = 120 * this.level * this.statBonuses[2] * 5 / 100;
                }
                else
                {
                    this.maxHp = 4 * this.statBonuses[3] + combo * 5 + 5 * this.level;
                    this.attack = 5 * this.statBonuses[0] / 10 + 8 * (this.statBonuses[3] / this.statBonuses[0]);
                    this.defense = 5 * this.statBonuses[0] / 10 + 10 * (this.statBonuses[3] / this.statBonuses[0]);
                    this.attackPower = 15 * this.statBonuses[1] * this.level / this.statBonuses[0] * 10;
                    this.critRate = 8 * this.level * this.statBonuses[2] * 5 / 10;

                }
            }
            else if (this.kind2 == 4)
            {
                if (this.rank == 3)
                {
                    this.maxHp = 5 * this.statBonuses[3] + combo * 5 + 5 * this.level;
                    this.attack = 5 + 6 * (5 * statBonuses[0] / 10 + 4 * statBonuses[2] / 10) / 10;
                    this.defense = 5 + 10 * (8 * this.statBonuses[0] / 10 + 6 * this.statBonuses[2] / 10) / 10;
                    this.attackPower = 14 * this.statBonuses[1] * this.level / this.statBonuses[0] * 10;
                    this.critRate = 150 * this.level * this.statBonuses[2] * 5 / 100;
                }
                else
                {
                    this.maxHp = 3 * this.statBonuses[3] + combo * 5 + 5 * this.level;
                    this.attack = 5 + 6 * (3 * this.statBonuses[0] / 10 + 2 * this.statBonuses[2] / 10) / 10;
                    this.defense = 5 + 8 * (8 * this.statBonuses[0] / 10 + 4 * this.statBonuses[2] / 10) / 10;
                    this.attackPower = 13 * this.statBonuses[1] * this.level / this.statBonuses[0] * 10;
                    this.critRate = 10 * this.level * this.statBonuses[2] * 5 / 10;
                }
            }
            else if (this.kind2 == 5)
            {
                this.maxHp = 5 * this.statBonuses[3] + combo * 5+ 5 * this.level;
                this.attack = 5 + 12 * this.statBonuses[0] / 10;
                this.defense = 5 + 15 * this.statBonuses[0] / 10;
                this.attackPower = 18 * this.statBonuses[1] * this.level / this.statBonuses[0] * 10;
                this.critRate = 20 * this.level * this.statBonuses[2] * 5 / 100;

            }
            else if (this.kind2 == 6)
            {
                this.maxHp = 8 * this.statBonuses[3] + combo * 5+ 5 * this.level;
                this.attack = 5 + 15 * (5 * this.statBonuses[0] / 10 + 4 * this.statBonuses[1] / 10) / 10;
                this.defense = 5 + 20 * (5 * this.statBonuses[0] / 10 + 4 * this.statBonuses[1] / 10) / 10;
                this.attackPower = 21 * this.statBonuses[1] * this.level / this.statBonuses[0] * 10;

                this.critRate = 30 * this.level * this.statBonuses[2] * 5 / 100;

            }
        }

        public void resetStats()
        {
            if (this.kind2 == 0)
            {

                for (int i = 0; i < this.statBonuses.length; i++)
                {
                    // rank << 1 is rank*2, so rank 3 starts every bonus at 11. A kind2 outside 0
                    // to 6 leaves the bonuses as they were.
                    this.statBonuses[i] = 5 + (rank << 1);
                }
                this.expPerLevel = 4 + this.rank;
            }
            else if (this.kind2 == 1)
            {
                this.statBonuses[0] = 7 + (rank << 1);
                this.statBonuses[1] = 5 + (rank << 1);
                this.statBonuses[2] = 3 + (rank << 1);
                this.statBonuses[3] = 5 + (rank << 1);
                this.expPerLevel = 4 + this.rank;

            }
            else if (this.kind2 == 2)
            {
                this.statBonuses[0] = 5 + (rank << 1);
                this.statBonuses[1] = 8 + (rank << 1);
                this.statBonuses[2] = 2 + (rank << 1);
                this.statBonuses[3] = 5 + (rank << 1);
                this.expPerLevel = 4 + this.rank;
            }
            else if (this.kind2 == 3)
            {
                this.statBonuses[0] = 5 + (rank << 1);
                this.statBonuses[1] = 7 + (rank << 1);
                this.statBonuses[2] = 3 + (rank << 1);
                this.statBonuses[3] = 5 + (rank << 1);
                this.expPerLevel = 4 + this.rank;
            }
            else if (this.kind2 == 4)
            {
                for (int i = 0; i < this.statBonuses.length; i++)
                {
                    this.statBonuses[i] = 5 + (rank << 1);
                }
                this.expPerLevel = 4 + this.rank;
            }
            else if (this.kind2 == 5)
            {
                for (int i = 0; i < this.statBonuses.length; i++)
                {
                    statBonuses[i] = 6 + rank*3;
                }
                this.expPerLevel = 7;
            }
            else if (this.kind2 == 6)
            {
                for (int i = 0; i < this.statBonuses.length; i++)
                {
                    // rank << 2 is rank*4, so rank 3 gives 20.
                    statBonuses[i] = 8 + (rank << 2);
                }
                this.expPerLevel = 8;
            }
        }

        /**
         * Each call runs only the first stage that has work, in this order: spread baseExp, spread
         * the equipmentBonus[1] pool, turn equipmentBonus[0] into baseExp, and finally recompute
         * stats and refill hp. Repeated calls are needed to finish a level-up.
         */
        public void applyPending()
        {
            if (this.baseExp > 0)
            {
                for (int i = 0; i < this.statBonuses.length; i++)
                {
                    // Each stat gets a share only when randomUpTo(100) is below 25, and the share
                    // is at most equipmentBonus[4]. Whatever is left of baseExp stays for the next
                    // call.
                    if (randomUpTo(100) < 25)
                    {
                        if (this.baseExp <= this.equipmentBonus[4])
                        {
                            this.statBonuses[i] += this.baseExp;
                            this.baseExp = 0;
                            return;
                        }
                        else
                        {
                            this.statBonuses[i] += this.equipmentBonus[4];
                            this.baseExp -= this.equipmentBonus[4];
                        }
                    }
                }
                return;
            }
            if (this.equipmentBonus[1] > 0)
            {
                for (int i = 0; i < this.statBonuses.length; i++)
                {
                    // Each stat takes at most equipmentBonus[2] from the pool. For example, a pool
                    // of 7 with a cap of 3 gives 3, 3 and then 1, and the pool ends at 0. A cap of
                    // 0 never drains the pool.
                    if (this.equipmentBonus[1] <= this.equipmentBonus[2])
                    {
                        this.statBonuses[i] += this.equipmentBonus[1];
                        this.equipmentBonus[1] = 0;
                        return;
                    }
                    else
                    {
                        this.statBonuses[i] += this.equipmentBonus[2];
                        this.equipmentBonus[1] -= this.equipmentBonus[2];
                    }
                }
                return;
            }
            if (this.equipmentBonus[0] > 0)
            {
                // Pending levels become experience points. For example, 2 levels with expPerLevel
                // 4 give baseExp 8.
                baseExp = this.equipmentBonus[0] * this.expPerLevel;
                this.equipmentBonus[0] = 0;
            }
            else
            {
                // Reached only when every pool is empty. Stats are rebuilt from the bonuses and hp
                // is refilled to the new maxHp.
                this.computeStats();
                this.hp = this.maxHp;
                dirty = true;
            }
        }

        public void resetTurn()
        {
            if (effectActive[9] || effectActive[11])
            {
                // Grey marks slots 9 and 11; every other state gets the base tint.
                colorCode = 0xABABAB;
            }
            else
            {
                colorCode = 0xC0C882;
            }
            // The colour and the saved position are restored on this fighter, but the turn fields
            // below are reset on whichever fighter's turn it is. Even turns pick party[cursors[0]]
            // and odd turns pick enemies[activeIndex], so the fighter reset may not be this one.
            elementIndex = lastDamage;
            screenY = counterCount;
            if (turn % 2 == 0)
            {
                party[cursors[0]].busy = false;
                party[cursors[0]].screenY = screenHeight - 48;
                party[cursors[0]].centerY = party[cursors[0]].screenY;
                party[cursors[0]].bobDirection = false;
                party[cursors[0]].actionCount2 = 0;
                party[cursors[0]].poisonTurns = 1;
            }
            else
            {
                enemies[activeIndex].busy = false;
                enemies[activeIndex].screenY = 17;
                enemies[activeIndex].centerY = enemies[activeIndex].screenY;
                enemies[activeIndex].bobDirection = false;
                enemies[activeIndex].actionCount2 = 0;
                enemies[activeIndex].poisonTurns = 1;
            }

        }

        /**
         * Only slots 0 to 13 count, so slots 14 to 16 running does not make the fighter busy.
         */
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
            // skillDurations[slot].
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
                    // damage here is the GameScreen field, which acts as the hit chance out of
                    // 100. A roll above it ends the status at once as a miss; otherwise the status
                    // stays until its duration runs out.
                    if (this.dodgeRoll > damage)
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
                    if (this.dodgeRoll > damage)
                    {
                        this.displayName = "Miss";
                    }
                    else
                    {
                        this.displayName = "";
                    }
                    this.lastDamage = this.elementIndex;
                    this.counterCount = this.screenY;
                }
                effectTimers[slot] += (2);
            }
            else if (turn - skillDurations[slot] >= duration)
            {
                effectTimers[slot] = 0;
                effectActive[slot] = false;
                if (this.isIdle())
                {
                    attacking = false;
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

                    // Hit sequence with the timer stepping by 2: at 0 the label is set, from 2 to
                    // 12 the sprite shakes, at 14 the position is restored, and at 20 the hp is
                    // taken. The check for 20 comes first so the final step wins.
                    if (effectTimers[0] == 20)
                    {

                        if (this.flag)
                        {
                            this.hp = this.hp - decrement > 0 ? this.hp - decrement : 0;
                        }

                        effectActive[0] = false;
                        if (this.effectActive[8])
                        {
                            this.effectActive[8] = false;
                        }
                        if (this.isIdle())
                        {
                            attacking = false;
                        }
                        effectTimers[0] = 0;

                        // Slots 2 and 8 keep alive false after the hit ends; only without them is
                        // the fighter marked alive again.
                        if (!this.effectActive[2] && !this.effectActive[8])
                        {
                            this.alive = true;
                        }
                    }
                    else if (effectTimers[0] == 0)
                    {
                        this.displayName = "";
                        if (this.flag)
                        {
                            // While slot 1 is active the decrement is zeroed before it is shown.
                            // The zero also stays in decrement, so the later hp step takes
                            // nothing.
                            if (effectActive[1])
                            {
                                decrement = 0;
                            }
                            displayName = formatInt(decrement);
                        }
                        else
                        {
                            displayName = "Miss";
                        }
                        this.alive = false;
                        
                        lastDamage = elementIndex;
                        counterCount = screenY;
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
                            // Java's % keeps the sign of the dividend, so each axis jitters by -1,
                            // 0 or +1 per frame.
                            elementIndex += (random.nextInt() % 2);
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
                    this.updateSlot(3, 0xFFC032, 8);
                    if (effectTimers[3] > 30)
                    {
                        if (turn - skillDurations[3] >= 8)
                        {
                            this.attack -= attackStep;
                            this.defense -= defenseStep;
                        }
                    }
                }
                if (effectActive[5] || effectActive[12])
                {//回血
                    
                    // The timer cycles 0, 12, 24, 36, 48 and then wraps to 0. hitStep goes up once
                    // per wrap, so the heal lands when hitStep reaches 5.
                    effectTimers[5] = effectTimers[5] + 12 <= 48 ? effectTimers[5] + 12 : 0;
                    if (hitStep == 0)
                    {
                        lastDamage = elementIndex;
                        counterCount = screenY;
                        displayName = "";
                        if (effectActive[5])
                        {
                            // The heal is 20% of maxHp, so maxHp 50 shows 10. The same amount is
                            // added at hitStep 5, capped at maxHp.
                            displayName = formatInt(this.maxHp * 20 / 100);
                        }
                        else
                        {
                            // When evolutionLevels[0] is 0, a roll of 50 or more restores full hp
                            // and revives the fighter, and anything lower heals nothing. Otherwise
                            // evolutionLevels[0] is a fixed heal amount. evolutionLevels needs at
                            // least 2 elements here.
                            if (evolutionLevels[0] == 0)
                            {
                                evolutionLevels[1] = randomUpTo(100);
                                if (evolutionLevels[1] < 50)
                                {
                                    displayName = formatInt(0);
                                }
                                else
                                {
                                    displayName = formatInt(this.maxHp);
                                }
                            }
                            else
                            {
                                displayName = formatInt(evolutionLevels[0]);
                            }
                        }

                    }
                    else if (hitStep == 5)
                    {
                        if (effectActive[5])
                        {
                            this.hp = this.hp + this.maxHp * 20 / 100 <= this.maxHp ? this.hp + this.maxHp * 20 / 100 : this.maxHp;
                            effectActive[5] = false;
                        }
                        else
                        {
                            if (evolutionLevels[0] == 0)
                            {
                                if (evolutionLevels[1] >= 50)
                                {
                                    this.hp = this.maxHp;
                                    this.alive = true;
                                    
                                    this.effectActive[11] = false;
                                    this.effectTimers[11] = 0;
                                    if (this.isIdle())
                                    {
                                        attacking = false;
                                    }
                                }
                            }
                            else
                            {
                                this.hp = this.hp + evolutionLevels[0] <= this.maxHp ? this.hp + evolutionLevels[0] : this.maxHp;
                            }
                            effectActive[12] = false;
                        }
                        hitStep = 0;
                        if (this.isIdle())
                        {
                            attacking = false;
                        }
                        // Restarting at 1 keeps the timer off 0 on this frame, so hitStep is not
                        // counted up straight after being reset. The cycle from 1 is 13, 25, 37,
                        // then 0.
                        effectTimers[5] = 1;
                        resetTurn();
                    }
                    if (effectTimers[5] == 0)
                    {
                        hitStep++;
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
                        // elapsed turn. The check against actionCount stops it from hitting more
                        // than once in the same turn.
                        if ((turn - skillDurations[7] < 6))
                        {
                            if ((turn - skillDurations[7]) % 2 == 1 && turn != actionCount)
                            {
                                actionCount = turn;
                                // The damage is half a value in the attackMin to attackMax range.
                                // Unlike the hit at slot 0, it is not clamped at 0 here.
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
                        if (dodgeRoll > damage)
                        {
                            displayName = "Miss";
                        }
                        else
                        {
                            displayName = "";
                        }
                        lastDamage = elementIndex;
                        counterCount = screenY;
                        effectTimers[4]++;

                    }
                    else if (effectTimers[4] == 16)
                    {
                        // A roll equal to damage shows no "Miss" but does not trigger the reaction
                        // either. The chance is 28 - 8*rank percent, which is 28 at rank 0 and 4
                        // at rank 3, and only sprites below index 12 react.
                        if (dodgeRoll < damage)
                        {
                            if (randomUpTo(100) < (28 - (rank << 3)))
                            {
                                if (spriteIndex < 12)
                                {
                                    chooseAction();
                                }
                            }
                        }
                        effectTimers[4] = 0;
                        effectActive[4] = false;
                        if (this.isIdle())
                        {
                            attacking = false;
                        }

                        if (!this.effectActive[2])
                        {
                            this.alive = true;
                        }
                        resetTurn();
                    }
                    else
                    {
                        // Frames 1 to 15 shake the sprite 2 px up and down in turn. Frame 16 ends
                        // the effect, and resetTurn puts the saved position back.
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
                        if ((turn - skillDurations[8] < 6))
                        {
                            // lastGuard limits this to one roll per odd turn while slot 8 is
                            // active. The chance is 30 - 6*rank percent.
                            if (turn > lastGuard)
                            {
                                if (turn % 2 == 1)
                                {
                                    lastGuard = turn;
                                    if (randomUpTo(100) < (30 - (rank * 6)) && spriteIndex < 12)
                                    {
                                        chooseAction();
                                    }
                                    else if (attempts == 5)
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
                        
                        actionCount2 = 0;
                        bobDirection = false;
                    }
                    effectTimers[10]++;
                    screenY -= 6;
                    this.centerY = screenY;
                    // hp is set to 0 only after the sprite has moved fully above the top edge,
                    // with centerY + 45 below 0, at 6 px per frame.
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
                        // Entering surrender or flight cancels slots 0 to 8 so that no other
                        // animation moves the sprite at the same time.
                        for (int i = 0; i < 9; i++)
                        {
                            effectActive[i] = false;
                        }
                        alive = true;
                       
                        colorCode = 0xABABAB;
                    }
                    // The timer stops at 11, so the grey surrender state holds until something
                    // else clears slot 9.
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
                        // The loop stops at party.length - 1, so only party indices 0 to 2 lose
                        // slot 6. The timer moves past 0 in the same block, so all of this runs
                        // once.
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
                            attacking = false;
                        }
                        alive = false;
                        colorCode = 0xABABAB;
                        effectTimers[11]++;


                    }
                }

                // Once the timer reaches 10 it sets phase to 3, and this whole block is then
                // skipped. The timer waits at 11 until something else changes phase; only then
                // does it run on to 15 and clear the slot.
                if (effectActive[13] && phase != 3)
                {
                    if (effectTimers[13] == 0)
                    {
                        
                        lastDamage = elementIndex;
                        counterCount = screenY;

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
                            attacking = false;
                        }
                        effectTimers[13] = 0;
                        resetTurn();

                    }
                    effectTimers[13]++;
                }

                
                if (effectActive[14])
                {
                    // Enemies lose slot 6 only on the first frame. The timer keeps counting, and
                    // nothing in this block clears slot 14.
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
                        
                        actionCount2 = 0;
                        bobDirection = false;
                    }
                    effectTimers[15]++;
                    screenY += 3;
                    this.centerY = screenY;;
                    if (this.centerY > screenHeight)
                    {
                        // Like slot 11, this clears slot 6 only on party indices 0 to 2, and it
                        // does so once the sprite is below screenHeight.
                        for (int i = 0; i < party.length - 1; i++)
                        {
                            if (party[i] != null)
                            {
                                party[i].effectActive[6] = false;
                                party[i].effectTimers[6] = 0;
                                if (this.isIdle())
                                {
                                    attacking = false;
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
                        // animation cannot resume after the reload.
                        for (int i = 0; i < 9; i++)
                        {
                            effectTimers[i] = 0;
                            effectActive[i] = false;
                        }
                    }
                    effectTimers[16]++;
                    screenY += 3;
                    this.centerY = screenY;;
                    // After sliding below the screen, the level is reloaded with loadLevel(0), the
                    // round ends through endRound(false), and then the slot is cleared.
                    if (this.centerY > screenHeight)
                    {
                        attacking = false;
                        battleResult = 0;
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
                // Any exception while stepping effects, such as a null enemies or evolutionLevels,
                // puts the position back through resetTurn instead of ending the frame loop.
                resetTurn();
            }
        }

        public  void chooseAction() {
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
         * spriteIndex 0 to 2 is tier 0, 3 to 8 is tier 1, and 9 and above is tier 2. Each tier
         * selects a sheet in cardSprites.
         */
        public int sizeTier()
        {
            int result = 0;
            if (spriteIndex <= 2) {
                result = 0;
            } else if (spriteIndex >= 3 && spriteIndex <= 8) {
                result = 1;
            } else {
                result = 2;
            }
            return result;
        }

        /**
         * This is the first spriteIndex of the tier, used to turn spriteIndex into a column on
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
            if(cardSprites[sizeTier()] != null)
                    {
          // Each frame is a 24x24 cell. For example, spriteIndex 5 is tier 1, column 2, so the
          // source x is 48.
          drawImageClipped(graphics, cardSprites[sizeTier()], drawX-12, drawY, (spriteIndex-tierOffset())*24, 0, 24, 24);
        }
        if(hp<=0)
        {
           // The icon is drawn over the sprite whenever hp is 0 or less.
           drawImageClipped(graphics, deadIcon, drawX-8, drawY, 160, 0, 16, 16);
        }
         graphics.setColor(0xff0000);
            // The bars are 32 px wide, so maxHp and expNeeded must be nonzero. For example, hp 30
            // of 60 fills 16 px.
            graphics.fillRect(drawX-16, drawY + 32, hp * 32 / maxHp, 3);
            graphics.setColor(0xffff00);
            graphics.fillRect(drawX-16, drawY+ 38, power * 32 / expNeeded, 3);
            graphics.setColor(0xffffff);
            graphics.drawRect(drawX-16, drawY + 32, 32, 3);
            graphics.drawRect(drawX-16, drawY + 38, 32, 3);
            setRankColor(graphics);
            graphics.drawString(label, drawX , drawY - 13, Graphics.HCENTER | Graphics.TOP);
        }
    }

    

}
