package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** The story as a player meets it: event scripts, dialogue, scene changes and the world map. */
public class StoryTest {
	static final String G = "GameScreen2";
	private GameDriver game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	/** One script op: code, two s16 arguments and a byte (little-endian, as tools/gen_stages.py). */
	static byte[] op(int code, int a, int b, int c) {
		return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) code).putShort((short) a).putShort((short) b).put((byte) c).array();
	}

	/** A section entry: its frame, the op count, then the ops (6 bytes each). */
	static byte[] entry(int frame, byte[] ops) {
		return ByteBuffer.allocate(3 + ops.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) frame).put((byte) (ops.length / 6)).put(ops).array();
	}

	/** An event file: the actors' flag words, then the camera, commands and actor sections. */
	static byte[] script(short[] actors, byte[]... sections) {
		int size = 1 + 2 * actors.length + 2 * sections.length;
		for (byte[] section : sections) {
			size += section.length;
		}
		ByteBuffer b = ByteBuffer.allocate(10 + size).order(ByteOrder.LITTLE_ENDIAN);
		b.position(8);
		b.putShort((short) size).put((byte) actors.length);
		for (short flags : actors) {
			b.putShort(flags);
		}
		for (byte[] section : sections) {
			b.putShort((short) section.length);
		}
		for (byte[] section : sections) {
			b.put(section);
		}
		return b.array();
	}

	/** Plays a script with no actors whose frame k (from 1) runs the ops of frames[k - 1]. */
	static void play(GameDriver game, byte[]... frames) {
		ByteArrayOutputStream commands = new ByteArrayOutputStream();
		for (int f = 0; f < frames.length; f++) {
			byte[] entry = entry(f + 1, frames[f]);
			commands.write(entry, 0, entry.length);
		}
		game.call("EventPlayer", "parseScript", script(new short[0], new byte[0], commands.toByteArray()));
	}

	static int mode(GameDriver game) {
		return game.getInt(G, "mode");
	}

	static int stageId(GameDriver game) {
		return ((int[]) game.get("Renderable", "stageMapIds"))[game.getInt("GameScreen", "stageIndex")];
	}

	/** Taps the key until the mode is the given one. */
	static boolean tapUntil(GameDriver game, int key, int mode, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (mode(game) != mode && System.currentTimeMillis() < end) {
			game.tap(key);
		}
		return mode(game) == mode;
	}

	/** Taps FIRE until play runs with no event. */
	static void toFree(GameDriver game) {
		long end = System.currentTimeMillis() + 30000;
		while (!(mode(game) == 8 && !game.getBoolean("EventPlayer", "active")) && System.currentTimeMillis() < end) {
			game.tap(GameDriver.FIRE);
		}
		assertEquals(8, mode(game));
	}

	/** Taps FIRE until the open dialog (showDialog) is closed. */
	static void closeDialog(GameDriver game) {
		for (int i = 0; i < 20 && game.getBoolean(G, "dialogOpen"); i++) {
			game.tap(GameDriver.FIRE);
		}
		assertFalse(game.getBoolean(G, "dialogOpen"));
	}

	private String string(int id) {
		return (String) game.call("TextRenderer", "getString", id);
	}

	@Test
	public void firstStageRunsItsScriptAndLeadsToTheNextStage() {
		game = PlayTest.toMainMenu();
		PlayTest.newGame(game);
		assertEquals("/evt_13_009.evt", game.get("EventPlayer", "eventName"));
		// after the dialogue the first element is granted, with its message
		assertTrue("element", tapUntil(game, GameDriver.FIRE, 73, 20000));
		assertEquals(((String[]) game.get("Renderable", "attributeNames"))[0] + "\u5c5e\u6027\u5df2\u83b7\u5f97\u3002", game.get(G, "messageText"));
		assertEquals(1, ((byte[]) game.get(G, "slotUsed"))[0]);
		assertEquals(0, game.getInt(G, "currentElement"));
		// the tutorial's key prompt waits for key 5 (pauseKeys[0], prompt 698) and no other; each
		// key is tapped again only when the last one did not take (a key in a screen's first frame
		// is not read)
		for (int k = 0; k < 5 && mode(game) == 73; k++) {
			game.tap(GameDriver.FIRE);
			game.waitUntil(() -> mode(game) != 73, 1000);
		}
		assertTrue("key prompt", game.waitFor("EventPlayer", "paused", true, 5000));
		game.tap('1');
		game.tap(GameDriver.SOFT_RIGHT);
		assertTrue(game.getBoolean("EventPlayer", "paused"));
		for (int k = 0; k < 5 && game.getBoolean("EventPlayer", "paused"); k++) {
			game.tap(GameDriver.FIRE);
			game.waitFor("EventPlayer", "paused", false, 1000);
		}
		assertTrue("tutorial message", game.waitFor(G, "mode", 73, 5000));
		assertEquals(string(4), game.get(G, "messageText"));
		toFree(game);
		game.press(GameDriver.RIGHT);
		assertTrue("the hero reaches the exit", game.waitFor(G, "mode", 21, 30000));
		game.release(GameDriver.RIGHT);
		assertEquals("/evt_13_010.evt", game.get("EventPlayer", "eventName"));
		assertTrue(tapUntil(game, GameDriver.FIRE, 10, 20000));
		assertTrue("world map", game.waitFor(G, "mode", 24, 10000));
		// the zone's dialogue gives money through its 'A' line, then the script a piece of clothing
		assertEquals(1500, game.getInt(G, "silver"));
		boolean clothes = false;
		for (byte[] row : (byte[][]) game.get(G, "clothesInventory")) {
			clothes |= row[0] == 3;
		}
		assertTrue("clothes", clothes);
		assertTrue("auto-save", game.waitFor(G, "dialogMessage", "\u6e38\u620f\u5df2\u81ea\u52a8\u5b58\u6863\uff01", 5000));
		game.set("GameScreen", "levelIndex", 0);
		game.call(G, "loadRecord", 0);
		assertEquals("saved step", 2, game.getInt("GameScreen", "levelIndex"));
		closeDialog(game);
		game.tap(GameDriver.SOFT_RIGHT);
		assertTrue("details", game.waitFor(G, "dialogMessage", string(680), 2000));
		closeDialog(game);
		assertTrue(tapUntil(game, GameDriver.FIRE, 9, 5000));
		assertTrue(game.waitFor("EventPlayer", "eventName", "/evt_23_003.evt", 30000));
		assertEquals(23, stageId(game));
	}

	@Test
	public void dialogueTypesAndPages() {
		game = PlayTest.toMainMenu();
		PlayTest.newGame(game);
		int[] kinds = (int[]) game.get(G, "lineKinds");
		assertEquals("portraits", 0, kinds[0]);
		assertEquals(1, kinds[1]);
		String[] lines = (String[]) game.get(G, "lineTexts");
		StringBuilder longLine = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			longLine.append("\u5e08\u7236\u4fdd\u91cd\uff0c\u5f1f\u5b50\u53bb\u4e86\u3002");
		}
		lines[1] = longLine.toString();
		GameDriver.sleep(300);
		game.tap(GameDriver.FIRE);
		assertTrue(game.waitFor("TextRenderer", "frame", lines[0].length(), 1500));
		assertEquals("typing completes first", 0, game.getInt(G, "lineIndex"));
		game.tap(GameDriver.FIRE);
		assertTrue(game.waitFor(G, "lineIndex", 1, 3000));
		assertTrue("pages", game.waitUntil(() -> game.getInt("TextRenderer", "scanEnd") > 0, 6000));
		int pages = 0;
		while (game.getInt(G, "lineIndex") == 1 && pages < 20) {
			game.tap(GameDriver.FIRE);
			pages++;
		}
		assertTrue("pages " + pages, pages > 2 && pages < 20);
	}

	/**
	 * The second story step, on entering stage 23, ripples the screen in and out; a companion joins.
	 * Stage 33's zone shakes the screen for all its ticks before its dialogue opens.
	 */
	@Test
	public void stepsRippleBringACompanionAndShakeTheZone() throws Exception {
		game = PlayTest.toMainMenu();
		PlayTest.newGame(game);
		toFree(game);
		enterStep(game, 2, 23);
		assertTrue(game.waitFor("EventPlayer", "eventName", "/evt_23_003.evt", 30000));
		assertTrue("ripple in", game.waitFor("ScreenEffects", "fadeIn", true, 10000));
		assertTrue("ripple out", game.waitFor("ScreenEffects", "fadeIn", false, 10000));
		assertTrue(game.waitFor(G, "mode", 21, 10000));
		toFree(game);
		assertTrue("companion", ((boolean[]) game.get(G, "inTeam"))[0]);
		enterStep(game, 4, 33);
		assertTrue(game.waitUntil(() -> stageId(game) == 33 && mode(game) == 8, 30000));
		// into the zone, 5 tiles from the right wall
		Object hero = game.get("GameScreen", "player");
		hero.getClass().getField("x").setInt(hero, 416);
		assertTrue(game.waitFor("EventPlayer", "eventName", "/evt_33_002.evt", 10000));
		assertTrue("shake", game.waitUntil(() -> game.getInt("GameScreen", "shakeMagnitude") > 0, 5000));
		assertTrue(game.waitFor(G, "mode", 21, 10000));
		assertEquals("shake left at the dialogue", 0, game.getInt("GameScreen", "shakeTicks"));
	}

	/** Travels to a stage as the world map's confirm does, with the flow at the given step. */
	static void enterStep(GameDriver game, int step, int stage) {
		game.set("GameScreen", "levelIndex", step);
		play(game, op(12, stage, 0, 0));
	}

	@Test
	public void sceneChangeTravelsToALocationAndToTheCredits() {
		game = PlayTest.toMainMenu();
		PlayTest.newGame(game);
		toFree(game);
		play(game, op(12, 23, 0, 0));
		assertTrue(game.waitFor(G, "mode", 10, 5000));
		assertTrue(game.waitFor(G, "mode", 9, 10000));
		assertTrue(game.waitFor(G, "mode", 8, 30000));
		assertEquals(23, stageId(game));
		// the story's last step leaves through the credits
		enterStep(game, 34, 60);
		assertTrue(game.waitFor("EventPlayer", "eventName", "/evt_60_002.evt", 30000));
		assertTrue("credits", tapUntil(game, GameDriver.FIRE, 6, 30000));
	}

	@Test
	public void scriptReaderTriggersJumpsAndWaitsOnAMissingFile() throws Exception {
		game = PlayTest.toMainMenu();
		PlayTest.newGame(game);
		toFree(game);
		short[][] flow = (short[][]) game.get("ItemData", "storyFlow");
		assertEquals(1, game.getInt("GameScreen", "levelIndex"));
		assertFalse("other trigger", (Boolean) game.call("EventPlayer", "triggerEvent", 1));
		game.set("GameScreen", "levelIndex", 2);
		assertFalse("other stage", (Boolean) game.call("EventPlayer", "triggerEvent", 1));
		assertEquals(2, game.getInt("GameScreen", "levelIndex"));
		game.set("GameScreen", "levelIndex", 1);
		flow[1][1] = 77;
		assertFalse("missing file", (Boolean) game.call("EventPlayer", "triggerEvent", 2));
		assertEquals("step kept", 1, game.getInt("GameScreen", "levelIndex"));
		assertFalse(game.getBoolean("EventPlayer", "active"));
		flow[1][1] = -1;
		game.set("GameScreen", "levelIndex", 1);
		assertFalse("no event", (Boolean) game.call("EventPlayer", "triggerEvent", 2));
		assertEquals(2, game.getInt("GameScreen", "levelIndex"));
		flow[1][1] = 10;
		play(game, op(11, game.getInt("GameScreen", "stageIndex"), 9, 0));
		assertTrue("jump", game.waitFor("EventPlayer", "eventName", "/evt_13_009.evt", 3000));
		assertTrue(game.waitFor("GameScreen", "levelIndex", 3, 3000));
		assertTrue(game.waitFor(G, "mode", 74, 3000));
		PlayTest.leaveBanner(game);
		assertTrue(game.waitFor(G, "mode", 21, 3000));
		toFree(game);
		play(game, op(11, 0, 77, 0));
		GameDriver.sleep(1000);
		assertTrue("missing jump ends the script", game.waitFor("EventPlayer", "active", false, 5000));
		assertEquals(3, game.getInt("GameScreen", "levelIndex"));
		assertEquals(8, mode(game));
		// a chained script starts at its own frame 0: its one keyframe moves the hero (id 1)
		Object hero = game.get("GameScreen", "player");
		int x = CombatTest.playerX(game), y = hero.getClass().getField("y").getInt(hero);
		Path dir = Files.createTempDirectory("evt");
		Files.write(dir.resolve("evt_13_900.evt"), script(new short[] { (short) 0x8001 }, new byte[0], new byte[0], entry(0, op(1, x + 64, y, 0))));
		((MIDletClassLoader) game.loader()).addURL(dir.toUri().toURL());
		play(game, op(11, game.getInt("GameScreen", "stageIndex"), 900, 0));
		assertTrue(game.waitFor("EventPlayer", "eventName", "/evt_13_900.evt", 3000));
		assertTrue(game.waitFor("EventPlayer", "active", false, 3000));
		assertEquals("frame 0 of the chained script", x + 64, CombatTest.playerX(game));
	}

	/** The camera follows an actor at an offset; the actor keeps to its own keyframes. */
	@Test
	public void cameraFollowsAnActorOnItsKeyframes() throws Exception {
		game = PlayTest.toMainMenu();
		PlayTest.newGame(game);
		toFree(game);
		Object hero = game.get("GameScreen", "player");
		int x = CombatTest.playerX(game), y = hero.getClass().getField("y").getInt(hero);
		byte[] follow = entry(0, op(6, 40, 0, 2));
		ByteArrayOutputStream walk = new ByteArrayOutputStream();
		walk.write(entry(0, op(1, x, y, 0)));
		walk.write(entry(20, op(1, x + 64, y, 0)));
		// actor flags: bit 15 binds the object with id 1, the hero
		game.call("EventPlayer", "parseScript", script(new short[] { (short) 0x8001 }, follow, new byte[0], walk.toByteArray()));
		assertTrue(game.waitFor("EventPlayer", "active", false, 5000));
		assertEquals(x + 64, CombatTest.playerX(game));
	}
}
