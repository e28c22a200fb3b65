/*
 * Plays GameMidlet end to end inside the emulator, one long session from the splash screen to the
 * credits. The static midlet and game are set once in startEmulator, and every test starts from
 * the state the previous one left. The letter prefixes fix the run order, so a new test needs a
 * name that sorts into the right place ("h" runs before "ha" and "i" before "z"). press and
 * pressSoftButton feed keys through the emulator, and waitFor polls the game's public fields until
 * the game's own loop has acted on them. walk, winBattle, openItemMenu and closeMenus build the
 * longer moves out of these.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts GameMidlet in MicroEmulator's headless mode, as the emulator runs it, and plays it with
 * the phone's keys. The emulator holds one MIDlet per run, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * The negative codes are the key codes this test hands to keyPressed for the arrows, select
	 * and the two soft keys; KEY_1 and KEY_9 are the character codes of '1' and '9'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_1 = 49, KEY_9 = 57;

	static GameMidlet midlet;
	static GameScreen game;

	/**
	 * A test predicate written as a lambda and polled by waitFor.
	 */
	interface Condition {
		boolean holds();
	}

	@BeforeClass
	public static void startEmulator() {
		// Set before the emulator starts, so MicroEmulator's headless mode opens no AWT window.
		System.setProperty("java.awt.headless", "true");
		// The MIDlet is started by class name. The cast on the next line needs GameMidlet to come
		// from the test's own class loader.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		// Every test reads and writes this one GameScreen, so changes to party, inventory or
		// progress carry over into later tests unless a test puts them back.
		game = midlet.gameScreen;
	}

	/**
	 * Polls every 20 ms for up to 20 seconds. The deadline is checked only while the condition is
	 * false, so a condition that already holds returns at once and a stuck one fails with the
	 * reason it was waiting for.
	 */
	static void waitFor(String what, Condition c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * The 30 ms hold lets the game see the key as down, and the 150 ms after the release gives its
	 * loop time to act before the caller asserts anything.
	 */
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
		// Waits until the half step has ended and walking has stopped. A blocked move counts too:
		// it only turns the player, and the later tests rely on that to face someone.
		waitFor("the step to end", () -> game.player.halfStep == 0 && !game.player.walking);
	}

	@Test
	public void a_splashGivesWayToTheTitleMenuThatAnswersKeys() throws InterruptedException {
		waitFor("the game screen", () -> current() == game);
		assertFalse(game.titleMenu.phase == 5); // the splash comes first
		waitFor("the title menu", () -> game.inTitleMenu && game.titleMenu.phase == 5);
		press(DOWN); // the first key only wakes the menu
		// The test reads the starting selection instead of assuming it, so it only checks that
		// DOWN and UP each move the selection by one.
		int before = game.titleMenu.selection;
		press(DOWN);
		assertEquals(before + 1, game.titleMenu.selection);
		press(UP);
		assertEquals(before, game.titleMenu.selection);
	}

	static Displayable current() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
	}

	static J2SEButton softButton(Command c) {
		// Returns null while no soft button shows c. The emulator places a command on a button
		// only after the new screen is shown, so callers wait for it first.
		for (Object b : DeviceFactory.getDevice().getSoftButtons()) {
			if (((SoftButton) b).getCommand() == c) {
				return (J2SEButton) b;
			}
		}
		return null;
	}

	/** Presses the soft button that shows command c, as the emulator does for its key or a click on it. */
	static void pressSoftButton(Command c) throws InterruptedException {
		waitFor("the soft button " + c.getLabel(), () -> softButton(c) != null);
		J2SEButton button = softButton(c);
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		// The same input-method calls the emulator makes for a click on the button. '\0' stands
		// for no typed character.
		input.buttonPressed(button, '\0');
		Thread.sleep(30);
		input.buttonReleased(button, '\0');
		Thread.sleep(150);
	}

	@Test
	public void aa_helpAndAboutOpenFromTheTitleMenuAndReturnToTheGame() throws InterruptedException {
		String[] titles = { "\u5e2e\u52a9", "\u5173\u4e8e" }; // 帮助, 关于
		for (int i = 0; i < titles.length; i++) {
			// For i = 0 this moves down to selection 2. For i = 1 the menu is back on 2, so one
			// DOWN reaches 3.
			while (game.titleMenu.selection != 2 + i) {
				press(DOWN);
			}
			press(SELECT); // 精灵秘史, then 关于
			// The non-null check stops a match while both current() and infoForm are still null.
			waitFor("the " + titles[i] + " form", () -> current() == midlet.infoForm && midlet.infoForm != null);
			assertEquals(titles[i], midlet.infoForm.getTitle());
			pressSoftButton(midlet.backCommand); // 返回
			waitFor("the game screen", () -> current() == game);
			// The MIDlet drops the form once it returns to the game, so each visit builds a new
			// one.
			assertNull(midlet.infoForm);
		}
	}

	@Test
	public void b_newGameReachesTheVillageWhereThePlayerWalks() throws InterruptedException {
		// menuLocked is also waited out, because the title menu has just come back from the info
		// form.
		waitFor("the title menu", () -> game.inTitleMenu && game.titleMenu.phase == 5 && !game.menuLocked);
		while (game.titleMenu.selection != 0) {
			press(UP);
		}
		press(SELECT); // 王子召唤
		// Waits past the loading screen until the field itself runs.
		waitFor("the village", () -> !game.inTitleMenu && !game.loading && game.screenMode == 0 && game.state == 0);
		assertEquals(0, game.stage);
		assertEquals(184, game.player.x); // entry 0, cell (14,5)
		assertEquals(88, game.player.y);

		// Each row holds a key and the x and y change it must cause. The four steps add up to
		// zero, so the player ends on the entry cell: (184,88), then RIGHT to (200,96), LEFT to
		// (184,88), DOWN to (168,96) and UP to (184,88).
		int[][] steps = { { RIGHT, 16, 8 }, { LEFT, -16, -8 }, { DOWN, -16, 8 }, { UP, 16, -8 } };
		for (int i = 0; i < steps.length; i++) {
			int x = game.player.x, y = game.player.y;
			walk(steps[i][0]);
			assertEquals(x + steps[i][1], game.player.x);
			assertEquals(y + steps[i][2], game.player.y);
		}
		walk(LEFT); // (13,5): the raised prince's cell (12,5) is up and to the right
		int x = game.player.x, y = game.player.y;
		// The prince blocks this move, so x and y must stay put.
		walk(UP);
		assertEquals(x, game.player.x);
		assertEquals(y, game.player.y);
		walk(DOWN);
	}

	@Test
	public void c_talkingToThePrinceStartsTheFirstQuest() throws InterruptedException {
		walk(UP); // back to (13,5)
		walk(UP); // blocked by the prince at (12,5), but now facing him
		assertEquals(0, game.progress[0]);
		press(SELECT);
		// progress[0] rises on the press itself, before the words are dismissed.
		assertEquals(1, game.progress[0]);
		assertTrue(game.textShowing); // his words are shown
		// At most five presses. A dialog that never closes fails on the assertion below instead of
		// looping.
		for (int i = 0; i < 5 && game.textShowing; i++) {
			press(SELECT);
		}
		assertFalse(game.textShowing);
		walk(DOWN);
	}

	@Test
	public void d_facingTheTraderAndSelectingOffersTradeOrTalk() throws InterruptedException {
		walk(DOWN);
		walk(DOWN); // (15,4), below and to the right of the trader at (16,3)
		int x = game.player.x, y = game.player.y;
		walk(DOWN); // blocked by the trader, but now facing him
		assertEquals(x, game.player.x);
		assertEquals(y, game.player.y);
		press(SELECT);
		assertTrue(game.inDialog);
		assertEquals("\u4ea4\u6613", game.promptOption); // 交易, above 对话
		// SOFT_RIGHT closes the prompt without choosing either option.
		press(SOFT_RIGHT);
		assertFalse(game.inDialog);
	}

	@Test
	public void da_theTraderSellsAndBuysItems() throws InterruptedException {
		int x = game.player.x, y = game.player.y;
		// The player still faces the trader from the previous test, so this first SELECT opens the
		// same prompt again.
		press(SELECT);
		press(SELECT); // 交易: the shop opens on 买
		assertEquals(2, game.screenMode);
		assertNull(game.inventory[0]); // a new game's bag is empty
		// shopItems[1] is the entry that the single DOWN below moves to. The price is read before
		// buying, so the gold checks do not depend on prices.
		int gold = game.player.gold, price = game.shopItems[1].price;
		press(SELECT); // into the list
		press(DOWN); // 中露水
		press(RIGHT); // one of it
		press(SELECT); // buy
		assertEquals(gold - price, game.player.gold);
		assertEquals(1, game.inventory[0].type);
		assertEquals(1, game.inventory[0].count);
		press(SOFT_RIGHT);
		press(RIGHT); // 卖
		press(SELECT); // into the bag
		press(RIGHT); // one 中露水
		press(SELECT); // sell
		// The trader pays back half the price with integer division. With 100 gold and a price of
		// 25, buying leaves 75 and selling gives 12 back, for 87.
		assertEquals(gold - price + price / 2, game.player.gold);
		assertNull(game.inventory[0]);
		press(SOFT_RIGHT);
		// The first SOFT_RIGHT leaves the bag and the second leaves the shop. The player must then
		// be standing where the trade began.
		press(SOFT_RIGHT); // leave the shop
		assertEquals(0, game.screenMode);
		assertFalse(game.inDialog);
		assertEquals(x, game.player.x);
		assertEquals(y, game.player.y);
	}

	@Test
	public void e_anExitLoadsTheForestAtItsEntry() throws InterruptedException {
		walk(RIGHT);
		for (int i = 0; i < 4; i++) {
			walk(DOWN);
		}
		// A press rather than walk, so the test can catch the loading screen while it is still
		// showing.
		press(DOWN); // onto the exit at (21,2)
		waitFor("the loading screen", () -> game.loading);
		assertEquals(1, game.stage);
		assertFalse(game.exitRequested); // so the loading screen shows the stage name
		assertEquals("\u68ee\u6797", game.getAreaName()); // 森林
		waitFor("the forest", () -> !game.loading);
		// The forest places the player at its own entry, whatever cell of the village led there.
		assertEquals(296, game.player.x); // entry 0, cell (23,9)
		assertEquals(160, game.player.y);
	}

	/** A living foe stands and no fallen one is still waiting to be cleared from its slot. */
	static boolean foesSettled() {
		boolean standing = false;
		for (int i = 0; i < game.enemies.length; i++) {
			// A slot that still holds a foe at 0 hp or below means a fall is still being played
			// out, so nothing counts as settled until the slot is cleared.
			if (game.enemies[i] != null && game.enemies[i].hp <= 0) {
				return false;
			}
			standing |= game.enemies[i] != null;
		}
		// With every slot empty the result is false, so at the end of a battle the callers' waits
		// rely on battleWon instead.
		return standing;
	}

	/** Pays out the result screen, captures no one and waits for the map. */
	static void leaveTheResultScreen() throws InterruptedException {
		press(SELECT);
		// The capture prompt does not come after every battle, so SOFT_RIGHT is pressed only when
		// it is showing.
		if (game.phase == 8) {
			press(SOFT_RIGHT); // capture no one
		}
		waitFor("the map", () -> game.state == 0);
	}

	/** Strikes the first standing foe each round until the battle is won. */
	static void winBattle() throws InterruptedException {
		// At most 30 rounds, each waiting up to 20 seconds. The assertion after the loop reports a
		// battle that drags on.
		for (int round = 0; round < 30 && !game.battleWon; round++) {
			// The tests treat an even turn in phase 0 as the party's turn. The battleWon branch
			// ends the wait when the last blow ends the battle.
			waitFor("the party's turn", () -> game.battleWon || game.phase == 0 && game.turn % 2 == 0 && foesSettled());
			if (!game.battleWon) {
				press(SELECT); // command menu
				press(SELECT); // 攻击: choose a target
				// Three SELECTs: open the command menu, take its first entry, then strike the
				// target the cursor starts on.
				press(SELECT); // strike
			}
		}
		assertTrue(game.battleWon); // won
	}

	@Test
	public void f_aRandomBattleInTheForestIsWonForGoldAndExperience() throws InterruptedException {
		// Stepping left and right in turn keeps the player near the entry until a random encounter
		// sets state 1. After 80 steps with no encounter, the assertion below fails.
		for (int i = 0; i < 80 && game.state == 0; i++) {
			walk(i % 2 == 0 ? LEFT : RIGHT);
		}
		assertEquals("是否战斗？", 1, game.state);
		GameScreen.Fighter hero = game.party[0];
		hero.baseStats[0] = 300; // strong and quick enough to win in a few blows
		hero.baseStats[1] = 300;
		hero.baseStats[3] = 300;
		// computeStats comes before hp is set, because maxHp is read only after the stats have
		// been recomputed.
		hero.computeStats();
		hero.hp = hero.maxHp;
		int gold = game.player.gold, level = hero.level, exp = hero.experience;
		// The answer to the prompt is given only once the foes are ready.
		waitFor("the foes to be ready", () -> game.enemiesReady);
		press(RIGHT); // 是
		press(SELECT);
		waitFor("the battle", () -> game.state == 2);
		winBattle();
		// The rewards are read before the SELECT that pays them out.
		int reward = game.goldRewards[0] + game.goldRewards[1] + game.goldRewards[2];
		press(SELECT); // the result screen pays out
		assertEquals(gold + reward, game.player.gold);
		// Either counts, since the gain can show up as a higher level or as more experience.
		assertTrue(hero.level > level || hero.experience > exp);
		if (game.phase == 8) {
			press(SOFT_RIGHT); // capture no one
		}
		waitFor("the map", () -> game.state == 0);
	}

	static void openItemMenu() throws InterruptedException {
		// KEY_9 opens the status menu on its 精灵 tab. After the two SELECTs, the caller's next
		// SELECT picks the first item.
		press(KEY_9);
		press(RIGHT); // the item tab
		press(SELECT);
		press(SELECT);
	}

	/** Backs out of the status and item menus to the map. */
	static void closeMenus() throws InterruptedException {
		// Each SOFT_RIGHT backs out one level. The cap of four ends the loop if the menus do not
		// close, and callers may then assert screenMode.
		for (int i = 0; i < 4 && game.screenMode != 0; i++) {
			press(SOFT_RIGHT);
		}
	}

	@Test
	public void g_aSingleSkillBookTeachesItsSkill() throws InterruptedException {
		for (int i = 0; i < game.inventory.length; i++) {
			// With the bag emptied, the book sits in slot 0, the first item the menu offers.
			game.inventory[i] = null;
		}
		game.inventory[0] = game.new Item(10, 1);
		// Read before use, because using the book clears inventory[0].
		int skill = game.inventory[0].effects[0];
		openItemMenu();
		press(SELECT); // the book
		press(SELECT); // on the hero
		assertEquals(6, game.phase); // choose the skill slot
		press(SELECT);
		assertEquals(skill, game.party[0].skillIds[1]);
		assertNotNull(game.party[0].skills[1]);
		assertNull(game.inventory[0]);
		closeMenus();
	}

	@Test
	public void ga_keyOneOnTheStatusPageRenamesTheMember() throws InterruptedException {
		press(KEY_9); // the 精灵 tab
		press(SELECT); // choose a member: cursors[1] 0, the hero
		press(SELECT); // 状态
		press(SELECT);
		assertEquals(3, game.phase); // the hero's status page
		assertEquals(0, game.cursors[1]);
		// Makes sure it is the rename below that sets this name.
		assertNotEquals("\u5c0f\u661f", game.party[0].name);
		press(KEY_1);
		waitFor("the name box", () -> current() == midlet.nameBox && midlet.nameBox != null);
		// Sets the text directly, as though typed into the box.
		midlet.nameBox.setString("\u5c0f\u661f"); // 小星
		pressSoftButton(midlet.backCommand); // 确定
		waitFor("the game screen", () -> current() == game);
		assertEquals("\u5c0f\u661f", game.party[0].name);
		// Like infoForm, the name box is dropped once the game screen is back.
		assertNull(midlet.nameBox);
		closeMenus();
		assertEquals(0, game.screenMode);
	}

	@Test
	public void gb_aFallenMemberSentToTheReserveTakesTheFallenReservesPlace() throws InterruptedException {
		GameScreen.Fighter fallen = game.new Fighter(0, 0, 5, 0, 0, 0, false);
		GameScreen.Fighter reserve = game.new Fighter(0, 0, 5, 0, 0, 0, false);
		// Both are fallen, so the swap is tested between two fallen members.
		fallen.hp = 0;
		reserve.hp = 0;
		game.party[1] = fallen;
		game.party[3] = reserve;
		press(KEY_9); // the 精灵 tab
		press(SELECT);
		press(RIGHT); // member 1
		press(SELECT);
		press(RIGHT);
		press(RIGHT); // the third command: into the reserve
		press(SELECT);
		// assertSame checks that the two objects changed places, not just that matching values
		// moved.
		assertSame(fallen, game.party[3]);
		assertSame(reserve, game.party[1]);
		closeMenus();
		// Emptied again so that later tests see only the hero in the party.
		game.party[1] = null;
		game.party[3] = null;
	}

	@Test
	public void gc_aSkillBookTeachesAMemberWhileTheHeroRestsInTheReserve() throws InterruptedException {
		GameScreen.Fighter hero = game.party[0], member = game.new Fighter(0, 0, 5, 0, 0, 0, false);
		game.party[1] = member;
		press(KEY_9); // the 精灵 tab
		press(SELECT); // the hero
		press(SELECT);
		press(RIGHT);
		press(RIGHT);
		press(SELECT); // into the reserve
		// Sending the hero into the reserve leaves party slot 0 empty, and the item menu must
		// still reach member 1.
		assertNull(game.party[0]);
		assertSame(hero, game.party[3]);
		closeMenus();
		game.inventory[0] = game.new Item(10, 1);
		openItemMenu();
		press(SELECT); // the book
		press(RIGHT); // member 1
		press(SELECT);
		press(SELECT); // the first skill slot
		assertNotNull(member.skills[1]);
		assertNull(game.inventory[0]);
		closeMenus();
		// Put back so that later tests find the hero in slot 0 again.
		game.party[0] = hero;
		game.party[1] = null;
		game.party[3] = null;
	}

	@Test
	public void h_aSavedGameLoadsFromTheTitleMenu() throws InterruptedException {
		// Captured before saving, to be compared after loading.
		int stage = game.stage, gold = game.player.gold;
		int level = game.party[0].level, skill = game.party[0].skillIds[1];
		press(SOFT_LEFT); // the pause menu
		press(DOWN);
		press(SELECT); // 存储游戏
		// Saving closes the pause menu, so it is opened again to return to the title.
		press(SOFT_LEFT);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(SELECT); // 返回主菜单
		waitFor("the title menu", () -> game.inTitleMenu && game.titleMenu.phase == 5 && !game.menuLocked);
		// No player is left after the return, so everything checked below must come from the save.
		assertNull(game.player);
		press(DOWN);
		while (game.titleMenu.selection != 1) {
			press(DOWN);
		}
		press(SELECT); // 重返家园
		waitFor("the difficulty menu", () -> game.titleMenu.inDifficultyMenu);
		press(SELECT); // 传说
		// The wait leaves out state, since the test only needs the field to be running.
		waitFor("the field", () -> !game.inTitleMenu && !game.loading && game.screenMode == 0);
		assertEquals(stage, game.stage);
		assertEquals(296, game.player.x); // the save keeps the stage's entry, here entry 0
		assertEquals(160, game.player.y);
		assertEquals(gold, game.player.gold);
		assertEquals(level, game.party[0].level);
		assertEquals(skill, game.party[0].skillIds[1]);
	}

	@Test
	public void ha_rightPassesAFallenFoeToTheThird() throws InterruptedException {
		game.startBattle(0, 0, 8, 0, 0, 8, false); // as an event cell does: three foes
		waitFor("the battle", () -> game.state == 2);
		// The foe's hp is set to 0 and the test waits until its slot is empty, so the target
		// cursor has a gap to step over.
		game.enemies[1].hp = 0;
		waitFor("the party's turn", () -> game.phase == 0 && game.turn % 2 == 0 && game.enemies[1] == null);
		press(SELECT); // command menu
		press(SELECT); // 攻击: choose a target
		assertEquals(0, game.cursors[2]);
		press(RIGHT);
		assertEquals(2, game.cursors[2]);
		press(LEFT);
		assertEquals(0, game.cursors[2]);
		// This leaves the target choice open on foe 2. hb's first strike, the SELECT in foesHit,
		// hits that foe.
		press(RIGHT);
	}

	static int roll;

	/** Gives {@link #roll} for every random roll the game makes. */
	static final Random FIXED = new Random() {
		public int nextInt() {
			return roll;
		}
	};

	/** The foe's hit once the party has struck foe 2, with every random roll giving {@link #roll}. */
	static int foesHit(int r) throws InterruptedException {
		roll = r;
		// -1 marks that no hit has landed yet, so a hit of 0 still ends the wait below.
		game.party[0].pendingDamage = -1;
		press(SELECT); // strike
		waitFor("the foe's hit", () -> game.party[0].pendingDamage >= 0);
		return game.party[0].pendingDamage;
	}

	@Test
	public void hb_aFoesHitAddsTheRollToItsFloor() throws InterruptedException {
		// The game's generator is kept so it can be put back once the two hits are measured.
		Random random = game.random;
		game.random = FIXED;
		game.enemies[0].attack += 100; // foe 0 acts: attack well above the floor
		game.enemies[0].critRate = 0;
		game.enemies[2].hp = 10000; // foe 2 outlasts the party's blows
		// With a roll of 0 the hit is just the floor. With a roll of 6 it must be exactly six
		// more, for example 40 and then 46.
		int floor = foesHit(0);
		waitFor("the party's turn", () -> game.phase == 0 && game.turn % 2 == 0 && foesSettled());
		press(SELECT);
		press(SELECT);
		press(RIGHT); // foe 2 again
		assertEquals(floor + 6, foesHit(6));
		game.random = random;
		// Restored so winBattle can finish foe 2 in a few blows.
		game.enemies[2].hp = game.enemies[2].maxHp;
		winBattle();
		leaveTheResultScreen();
	}

	@Test
	public void hc_aFoeFallingAsTheAttackBeginsIsNotTheTarget() throws InterruptedException {
		game.startBattle(0, 0, 8, 0, 0, 8, false);
		waitFor("the battle", () -> game.state == 2);
		waitFor("the party's turn", () -> game.phase == 0 && game.turn % 2 == 0 && foesSettled());
		press(SELECT); // command menu
		// Set between opening the command menu and choosing the attack, so foe 0's slot is still
		// filled when the target is picked. The cursor must start on foe 1 anyway.
		game.enemies[0].hp = 0; // foe 0 falls, and its slot is cleared a few frames later
		press(SELECT); // 攻击: choose a target
		assertEquals(1, game.cursors[2]);
		waitFor("foe 0's slot to be cleared", () -> game.enemies[0] == null);
		// Two SOFT_RIGHTs back out of the target choice and the command menu, leaving the battle
		// for the next test.
		press(SOFT_RIGHT);
		press(SOFT_RIGHT); // back to the party's turn
	}

	@Test
	public void hd_theWarDrumsBoostWearsOffAfterEightTurns() throws InterruptedException {
		GameScreen.Fighter hero = game.party[0];
		hero.setSkill(1, 4); // 战鼓雷鸣
		// The unboosted values, checked again once the boost ends.
		int attack = hero.attack, defense = hero.defense;
		waitFor("the party's turn", () -> game.phase == 0 && game.turn % 2 == 0 && foesSettled());
		press(SELECT); // command menu
		press(RIGHT); // 技能
		press(SELECT);
		press(SELECT); // 战鼓雷鸣: its target is the hero, though foe 0 is gone
		press(SELECT);
		assertTrue(hero.effectActive[3]);
		// The boost adds 20 percent with integer division. An attack of 57 gives 57 + 1140 / 100 =
		// 68.
		assertEquals(attack + attack * 20 / 100, hero.attack);
		// At most ten rounds. The loop stops as soon as the boost is gone.
		for (int round = 0; round < 10 && hero.effectActive[3]; round++) {
			waitFor("the party's turn", () -> !hero.effectActive[3] || game.phase == 0 && game.turn % 2 == 0 && foesSettled());
			if (hero.effectActive[3]) {
				for (int i = 0; i < game.enemies.length; i++) {
					if (game.enemies[i] != null) {
						game.enemies[i].hp = 10000; // the foes outlast the boost, even after a heal
					}
				}
				press(SELECT); // command menu
				// The command menu can open on the last command used, so LEFT moves it back to 0.
				while (game.cursors[1] != 0) {
					press(LEFT); // 攻击
				}
				press(SELECT);
				press(SELECT); // strike
			}
		}
		assertFalse(hero.effectActive[3]);
		assertEquals(attack, hero.attack);
		assertEquals(defense, hero.defense);
		waitFor("the party's turn", () -> game.phase == 0 && game.turn % 2 == 0 && foesSettled());
		Random random = game.random;
		roll = 0; // the foes only strike, so the battle is won before the boost ends
		game.random = FIXED;
		press(SELECT);
		press(RIGHT); // 技能
		press(SELECT);
		press(SELECT);
		press(SELECT); // 战鼓雷鸣 again
		assertTrue(hero.effectActive[3]);
		for (int i = 0; i < game.enemies.length; i++) {
			if (game.enemies[i] != null) {
				// Puts the foes back to their maxHp after the 10000 set above, so that winBattle
				// can end the battle within its 30 rounds.
				game.enemies[i].hp = game.enemies[i].maxHp;
			}
		}
		waitFor("the party's turn", () -> game.phase == 0 && game.turn % 2 == 0 && foesSettled());
		press(SELECT);
		press(LEFT); // 攻击
		press(SELECT);
		press(SELECT); // strike
		winBattle();
		game.random = random;
		// Fewer than eight turns since the boost began, so it was still active when the battle
		// ended.
		assertTrue(game.turn - hero.effectStartTurns[3] < 8); // won with the boost still on
		leaveTheResultScreen();
		// The stats must return to their unboosted values after the battle, even though the boost
		// never ran out its turns.
		assertEquals(attack, hero.attack);
		assertEquals(defense, hero.defense);
	}

	@Test
	public void he_theGuardianAtTheAltarFightsDuringTheTorchQuest() throws InterruptedException {
		game.progress[3] = 4; // the torches are being lit
		game.activeScript = game.new DialogText(3);
		game.activeScript.scriptStep = 5;
		// The story state is set before the load, so the altar is loaded with the guardian in it.
		game.loadLevel(6);
		waitFor("the altar", () -> !game.loading);
		game.player.x = 248; // cell (16,7), below and to the right of the guardian at (15,7)
		game.player.y = 104;
		walk(LEFT); // blocked by the guardian, but now facing him
		press(SELECT);
		waitFor("the guardian's battle", () -> game.state == 2);
		// The guardian stands in foe slot 1.
		assertEquals(13, game.enemies[1].kind);
		GameScreen.Fighter hero = game.party[0];
		hero.level = 40; // as strong as the guardian
		hero.baseStats[3] = 1000;
		hero.computeStats();
		hero.hp = hero.maxHp;
		winBattle();
		leaveTheResultScreen();
	}

	@Test
	public void hf_aScrollOfReturnReadOnTheRaisedLandingLeavesThePlayerFreeToWalk() throws InterruptedException {
		game.entryPoint = 4; // the forest's raised landing, as the elf valley's exit gives it
		game.loadLevel(1);
		waitFor("the forest", () -> !game.loading);
		// Entry 4 places the player on height level 1.
		assertEquals(1, game.player.heightLevel);
		for (int i = 0; i < game.inventory.length; i++) {
			game.inventory[i] = null;
		}
		game.inventory[0] = game.new Item(3, 1); // 传送轴
		openItemMenu();
		// Reading the scroll, the first item in the emptied bag, loads the village at its entry.
		press(SELECT);
		waitFor("the village", () -> game.stage == 0 && !game.loading);
		assertEquals(184, game.player.x); // entry 0, cell (14,5)
		assertEquals(88, game.player.y);
		walk(RIGHT);
		assertEquals(200, game.player.x);
		// The same step that moved from (184,88) to (200,96) in the first walk test, so the raised
		// height no longer gets in the way.
		assertEquals(96, game.player.y);
	}

	@Test
	public void hg_tenStonesOfRebirthEarnTheTradersTwoFruitsOfLife() throws InterruptedException {
		int[] story = { 3, 0, 0, 0, 0 }; // the prince's quest is done
		for (int i = 0; i < story.length; i++) {
			game.progress[i] = story[i];
		}
		game.activeScript = null;
		// The village again, where the previous test ended.
		game.player.x = 136; // cell (15,4), below and to the right of the trader at (16,3)
		game.player.y = 96;
		walk(DOWN); // blocked by the trader, but now facing him
		// Ten stones in slot 0.
		game.inventory[0] = game.new Item(24, 10); // 复活之石
		for (int talk = 0; talk < 2; talk++) {
			press(SELECT);
			press(DOWN); // 对话
			press(SELECT);
			assertEquals(1 + talk, game.progress[1]); // the quest, then the stones are counted
			for (int i = 0; i < 5 && game.textShowing; i++) {
				press(SELECT);
			}
		}
		assertEquals(20, game.inventory[0].type); // 生命果实
		// The ten stones are taken, and slot 0 now holds two fruits.
		assertEquals(2, game.inventory[0].count);
	}

	@Test
	public void hh_aLostScriptedBattleLeavesTheStoryWhereItWas() throws InterruptedException {
		game.activeScript = game.new DialogText(0);
		game.activeScript.lineIndex = 1; // the guard's fight on the beach
		game.activeScript.scriptStep = 1;
		// The last argument marks the battle as scripted, unlike the ordinary battles started with
		// false.
		game.startBattle(14, 0, 5, 14, 0, 5, true);
		waitFor("the battle", () -> game.state == 2);
		GameScreen.Fighter hero = game.party[0];
		// The hero is the only member, so this alone loses the battle.
		hero.hp = 0;
		waitFor("the defeat", () -> game.screenMode == 8);
		press(SELECT); // back to the village
		waitFor("the village", () -> game.stage == 0 && !game.loading && game.screenMode == 0);
		game.startBattle(0, 0, 8, 0, 0, 8, false); // an ordinary battle
		waitFor("the battle", () -> game.state == 2);
		winBattle();
		leaveTheResultScreen();
		// Neither the defeat nor the ordinary win afterwards may move the script on.
		assertEquals(1, game.activeScript.lineIndex);
		assertEquals(1, game.activeScript.scriptStep);
	}

	@Test
	public void i_beatingTheBeastShowsTheEndingAndUnlocksANewStoryOnTheHarderDifficulty() throws InterruptedException {
		int[] story = { 3, 2, 2, 5, 3 }; // the prince has told of the sealed cave
		for (int i = 0; i < story.length; i++) {
			game.progress[i] = story[i];
		}
		game.activeScript = game.new DialogText(4);
		game.activeScript.lineIndex = 1;
		game.activeScript.scriptStep = 1;
		game.loadLevel(5); // as the cave's entrance does
		waitFor("the cave", () -> !game.loading);
		// The entry loadLevel places the player on, before the test moves the player.
		assertEquals(280, game.player.x); // the cave's entry
		assertEquals(328, game.player.y);
		game.player.x = 344; // the beast's spot, cell (16,10)
		game.player.y = 104;
		waitFor("the beast's words", () -> game.textShowing);
		assertEquals(2, game.activeScript.lineIndex);
		GameScreen.Fighter hero = game.party[0];
		hero.level = 40; // the beast's level: a blow's damage falls with the level gap
		hero.baseStats[0] = 300;
		hero.baseStats[1] = 300;
		hero.baseStats[3] = 1000; // outlasts three foes of level 30 to 40
		hero.computeStats();
		hero.hp = hero.maxHp;
		for (int i = 0; i < 5 && game.textShowing; i++) {
			press(SELECT);
		}
		waitFor("the beast's battle", () -> game.state == 2);
		assertEquals(12, game.enemies[1].kind);
		// The script itself started this battle, and the flag shows it is waiting for the result.
		assertTrue(game.activeScript.battlePending);
		winBattle();
		press(SELECT); // the result screen
		if (game.phase == 8) {
			press(SOFT_RIGHT); // capture no one
		}
		// The ending comes straight after the result screen, with the last story step at 4 and no
		// script left.
		assertEquals(7, game.screenMode); // the ending
		assertEquals(4, game.progress[4]);
		assertNull(game.activeScript);
		press(SELECT); // saves and opens the difficulty menu
		waitFor("the difficulty menu", () -> game.inTitleMenu && game.titleMenu.inDifficultyMenu);
		assertEquals(1, game.storyStep); // one story finished
		press(DOWN); // the first key only wakes the menu
		while (game.titleMenu.selection != 1) {
			press(DOWN);
		}
		press(SELECT); // 神话
		waitFor("the village", () -> !game.inTitleMenu && !game.loading);
		// Selection 1 of the difficulty menu gives difficulty 1, and the new story starts from
		// stage 0 and entry 0.
		assertEquals(1, game.difficulty);
		assertEquals(0, game.stage);
		assertEquals(184, game.player.x); // entry 0
		assertEquals(88, game.player.y);
		assertArrayEquals(new int[5], game.progress); // the story starts anew
		assertNull(game.activeScript);
	}

	@Test
	public void z_leavingFromTheTitleMenuShowsTheCreditsAndEndsTheMidlet() throws InterruptedException {
		press(SOFT_LEFT); // the pause menu
		// Three DOWNs from the top of the pause menu reach 返回主菜单, the same as in the save test.
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(SELECT); // 返回主菜单
		waitFor("the title menu", () -> game.inTitleMenu && game.titleMenu.phase == 5 && !game.menuLocked);
		press(DOWN); // the first key only wakes the menu
		// UP is pressed until selection 4 is reached.
		while (game.titleMenu.selection != 4) {
			press(UP);
		}
		press(SELECT); // 修养生息
		assertTrue(game.titleMenu.showingCredits);
		// The MIDlet is still current while the credits show, and it ends only after them.
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
