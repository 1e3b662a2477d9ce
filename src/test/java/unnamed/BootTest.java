package unnamed;

import static org.junit.Assert.assertEquals;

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

	/** Boot, the sound prompt (23) and the title (18) lead to the main menu (2). */
	@Test
	public void bootsToMainMenu() {
		game = PlayTest.toMainMenu();
		assertEquals(709, ((int[]) game.get("GameScreen2", "mainMenuTextIds"))[game.getInt("GameScreen2", "mainMenuCursor")]);
	}
}
