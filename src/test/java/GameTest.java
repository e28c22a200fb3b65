import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless mode, as the emulator runs it, and plays it with
 * the phone's keys. The emulator holds one MIDlet per run, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	static GameMidlet midlet;
	static GameScreen game;

	interface Condition {
		boolean holds();
	}

	@BeforeClass
	public static void startEmulator() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		game = midlet.gameState;
	}

	static void waitFor(String what, Condition c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void press(int key) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(key);
		Thread.sleep(30);
		display.keyReleased(key);
		Thread.sleep(150);
	}

	/** One step on the map; returns once the player stands still again. */
	static void walk(int key) throws InterruptedException {
		press(key);
		waitFor("the step to end", () -> game.player.moveState == 0 && !game.player.moving);
	}

	@Test
	public void a_splashGivesWayToTheTitleMenuThatAnswersKeys() throws InterruptedException {
		waitFor("the game screen", () -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent() == game);
		assertFalse(game.battleView.phase == 5); // the splash comes first
		waitFor("the title menu", () -> game.inBattle && game.battleView.phase == 5);
		press(DOWN); // the first key only wakes the menu
		int before = game.battleView.selection;
		press(DOWN);
		assertEquals(before + 1, game.battleView.selection);
		press(UP);
		assertEquals(before, game.battleView.selection);
	}

	@Test
	public void b_newGameReachesTheVillageWhereThePlayerWalks() throws InterruptedException {
		waitFor("the title menu", () -> game.inBattle && game.battleView.phase == 5 && !game.moving);
		while (game.battleView.selection != 0) {
			press(UP);
		}
		press(SELECT); // 王子召唤
		waitFor("the village", () -> !game.inBattle && !game.loaded && game.phase2 == 0 && game.state == 0);
		assertEquals(0, game.stage);
		assertEquals(184, game.player.x); // entry 0, cell (14,5)
		assertEquals(88, game.player.y);

		int[][] steps = { { RIGHT, 16, 8 }, { LEFT, -16, -8 }, { DOWN, -16, 8 }, { UP, 16, -8 } };
		for (int i = 0; i < steps.length; i++) {
			int x = game.player.x, y = game.player.y;
			walk(steps[i][0]);
			assertEquals(x + steps[i][1], game.player.x);
			assertEquals(y + steps[i][2], game.player.y);
		}
		walk(LEFT); // (13,5): the raised prince's cell (12,5) is up and to the right
		int x = game.player.x, y = game.player.y;
		walk(UP);
		assertEquals(x, game.player.x);
		assertEquals(y, game.player.y);
		walk(DOWN);
	}

	@Test
	public void c_facingTheTraderAndSelectingOffersTradeOrTalk() throws InterruptedException {
		walk(DOWN);
		walk(DOWN); // (15,4), below and to the right of the trader at (16,3)
		int x = game.player.x, y = game.player.y;
		walk(DOWN); // blocked by the trader, but now facing him
		assertEquals(x, game.player.x);
		assertEquals(y, game.player.y);
		press(SELECT);
		assertTrue(game.inDialog);
		assertEquals("\u4ea4\u6613", game.text); // 交易, above 对话
		press(-7);
		assertFalse(game.inDialog);
	}

	@Test
	public void d_anExitLoadsTheForestAtItsEntry() throws InterruptedException {
		walk(RIGHT);
		for (int i = 0; i < 4; i++) {
			walk(DOWN);
		}
		press(DOWN); // onto the exit at (21,2)
		waitFor("the loading screen", () -> game.loaded);
		assertEquals(1, game.stage);
		assertFalse(game.exitRequested); // so the loading screen shows the stage name
		assertEquals("\u68ee\u6797", game.getAreaName()); // 森林
		waitFor("the forest", () -> !game.loaded);
		assertEquals(296, game.player.x); // entry 0, cell (23,9)
		assertEquals(160, game.player.y);
	}
}
