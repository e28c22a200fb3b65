import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {

    AttackInfo activeScript;
    String dialogText;
    boolean ended;
    int menuIndex;
    public static GameMidlet midlet;
    int state;
    boolean encounterPending;
    String infoText;
    int coins;
    int difficulty;
    int turn;
    int phase;
    boolean confirmed;
    int[] cursors = new int[5];
    int[] actionParams = new int[5];
    int damage;
    Unit[] party = new Unit[4];
    int screenWidth = 128;
    Unit[] enemies;
    Effect[] effects;
    Tile[] regions;
    Effect[] units = new Effect[25];
    Effect[] pendingEffects;
    int[] slots;
    int[] values;
    String[] messages;
    Image image;
    int counter;
    int selection;

    // Shows the text one page (two lines) per call; the call after the last page clears it.
    public void setText(String text) {
        if (!ended) {
            dialogText = text;
            menuIndex = 0;
            // A page is two lines of charsPerLine characters, and coins marks where it ends. At 20
            // characters per line, a 100-character text shows 0–40, then 40–80, then 80–100.
            coins = (charsPerLine(screenWidth) << 1) < dialogText.length() ? (charsPerLine(screenWidth) << 1) : dialogText.length();
            infoText = dialogText.substring(menuIndex, coins);
            ended = true;
        } else if (coins >= dialogText.length()) {
            ended = false;
            dialogText = null;
            infoText = null;
            phase = 0;
            actionParams[4] = 0;
        } else {
            menuIndex = coins;
            coins = menuIndex + (charsPerLine(screenWidth) << 1) < dialogText.length() ? menuIndex + (charsPerLine(screenWidth) << 1) : dialogText.length();
            infoText = dialogText.substring(menuIndex, coins);
            ended = true;
        }
    }

    void setPlayerLabel(String label, Unit[] targets) {
        targets[cursors[3]].label = label;
        // Entry ids are 1-based and index the target's timers and effectActive arrays.
        targets[cursors[3]].timers[party[cursors[0]].entries[cursors[2] + 1].id - 1] = 0;
        targets[cursors[3]].effectActive[party[cursors[0]].entries[cursors[2] + 1].id - 1] = true;
        targets[cursors[3]].attacking = true;
    }

    void calcCost(Unit[] targets, int power) {
        if (!targets[cursors[3]].effectActive[party[cursors[0]].entries[cursors[2] + 1].id - 1]) {
            // Integer division by the target's level times its stat, so a zero in either throws.
            // Level 5 with stat 10 on both sides gives 5*10*30/50 = 30.
            damage = (party[cursors[0]].level * party[cursors[0]].stats[power] * 30) / (targets[cursors[3]].level * targets[cursors[3]].stats[power]);
            targets[cursors[3]].durations[party[cursors[0]].entries[cursors[2] + 1].id - 1] = turn;
        } else {
            // An effect already active on the target gives a flat 100 instead of the formula.
            damage = 100;
        }
    }

    public void startGame(int mapX, int mapY, int tileMode, int areaX, int areaY, int areaMode, boolean reset) {
        int i;
        phase = 0;
        i = 0;
        // cursors.length also bounds actionParams, so the two arrays must keep the same length.
        while (i < cursors.length) {
            cursors[i] = 0;
            actionParams[i] = 0;
            i++;
        }
        if (reset) {
            activeScript.reset = true;
        }
        encounterPending = false;
        enemies = new Unit[3];
        enemies[1] = new Unit(mapX, mapY, tileMode, randomUpTo(2) + 2, randomUpTo(3) + 6, difficulty, true);
        enemies[0] = new Unit(areaX, areaY, areaMode, randomUpTo(2) + 2, randomUpTo(3) + 6, difficulty, true);
        enemies[2] = new Unit(areaX, areaY, areaMode, randomUpTo(2) + 2, randomUpTo(3) + 6, difficulty, true);
        spawnEnemies();
        selectTarget(0, true);
        resetPositions();
        turn = 0;
        state = 3;
    }

    public void tallyUnits(int tileMode, int tier) {
        int kills;
        int i;
        kills = 0;
        i = 0;
        while (i < units.length) {
            if (units[i] != null && units[i].level == tileMode) {
                kills += units[i].count;
            }
            i++;
        }
        // Ten or more counted units of this level are merged: all of them are removed and one tier
        // entry is added. Zero leaves activeScript untouched.
        if (kills >= 10) {
            activeScript.mode = 2;
            activeScript.step = 2;
            i = 0;
            while (i < units.length) {
                if (units[i] != null && units[i].level == tileMode) {
                    units[i].clear();
                    units[i] = null;
                }
                i++;
            }
            addItem(units, tier, 2);
        } else if (kills > 0) {
            activeScript.mode = 1;
        }
    }
}
