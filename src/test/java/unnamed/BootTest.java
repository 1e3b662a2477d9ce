package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BootTest {
	private GameDriver game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void bootsToMainMenu() {
		game = GameDriver.start();
		// The sound prompt (23) and the title (18) wait for keys: the right soft key answers
		// "no sound", skips the title intro and then leaves the title.
		long end = System.currentTimeMillis() + 60000;
		while (game.getInt("GameScreen2", "mode") != 2 && System.currentTimeMillis() < end) {
			int mode = game.getInt("GameScreen2", "mode");
			if (mode == 23 || mode == 18) {
				game.tap(GameDriver.SOFT_RIGHT);
			} else {
				GameDriver.sleep(50);
			}
		}
		assertTrue("mode " + game.getInt("GameScreen2", "mode"), game.waitFor("GameScreen2", "mode", 2, 1000));
	}
}
