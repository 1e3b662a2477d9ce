/*
 * Boots to the main menu before each test and calls GameScreen2's rule methods through the driver
 * after setting the fields they read: level-up against the levelStats table, stat maximums from
 * refreshStats, which quick slot can fire a skill, and the ordering of stock rows.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Stat, skill and stock rules, called on the canvas statics after boot. */
public class RulesTest {
	private static final String G = "GameScreen2";
	private GameDriver game;

	@Before
	public void boot() {
		game = PlayTest.toMainMenu();
	}

	@After
	public void stop() {
		game.stop();
	}

	private int i(String name) {
		return game.getInt(G, name);
	}

	@Test
	public void levelUpNeedsAndPaysTheExp() {
		PlayTest.newGame(game);
		int[][] stats = (int[][]) game.get("GameData", "levelStats");
		// Row 3, column 6 is taken as the exp a level-3 hero needs to level.
		int cost = stats[3][6];
		game.set(G, "level", 3);
		game.set(G, "experience", cost - 1);
		game.call(G, "tryLevelUp");
		assertEquals(3, i("level"));
		assertEquals(cost - 1, i("experience"));
		game.set(G, "experience", cost + 7);
		game.call(G, "tryLevelUp");
		assertEquals(4, i("level"));
		// With cost + 7 the hero levels and keeps the 7 over, so the cost is subtracted, not
		// reset.
		assertEquals(7, i("experience"));
		// 49 is the last level
		game.set(G, "level", 49);
		game.set(G, "experience", 30000);
		game.call(G, "tryLevelUp");
		assertEquals(49, i("level"));
	}

	@Test
	public void refreshStatsSetsTheMaximums() {
		game.set(G, "level", 5);
		game.set(G, "equippedAccessory", 1);
		((int[]) game.get(G, "affectionLevel"))[1] = 2;
		((int[]) game.get(G, "affectionLevel"))[2] = 3;
		game.set(G, "heroHp", 1);
		game.set(G, "heroMp", 1);
		// false sets only the maximums, leaving HP at 1; true below also fills HP, its shown value
		// and MP.
		game.call(G, "refreshStats", false);
		assertEquals(1, i("heroHp"));
		int hp = ((Integer) game.call(G, "calcMaxHp")).intValue();
		int mp = ((Integer) game.call(G, "calcMaxMp")).intValue();
		assertEquals(hp, i("heroMaxHp"));
		assertEquals(mp, i("heroMaxMp"));
		game.call(G, "refreshStats", true);
		assertEquals(hp, i("heroHp"));
		assertEquals(hp, i("shownHeroHp"));
		assertEquals(mp, i("heroMp"));
		game.set(G, "level", 6);
		game.call(G, "refreshStats", true);
		assertTrue(i("heroMaxHp") > hp && i("heroMaxMp") > mp);
	}

	@Test
	public void skillNeedsMpAndNoCooldown() {
		int[] slots = (int[]) game.get(G, "quickSlots");
		int[] cooldown = (int[]) game.get(G, "skillCooldowns");
		int cost = ((int[][]) game.get("Renderable", "skillInfo"))[3][4];
		game.set(G, "skillPage", 1);
		slots[6] = 3;
		slots[5] = -1;
		cooldown[3] = 0;
		game.set(G, "heroMp", cost);
		// The slots set here fit page 1 key 2 to slot 6, key 1 to slot 5 and page 0 key 2 to slot
		// 2; the result is the skill id, or -1 when empty, short of MP or cooling down.
		assertEquals(3, game.call(G, "findBuyableIndex", 2));
		assertEquals(-1, game.call(G, "findBuyableIndex", 1));
		game.set(G, "skillPage", 0);
		slots[2] = -1;
		assertEquals(-1, game.call(G, "findBuyableIndex", 2));
		game.set(G, "skillPage", 1);
		game.set(G, "heroMp", cost - 1);
		assertEquals(-1, game.call(G, "findBuyableIndex", 2));
		game.set(G, "heroMp", cost + 100);
		cooldown[3] = 5;
		assertEquals(-1, game.call(G, "findBuyableIndex", 2));
	}

	@Test
	public void stockRowsStaySortedAndContiguous() {
		byte[][] s = {{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}};
		// Rows are {id, count} with id -1 for empty; adding id 4 twice merges to {4, 3}, and rows
		// stay sorted by id.
		game.call(G, "addStock", s, 4, 2);
		game.call(G, "addStock", s, 1, 3);
		game.call(G, "addStock", s, 6, 1);
		game.call(G, "addStock", s, 4, 1);
		assertArrayEquals(new byte[][] {{1, 3}, {4, 3}, {6, 1}, {-1, 0}}, s);
		for (int k = 0; k < 3; k++) {
			game.call(G, "removeStock", s, 1);
		}
		// Three removals of id 1 empty its row and one of id 6 empties that one; {4, 3} moves up
		// to the first row.
		game.call(G, "removeStock", s, 6);
		assertArrayEquals(new byte[][] {{4, 3}, {-1, 0}, {-1, 0}, {-1, 0}}, s);
	}
}
