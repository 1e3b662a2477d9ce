package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** New game and play, through the MIDlet as a player drives it. */
public class PlayTest {
	private GameDriver game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	/** Boots to the main menu, the way BootTest does. */
	static GameDriver toMainMenu() {
		GameDriver game = GameDriver.start();
		long end = System.currentTimeMillis() + 60000;
		while (game.getInt("GameScreen2", "mode") != 2 && System.currentTimeMillis() < end) {
			int mode = game.getInt("GameScreen2", "mode");
			if (mode == 23 || mode == 18) {
				game.tap(GameDriver.SOFT_RIGHT);
			} else {
				GameDriver.sleep(50);
			}
		}
		assertTrue(game.waitFor("GameScreen2", "mode", 2, 1000));
		return game;
	}

	/**
	 * Main menu entry 709 opens the slots; confirm on the empty first slot starts a new game, whose
	 * script opens with the chapter banner (74) before the first dialogue (21).
	 */
	static void newGame(GameDriver game) {
		// A key in the frame after a screen change is not read, so each tap waits that frame out.
		GameDriver.sleep(300);
		game.tap(GameDriver.FIRE);
		assertTrue("slot screen", game.waitFor("GameScreen2", "mode", 19, 5000));
		GameDriver.sleep(300);
		game.tap(GameDriver.FIRE);
		assertTrue("chapter banner", game.waitFor("GameScreen2", "mode", 74, 30000));
		leaveBanner(game);
		assertTrue("first dialogue", game.waitFor("GameScreen2", "mode", 21, 5000));
	}

	/** The banner takes its leave key once its text has risen; the test lets it rise at once. */
	static void leaveBanner(GameDriver game) {
		long end = System.currentTimeMillis() + 10000;
		while (game.getInt("GameScreen2", "mode") == 74 && System.currentTimeMillis() < end) {
			if (game.getInt("GameScreen2", "bannerY") > 145) {
				game.set("GameScreen2", "bannerY", 144);
			}
			game.tap(GameDriver.SOFT_RIGHT);
		}
	}

	@Test
	public void newGameLoadsTheFirstStageWithTheHero() {
		game = toMainMenu();
		newGame(game);
		assertNotNull(game.get("GameScreen", "player"));
		assertEquals(13, ((int[]) game.get("Renderable", "stageMapIds"))[game.getInt("GameScreen", "stageIndex")]);
		assertEquals(1000, game.getInt("GameScreen2", "silver"));
	}
}
