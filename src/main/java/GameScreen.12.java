import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    String factionIndex;
    Image background;
    int scrollOffset;
    int[] targetIds;
    String[] labels;
    Image iconSheet;
    Image[] cardSprites = new Image[3];
    Image deadIcon;
    Image background2;
    int screenWidth = 128;
    int screenHeight = 128;
    Effect[] effects;
    Random random = new Random(System.currentTimeMillis());
    int cameraX;
    int cameraY;
    boolean paused;
    int[] mapHeights = {27, 29, 28, 56, 27, 47, 27};
    InputStream stream;
    int[] spriteIds = {42, 38, 36, 78, 34, 12, 3};
    Tile[] regions;
    Fighter[] party = new Fighter[4];
    Fighter[] enemies;
    Effect[] newEffects;
    boolean ended;
    int gameState;
    ScrollBar scroller;
    int[] progress = new int[5];
    int[] hiddenFlags = new int[5];
    int[] cells;
    boolean exitRequested;
    int score;
    int attempts;
    int finalReward;
    int frame;

    public class Fighter {
        int loyalty = 100;
        int maxHp;
        int hp;
        int kind;
        int level = 1;
        int rank;
        int spriteIndex;
        int category;
        int attackMin;
        int attackMax;
        int hitRate;
        int critRate;
        int drawX;
        int drawY;
        int centerX;
        int centerY;
        int bobOffset;
        boolean bobUp;
        boolean bobbing = true;
        boolean selected;
        String damageText = "";
        String banner = "";
        boolean shaking;
        /**
         * Status flags and their timers share indices 0–16.
         */
        boolean[] statusActive = new boolean[17];
        boolean showEffects;
        int[] statusTimer = new int[17];
        int frameCounter;
        int healStep;
        int frameColor;
        String name = "精灵";
        String[] categoryNames = {"普通", "强化", "灵隐", "狂暴", "魔法", "精英", "终结"};
        String[] statNames = {"成功率", "攻击力", "同级命中", "同级倍击"};
        boolean done;
        int bonus;

        public void setRankColor(Graphics g) {
            // Rank colours take precedence over the colours chosen by spriteIndex.
            if (rank == 3) {
                g.setColor(253, 77, 79);
            } else if (rank == 2) {
                g.setColor(2, 58, 218);
            } else if (rank == 1) {
                g.setColor(100, 253, 77);
            } else if (spriteIndex != 13 && spriteIndex != 12) {
                if (spriteIndex >= 9 && spriteIndex <= 11) {
                    g.setColor(77, 253, 252);
                } else {
                    g.setColor(255, 255, 255);
                }
            } else {
                g.setColor(188, 2, 218);
            }
        }

        public void drawInfoPanel(Graphics g, int sY, boolean showLoyalty) {
            // Each sprite is a 24 px column in the sheet picked by sizeTier(). Example: an index 2
            // past tierOffset() starts at x=48.
            drawImageClipped(g, cardSprites[sizeTier()], 2, 2, (spriteIndex - tierOffset()) * 24, 0, 24, 24);
            if (hp <= 0) {
                drawImageClipped(g, deadIcon, 10, 2, 160, 0, 16, 16);
            }
            g.setColor(255, 255, 255);
            g.drawString(hp + "/" + maxHp, 3, 34, 0);
            g.drawString("姓名：", 55, 4, 0);
            g.drawString("系别：" + categoryNames[category], 55, 19, 0);
            if (showLoyalty) {
                g.drawString("忠诚：" + loyalty, 55, 34, 0);
            }
            setRankColor(g);
            // With the default width of 128, the name starts at x=91, level with the "姓名：" label.
            g.drawString(name, (screenWidth >> 1) + 27, 5, 0);
        }

        public void drawBanner(Graphics g) {
            // An empty banner still draws the 13 px strip. Only null skips it.
            if (banner != null) {
                drawPanel(g, 0xffffff, true, 0x2dafaf, false, 0, 0, screenWidth, 13, 1, 0, 0);
                g.setColor(255, 255, 255);
                g.drawString(banner, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            }
        }

        /**
         * This also advances the bob or shake state, so it must run exactly once per frame. Extra
         * calls speed up the motion.
         */
        public void drawStatusEffects(Graphics g) {
            g.setColor(frameColor);
            g.fillRect(centerX - 15, centerY - 4, 30, 35);
            g.setColor(255, 255, 255);
            g.drawRect(centerX - 15, centerY - 4, 30, 35);
            g.setColor(255, 0, 0);
            // The HP bar is scaled to 24 px, so maxHp must not be zero. Example: hp 30 of maxHp
            // 120 gives a 6 px bar. Negative hp gives a negative width.
            g.fillRect(centerX - 12, centerY + 25, hp * 24 / maxHp, 3);
            g.setColor(255, 255, 255);
            g.drawRect(centerX - 12, centerY + 25, 24, 3);
            // Status 14 replaces the whole sprite with the two split strips drawn further down.
            if (!statusActive[14]) {
                drawImageClipped(g, cardSprites[sizeTier()], drawX - 12,
                        drawY + (bobbing ? bobOffset : 0), (spriteIndex - tierOffset()) * 24, 0, 24, 24);
            }
            if (showEffects) {
                if (statusActive[0]) {
                    // For the first 15 ticks, three scattered icons show. After that, the damage
                    // text shows instead.
                    if (statusTimer[0] < 15) {
                        for (int i = 0; i < 3; i++) {
                            drawImageClipped(g, deadIcon, drawX - 12 + randomUpTo(12), drawY + randomUpTo(20),
                                    randomUpTo(1) << 4, 0, 16, 16);
                        }
                    } else {
                        g.setColor(255, 0, 0);
                        g.drawString(damageText, centerX, centerY - 17, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                if (statusActive[1]) {
                    if (statusTimer[1] <= 10) {
                        drawBanner(g);
                    } else if (statusTimer[1] >= 15 && statusTimer[1] <= 25) {
                        g.setColor(255, 0, 0);
                        g.drawString(damageText, centerX, centerY - 17, Graphics.TOP | Graphics.HCENTER);
                    }
                    drawImageClipped(g, deadIcon, drawX - 8, centerY + 4, 32, 0, 16, 16);
                }
                if (statusActive[2]) {
                    if (statusTimer[2] <= 10) {
                        drawBanner(g);
                    } else if (statusTimer[2] >= 15 && statusTimer[2] <= 25) {
                        g.setColor(255, 0, 0);
                        g.drawString(damageText, centerX, centerY - 17, Graphics.TOP | Graphics.HCENTER);
                    }
                    for (int i = 0; i < 2; i++) {
                        drawImageClipped(g, deadIcon, drawX - 16 + (i << 4), centerY + 4, 48, 0, 16, 16);
                    }
                }
                if (statusActive[3]) {
                    if (statusTimer[3] <= 10) {
                        drawBanner(g);
                    }
                    drawImageClipped(g, deadIcon, drawX - 8, centerY + 4, 64, 0, 16, 16);
                }
                if (statusActive[4]) {
                    if (statusTimer[4] <= 10) {
                        drawBanner(g);
                    }
                    drawImageClipped(g, deadIcon, drawX - 8, centerY - 4, 80, 0, 16, 16);
                    drawImageClipped(g, deadIcon, drawX - 8, centerY + 16, 80, 0, 16, 16);
                }
                // Status 12 reuses the timer of status 5 for its rising icon. Example: timer 8
                // draws an 8 px slice at centerY+24. Timer 40 draws rows 8–15 at centerY. Timer 48
                // draws nothing.
                if (statusActive[5] || statusActive[12]) {
                    // healStep, not statusTimer[5], decides when the banner and the heal text
                    // show. Step 3 shows neither.
                    if (healStep <= 2) {
                        drawBanner(g);
                    } else if (healStep > 3) {
                        g.setColor(0x1eda02);
                        g.drawString(damageText, centerX, centerY - 17, Graphics.TOP | Graphics.HCENTER);
                    }
                    // the icon rises in and then shrinks away as the timer runs
                    drawImageClipped(g, deadIcon, drawX - 8,
                            centerY + 32 - (statusTimer[5] <= 32 ? statusTimer[5] : 32), 96,
                            statusTimer[5] <= 32 ? 0 : statusTimer[5] - 32, 16,
                            statusTimer[5] <= 32 ? statusTimer[5] <= 16 ? statusTimer[5] : 16 : 48 - statusTimer[5]);
                }
                if (statusActive[6]) {
                    if (statusTimer[6] <= 5) {
                        drawBanner(g);
                    }
                    for (int i = 0; i < 2; i++) {
                        drawImageClipped(g, deadIcon, drawX - 16 + (i << 4), centerY + 4, 112, 0, 16, 16);
                    }
                }
                if (statusActive[8]) {
                    if (statusTimer[8] <= 10) {
                        drawBanner(g);
                    } else if (statusTimer[8] >= 11 && statusTimer[8] <= 16) {
                        g.setColor(255, 0, 0);
                        g.drawString(damageText, centerX, centerY - 17, Graphics.TOP | Graphics.HCENTER);
                    }
                    // Odd ticks drop the icon 2 px, which makes it jitter.
                    drawImageClipped(g, deadIcon, drawX, centerY - 3 + (statusTimer[8] % 2 == 1 ? 2 : 0),
                            144, 0, 16, 16);
                }
                if (statusActive[7]) {
                    if (statusTimer[7] <= 10) {
                        drawBanner(g);
                    } else if (statusTimer[7] >= 15 && statusTimer[7] <= 25) {
                        g.setColor(255, 0, 0);
                        g.drawString(damageText, centerX, centerY - 17, Graphics.TOP | Graphics.HCENTER);
                    }
                    drawImageClipped(g, deadIcon, drawX - 8, centerY - 4 + (statusTimer[7] % 2 == 1 ? 2 : 0),
                            128, 0, 16, 16);
                }
                if (statusActive[10] || statusActive[15]) {
                    // Either timer at 5 or below shows the banner, even the timer of a status that
                    // is not active.
                    if (statusTimer[10] <= 5 || statusTimer[15] <= 5) {
                        drawBanner(g);
                    }
                }
                if (statusActive[11]) {
                    drawImageClipped(g, deadIcon, drawX - 8, centerY, 160, 0, 16, 16);
                }
                if (statusActive[13] || statusActive[9] || statusActive[15] || statusActive[16]) {
                    // All four timers must be at most 10, even for statuses that are not active,
                    // so one stale timer above 10 hides the banner for the others.
                    if (statusTimer[13] <= 10 && statusTimer[9] <= 10
                            && statusTimer[15] <= 10 && statusTimer[16] <= 10) {
                        drawBanner(g);
                    }
                }
                if (statusActive[14]) {
                    // The top strip (rows 0–5) slides left and the strip at rows 12–17 slides
                    // right by the timer. Rows 6–11 and 18–23 are never drawn. Example: timer 4
                    // puts them at drawX-16 and drawX-8.
                    drawImageClipped(g, cardSprites[sizeTier()], drawX - 12 - statusTimer[14], drawY,
                            (spriteIndex - tierOffset()) * 24, 0, 24, 6);
                    drawImageClipped(g, cardSprites[sizeTier()], drawX - 12 + statusTimer[14], drawY + 12,
                            (spriteIndex - tierOffset()) * 24, 12, 24, 6);
                }
            }
            // idle bobbing, or a fast shake while shaking is set
            if (!shaking) {
                // The direction flips every third call and moves one step only when it turns up,
                // so the offset swings between its start and start+1 over six calls.
                frameCounter++;
                if (frameCounter % 3 == 0) {
                    bobUp = !bobUp;
                    if (bobUp) {
                        bobOffset++;
                    } else {
                        bobOffset--;
                    }
                }
            } else {
                // Shaking toggles between 5 and 0 on each call. When shaking stops, bobbing
                // resumes from whichever of the two was last set.
                bobUp = !bobUp;
                if (bobUp) {
                    bobOffset = 5;
                } else {
                    bobOffset = 0;
                }
            }
        }

        public class SkillTooltip {
            int skillId;
            String[] textLines = new String[2];

            /**
             * Goes through setSkillText so that both creating and reusing a tooltip fill the text
             * the same way.
             */
            public SkillTooltip(int skillId) {
                setSkillText(skillId);
            }

            public void clearText() {
                textLines[0] = null;
                textLines[1] = null;
            }

            public void setSkillText(int skillId) {
                this.skillId = skillId;
                // Unknown ids keep the old text. A fresh tooltip then has null lines and draws
                // nothing. A reused one shows the previous text under the new id.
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
                        // The description always wraps at a fixed spot near the bottom of the
                        // screen and ignores x and y.
                        drawWrappedText(g, textLines[1], 3, screenHeight - 35, 15, 0, screenWidth);
                        if (skillId == 1) {
                            g.drawString(statNames[1] + "　" + attackMin + "～" + attackMax, x, y, anchor);
                            // Displayed hit rate is hitRate per level, capped at 100. Level starts
                            // at 1, and a level of 0 would divide by zero.
                            g.drawString(statNames[2] + "　" + (hitRate / level < 100 ? hitRate / level : 100) + "％", x, y + 15, anchor);
                            // The crit rate is shown per mille, also divided by level.
                            g.drawString(statNames[3] + "　" + critRate / level + "‰", x, y + 30, anchor);
                        } else if (skillId == 8) {
                            // Integer halving, so 5～9 shows as 2～4. The line is drawn at y+15,
                            // leaving the first row empty.
                            g.drawString(statNames[1] + "　" + (attackMin / 2) + "～" + (attackMax / 2), x, y + 15, anchor);
                        }
                    }
                }
            }
        }
    }
}
