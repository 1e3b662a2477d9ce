/*
 * Checks that pauseAndSave writes slot 0 and loadRecord(0) restores it: the scalar fields in
 * FIELDS and the stock tables in STOCKS are set, saved, overwritten and read back, and a second
 * test does the same across a restart, then clears the slot with resetGame.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Save slots: what pauseAndSave writes, loadRecord reads back, also after a restart. */
public class SaveTest {
	private static final String G = "GameScreen2";
	private static final String[] FIELDS = {"silver", "level", "experience", "essence", "equippedClothes", "equippedAccessory", "currentElement"};
	private static final String[] STOCKS = {"medicines", "clothesInventory", "accessoryInventory", "jewelryInventory"};
	private GameDriver game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	/**
	 * values must follow the order and length of FIELDS.
	 */
	private void setAll(int[] values) {
		for (int i = 0; i < FIELDS.length; i++) {
			game.set(G, FIELDS[i], values[i]);
		}
	}

	private byte[][] copy(String stock) {
		byte[][] s = (byte[][]) game.get(G, stock);
		// Each row is cloned, so later addStock calls on the live tables leave the snapshot as
		// saved.
		byte[][] c = new byte[s.length][];
		for (int i = 0; i < s.length; i++) {
			c[i] = s[i].clone();
		}
		return c;
	}

	@Test
	public void savedRecordReadsBackEveryField() {
		game = PlayTest.toMainMenu();
		PlayTest.newGame(game);
		int[] saved = {4321, 7, 555, 66, 2, 3, 1};
		setAll(saved);
		for (int i = 0; i < STOCKS.length; i++) {
			// Each table gets its own row, id 5 - i with count 2 + i: medicines {5, 2} up to
			// jewelry {2, 5}.
			game.call(G, "addStock", game.get(G, STOCKS[i]), 5 - i, 2 + i);
		}
		byte[][][] stocks = new byte[STOCKS.length][][];
		for (int i = 0; i < STOCKS.length; i++) {
			stocks[i] = copy(STOCKS[i]);
		}
		game.call(G, "pauseAndSave");

		setAll(new int[] {1, 0, 0, 0, 0, 0, -1});
		for (int i = 0; i < STOCKS.length; i++) {
			// Id 6 with count 9 is added after saving, so the check below needs loadRecord to
			// replace the tables, not merge into them.
			game.call(G, "addStock", game.get(G, STOCKS[i]), 6, 9);
		}
		game.call(G, "loadRecord", 0);

		for (int i = 0; i < FIELDS.length; i++) {
			assertEquals(FIELDS[i], saved[i], game.getInt(G, FIELDS[i]));
		}
		for (int i = 0; i < STOCKS.length; i++) {
			assertArrayEquals(STOCKS[i], stocks[i], (byte[][]) game.get(G, STOCKS[i]));
		}
	}

	@Test
	public void restartKeepsTheSlotAndDeleteEmptiesIt() {
		game = PlayTest.toMainMenu();
		PlayTest.newGame(game);
		game.set(G, "silver", 4321);
		game.call(G, "pauseAndSave");

		game = game.restart();
		long end = System.currentTimeMillis() + 60000;
		// Same boot loop as PlayTest.toMainMenu, run on the restarted driver.
		while (game.getInt(G, "mode") != 2 && System.currentTimeMillis() < end) {
			int mode = game.getInt(G, "mode");
			if (mode == 23 || mode == 18) {
				game.tap(GameDriver.SOFT_RIGHT);
			} else {
				GameDriver.sleep(50);
			}
		}
		assertTrue(game.waitFor(G, "mode", 2, 1000));
		game.call(G, "loadAllRecords");
		assertTrue("play time", ((int[]) game.get(G, "slotPlaySeconds"))[0] > 0);
		game.call(G, "loadRecord", 0);
		assertEquals(4321, game.getInt(G, "silver"));

		game.call(G, "resetGame", 0);
		game.set(G, "silver", 5);
		game.call(G, "loadRecord", 0);
		// resetGame(0) empties the slot: play time reads 0 and silver the new-game 1000.
		assertEquals(0, ((int[]) game.get(G, "slotPlaySeconds"))[0]);
		assertEquals(1000, game.getInt(G, "silver"));
	}
}
