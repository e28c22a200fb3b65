import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {

	Image background;
	int scrollOffset;
	int phase2;
	/**
	 * cursors and actionParams hold one value per menu depth, with index 0 for the top level.
	 */
	int[] cursors = new int[5];
	int[] actionParams = new int[5];
	int phase;
	int[] cells;
	int bindTimer;
	String[] labels;
	Image[] icons = new Image[2];
	Image background2;
	public static GameMidlet midlet;
	int screenWidth = 128;
	int screenHeight = 128;
	Inventory battleView = new Inventory();
	Player player;
	Effect[] effects;
	Effect[] units = new Effect[25];
	Random random = new Random(System.currentTimeMillis());
	boolean inBattle;
	boolean loaded;
	int frameCount;
	int animFrame;
	int menuIndex;
	int lineIndex;
	int battleResult;
	int stage;
	int[] spriteIds = { 42, 38, 36, 78, 34, 12, 3 };
	Unit[] party = new Unit[4];
	Unit[] enemies;
	int state;
	int turn;
	boolean battleOver2;
	boolean battleOver;
	int[] buttonStates = new int[3];
	Effect[] newEffects;
	boolean ended;
	boolean inDialog;
	AttackInfo info;
	int[] progress = new int[5];
	boolean started;
	boolean[] flags2 = new boolean[5];
	int[] keyStates;
	boolean moving;
	boolean dirty;
	boolean stageThreeReached;
	boolean bossDefeated;
	boolean entering;
	boolean fleeing;
	boolean confirmPending;
	int attempts;
	int activeIndex;

	public class Entry
	{
		int first;
		int second;
		int third;
		int fourth;

		public Entry(int first, int second, int third, int fourth)
		{
			this.first = first;
			this.second = second;
			this.third = third;
			this.fourth = fourth;
		}
	}

	public void keyPressed(int keyCode)
	 {
	    if(inBattle)
	    {
	        battleView.handleKey(keyCode);
	    }
	    else if(!loaded)
	    {
	        // endRound sets phase2 to 7. The next key press leaves the field and sets inBattle,
	        // which routes every later key to battleView.handleKey.
	        if(phase2 == 7)
	        {
	            resetSelections();
	            releaseResources();
	            battleView.phase = 50;
	            inBattle = true;
	            phase2 = 0;
	            initLevel(2);
	            battleView.inSubMenu = true;
	            moving = false;
	            return;
	        }
	        // Only the first non-null member among the first three party slots is revived, because
	        // the loop stops before party.length - 1 and breaks after one. It gets full hp and
	        // effect 11 cleared, and then level 0 is reloaded.
	        if(phase2 == 8)
	        {
	            scrollOffset = 0;
	            confirmPending = false;
	            for(int i = 0; i < party.length - 1; i++)
	            {
	                if(party[i] == null)
	                    continue;
	                party[i].hp = party[i].maxHp;
	                party[i].effectActive[11] = false;
	                party[i].attacking = false;
	                party[i].effectTimers[11] = 0;
	                party[i].alive = true;
	                break;
	            }

	            fleeing = false;
	            releaseEnemies();
	            phase2 = 0;
	            phase = 0;
	            state = 0;
	            battleResult = 0;
	            loadLevel(0);
	            loadImages2();
	            return;
	        }
	        if(battleOver2)
	        {
	            // The three buttonStates values are added to player.cooldownMax before the new
	            // entries are stored.
	            player.cooldownMax += buttonStates[0] + buttonStates[1] + buttonStates[2];
	            for(int i = 0; i < newEffects.length; i++)
	            {
	                if(newEffects[i] == null)
	                    continue;
	                // Level 26 entries never stack. Each takes its own slot with count 1, unlike
	                // addItem, which merges by level.
	                if(newEffects[i].level == 26)
	                {
	                    int emptySlot = 0;
	                    // emptySlot ends as the index of the first free slot, or as units.length
	                    // when every slot is taken; in that case this entry is not stored.
	                    for(int j = 0; j < units.length; j++)
	                    {
	                        if(units[j] == null)
	                        {
	                            units[j] = new Effect(26, 1);
	                            break;
	                        }
	                        emptySlot++;
	                    }

	                    if(emptySlot == 20)
	                    {
	                        units[20] = null;
	                        units[20] = new Effect(26, 1);
	                    }
	                } else
	                {
	                    addItem(units, newEffects[i].level, 1);
	                }
	            }

	            battleOver2 = false;
	            // Without battleOver the round ends at once. Otherwise the screen moves to phase 8
	            // with the first remaining enemy selected and every enemy effect flag cleared.
	            if(!battleOver)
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
	                    enemies[i].attacking = false;
	                    if(enemies[i].kind == 13)
	                        bossDefeated = true;
	                    for(int j = 0; j < enemies[i].effectActive.length; j++)
	                    {
	                        enemies[i].effectActive[j] = false;
	                        // 12634242 is the same value as 0xC0C882, the colour resetPositions
	                        // gives to living units.
	                        enemies[i].colorCode = 12634242;
	                    }

	                }

	            }
	            
	            return;
	        }
	        
	        // Key codes 50, 52, 56, 54, 53, 57 and 49 are the digit keys 2, 4, 8, 6, 5, 9 and 1.
	        // -1 to -4 are the FullCanvas arrow keys, -5 is the select key, and -6 and -7 are the
	        // two soft keys.
	        if(keyCode == 50 || keyCode == -1)
	        {
	            if(phase2 == 0)
	            {
	                if(state == 0)
	                {
	                    if(!inDialog)
	                        openTargetMenu(keyCode, 3);
	                    else
	                        actionParams[4] = actionParams[4] != 0 ? 0 : 1;
	                }
	            } else if(phase2 == 1)
	            {
	                if(cursors[0] == 0)
	                {
	                    if(phase == 3)
	                        actionParams[3] = actionParams[3] != 0 ? 0 : 1;
	                    else
	                    if(phase == 4)
	                        actionParams[3] = actionParams[3] - 1 < 0 ? 2 : actionParams[3] - 1;
	                } else if(cursors[0] == 1)
	                {
	                    if(phase == 2 || phase == 3)
	                    {
	                        // Up on the top row scrolls back one row only when the list is
	                        // scrolled (scrollOffset negative). Otherwise the cursor moves up and
	                        // clamps at 0.
	                        if(actionParams[2] == 0 && actionParams[2] - scrollOffset / 18 > 0)
	                            scrollOffset += 18;
	                        else
	                            actionParams[2] = actionParams[2] - 1 < 0 ? 0 : actionParams[2] - 1;
	                    } else
	                    if(phase == 6)
	                        actionParams[3] = actionParams[3] != 0 ? 0 : 1;
	                }
	            } else if(phase2 == 2)
	            {
	                if(phase == 1)
	                {
	                    if(actionParams[1] == 0 && actionParams[1] - scrollOffset / 18 > 0)
	                        scrollOffset += 18;
	                    else
	                        actionParams[1] = actionParams[1] - 1 < 0 ? 0 : actionParams[1] - 1;
	                }
	            } else if(phase2 == 6)
	            {
	                // In the phase2 6 menu, actionParams[0] wraps through 0 to 3.
	                actionParams[0] = actionParams[0] - 1 < 0 ? 3 : actionParams[0] - 1;
	            }
	        } else if(keyCode == 52 || keyCode == -3)
	        {
	            if(phase2 == 0)
	            {
	                if(state == 0)
	                    openTargetMenu(keyCode, 0);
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
	                        // Up on the first row pages back by 64 pixels only while the list is
	                        // scrolled.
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
	            } else if(phase2 == 1)
	            {
	                if(phase == 0)
	                    cursors[0] = cursors[0] - 1 < 0 ? 2 : cursors[0] - 1;

	                if(cursors[0] == 0)
	                {
	                    if(phase == 1)
	                        cursors[1] = cursors[1] - 1 < 0 ? 3 : cursors[1] - 1;
	                    else if(phase == 2)
	                        cursors[2] = cursors[2] - 1 < 0 ? 2 : cursors[2] - 1;
	                    else if(phase == 3 && actionParams[3] != 2)
	                        cursors[3] = cursors[3] != 1 ? 1 : 0;
	                } else if(cursors[0] == 1 && phase == 5)
	                {
	                    cursors[3] = cursors[3] - 1 < 0 ? 3 : cursors[3] - 1;
	                }
	            } else if(phase2 == 2)
	            {
	                if(phase == 0)
	                    cursors[0] = cursors[0] != 1 ? 1 : 0;
	                else if(phase == 1)
	                {
	                    if(cursors[0] == 0)
	                    {
	                        // The selected entry is actionParams[1] - scrollOffset / 18. Rows are
	                        // 18 pixels high and scrollOffset only goes to zero or below, so
	                        // cursor row 2 with scrollOffset -36 reads slot 2 + 2 = 4.
	                        if(effects[actionParams[1] - scrollOffset / 18] != null && effects[actionParams[1] - scrollOffset / 18].count > 0)
	                        {
	                            // Left undoes one pending purchase: its price comes back off the
	                            // running total in player.turnCounter and count drops, but only
	                            // while count is above zero.
	                            player.turnCounter -= effects[actionParams[1] - scrollOffset / 18].price;
	                            effects[actionParams[1] - scrollOffset / 18].count--;
	                        }
	                    } else if(cursors[0] == 1 && units[actionParams[1] - scrollOffset / 18] != null && units[actionParams[1] - scrollOffset / 18].level < 23 && units[actionParams[1] - scrollOffset / 18].valueId > 0)
	                    {
	                        // A sold entry is credited at half price (price >> 1, so a price of 25
	                        // gives 12). Only entries with level below 23 can be sold, and valueId
	                        // counts how many are marked for sale.
	                        player.turnCounter -= units[actionParams[1] - scrollOffset / 18].price >> 1;
	                        units[actionParams[1] - scrollOffset / 18].valueId--;
	                    }
	                }
	            }
	        } else if(keyCode == 56 || keyCode == -2)
	        {
	            if(phase2 == 0)
	            {
	                if(state == 0)
	                {
	                    if(!inDialog)
	                        openTargetMenu(keyCode, 1);
	                    else
	                        actionParams[4] = actionParams[4] != 0 ? 0 : 1;
	                }
	            } else if(phase2 == 1)
	            {
	                if(cursors[0] == 0)
	                {
	                    if(phase == 3)
	                        actionParams[3] = actionParams[3] != 0 ? 0 : 1;
	                    else
	                    if(phase == 4)
	                        actionParams[3] = actionParams[3] + 1 > 2 ? 0 : actionParams[3] + 1;
	                } else if(cursors[0] == 1)
	                {
	                    if(phase == 2 || phase == 3)
	                    {
	                        // Cursor rows stop at 3. Pressing down on row 3 shifts the list by one
	                        // 18-pixel row instead, but only while the entry index is below the
	                        // last slot.
	                        if(actionParams[2] == 3 && actionParams[2] - scrollOffset / 18 < units.length - 1)
	                            scrollOffset -= 18;
	                        else
	                            actionParams[2] = actionParams[2] + 1 < 3 ? actionParams[2] + 1 : 3;
	                    } else
	                    if(phase == 6)
	                        actionParams[3] = actionParams[3] != 0 ? 0 : 1;
	                }
	            } else if(phase2 == 2)
	            {
	                if(cursors[0] == 0)
	                {
	                    if(phase == 1)
	                    {
	                        if(actionParams[1] == 3 && actionParams[1] - scrollOffset / 18 < effects.length - 1)
	                            scrollOffset -= 18;
	                        else
	                            actionParams[1] = actionParams[1] + 1 < 3 ? actionParams[1] + 1 : 3;
	                    }
	                } else if(cursors[0] == 1 && phase == 1)
	                {
	                    if(actionParams[1] == 3 && actionParams[1] - scrollOffset / 18 < units.length - 1)
	                        scrollOffset -= 18;
	                    else
	                        actionParams[1] = actionParams[1] + 1 < 3 ? actionParams[1] + 1 : 3;
	                }
	            } else if(phase2 == 6)
	            {
	                actionParams[0] = actionParams[0] + 1 < 4 ? actionParams[0] + 1 : 0;
	            }
	        } else
	        if(keyCode == 54 || keyCode == -4)
	        {
	            if(phase2 == 0)
	            {
	                if(state == 0)
	                    openTargetMenu(keyCode, 2);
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
	                        // This list pages by 64 pixels. Down on the second row scrolls while
	                        // the shown index is below 4: scrollOffset -128 gives index 3, so one
	                        // more page is allowed, which reaches index 4.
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
	            } else if(phase2 == 1)
	            {
	            	if(phase == 0)
	                    cursors[0] = cursors[0] + 1 > 2 ? 0 : cursors[0] + 1;
	               
	                if(cursors[0] == 0)
	                {
	                    if(phase == 1)
	                        cursors[1] = cursors[1] + 1 > 3 ? 0 : cursors[1] + 1;
	                    else if(phase == 2)
	                        cursors[2] = cursors[2] + 1 > 2 ? 0 : cursors[2] + 1;
	                    else if(phase == 3 && actionParams[3] != 2)
	                        cursors[3] = cursors[3] != 1 ? 1 : 0;
	                } else if(cursors[0] == 1 && phase == 5)
	                {
	                    cursors[3] = cursors[3] + 1 > 3 ? 0 : cursors[3] + 1;
	                }
	            } else if(phase2 == 2)
	            {
	                if(phase == 0)
	                    cursors[0] = cursors[0] != 1 ? 1 : 0;
	                else if(phase == 1)
	                {
	                    if(cursors[0] == 0)
	                    {
	                        // A purchase is accepted only while the running total plus this price
	                        // stays within player.cooldownMax. For example, with cooldownMax 100,
	                        // a total of 80 and a price of 30, the key does nothing.
	                        if(effects[actionParams[1] - scrollOffset / 18] != null && player.cooldownMax >= player.turnCounter + effects[actionParams[1] - scrollOffset / 18].price)
	                        {
	                            player.turnCounter += effects[actionParams[1] - scrollOffset / 18].price;
	                            effects[actionParams[1] - scrollOffset / 18].count++;
	                        }
	                        
	                    } else if(cursors[0] == 1)
	                    {
	                        // valueId rises only up to count, so no more can be marked for sale
	                        // than are held.
	                        if(units[actionParams[1] - scrollOffset / 18] != null && units[actionParams[1] - scrollOffset / 18].level < 23 && units[actionParams[1] - scrollOffset / 18].valueId < units[actionParams[1] - scrollOffset / 18].count)
	                        {
	                            player.turnCounter += units[actionParams[1] - scrollOffset / 18].price >> 1;
	                            units[actionParams[1] - scrollOffset / 18].valueId++;
	                        }
	                    }
	                }
	            }
	        } else if(keyCode == -5 || keyCode == 53)
	        {
	            if(!loaded)
	                update();
	        } else if(keyCode == -6)
	        {
	            // The left soft key opens the phase2 6 menu only from the idle field state;
	            // anywhere else it acts like the select key.
	            if(phase2 == 0 && !ended && state == 0 && !inDialog)
	            	phase2 = 6;
	            else
	                update();
	        } else if(keyCode == -7)
	        {
	            // The right soft key steps back one level in whichever menu is open.
	            if(phase2 == 0)
	            {
	                if(state == 0)
	                {
	                    if(inDialog)
	                    {
	                    	inDialog = false;
	                        actionParams[4] = 0;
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
	                    	selectTarget(2, false);
	                        phase = 8;
	                    }
	                }
	            }
	            if(phase2 == 1)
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
	                        // only cursors[0] and actionParams[0].
	                        for(int i = 1; i < cursors.length; i++)
	                        {
	                            cursors[i] = 0;
	                            actionParams[i] = 0;
	                        }
	                        return;
	                    } else
	                    if(phase == 0)
	                    {
	                        phase2 = 0;
	                        cursors[0] = 0;
	                        actionParams[0] = 0;                           
	                    } else
	                    if(phase == 3 || phase == 4)
	                    {
	                        phase = 2;
	                        cursors[3] = 0;
	                        actionParams[3] = 0;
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
	                        phase2 = 0;
	                        cursors[0] = 0;
	                        actionParams[0] = 0;
	                    } else
	                    if(phase >= 2)
	                    {
	                        scrollOffset = 0;
	                        phase = 1;
	                        cursors[2] = 0;
	                        actionParams[2] = 0;
	                    }
	                } else
	                if(cursors[0] == 2)
	                {
	                    phase2 = 0;
	                    cursors[0] = 0;
	                    actionParams[0] = 0;
	                }
	            } else
	            if(phase2 == 2)
	            {
	                if(phase == 0)
	                {
	                	// Leaving the shop releases every entry and drops the array. Every slot of
	                	// effects must therefore be non-null here, and effects must be filled
	                	// again before phase2 2 is entered.
	                	phase2 = 0;
	                    cursors[0] = 0;
	                    actionParams[0] = 0;
	                    for(int i = 0; i < effects.length; i++)
	                    {
	                    	effects[i].clear();
	                        effects[i] = null;
	                    }
	                    effects = null;
	                    return;
	                }
	                // Backing out of the list cancels all pending purchases or sales and zeroes
	                // the running total.
	                if(cursors[0] == 0)
	                {
	                    for(int i = 0; i < effects.length; i++)
	                        effects[i].count = 0;
	                } else
	                if(cursors[0] == 1)
	                {
	                    for(int i = 0; i < units.length; i++)
	                        if(units[i] != null)
	                        	units[i].valueId = 0;
	                }
	                
	                scrollOffset = 0;
	                player.turnCounter = 0;
	                phase = 0;
	                clearSubSelections();
	            } else
	            if(phase2 == 6)
	            {
	                phase2 = 0;
	                cursors[0] = 0;
	                actionParams[0] = 0;
	            }
	        } else if(keyCode == 57)
	        {
	            // Key 9 opens the phase2 1 menu only from the idle field state, with every cursor
	            // starting at zero.
	            if(phase2 == 0 && !ended && state == 0)
	            {
	                phase = 0;
	                for(int i = 0; i < cursors.length; i++)
	                {
	                    cursors[i] = 0;
	                    actionParams[i] = 0;
	                }
	                phase2 = 1;
	                return;
	            }
	        } else if(keyCode == 49 && phase2 == 1 && phase == 3)
	        {
	            midlet.showNameInput();
	        }
	    }
	}

	void endRound(boolean won)
	{
	    // Only a won round with an active info record counts. With progress[3] at 4 it marks
	    // flags2 for the stage, which must then be 0 to 4; otherwise it increments value and
	    // total.
	    if(won && info != null && info.active)
	    {
	        info.active = false;
	        if(progress[3] == 4)
	        {
	            if(!flags2[stage])
	                flags2[stage] = true;
	        } else
	        {
	            info.value++;
	            info.total++;
	        }
	    }
	    if(stage == 3 && !stageThreeReached)
	        stageThreeReached = true;
	    scrollOffset = 0;
	    // Enemies are disposed and their slots nulled, so the next round starts from empty slots;
	    // the array itself is kept.
	    for(int i = 0; i < enemies.length; i++)
	    {
	        if(enemies[i] != null)
	        {
	            enemies[i].dispose();
	            enemies[i] = null;
	        }
	    }
	    for(int i = 0; i < party.length; i++)
	    {
	        if(party[i] != null)
	            party[i].acted = false;
	    }
	    for(int i = 0; i < cursors.length; i++)
	    {
	        cursors[i] = 0;
	        actionParams[i] = 0;
	    }
	    battleOver = false;
	    state = 0;
	    phase = 0;
	    confirmPending = false;
	    repaint();
	    loadImages2();
	    // reaching tile (43, 13) on stage 5 at this point of the story leads to the naming screen state
	    if(progress[4] == 3 && stage == 5 && info != null && player.posX >> 3 == 43 && player.posY >> 3 == 13)
	    {
	        // posX >> 3 is the 8-pixel tile column, so any posX from 344 to 351 gives 43. Setting
	        // phase2 to 7 makes the next key press enter the battle view in keyPressed.
	        progress[4] = 4;
	        info.release();
	        info = null;
	        phase2 = 7;
	    }
	}
	
	/**
	 * Clears only depths 1 and 2, keeping the top-level choice and depths 3 and 4.
	 */
	void clearSubSelections()
	{
	    for(int i = 1; i < 3; i++)
	    {
	        cursors[i] = 0;
	        actionParams[i] = 0;
	    }

	}

	/**
	 * Adds amount to the entry with this level, or else puts a new entry in the first null slot.
	 * When neither exists, nothing is added.
	 */
	void addItem(Effect[] items, int level, int amount)
	{
	    int found = 0;
	    if(found == 0)
	    {
	        for(int i = 0; i < items.length; i++)
	        {
	            if(items[i] != null && items[i].level == level)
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
	                items[i] = new Effect(level, amount);
	                return;
	            }
	        }
	    }
	}

	/**
	 * Picks the targeting phase from the skill type. Types 2 and 4 go to phase 4, which moves the
	 * cursor over the party, and types 3, 5, 8 and 9 go to phase 5, which moves it over the
	 * enemies. Types 6 and 7 act at once on every living member of the first three party slots.
	 * Any other type, or an empty slot, leaves phase unchanged.
	 */
	public void useSkill(Unit[] group, int index, int slot)
	{
	    if(group[index].skills[slot] != null)
	    {
	        if(group[index].skills[slot].type == 2 || group[index].skills[slot].type == 4)
	        {
	            phase = 4;
	        } else
	        if(group[index].skills[slot].type == 5 || group[index].skills[slot].type == 8 || group[index].skills[slot].type == 9 || group[index].skills[slot].type == 3)
	        {
	            phase = 5;
	        } else
	        if(group[index].skills[slot].type == 6 || group[index].skills[slot].type == 7)
	        {
	            for(int i = 0; i < party.length - 1; i++)
	            {
	                if(party[i] != null && party[i].hp > 0)
	                {
	                    if(group[index].skills[slot].type == 6)
	                    {
	                        party[i].statusText = "\u5927\u5730\u6e90\u6cc9";
	                    } else
	                    {
	                        party[i].statusText = "\u751f\u547d\u675f\u7f1a";
	                        // Type 7 also records the current turn in effectValues[6] and restarts
	                        // bindTimer at 100.
	                        party[i].effectTimers[6] = 0;
	                        party[i].effectValues[6] = turn;
	                        bindTimer = 100;
	                    }
	                    // The flag index is the type minus one, so type 6 sets flag 5 and type 7
	                    // sets flag 6.
	                    party[i].effectActive[party[cursors[0]].skills[cursors[2] + 1].type - 1] = true;
	                    party[i].attacking = true;
	                }
	            }
	            playSkill(party, cursors[0], 16);
	            return;
	        }
	    }
	}
	
	/**
	 * Writes into cursors[index] the first living party member among the first three slots, or the
	 * first non-null enemy. When none exists, the cursor keeps its old value.
	 */
	void selectTarget(int index, boolean isActive)
	{
	    if(isActive) {
		   for(int j = 0; j < party.length - 1; j++)
	        {
	            if(party[j] != null && party[j].hp > 0) 
	            {
	                cursors[index] = j;                 
	                break;
	            }
	        }
		} else {
		for(int j = 0; j < enemies.length; j++)
	        {
	            if(enemies[j] != null) 
	            {
	                cursors[index] = j;
	                break;
	            }
	        }
		}

	}
	
	/**
	 * Party members in the first three slots stand at x 22, 65 and 108, 48 pixels above the
	 * bottom. Enemies are centred on x 64 at y 17: three enemies stand at 22, 65 and 108, and two
	 * stand at 43 and 86.
	 */
	void resetPositions()
	{
	    for(int i = 0; i < party.length - 1; i++)
	    {
	        if(party[i] != null)
	        {
	            party[i].x = 22 + i * 43;
	            party[i].y = screenHeight - 48;
	            party[i].centerX = party[i].x;
	            party[i].centerY = party[i].y;
	            party[i].flip = false;
	            party[i].hitTimer = 0;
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
	            enemies[i].x = 64 - 21 * (enemies.length - 1) + i * 43;
	            enemies[i].y = 17;
	            enemies[i].centerX = enemies[i].x;
	            enemies[i].centerY = enemies[i].y;
	            enemies[i].flip = false;
	            enemies[i].hitTimer = 0;
	            enemies[i].colorCode = 0xC0C882;
	        }
	    }
	}
 }
