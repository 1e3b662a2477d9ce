/*
 * Each test starts a new game and taps into free play, then drives purchases as a player meets
 * them: buy queues a request on TaskDispatcher and waits for the run loop to clear billingPending,
 * and paid sets the billing flag so later charges succeed. Results are read back from GameInit
 * (isOwned, totalSpent, hasFlag), from silver and from the dialog text a menu shows. One game
 * field is shared by the helpers and stopped after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Purchases through GameInit and the billing stand-in, which answers unpaid unless a test sets it paid. */
public class PurchaseTest {
	private static final String G = StoryTest.G;
	private static final String ALREADY = "\u5df2\u7ecf\u83b7\u5f97\uff01";
	private GameDriver game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	/**
	 * Ends in mode 8 with no event running, the state every test that calls it begins from.
	 */
	private void start() {
		game = PlayTest.toMainMenu();
		PlayTest.newGame(game);
		StoryTest.toFree(game);
	}

	/** Queues a purchase as the game does and waits for the run loop to charge it. */
	private void buy(int item) {
		game.call("TaskDispatcher", "requestPurchase", item);
		// A cleared billingPending means the queued charge has been taken up; three seconds is the
		// limit.
		assertTrue(game.waitFor("TaskDispatcher", "billingPending", false, 3000));
	}

	private boolean owned(int item) {
		return (Boolean) game.call("GameInit", "isOwned", item);
	}

	private void paid() {
		// Until this is set, charges answer unpaid, so it must come before any buy that should
		// succeed.
		game.set("billing.Billing", "paid", true);
	}

	/** Presses FIRE on a menu and waits for the dialog it opens. */
	private void expectDialog(String text) {
		game.tap(GameDriver.FIRE);
		assertTrue(text, game.waitFor(G, "dialogMessage", text, 3000));
		// closeDialog taps FIRE until dialogOpen is false, so later taps are not taken by the
		// dialog.
		StoryTest.closeDialog(game);
	}

	/** Step 5 of the story plays /evt_65_005.evt on entering stage 65. */
	private void toActivationStep() {
		StoryTest.enterStep(game, 5, 65);
		assertTrue(game.waitFor("EventPlayer", "eventName", "/evt_65_005.evt", 30000));
		assertTrue(game.waitFor(G, "mode", 21, 5000));
	}

	@Test
	public void activationRefusedSendsThePlayerBackPaidGoesOn() {
		start();
		toActivationStep();
		// The event's dialogue, its prompt, then op 22 asks for item 0.
		assertTrue(StoryTest.tapUntil(game, GameDriver.FIRE, 9, 30000));
		// Refused: the step falls back to 4 and play resumes in mode 8 on stage 33, with item 0
		// still unowned.
		assertEquals("back to the step of /evt_33_002.evt", 4, game.getInt("GameScreen", "levelIndex"));
		assertTrue(game.waitFor(G, "mode", 8, 30000));
		assertEquals(33, StoryTest.stageId(game));
		assertFalse(owned(0));
		StoryTest.toFree(game);
		paid();
		toActivationStep();
		// The event's dialogue, its prompt, then op 22 asks for item 0.
		assertTrue(StoryTest.tapUntil(game, GameDriver.FIRE, 9, 30000));
		// Paid: the step moves on to 6, item 0 is owned and totalSpent reads 2.
		assertEquals(6, game.getInt("GameScreen", "levelIndex"));
		assertTrue(owned(0));
		assertEquals(2, game.getInt("GameInit", "totalSpent"));
	}

	private void die() throws Exception {
		// Kills the hero directly through setAlive, then waits for the game-over mode 12; the 1.5
		// s pause comes before any caller taps on that screen.
		Object hero = game.get("GameScreen", "player");
		java.lang.reflect.Method m = hero.getClass().getDeclaredMethod("setAlive", boolean.class);
		m.setAccessible(true);
		m.invoke(hero, false);
		assertTrue("game over", game.waitFor(G, "mode", 12, 5000));
		GameDriver.sleep(1500);
	}

	@Test
	public void gameOverUnpaidReturnsToTheMenu() throws Exception {
		start();
		die();
		game.tap(GameDriver.FIRE);
		assertTrue(game.waitFor(G, "mode", 2, 5000));
	}

	@Test
	public void gameOverRevivesWhereChargeIsAvailableAndBuysMoney() throws Exception {
		start();
		paid();
		buy(0);
		die();
		expectDialog("\u91d1\u94b1\u4e0d\u8db3\uff01\u8d2d\u4e70\u91d1\u94b1\u5417\uff1f");
		// Buying money raises silver from 1000 to 11000 before the revive.
		assertTrue("money bought", game.waitFor(G, "silver", 11000, 3000));
		assertTrue(StoryTest.tapUntil(game, GameDriver.FIRE, 8, 3000));
		// The revive takes 7000: silver falls from 11000 to 4000, and HP is full again.
		assertEquals(4000, game.getInt(G, "silver"));
		assertEquals(game.getInt(G, "heroMaxHp"), game.getInt(G, "heroHp"));
	}

	@Test
	public void mallQueuesPurchasesAndGiftPacksCountTotalSpent() {
		start();
		game.call(G, "requestState", 98);
		assertTrue(game.waitFor(G, "mode", 98, 3000));
		GameDriver.sleep(500);
		game.tap(GameDriver.FIRE);
		GameDriver.sleep(500);
		assertEquals("unpaid", 1000, game.getInt(G, "silver"));
		game.tap(GameDriver.UP);
		assertTrue(StoryTest.tapUntil(game, GameDriver.FIRE, 97, 3000));
		expectDialog("\u53ea\u9700\u518d\u6d88\u8d395\u5143\u5373\u53ef\u9886\u53d6\uff01");
		assertTrue(StoryTest.tapUntil(game, GameDriver.SOFT_RIGHT, 98, 3000));
		paid();
		game.tap(GameDriver.FIRE);
		// Paid, the same entry adds 10000: 1000 becomes 11000.
		assertTrue("money", game.waitFor(G, "silver", 11000, 3000));
		game.tap(GameDriver.DOWN);
		game.tap(GameDriver.FIRE);
		// Each later entry is checked by totalSpent climbing, here to 4 and below to 6.
		assertTrue(game.waitFor("GameInit", "totalSpent", 4, 3000));
		assertTrue(game.waitFor(G, "difficulty", 5, 3000));
		expectDialog(ALREADY);
		int tier = game.getInt(G, "weaponLevel");
		game.tap(GameDriver.DOWN);
		game.tap(GameDriver.FIRE);
		assertTrue(game.waitFor("GameInit", "totalSpent", 6, 3000));
		assertTrue("weapon " + tier, game.waitUntil(() -> game.getInt(G, "weaponLevel") > tier, 3000));
		game.tap(GameDriver.DOWN);
		assertTrue(StoryTest.tapUntil(game, GameDriver.FIRE, 97, 3000));
		expectDialog("\u793c\u5305\u5df2\u83b7\u53d6\uff01");
		// The gift pack adds 800: 11000 becomes 11800.
		assertEquals(11800, game.getInt(G, "silver"));
		game.tap(GameDriver.DOWN);
		expectDialog("\u53ea\u9700\u518d\u6d88\u8d391\u5143\u5373\u53ef\u9886\u53d6\uff01");
	}

	@Test
	public void lockedEntriesAskIsUnlocked() {
		start();
		assertTrue(StoryTest.tapUntil(game, GameDriver.SOFT_LEFT, 99, 3000));
		GameDriver.sleep(500);
		game.tap(GameDriver.UP);
		String locked = (String) game.call("TextRenderer", "getString", 697);
		expectDialog(locked);
		assertTrue(StoryTest.tapUntil(game, GameDriver.SOFT_RIGHT, 8, 3000));
		assertTrue(StoryTest.tapUntil(game, GameDriver.SOFT_RIGHT, 102, 3000));
		GameDriver.sleep(1500);
		game.tap(GameDriver.RIGHT);
		expectDialog(locked);
		paid();
		buy(0);
		game.tap(GameDriver.FIRE);
		// After buy(0), the same entry opens mode 105 instead of the locked dialog.
		assertTrue("unlocked", game.waitFor(G, "mode", 105, 3000));
		// restart hands back a new driver, which is reassigned so the after-test stop reaches the
		// live one.
		game = game.restart();
		assertTrue(game.waitFor(G, "mode", 23, 30000));
		assertTrue("the record is kept", (Boolean) game.call("GameInit", "hasFlag", 0));
	}

	@Test
	public void webLinkEntryHandsTheUrlToTheEmulator() {
		final List<String> shown = new ArrayList<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				// The listener may run off the test thread, so every access to shown holds its
				// lock.
				synchronized (shown) {
					shown.add(text);
				}
			}
		});
		game = PlayTest.toMainMenu();
		game.tap(GameDriver.RIGHT);
		// Waits until the cursor sits on the main-menu entry with text id 715.
		assertTrue(game.waitUntil(() -> ((int[]) game.get(G, "mainMenuTextIds"))[game.getInt(G, "mainMenuCursor")] == 715, 3000));
		game.tap(GameDriver.FIRE);
		boolean opened = game.waitUntil(() -> {
			synchronized (shown) {
				return shown.toString().contains("http://127.0.0.1/");
			}
		}, 5000);
		synchronized (shown) {
			assertTrue(shown.toString(), opened);
		}
	}
}
