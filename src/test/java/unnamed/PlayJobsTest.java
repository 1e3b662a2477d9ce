package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The stage jobs, played through the MIDlet from a new game. On the first stage the hero starts
 * at (48,204); object 3 is an enemy (hp 40, power 14, guard 4, exp 12, essence 5) at (168,188).
 */
public class PlayJobsTest {
	private static final String G = "GameScreen2";
	private GameDriver game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	private static int f(Object o, String name) throws Exception {
		Field fl = o.getClass().getDeclaredField(name);
		fl.setAccessible(true);
		return fl.getInt(o);
	}

	private int i(String name) {
		return game.getInt(G, name);
	}

	private void start() {
		game = PlayTest.toMainMenu();
		CombatTest.toFreePlay(game);
	}

	private void until(String what, int value, int ms) {
		assertTrue(what + " " + game.get(G, what), game.waitFor(G, what, value, ms));
	}

	/** Walks right to the first enemy and strikes until it falls. */
	private void defeatFirstEnemy() throws Exception {
		Object hero = game.get("GameScreen", "player");
		Object enemy = ((Object[]) game.get("GameScreen", "objects"))[3];
		assertEquals(1, f(enemy, "kind"));
		long end = System.currentTimeMillis() + 20000;
		while (f(enemy, "state") != 9 && System.currentTimeMillis() < end) {
			if (f(hero, "x") < f(enemy, "x") - 26) {
				game.press(GameDriver.RIGHT);
				GameDriver.sleep(100);
				game.release(GameDriver.RIGHT);
			} else {
				game.tap(GameDriver.FIRE);
			}
		}
		assertEquals(9, f(enemy, "state"));
	}

	/**
	 * Along the bottom rows the camera follows the hero right, keeping it on screen; the tall event
	 * zone at x 400 (top corner at y 16) runs the stage's script, which moves the hero on to the
	 * world map (24), and the map enters the next stage.
	 */
	@Test
	public void walkingOnLeadsToTheWorldMap() throws Exception {
		start();
		Object hero = game.get("GameScreen", "player");
		// down to the bottom wall
		int low = -1;
		long end = System.currentTimeMillis() + 10000;
		while (f(hero, "y") != low && System.currentTimeMillis() < end) {
			low = f(hero, "y");
			game.press(GameDriver.DOWN);
			GameDriver.sleep(250);
			game.release(GameDriver.DOWN);
		}
		int camera = 0;
		end = System.currentTimeMillis() + 60000;
		int zoneY = -1;
		while (i("mode") != 24 && System.currentTimeMillis() < end) {
			if (zoneY < 0 && "/evt_13_010.evt".equals(game.get("EventPlayer", "eventName"))) {
				zoneY = f(hero, "y");
			}
			if (i("mode") == 8 && !game.getBoolean("EventPlayer", "active")) {
				// the walk is the job here: the hero keeps his health and strikes what blocks him
				game.set(G, "heroHp", i("heroMaxHp"));
				int before = f(hero, "x");
				game.press(GameDriver.RIGHT);
				GameDriver.sleep(250);
				game.release(GameDriver.RIGHT);
				if (f(hero, "x") == before) {
					game.tap(GameDriver.FIRE);
				}
				camera = Math.max(camera, game.getInt("GameScreen", "cameraX"));
				int x = f(hero, "x") - game.getInt("GameScreen", "cameraX");
				assertTrue("hero on screen " + x, x >= 0 && x <= 320);
			} else {
				game.tap(GameDriver.FIRE);
			}
		}
		assertEquals(24, i("mode"));
		assertTrue("the zone's event on the low path at y " + zoneY, zoneY > 340);
		assertTrue("camera " + camera, camera > 100);
		// the map's confirm loads the next stage with its own hero
		end = System.currentTimeMillis() + 30000;
		while (i("mode") != 8 && System.currentTimeMillis() < end) {
			game.tap(GameDriver.FIRE);
		}
		assertEquals(8, i("mode"));
		assertEquals(23, StoryTest.stageId(game));
		assertTrue(game.get("GameScreen", "player") != hero);
	}

	@Test
	public void heroDefeatsAnEnemy() throws Exception {
		start();
		defeatFirstEnemy();
		assertEquals(12, i("experience"));
		assertEquals(5, i("essence"));
		assertTrue(game.getInt("GameScreen", "messageCount") > 0);
		long end = System.currentTimeMillis() + 5000;
		while (((Object[]) game.get("GameScreen", "objects"))[3] != null && System.currentTimeMillis() < end) {
			GameDriver.sleep(50);
		}
		assertNull("the fallen enemy leaves the stage", ((Object[]) game.get("GameScreen", "objects"))[3]);
	}

	@Test
	public void quickSlotSkillsCostMpAndCoolDown() {
		start();
		int[][] skill = (int[][]) game.get("Renderable", "skillInfo");
		int[] cooldown = (int[]) game.get(G, "skillCooldowns");
		int[] slots = (int[]) game.get(G, "quickSlots");
		int mp = i("heroMp");
		int first = slots[0];
		game.tap('1');
		until("heroMp", mp - skill[first][4], 3000);
		assertTrue(game.waitUntil(() -> cooldown[first] > 0, 3000));
		// key 0 flips the bar to the second page of four
		game.tap('0');
		until("skillPage", 1, 5000);
		int second = slots[4];
		game.tap('1');
		until("heroMp", mp - skill[first][4] - skill[second][4], 3000);
		assertTrue(game.waitUntil(() -> cooldown[second] > 0, 3000));
	}

	@Test
	public void experienceLeadsToTheLevelUpScreen() throws Exception {
		start();
		int cost = ((int[][]) game.get("GameData", "levelStats"))[0][6];
		game.set(G, "experience", cost - 12);
		defeatFirstEnemy();
		assertEquals(1, i("level"));
		until("mode", 37, 30000);
		// the gains screen closes with confirm (the first press may land while it opens)
		for (int k = 0; k < 5 && i("mode") == 37; k++) {
			game.tap(GameDriver.FIRE);
		}
		until("mode", 8, 3000);
	}

	/** The opening script granted element 0 (key 2) and made it current. */
	@Test
	public void elementPanelPicksTheGrantedElement() {
		start();
		assertEquals(0, i("currentElement"));
		GameDriver.sleep(300);
		game.tap(GameDriver.STAR);
		until("mode", 128, 3000);
		GameDriver.sleep(300);
		// element 1 was not granted: its key does nothing
		game.tap('7');
		assertEquals(128, i("mode"));
		// 5 clears the element
		game.tap('5');
		until("mode", 8, 3000);
		until("currentElement", -1, 1000);
		GameDriver.sleep(300);
		game.tap(GameDriver.STAR);
		until("mode", 128, 3000);
		GameDriver.sleep(300);
		game.tap('2');
		until("mode", 8, 3000);
		until("currentElement", 0, 1000);
	}

	/** A floating text that expires moves the rest of the queue down with their labels. */
	@Test
	public void floatingTextsKeepTheirLabels() {
		start();
		game.set("GameScreen", "messageCount", 0);
		game.call("GameScreen", "addMessageAt", 1, 121, 0, 0, 114, "");
		game.call("GameScreen", "addMessageAt", 8, 12, 0, 0, 0, "\u7ecf\u9a8c+");
		assertTrue(game.waitFor("GameScreen", "messageCount", 1, 5000));
		assertEquals(8, ((int[]) game.get("GameScreen", "messageTypes"))[0]);
		assertEquals("\u7ecf\u9a8c+", ((String[]) game.get("GameScreen", "messageTexts"))[0]);
		assertEquals(12, ((int[]) game.get("GameScreen", "messageValues"))[0]);
	}

	/**
	 * The phone pauses and resumes the MIDlet (MicroEmulator does on iconify and restore): the
	 * canvas draws the pause screen again, and its right soft key resumes into the system menu.
	 */
	@Test
	public void pausedGameResumesIntoTheSystemMenu() throws Exception {
		start();
		MIDletAccess phone = MIDletBridge.getMIDletAccess((MIDlet) game.midlet());
		phone.pauseApp();
		until("mode", 8, 1000);
		assertTrue(game.getBoolean(G, "hidden"));
		phone.startApp();
		assertTrue("pause screen", game.waitFor(G, "pauseOverlay", true, 3000));
		game.tap(GameDriver.SOFT_RIGHT);
		until("mode", 99, 3000);
		assertFalse(game.getBoolean(G, "pauseOverlay"));
	}

	private void die() {
		game.set(G, "heroHp", 1);
		until("mode", 12, 30000);
		GameDriver.sleep(1500);
	}

	@Test
	public void deathUnpaidReturnsToTheMainMenu() {
		start();
		die();
		game.tap(GameDriver.FIRE);
		until("mode", 2, 5000);
	}

	@Test
	public void deathPaidRevivesOrReloads() {
		start();
		game.set("billing.Billing", "paid", true);
		game.call("TaskDispatcher", "requestPurchase", 0);
		assertTrue(game.waitFor("TaskDispatcher", "billingPending", false, 5000));
		game.set(G, "silver", 4321);
		game.call(G, "pauseAndSave");
		game.set(G, "silver", 8000);
		int level = i("level");
		die();
		game.tap(GameDriver.FIRE);
		until("mode", 8, 5000);
		assertEquals(1000, i("silver"));
		assertEquals(level + 3, i("level"));
		assertEquals(i("heroMaxHp"), i("heroHp"));
		assertEquals(i("heroMaxMp"), i("heroMp"));
		die();
		game.tap(GameDriver.SOFT_RIGHT);
		until("mode", 8, 30000);
		assertEquals(4321, i("silver"));
		assertEquals(level, i("level"));
	}

	/** Hits computed by Actor from the stats, on enemies outside the stage (system menu open). */
	@Test
	public void damageFollowsTheStats() throws Exception {
		start();
		game.tap(GameDriver.SOFT_LEFT);
		until("mode", 99, 3000);
		Class<?> actor = game.type("Actor");
		Constructor<?> make = actor.getDeclaredConstructor(short[].class);
		make.setAccessible(true);
		Method hit = actor.getDeclaredMethod("hitEnemy", actor, int.class);
		hit.setAccessible(true);
		Method hurt = actor.getDeclaredMethod("hurtHero", actor);
		hurt.setAccessible(true);
		Object hero = game.get("GameScreen", "player");
		Object enemy = make.newInstance((Object) new short[] {1, 99, 0, 0, 30000, 14, 4, 12, 5});
		game.set(G, "attack", 100);
		// attack * percent / 100 - guard / 2, plus 0..a tenth; a crit (critChance %) doubles it
		int[][] cases = {{0, 100, 98, 107}, {0, 150, 148, 162}, {100, 100, 196, 214}};
		for (int[] c : cases) {
			game.set(G, "critChance", c[0]);
			for (int k = 0; k < 4; k++) {
				int hp = f(enemy, "hp");
				hit.invoke(hero, enemy, c[1]);
				int d = hp - f(enemy, "hp");
				assertTrue(c[1] + "% crit " + c[0] + ": " + d, d >= c[2] && d <= c[3] && (c[0] == 0 || d % 2 == 0));
			}
		}
		// never below 1
		game.set(G, "attack", 1);
		game.set(G, "critChance", 0);
		int hp = f(enemy, "hp");
		hit.invoke(hero, enemy, 100);
		assertEquals(1, hp - f(enemy, "hp"));
		// the enemy's blow: power - defense / 2 (14 - 6 = 8, a tenth of 8 rounds to 0)
		game.set(G, "defense", 12);
		game.set(G, "heroHp", 100);
		game.set("Actor", "stunTimer", 0);
		hurt.invoke(enemy, hero);
		assertEquals(92, i("heroHp"));
		// invulnerable after a blow
		hurt.invoke(enemy, hero);
		assertEquals(92, i("heroHp"));
	}
}
