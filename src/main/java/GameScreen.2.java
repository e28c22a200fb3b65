import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The layout assumes the 128x128 size held in screenWidth and screenHeight, and most coordinates
 * below are fixed numbers for that size.
 */
public class GameScreen extends FullCanvas	implements Runnable {		
	Image background;
    Image backImage;
	Image background2;
	Image[] icons=new Image[2];
    String message;
    int scrollOffset;
    int phase2;
    int[] cursors=new int[5];
    int[] actionParams=new int[5];
    int phase;
    int[] stateData;
    String[] labels2;
    int screenWidth=128;
    int screenHeight=128;
    Player player;
    Item[] effects;
    Item[] units=new Item[25];
    int counter;
    int[] presetValues={42, 38, 36, 78, 34, 12, 3};
    Hero[] party=new Hero[4];
    Hero[] heroPool;
    boolean enabled;
    int markerX;
    int markerY;
    int markerState;

	

	
	public void drawScreen(Graphics g) {

		
		// phase2 selects the screen: 1 is the tabbed screen chosen by cursors[0], 2 the shop, 6
		// the pause menu, and 7 and 8 single text screens.
		if(phase2==1){
			if(cursors[0]==0){
				drawHud(g);
				drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 16, screenWidth, screenHeight-16, 1, 0, 0);//中
				drawPanel(g, 0XFFFFFF, true, 0X0, false, 96, 44, 32, 25, 1, 0, 0);//角色面板
				for(int i=0;i<party.length;i++){
				 if( party[i]!=null){
					party[i].drawPortrait(g, party[i].portrait, 16+i*32, 45);
				 
				 }
				}
				if(phase==1||phase==2){
					// The coin sits 4 pixels left of the portrait of party[cursors[1]], because
					// portraits start at 16 + i*32.
					drawCoin(g, 12+cursors[1]*32, 90);
					if(phase==2){
						drawPanel(g, 0XFFFFFF, true, 0X439958, false, 9+cursors[2]*39, 100, 32, 16, 1, 0, 0);
					}
				}
				
				g.setColor(255,255,255);
				g.drawString(labels2[0] ,25, 103, 17);
				g.drawString(labels2[1] ,64, 103, 17);
				g.drawString(labels2[2] ,103, 103, 17);
				// A centred row of three 32-wide boxes with a gap of 7: x = 64 - 55 = 9, then 48
				// and 87. The labels above (centred at 25, 64, 103) and the phase 2 cursor (9 +
				// n*39) line up with these boxes.
				drawPanel(g, 0XFFFFFF, false, 0X0, false, 0, 100, 32, 16, 3, 7, 1);
			if(phase==3){
				drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 32, screenWidth, screenHeight-32, 1, 0, 0);
				drawPanel(g, 0XFFFFFF, true, 0XDAA402, false, 0, 0, screenWidth, 48, 1, 0, 0);//上面所有
				party[cursors[1]].drawStatus(g, party[cursors[1]].portrait, true);//人物设置
				// A two-column grid: cursors[3] picks the half (x 2 or 66) and actionParams[3]
				// picks the 15-pixel row, matching the stat strings at x 5/69 and y 67/82.
				drawPanel(g, 0XFFFFFF, true, 0X439958, false, cursors[3]*(screenWidth>>1)+2, 66+actionParams[3]*15, 32, 15, 1, 0, 0);//光标
				g.setColor(255, 255, 255);
				g.drawString(labels2[4]+"　"+party[cursors[1]].level, (screenWidth>>1), 52, 17);//名字、等级
				g.drawString(labels2[5]+"　"+party[cursors[1]].stats[0], 5, 67, 0);//攻武智速
				g.drawString(labels2[6]+"　"+party[cursors[1]].stats[1], (screenWidth>>1)+5, 67, 0);
				g.drawString(labels2[7]+"　"+party[cursors[1]].stats[2], 5, 82, 0);
				g.drawString(labels2[8]+"　"+party[cursors[1]].stats[3], (screenWidth>>1)+5, 82, 0);
				g.drawString("剩余点数　"+party[cursors[1]].freePoints, 44, 97, 0);
				// Only fate 0, 1 and 2 have a label; any other value leaves this spot blank.
				if(party[cursors[1]].fate==0){
					g.drawString("传说", 5, 97, 0);//命运
				}else if(party[cursors[1]].fate==1){
					g.drawString("神话", 5, 97, 0);//命运
				}else if(party[cursors[1]].fate==2){
					g.drawString("噩梦", 5, 97, 0);//命运
				}
				g.drawString("按1键修改姓名", (screenWidth>>1), 112, 17);
				
			}
			if(phase==4){
			drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 32, screenWidth, screenHeight-32, 1, 0, 0);
			drawPanel(g, 0XFFFFFF, true, 0XDAA402, false, 0, 0, screenWidth, 45, 1, 0, 0);//上面所有
			drawPanel(g, 0XFFFFFF, true, 0XAF8E2D, false, 0, screenHeight-38, screenWidth, 38,1,0, 0);//下　
			drawPanel(g, 0XFFFFFF, false, 0XDAA402, true, (screenWidth>>1), 0, (screenWidth>>1), 15, 3, 0, 0);//右上 
			g.setColor(255, 255, 255);
			g.drawString("系别 "+party[cursors[1]].schoolNames[party[cursors[1]].school], 5, 10, 0);
			g.drawString("等级 "+party[cursors[1]].level, 5, 25, 0);
			drawPanel(g, 0XFFFFFF, true, 0X439958, false, (screenWidth>>1), actionParams[3]*15, (screenWidth>>1), 15, 1, 0, 0);//右上选项
			for(int i=0;i<party[cursors[1]].equipment.length;i++){
			 if( party[cursors[1]].equipment[i]!=null){
				party[cursors[1]].equipment[i].drawEntry(g, (screenWidth>>2)*3,  2+i*15, 17, false);
			 }
			}
			// actionParams[3] indexes equipment directly, so it must stay below equipment.length.
			if(party[cursors[1]].equipment[actionParams[3]]!=null){
				party[cursors[1]].equipment[actionParams[3]].drawEntry(g, 16, 48, 0,true);
			}
			}
			}else if(cursors[0]==1){
				drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 16, screenWidth, screenHeight-16, 1, 0, 0);//物品。。。
				if(phase==2||phase==3){
					drawCoin(g, 29, 22+actionParams[2]*18);
				}
				if(phase<5){
					for(int i=0;i<units.length;i++)
					{
						if(units[i]!=null){
							units[i].drawIcon(g, 40, 18+i*18,false);
						}	
					}
				}
				if(phase==2||phase==3){
					drawPanel(g, 0XFFFFFF, true, 0XAF8E2D, false, 0, screenHeight-38, screenWidth, 38,1,0, 0);//下　背景
					// The list index is the cursor row minus the rows scrolled off, at 18 pixels
					// per row: cursor 5 with scrollOffset 36 reads units[3].
					if( units[actionParams[2]-(scrollOffset/18)]!=null){
						drawWrappedText(g, units[actionParams[2]-(scrollOffset/18)].description, 5, screenHeight-35, 15, 0, screenWidth);//介绍
					}
				}else if(phase==1||phase==0){			
					drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, screenHeight-38, screenWidth, 38, 1, 0, 0);
					if(phase==1){
						drawPanel(g, 0XFFFFFF, true, 0X439958, false, 48 , screenHeight-27, 32, 16,1,0, 0);//光标
					}
					g.setColor(255, 255, 255);
					g.drawString("使用", screenWidth>>1, screenHeight-24, 17);
				}else if(phase>=5){
						drawPanel(g, 0XFFFFFF, true, 0X0, false, 96, 38, 32, 32, 1, 0, 0);//角色面板
						for(int i=0;i<party.length;i++){
							 if( party[i]!=null){
								party[i].drawPortrait(g, party[i].portrait, 16+i*32, 38);
							 } 
						}
						drawCoin(g, 12+cursors[3]*32, 90);
					if(units[actionParams[2]-(scrollOffset/18)]!=null){
						units[actionParams[2]-(scrollOffset/18)].drawIcon(g, screenWidth/2-20,  screenHeight-27-scrollOffset,false);//物品图标
					}
					if(phase==6){
						drawPanel(g, 0XFFFFFF, true, 0XDAA402, true, screenWidth>>2,screenHeight-36, screenWidth>>1, 16,2,0, 0);//装备
						drawPanel(g, 0XFFFFFF, true, 0X439958, false,screenWidth>>2, screenHeight-36+actionParams[3]*16, screenWidth>>1, 16,1,0, 0);//装备光标
						// Slot 0 is skipped. Slot i is drawn at 79 + i*16, which on a 128-high
						// screen puts it in cursor row i - 1, since the rows start at 92.
						for(int i=1;i<party[cursors[3]].equipment.length;i++){
				 			if( party[cursors[3]].equipment[i]!=null){
								party[cursors[3]].equipment[i].drawEntry(g, screenWidth>>1, 79+i*16,17, false);//6角色装备
							}
						}
						
					}
					
				}
				
				drawHud(g);
			}else if(cursors[0]==2){
				drawHud(g);	
				drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 16, screenWidth, screenHeight-16, 1, 0, 0);//背景
				g.setColor(255, 255, 255);
				g.drawString("金钱："+player.gold,(screenWidth>>1),40,17);
				
			}
		}else if(phase2==2){//店
			drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 0, screenWidth, screenHeight, 1, 0, 0);//背景
			if(phase==1){
				drawCoin(g, 5, 22+actionParams[1]*18);
			}
			if(cursors[0]==0){
			for(int i=0;i<effects.length;i++)
				{
					if(effects[i]!=null){
						effects[i].drawShopRow(g, 16, 18+i*18, false);
					}
				}
			}else if(cursors[0]==1){
                for(int i=0;i<units.length;i++)
                {
                    if(units[i]!=null){
                        units[i].drawShopRow(g, 16, 18+i*18 ,true);
                    }
                }
			}
			drawPanel(g, 0XFFFFFF, true, 0XDAA402, false, 0, 0, screenWidth, 16, 1, 0, 0);
			drawPanel(g, 0XFFFFFF, true, 0X439958, false, 10 +cursors[0]*28, 0, 16, 16, 1, 0, 0);//买卖光标
			g.setColor(255, 255, 255);
			g.drawString("金 "+player.gold, (screenWidth>>1), 3, 0);
            g.drawString("买", 18 , 3, 17);
            g.drawString("卖", 46 , 3, 17);
			drawPanel(g, 0XFFFFFF, true, 0XAF8E2D, false, 0, screenHeight-38, screenWidth, 38,1,0, 0);//下　背景
			if(cursors[0]==0){
				if(phase==1){
					drawWrappedText(g, effects[actionParams[1]-(scrollOffset/18)].description, 5, screenHeight-35, 15,0,screenWidth);//介绍
				}
			}else if(cursors[0]==1){
				if(phase==1&&units[actionParams[1]-(scrollOffset/18)]!=null){
					drawWrappedText(g, units[actionParams[1]-(scrollOffset/18)].description, 5, screenHeight-35, 15,0,screenWidth);//介绍
					// Selling pays half the listed price, rounded down: 75 for 150. Anchor 24 is
					// RIGHT|TOP, so the text ends at the right edge.
					g.drawString( (units[actionParams[1]-(scrollOffset/18)].price>>1)+"金",screenWidth, screenHeight-20, 24);//从右侧开始写，价格

				}
				
			}
		}else if(phase2==6){//菜单
			drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 0, screenWidth, screenHeight, 1, 0, 0);
			// A centred column with boxes at y 24, 44, 64 and 84; the cursor and the four strings
			// below (y 29 to 89) are placed to match.
			drawPanel(g, 0XFFFFFF, false, 0X7F7FFF, true, 34, 0, 60, 20, 4, 0, 1);
			drawPanel(g, 0XFFFFFF, true, 0X439958, true, 34, 24+actionParams[0]*20, 60, 20, 1, 32, 0);
			g.setColor(255, 255, 255);
			g.drawString("继续游戏", (screenWidth>>1), 29, 17);
			g.drawString("存储游戏", (screenWidth>>1), 49, 17);
			g.drawString("帮助", (screenWidth>>1), 69, 17);
			g.drawString("返回主菜单", (screenWidth>>1), 89, 17);
		
		}else if(phase2==7){
			drawPanel(g, 0XFFFFFF, true, 0X7F7FFF, false, 0, 0, screenWidth, screenHeight, 1, 0, 0);
			drawWrappedText(g, "　　虽然暂时抑制住了守护兽，"+"但是黑骑士的进攻却一直持续着，战斗还远没有结束。", 3, 5, 16, 0,screenWidth);
		}else if(phase2==8){
			drawPanel(g, 0XFFFFFF, true, 0XDAA402, false, 0, 54, screenWidth, 20,1,0, 0);
			g.setColor(255, 255, 255);
			g.drawString("被全灭了", (screenWidth>>1), 59, 17);
		}
	}

	public void drawPanel(Graphics g, int border, boolean isFill, int fillColor, boolean flip, int standardX, int standardY, int w, int h, int count, int split, int justify) {
		// flip false lays the count boxes out in a row (x steps by w+split, y stays at standardY);
		// flip true stacks them in a column instead.
		int fliperX = flip ? 0 : 1;
		int fliperY = 1 - fliperX;
		// Any justify other than 0 centres the run in the space between the start point and the
		// screen edge; 0 puts the first box at the start point.
		int mover = 1;
		if (justify == 0) {
			mover = justify;
		}
		for (int i = 0; i < count; i++) {
			// The >> binds looser than -, so each shift halves a whole difference. In the pause
			// menu (flip true, start 0, h 20, count 4, split 0), y = 64 - 40 = 24, then 44, 64 and
			// 84.
			int x = standardX + fliperX * (mover * ((screenWidth - standardX >> 1) - (w * count + split * (count - 1) >> 1)) + i * (w + split));
			int y = standardY + fliperY * (mover * ((screenHeight - standardY >> 1) - (h * count + split * (count - 1) >> 1)) + i * (h + split));
			if (isFill) {
				g.setColor(fillColor);
				g.fillRect(x, y, w, h);
			}
			g.setColor(border);
			g.drawRect(x, y, w, h);
		}

	}
	

   
    public int charsPerLine(int width) {
        // Characters per line come from the width of one full-width glyph in the small system
        // font, e.g. 128 / 12 = 10. A glyph width of zero falls back to dividing by the width
        // itself, which gives 1, so this never divides by zero.
        return width / (Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL).stringWidth("一") > 0 ? Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL).stringWidth("一") : width);
    }
	public void drawConfirmDialog(Graphics g,String question,int x,int y,int w,int h,int anchor,int cursor){//询问对话框
			drawPanel(g, 0XFFFFFF, true, 0XAF8E2D,false,x, y, w, h,1,0, 0);
			// The cursor and the answer labels use fixed x positions: cursor 0 sits at 16 under
			// the first label and cursor 1 at 96 under the second. Only y follows the dialog.
			drawPanel(g,0xFFFFFF,true,0x439958,false,80*cursor+16,y+h-16-8,16,16, 1,0,0);//光标
			g.setColor(255, 255, 255);
			g.drawString(question, (anchor==0?0:w>>1), y+3, anchor);
			g.drawString("否", 0+24 , y+h-22, anchor);
            g.drawString("是", 80+24 , y+h-22, anchor);	}
    // Draws the text in white, split into lines of as many characters as fit into the width
    public void drawWrappedText(Graphics g, String text,int x, int y,int spacing,int anchor, int screenWidth) {
        int charsPerLine = charsPerLine(screenWidth);
        int positionY = 0;
        g.setColor(0xFFFFFF);
        // Runs length/charsPerLine + 1 times. The last pass prints the remainder, which is empty
        // when the length is an exact multiple, but y still advances.
        for (int i = 0; i < ((text.length() / charsPerLine) + 1); i++) {
            if(charsPerLine<text.length()){
                if (i == (text.length() / charsPerLine)) {
                    g.drawString(text.substring(i * charsPerLine), x, y + positionY, anchor);
                } else {
                    g.drawString(text.substring(i * charsPerLine, i * charsPerLine +charsPerLine), x, y + positionY, anchor);
                }
            }else{
            g.drawString(text.substring(i * charsPerLine), x, y + positionY, anchor);
            }
            positionY += spacing;
        }
    }	
	/**
	 * Drops the background buffer and loads only the sprite images that are still null.
	 * createBuffer does the reverse, so only one of the two sets is held at a time. An exception
	 * stops loading and leaves the remaining icons null.
	 */
	public void loadImages2(){		
		background2=null;
		 try{
			 if(backImage==null){
				backImage=Image.createImage("/player.png"); 
			 }
			 for(int i=0;i<icons.length;i++){	
				 if(icons[i]==null){
					 icons[i]=Image.createImage("/sp"+formatInt(i)+".png");
				 }
			}
			 return;
		 }catch(Exception e){
			 System.out.println("zzx");
		 }	
	}
	public class Tile {
		 int kind,x,y,bottom;
		 public Tile(int kind,int x,int y,int bottom) {
			 this.kind = kind;
			 this.x=x;
			 this.y=y;
			 this.bottom=bottom;
		}
	}
	public void createBuffer(int screenwidth, int screenheight) {
		backImage=null;
		for(int i=0;i<icons.length;i++){	
			 icons[i]=null;
		}
		// Built and drawn only once; later calls keep the existing buffer until loadImages2 clears
		// it.
		if(background2==null){
			background2 = Image.createImage(screenwidth, screenheight);
			drawMap(background2.getGraphics());
			Object released=null;
			
		}
	}
	
	
}
