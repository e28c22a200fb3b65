/*
 * Runs the game as a MIDlet that owns the one static Display and switches between the game screen
 * and short-lived help, about and name-entry screens. Each show method builds a new screen with a
 * single back command and makes this object its listener. commandAction knows that command by
 * identity, saves any entered name, drops the temporary screens and goes back to the game screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements CommandListener
{
	public TextBox nameBox;
	public Form infoForm;
	public Command backCommand;
	static public Display display; 
	//// Game screen
	public GameScreen gameScreen;

	public void exitApp()
	{
		destroyApp(true);
		notifyDestroyed();
	}
	protected void startApp()
	{
		showScreen(gameScreen);
	}
	protected void pauseApp()
	{
	}
	protected void destroyApp(boolean unconditional)
	{
	}
	public GameMidlet()
	{
		// The display is set before the game screen is built, so the static showScreen works from
		// this point on.
		display = Display.getDisplay(this);
		gameScreen = new GameScreen(this);
	}

	//	显示某个屏幕

	public static void showScreen(Displayable d)
	{
		display.setCurrent(d);
	}

	public void commandAction(Command c, Displayable s)
	{
		// This compares by identity, so only the command from the most recent show call matches.
		if ( c == backCommand )
		{
			// A non-null nameBox means the back press came from name entry, and the cast relies on
			// s being that box.
			if (nameBox != null)
			{
				TextBox box = (TextBox)s;

				// store the entered name on the party member selected by cursor 1
				gameScreen.party[ gameScreen.cursors[1] ].name = box.getString();

				// Clearing nameBox keeps the next back press from being taken as name entry.
				box = nameBox = null;
			}
			
			infoForm = null;
			backCommand = null;
			
			showScreen(gameScreen);
		}
	}

	public void showHelp()
	{
		backCommand = new Command("返回", Command.BACK, 0);
		
		infoForm = new Form("帮助");
		infoForm.append("　　2：（上方向键）：上移动或上控制选项功能键\n");
		infoForm.append("　　4：（左方向键）：左移动或左控制选项功能键\n");
		infoForm.append("　　5：（四项键中间的确认键）：确定或攻击功能键\n");
		infoForm.append("　　6：（右方向键）：右移动或右控制选项功能键\n");
		infoForm.append("　　8：（下方向键）：下移动或下控制选项功能键\n");
		infoForm.append("　　9： 打开状态菜单\n");
		infoForm.append("右软键：游戏返回键\n");
		infoForm.append("左软键：游戏确认键或打开主菜单\n");
		infoForm.append("发行商：示例出版社\n");
		infoForm.append("www.publisher.example\n");
		infoForm.append("客服Email：service@publisher.example\n");
		infoForm.append("客服电话：000-00000000\n");
        
		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);

		showScreen(infoForm);
	}


	public void showAbout()
	{
		backCommand = new Command("返回", Command.BACK, 0);
		
		infoForm = new Form("关于");
		infoForm.append("发行商：\n");
        infoForm.append("示例出版社\n");
		infoForm.append("www.publisher.example\n");
		infoForm.append("制作：\n");
		infoForm.append("示例工作室.\n");
		infoForm.append("www.studio.example\n");
        infoForm.append("版本号：2006  V1.0.0.4a版本\n");

		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);

		showScreen(infoForm);
	}


	public void showNameInput()
	{
		backCommand = new Command("确定", Command.BACK, 0);
		// The box holds at most two characters, so the stored name can be empty, one character or
		// two.
		nameBox = new TextBox("名字（2字）", "", 2, TextField.ANY);
 
		nameBox.addCommand(backCommand);
		nameBox.setCommandListener(this);

		showScreen(nameBox);
	}
}
