import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
	int cursors[] = new int[5], actionParams[] = new int[5], phase;
	int targetIds[];
	int phase2;
	String text = "";
	String labels2[];
	public static GameMidlet midlet;
	MenuScreen battleView = new MenuScreen();
	Player player;
	boolean inBattle, loading, inDialog, ended, exitRequested, dirty;
	Region[] regions;
	int counter, loadProgress, scrollOffset;
	int mapHeights[] = { 27, 29, 28, 56, 27, 47, 27 }, spriteIds[] = { 42, 38, 36, 78, 34,
			12, 3 };
	Fighter[] party = new Fighter[4], enemies;
	Image icons[] = new Image[2];
	int x, state, mode, buttonStates[] = new int[3], bonuses[] = new int[3];
	Item[] newEffects;
	InputStream stream;
	int[] progress = new int[5];
	int[] values;
	String infoText;
	Image background, background2;
	int screenWidth = 128, screenHeight = 128;
	Item[] units = new Item[25];

	public void drawBattle(Graphics graphics, int mode) {
		// Mode 1 only shows enemy levels and the fight prompt, returning before the background is
		// drawn.
		if (mode == 1) {
			for (int k = 0; k < enemies.length; k++) {
				if (enemies[k] != null) {
					enemies[k].drawStatusEffects(graphics);
					graphics.setColor(0, 0, 255);
					graphics.drawString("LV " + enemies[k].level,
							enemies[k].centerX, enemies[k].centerY - 16,
							Graphics.HCENTER | Graphics.TOP);
				}
			}
			drawConfirmDialog(graphics, "是否战斗？", 0, screenHeight - 41, screenWidth, 41,
					Graphics.HCENTER | Graphics.TOP, cursors[0]);
			return;
		}
		if (background2 != null) {
			graphics.drawImage(background2, 0, 0, 0);
		}
		if (phase == 0) {
			drawCoin(graphics, 18 + cursors[0] * 43, screenHeight - 65);
		}
		// Before phase 8 the party's last slot is left out. From phase 8 all four fighters are
		// drawn.
		if (phase < 8) {
			for (int k = 0; k < party.length - 1; k++) {
				if (party[k] != null) {
					party[k].drawStatusEffects(graphics);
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
				enemies[k].drawStatusEffects(graphics);
			}
		}
		if (phase == 1) {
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
			drawPanel(graphics, 16777215, false, 0, false, 0, 0, 32, 16, 4, 0, 1);
		} else {
			if (phase == 2) {
				if (cursors[1] != 0 && cursors[1] != 3) {
					if (cursors[1] == 1) {
						drawPanel(graphics, 16777215, true, 14328834, false, 0,
								0, screenWidth, 16, 1, 0, 0);
						drawPanel(graphics, 16777215, true, 4430168, false,
								cursors[2] * (screenWidth >> 1), 0,
								screenWidth >> 1, 16, 1, 0, 0);
						// Skill slot 0 is not listed. Skills from 1 on sit 64 px apart, matching
						// the half-width highlight.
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
						// Entries of -1 are empty slots. The rest index units and are shifted by
						// scrollOffset.
						for (int k = 0; k < targetIds.length; k++) {
							graphics.setColor(255, 255, 255);
							if (targetIds[k] != -1) {
								graphics.drawString(
										units[targetIds[k]].title
												+ units[targetIds[k]].count,
										32 + k * 64 + scrollOffset, 3,
										Graphics.HCENTER | Graphics.TOP);
							}
						}
					}
					return;
				}
				// Centres the coin over the enemy row: with 3 enemies the slots sit at 18, 61 and
				// 104.
				drawCoin(graphics, 60 - 21 * (enemies.length - 1)
						+ cursors[2] * 43, 0);
				return;
			}
			if (phase == 3) {
				if (cursors[1] == 3) {
					drawPanel(graphics, 16777215, true, 8355839, false, 0, 32,
							screenWidth, screenHeight - 32, 1, 0, 0);
					drawPanel(graphics, 16777215, true, 14328834, false, 0, 0,
							screenWidth, 16 * 3, 1, 0, 0);
					enemies[cursors[2]].drawInfoPanel(graphics,
							enemies[cursors[2]].kind, false);
					graphics.setColor(255, 255, 255);
					// Kind 13 hides its level behind ？？.
					if (enemies[cursors[2]].kind == 13) {
						graphics.drawString(labels2[4] + "？？", 55, 34, 0);
					} else {
						graphics.drawString(labels2[4] + " "
								+ enemies[cursors[2]].level, 55, 34, 0);
					}
					graphics.drawString(labels2[5] + " "
							+ enemies[cursors[2]].statBonuses[0], 0, 49, 0);
					graphics.drawString(labels2[6] + " "
							+ enemies[cursors[2]].statBonuses[1],
							screenWidth >> 1, 49, 0);
					graphics.drawString(labels2[7] + " "
							+ enemies[cursors[2]].statBonuses[2], 0, 49 + 15, 0);
					graphics.drawString(labels2[8] + " "
							+ enemies[cursors[2]].statBonuses[3],
							screenWidth >> 1, 49 + 15, 0);
					if (enemies[cursors[2]].skills[0] != null) {
						graphics.drawString(enemies[cursors[2]].statNames[1]
								+ "　" + enemies[cursors[2]].attack + "～"
								+ enemies[cursors[2]].defense, 16, 79, 0);
						// per-level ratio shown as a percentage, capped at 100
						graphics.drawString(
								enemies[cursors[2]].statNames[2]
										+ "　"
										+ (enemies[cursors[2]].percentStat / enemies[cursors[2]].level < 100
												? enemies[cursors[2]].percentStat / enemies[cursors[2]].level
												: 100) + "％",
								16,
								94,
								0);
						// Unlike the percentage above, this per-level value has no cap.
						graphics.drawString(
								enemies[cursors[2]].statNames[3]
										+ "　"
										+ (enemies[cursors[2]].permilleStat / enemies[cursors[2]].level)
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
				drawCoin(graphics, 12 + cursors[3] * 32, screenHeight - 65);
				return;
			}
			if (phase == 10) {
				drawPanel(graphics, 16777215, true, 14328834, false, 0, 0,
						screenWidth, screenHeight, 1, 0, 0);
				graphics.setColor(255, 255, 255);
				graphics.drawString(
						"金钱："
								+ (buttonStates[0] + buttonStates[1] + buttonStates[2]),
						16, 3, 0);
				if (newEffects != null) {
					graphics.drawString("宝物：", 16, 18, 0);
					for (int k = 0; k < newEffects.length; k++) {
						if (newEffects[k] != null) {
							// Two items per row: k % 2 picks the column and k >> 1 the row, so k=3
							// lands right, second row, at y=48.
							graphics.drawString(newEffects[k].title,
									2 + (k % 2) * (screenWidth >> 1), 18 + 15
											+ (k >> 1) * 15, 0);
						}
					}
				}
				for (int k = 0; k < party.length - 1; k++) {
					if (party[k] != null) {
						// Summoned fighters show LVUP！ instead of a gain. Fighters with no hp show
						// 0.
						if (!party[k].isSummoned) {
							if (party[k].hp > 0) {
								// Level divides the gain here, so it must not be zero. Integer
								// division: bonuses summing to 30 at level 4 shows 37.
								graphics.drawString(formatInt((5 * (bonuses[0]
										+ bonuses[1] + bonuses[2]) / party[k].level)),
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
						party[k].drawStatusEffects(graphics);
					}
				}
			}
		}
	}

	protected void paint(Graphics graphics) {
		// Face 0, style 0 and size 8 are the system face, plain style and small size.
		graphics.setFont(Font.getFont(0, 0, 8));
		// Checked in order: the battle menu wins over loading, and loading wins over the map and
		// other screens.
		if (inBattle) {
			battleView.drawMenu(graphics);
		} else if (loading) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// While loading, exitRequested decides between the progress bar and the stage name.
			if (exitRequested) {
				drawBar(graphics, loadProgress, 14, (screenHeight >> 1) - 5);
			} else {
				graphics.setColor(255, 255, 255);
				graphics.drawString(stageName(),
						screenWidth >> 1, screenHeight >> 1,
						Graphics.HCENTER | Graphics.TOP);
			}
		} else if (phase2 == 0) {
			if (state == 0) {
				drawMap(graphics);
				player.draw(graphics);
				drawOverlay(graphics);
				if (inDialog) {
					drawPanel(graphics, 16777215, true, 14328834, true,
							(screenWidth >> 1) - 30, screenHeight - 41, 60, 20, 2,
							0, 0);
					drawPanel(graphics, 16777215, true, 4430168, true,
							(screenWidth >> 1) - 30,
							screenHeight - 41 + actionParams[4] * 20, 60, 20, 1,
							0, 0);
					graphics.setColor(255, 255, 255);
					graphics.drawString(text, screenWidth >> 1, screenHeight - 37,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("对话", screenWidth >> 1, screenHeight - 17,
							Graphics.HCENTER | Graphics.TOP);
				} else if (ended) {
					if (infoText != null) {
						drawPanel(graphics, 1580056, true, 6710886, false, 0,
								screenHeight - 45, screenWidth, 45, 1, 0, 0);
						drawWrappedText(graphics, infoText, 3,
								screenHeight - 38, 16, 0, screenWidth);
					}
				}
			} else if (state == 1) {
				drawBattle(graphics, 1);
			} else {
				drawBattle(graphics, 2);
			}
		} else {
			drawScreen(graphics);
		}
		System.gc();
	}

	public boolean intersects(int x, int y, int w, int h,
			int x2, int y2, int w2, int h2) {
		// Strict comparisons, so rectangles that only share an edge do not intersect: x=0,w=10
		// against x2=10 gives false.
		if (x2 < x + w && x2 + w2 > x && y2 < y + h && y2 + h2 > y) {
			return true;
		}
		return false;
	}

	public void openTargetMenu(int index, int target) {
		// Movement starts only from rest and when no dialog or ending text is showing.
		if (player.moveState == 0 && !ended && !inDialog) {
			player.direction = target;
			// The current position is copied into these fields before moving begins.
			player.lastAction = player.x;
			player.attackCooldown = player.y;
			player.moving = true;
			confirmPending = true;
		}
	}

	boolean confirmPending;

	/**
	 * Unselectable slots keep their own index in order, so a match means the cursor sits on one
	 * and must move on. Only the first fighters.length - field slots are considered, which lets
	 * the party's last slot be left out.
	 */
	public void moveCursor(Fighter[] fighters, int field, int slot, boolean backward) {
		// 10 marks a selectable slot; any other value is the index of a slot to skip
		int[] order = new int[fighters.length - field];
		for (int j = 0; j < fighters.length - field; j++) {
			if (fighters[j] == null || fighters[j].hp == 0 || fighters[j].effectActive[15]) {
				order[j] = j;
			} else {
				order[j] = 10;
			}
		}
		if (backward) {
			cursors[slot] = cursors[slot] - 1 >= 0 ? cursors[slot] - 1 : fighters.length - 1 - field;
			// Scanning downward lets a run of adjacent unselectable slots be passed in one call:
			// each match moves the cursor one lower, and later iterations check that slot again.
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
		cursors[slot] = cursors[slot] + 1 <= fighters.length - 1 - field ? cursors[slot] + 1 : 0;
		// Scanning upward passes a run of unselectable slots the same way. Past the end, the
		// cursor wraps to the first selectable slot.
		for (int m = 0; m < order.length; m++) {
			if (cursors[slot] == order[m]) {
				cursors[slot] = order[m] + 1;
				if (cursors[slot] > fighters.length - 2) {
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
		if (!inBattle && phase2 == 0 && state == 0) {
			// On the plain map, releasing any key clears the pending confirm set by
			// openTargetMenu.
			confirmPending = false;
		}
	}

	void releaseEnemies() {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				enemies[i].releaseResources();
				// Slots are set to null after release so drawing loops skip them.
				enemies[i] = null;
			}
		}
	}

	public class Region {
		int kind, x, y, bottom;

		public Region(int kind, int x, int y, int bottom) {
			this.kind = kind;
			this.x = x;
			this.y = y;
			this.bottom = bottom;
		}
	}
}
