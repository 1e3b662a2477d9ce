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
		int cost = stats[3][6];
		game.set(G, "level", 3);
		game.set(G, "attackValue", cost - 1);
		game.call(G, "tryLevelUp");
		assertEquals(3, i("level"));
		assertEquals(cost - 1, i("attackValue"));
		game.set(G, "attackValue", cost + 7);
		game.call(G, "tryLevelUp");
		assertEquals(4, i("level"));
		assertEquals(7, i("attackValue"));
		// 49 is the last level
		game.set(G, "level", 49);
		game.set(G, "attackValue", 30000);
		game.call(G, "tryLevelUp");
		assertEquals(49, i("level"));
	}

	@Test
	public void refreshStatsSetsTheMaximums() {
		game.set(G, "level", 5);
		game.set(G, "armorIndex", 1);
		((int[]) game.get(G, "equipIds"))[1] = 2;
		((int[]) game.get(G, "equipIds"))[2] = 3;
		game.set(G, "barTarget", 1);
		game.set(G, "bestScore", 1);
		game.call(G, "refreshStats", false);
		assertEquals(1, i("barTarget"));
		int hp = ((Integer) game.call(G, "calcMaxHp")).intValue();
		int mp = ((Integer) game.call(G, "calcMaxMp")).intValue();
		assertEquals(hp, i("barMax"));
		assertEquals(mp, i("bestRank"));
		game.call(G, "refreshStats", true);
		assertEquals(hp, i("barTarget"));
		assertEquals(hp, i("barDisplay"));
		assertEquals(mp, i("bestScore"));
		game.set(G, "level", 6);
		game.call(G, "refreshStats", true);
		assertTrue(i("barMax") > hp && i("bestRank") > mp);
	}

	@Test
	public void skillNeedsMpAndNoCooldown() {
		int[] slots = (int[]) game.get(G, "buffSlots");
		int[] cooldown = (int[]) game.get(G, "itemCounts2");
		int cost = ((int[][]) game.get("Renderable", "skillInfo"))[3][4];
		game.set(G, "equipPending", 1);
		slots[6] = 3;
		slots[5] = -1;
		cooldown[3] = 0;
		game.set(G, "bestScore", cost);
		assertEquals(3, game.call(G, "findBuyableIndex", 2));
		assertEquals(-1, game.call(G, "findBuyableIndex", 1));
		game.set(G, "equipPending", 0);
		slots[2] = -1;
		assertEquals(-1, game.call(G, "findBuyableIndex", 2));
		game.set(G, "equipPending", 1);
		game.set(G, "bestScore", cost - 1);
		assertEquals(-1, game.call(G, "findBuyableIndex", 2));
		game.set(G, "bestScore", cost + 100);
		cooldown[3] = 5;
		assertEquals(-1, game.call(G, "findBuyableIndex", 2));
	}

	@Test
	public void stockRowsStaySortedAndContiguous() {
		byte[][] s = {{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}};
		game.call(G, "addStock", s, 4, 2);
		game.call(G, "addStock", s, 1, 3);
		game.call(G, "addStock", s, 6, 1);
		game.call(G, "addStock", s, 4, 1);
		assertArrayEquals(new byte[][] {{1, 3}, {4, 3}, {6, 1}, {-1, 0}}, s);
		for (int k = 0; k < 3; k++) {
			game.call(G, "removeStock", s, 1);
		}
		game.call(G, "removeStock", s, 6);
		assertArrayEquals(new byte[][] {{4, 3}, {-1, 0}, {-1, 0}, {-1, 0}}, s);
	}
}
