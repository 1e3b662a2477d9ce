/*
 * Drives the hero with real key presses in a running game. toFreePlay taps FIRE through the
 * opening script until mode 8 is reached with no EventPlayer script active. heroWalksRight holds
 * RIGHT and polls the player object's x field through reflection until it grows.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** The hero in play, driven by keys. */
public class CombatTest {
	private GameDriver game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	/** Starts a new game and taps through the opening script (dialogues, messages) to free play. */
	static void toFreePlay(GameDriver game) {
		PlayTest.newGame(game);
		// A 30 s budget bounds the tapping, and the assertion below reports the mode reached if
		// free play never came.
		long end = System.currentTimeMillis() + 30000;
		while (!free(game) && System.currentTimeMillis() < end) {
			game.tap(GameDriver.FIRE);
		}
		assertTrue("mode " + game.getInt("GameScreen2", "mode"), free(game));
	}

	private static boolean free(GameDriver game) {
		return game.getInt("GameScreen2", "mode") == 8 && !game.getBoolean("EventPlayer", "active");
	}

	static int playerX(GameDriver game) {
		Object p = game.get("GameScreen", "player");
		try {
			// getField finds only public fields, so x must stay public on the player's class for
			// this lookup to work.
			Field f = p.getClass().getField("x");
			return f.getInt(p);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void heroWalksRight() throws Exception {
		game = PlayTest.toMainMenu();
		toFreePlay(game);
		int x = playerX(game);
		game.press(GameDriver.RIGHT);
		GameDriver.sleep(1000);
		boolean moved = game.waitUntil(() -> playerX(game) > x, 5000);
		game.release(GameDriver.RIGHT);
		assertTrue("x " + x + " -> " + playerX(game), moved);
	}
}
