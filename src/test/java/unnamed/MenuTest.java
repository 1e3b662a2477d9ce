/*
 * Walks the game's menus with real key taps and checks the GameScreen2 fields and GameData tables
 * each screen changes. The helpers build on each other: key taps until a condition holds, to waits
 * for a mode, cursor steps a wrapping cursor field, and says and close wait for a dialog to open
 * with some text or to shut. play and paidPlay bring a fresh run to free play, the second with
 * item 0 bought. character opens one entry of the character menu. Most tests walk in and then back
 * out with soft keys, checking each mode on the way.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.GameDriver.*;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The menus as a player walks them: main, system (99), character (102) and its screens. */
public class MenuTest {
	static final String G = "GameScreen2";
	/**
	 * Collects the text of every emulator message; the listener is registered once for the class
	 * and the buffer is never cleared, so mainMenuEntries finds the opened link in it whatever ran
	 * before.
	 */
	static final StringBuffer urls = new StringBuffer();
	static {
		Message.addListener((level, title, text, t) -> urls.append(text));
	}
	GameDriver game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	int i(String f) {
		return game.getInt(G, f);
	}

	int at(String array, int k) {
		return ((int[]) game.get(G, array))[k];
	}

	int[][] table(String name) {
		return (int[][]) game.get("GameData", name);
	}

	/** Taps the key (again while a dialog animation swallows it) until done holds. */
	void key(int key, BooleanSupplier done, String what) {
		// Up to five taps, each followed by up to 1.5 s of polling, so a condition gets about 9.2
		// s (5 × (340 + 1500) ms) before the test fails with the mode it ended in.
		for (int n = 0; n < 5; n++) {
			game.tap(key);
			long end = System.currentTimeMillis() + 1500;
			while (System.currentTimeMillis() < end) {
				if (done.getAsBoolean()) {
					sleep(250);
					return;
				}
				sleep(20);
			}
		}
		fail(what + ", mode " + i("mode"));
	}

	/**
	 * The condition is checked only after a tap, so even a mode already reached costs one tap of
	 * the key.
	 */
	void to(int key, int mode) {
		key(key, () -> i("mode") == mode, "mode " + mode);
	}

	/** Taps the key until the field reaches value (cursors wrap). */
	void cursor(int key, String field, int value) {
		// The field is checked before each tap, so nothing is pressed when the cursor already
		// holds the value; at most 12 taps with 400 ms of polling each.
		for (int n = 0; n < 12 && i(field) != value; n++) {
			game.tap(key);
			long end = System.currentTimeMillis() + 400;
			while (System.currentTimeMillis() < end && i(field) != value) {
				sleep(20);
			}
		}
		assertEquals(field, value, i(field));
		sleep(100);
	}

	/** The key opens a dialog whose text contains text. */
	void says(int key, String text) {
		// Both dialogOpen and the text must match, so a dialog still open with other text does not
		// satisfy it.
		key(key, () -> game.getBoolean(G, "dialogOpen") && ((String) game.get(G, "dialogMessage")).contains(text), text);
	}

	void close(int key) {
		key(key, () -> !game.getBoolean(G, "dialogOpen"), "dialog closed");
	}

	/** Free play; a key pressed in the frame the main menu is entered would be lost. */
	void play() {
		game = PlayTest.toMainMenu();
		sleep(300);
		CombatTest.toFreePlay(game);
	}

	/** Free play with the activation (item 0) bought, as the purchase record gives it. */
	void paidPlay() {
		play();
		// paid is set before item 0 is requested; the game loop takes the request and clears
		// billingPending, so waiting for false means it was handled, and isUnlocked(0) confirms
		// the result.
		game.set("billing.Billing", "paid", true);
		game.call("TaskDispatcher", "requestPurchase", 0);
		assertTrue(game.waitFor("TaskDispatcher", "billingPending", false, 5000));
		assertTrue((Boolean) game.call("GameInit", "isUnlocked", 0));
	}

	/** From play, opens entry k of the character menu. */
	void character(int k, int mode) {
		to(SOFT_RIGHT, 102);
		if (k > 0) {
			cursor(RIGHT, "cursor", k);
		}
		to(FIRE, mode);
	}

	@Test
	public void mainMenuEntries() {
		// Entries by cursor index: 2 opens a link, 3 the settings (mode 3), 4 the help pages (mode
		// 5), 5 mode 6, 6 a confirm event (mode 48, event 708), and 0 mode 19. The last part
		// confirms entry 6 and checks that the MIDlet is gone.
		game = PlayTest.toMainMenu();
		cursor(RIGHT, "mainMenuCursor", 2);
		key(FIRE, () -> urls.indexOf("http://127.0.0.1/") >= 0, "web link");
		cursor(RIGHT, "mainMenuCursor", 3);
		to(FIRE, 3);
		boolean sound = game.getBoolean(G, "soundOn");
		// Each toggle is checked as a change from the value read just before, so the test holds
		// whatever the stored settings were.
		key(LEFT, () -> game.getBoolean(G, "soundOn") != sound, "sound");
		boolean vibration = game.getBoolean(G, "vibrationOn");
		cursor(DOWN, "settingCursor", 1);
		key(RIGHT, () -> game.getBoolean(G, "vibrationOn") != vibration, "vibration");
		to(SOFT_RIGHT, 2);
		cursor(RIGHT, "mainMenuCursor", 4);
		to(FIRE, 5);
		cursor(RIGHT, "helpPage", 1);
		cursor(LEFT, "helpPage", 0);
		// LEFT on page 0 wraps to the last page, 18.
		cursor(LEFT, "helpPage", 18);
		to(SOFT_RIGHT, 2);
		cursor(RIGHT, "mainMenuCursor", 5);
		to(FIRE, 6);
		to(SOFT_RIGHT, 2);
		cursor(RIGHT, "mainMenuCursor", 6);
		to(FIRE, 48);
		assertEquals(708, i("eventId"));
		to(SOFT_RIGHT, 2);
		cursor(RIGHT, "mainMenuCursor", 0);
		to(FIRE, 19);
		to(SOFT_RIGHT, 2);
		cursor(LEFT, "mainMenuCursor", 6);
		to(FIRE, 48);
		game.press(FIRE); // the MIDlet ends before the release
		// Mode 11 ends the game loop, which destroys the MIDlet, so the bridge soon reports
		// another current MIDlet.
		assertTrue(game.waitFor(G, "mode", 11, 5000));
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == game.midlet() && System.currentTimeMillis() < end) {
			sleep(50);
		}
		assertNotSame(game.midlet(), MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void systemMenu() {
		// gameMenuCursor starts on entry 1, whose FIRE returns to play (8). Without the
		// activation, entry 0 shows text 697. Entry 3 opens mode 101 with the sound toggle, entry
		// 4 opens mode 100, and entry 2 opens confirm event 707, whose FIRE leads to the main menu
		// (2).
		play();
		to(SOFT_LEFT, 99);
		assertTrue(game.waitFor(G, "gameMenuCursor", 1, 3000));
		to(FIRE, 8);
		to(SOFT_LEFT, 99);
		cursor(UP, "gameMenuCursor", 0);
		says(FIRE, (String) game.call("TextRenderer", "getString", 697));
		close(FIRE);
		assertEquals(99, i("mode"));
		cursor(DOWN, "gameMenuCursor", 3);
		to(FIRE, 101);
		boolean sound = game.getBoolean(G, "soundOn");
		key(RIGHT, () -> game.getBoolean(G, "soundOn") != sound, "sound");
		to(SOFT_RIGHT, 99);
		cursor(DOWN, "gameMenuCursor", 4);
		to(FIRE, 100);
		to(SOFT_RIGHT, 99);
		to(SOFT_RIGHT, 8);
		to(SOFT_LEFT, 99);
		cursor(DOWN, "gameMenuCursor", 2);
		to(FIRE, 48);
		assertEquals(707, i("eventId"));
		to(SOFT_RIGHT, 99);
		cursor(DOWN, "gameMenuCursor", 2);
		to(FIRE, 48);
		to(FIRE, 2);
	}

	@Test
	public void characterMenuStatusAndLockedEntries() {
		play();
		// Entry 0 opens mode 103 without the activation; entries 1 to 4 each answer with text 697
		// and stay at 102.
		character(0, 103);
		to(SOFT_RIGHT, 102);
		String locked = (String) game.call("TextRenderer", "getString", 697);
		for (int k = 1; k <= 4; k++) {
			cursor(RIGHT, "cursor", k);
			says(FIRE, locked);
			close(FIRE);
			assertEquals(102, i("mode"));
		}
		to(SOFT_RIGHT, 8);
	}

	@Test
	public void equipmentWeaponClothesAndAccessories() {
		paidPlay();
		int[][] level = table("levelStats");
		// Starting from weapon level 0 with bonus 0 and essence 100, a full weapon shows bonus 50
		// and essence 50, so the fill took 50 essence. The upgrade then costs 100 silver (1000 to
		// 900) and attack becomes (level-0 column 2 + 12) × attackPercent / 100.
		game.set(G, "weaponLevel", 0);
		game.set(G, "bonus", 0);
		game.set(G, "essence", 100);
		game.set(G, "silver", 1000);
		character(1, 105);
		to(FIRE, 110);
		game.press(FIRE); // held, the essence pours in until the weapon is full
		assertTrue(game.waitFor(G, "mode", 113, 8000));
		game.release(FIRE);
		assertEquals(50, i("bonus"));
		assertEquals(50, i("essence"));
		key(FIRE, () -> i("weaponLevel") == 1, "upgrade");
		assertEquals(900, i("silver"));
		assertEquals((level[0][2] + 12) * i("attackPercent") / 100, i("attack"));
		to(FIRE, 110);
		game.set(G, "essence", 150);
		// With 299 silver the second upgrade is refused, and silver and weaponLevel keep their
		// values.
		game.set(G, "silver", 299); // the price is 300
		game.press(FIRE);
		assertTrue(game.waitFor(G, "mode", 113, 8000));
		game.release(FIRE);
		says(FIRE, "\u94f6\u4e24\u4e0d\u8db3");
		close(FIRE);
		assertEquals(299, i("silver"));
		assertEquals(1, i("weaponLevel"));
		to(SOFT_RIGHT, 110);
		to(SOFT_RIGHT, 105);

		game.set(G, "level", 2);
		game.call(G, "addStock", game.get(G, "clothesInventory"), 1, 1);
		game.call(G, "addStock", game.get(G, "clothesInventory"), 2, 1);
		game.call(G, "addStock", game.get(G, "accessoryInventory"), 1, 1);
		cursor(DOWN, "cursor", 1);
		to(FIRE, 108);
		to(FIRE, 109);
		cursor(DOWN, "cursor", 1);
		to(FIRE, 108);
		assertEquals(1, i("equippedClothes"));
		// Clothes 1 add 5 to the level-2 base before the defensePercent scaling.
		assertEquals((level[2][3] + 5) * i("defensePercent") / 100, i("defense"));
		to(FIRE, 109);
		cursor(DOWN, "cursor", 2);
		says(FIRE, "\u7b49\u7ea7\u4e0d\u8db3"); // clothes 2 need level 6
		close(FIRE);
		assertEquals(1, i("equippedClothes"));
		to(SOFT_RIGHT, 108);
		cursor(DOWN, "cursor", 1);
		to(FIRE, 109);
		cursor(DOWN, "cursor", 1);
		to(FIRE, 108);
		assertEquals(1, i("equippedAccessory"));
		// Accessory 1 adds 30 to max HP, on top of the level-2 base and column 3 of the
		// affectionLevels row chosen by affectionLevel[1].
		assertEquals(level[2][0] + 30 + table("affectionLevels")[at("affectionLevel", 1)][3], i("heroMaxHp"));
		to(SOFT_RIGHT, 105);
		to(SOFT_RIGHT, 102);
	}

	@Test
	public void itemsPotionsAndKeepsakes() {
		paidPlay();
		// Potion 0 is refused right after refreshStats(true). At HP 10 it heals 30% of max plus
		// 20, capped at max: with max 200 that is min(200, 10 + 60 + 20) = 90, leaving 4 in stock.
		game.call(G, "refreshStats", true);
		character(2, 106);
		to(FIRE, 111);
		says(FIRE, "\u6ee1\u7cbe"); // full HP: potion 0 refused
		close(FIRE);
		int max = i("heroMaxHp");
		game.set(G, "heroHp", 10);
		says(FIRE, "\u5df2\u4f7f\u7528");
		assertEquals(Math.min(max, 10 + max * 30 / 100 + 20), i("heroHp"));
		assertEquals(4, ((byte[][]) game.get(G, "medicines"))[0][1]);
		close(FIRE);
		cursor(DOWN, "cursor", 1);
		says(FIRE, "\u6ee1\u795e"); // full MP: potion 1 refused
		close(FIRE);
		to(SOFT_RIGHT, 106);
		cursor(DOWN, "optionMenuIndex", 1);
		to(FIRE, 112);
		to(SOFT_RIGHT, 106);
		to(SOFT_RIGHT, 102);
	}

	@Test
	public void skillTreeLevelPairAndPrerequisite() {
		paidPlay();
		// learnedSkills is the live array, so clearing entries 1 to 9 here and reading them later
		// both act on game state; entry 0 is untouched.
		int[] learned = (int[]) game.get(G, "learnedSkills");
		for (int k = 1; k < 10; k++) {
			learned[k] = 0;
		}
		game.set(G, "level", 0);
		character(4, 107);
		key(RIGHT, () -> i("cursor") == 1 && i("skillTreeScrollDir") == 0, "skill 1");
		// Skill 1 is refused at level 0 and learned at level 5. Learning opens the slot picker
		// (dialogKind 2), and picking slot 1 stores skill 1 in quickSlots[1].
		says(FIRE, "\u7b49\u7ea7\u4e0d\u591f"); // needs level 3
		close(FIRE);
		game.set(G, "level", 5);
		says(FIRE, "\u5df2\u5b66\u4e60");
		assertEquals(1, learned[1]);
		key(FIRE, () -> i("dialogKind") == 2, "slot picker");
		cursor(RIGHT, "skillSlotIndex", 1);
		key(FIRE, () -> at("quickSlots", 1) == 1, "slotted");
		close(SOFT_RIGHT);
		key(RIGHT, () -> i("cursor") == 2 && i("skillTreeScrollDir") == 0, "skill 2");
		says(FIRE, "\u4e8c\u9009\u4e00"); // one of a pair: confirm first
		key(FIRE, () -> learned[2] == 1, "learn 2");
		close(SOFT_RIGHT);
		key(DOWN, () -> i("cursor") == 3 && i("skillTreeScrollDir") == 0, "skill 3");
		says(FIRE, "\u4e0d\u80fd\u5b66\u4e60");
		close(FIRE);
		assertEquals(0, learned[3]);
		game.set(G, "level", 19);
		for (int k : new int[] {4, 5, 7}) {
			key(RIGHT, () -> i("cursor") == k && i("skillTreeScrollDir") == 0, "skill " + k);
		}
		says(FIRE, "\u8fd8\u6ca1\u6709\u5b66\u4e60"); // 7 needs 5
		close(FIRE);
		assertEquals(0, learned[7]);
		to(SOFT_RIGHT, 102);
	}

	@Test
	public void teamCompanionSkillAndAffection() {
		paidPlay();
		// the first companion joins at the second story step
		StoryTest.enterStep(game, 2, 23);
		assertTrue(game.waitFor("EventPlayer", "eventName", "/evt_23_003.evt", 30000));
		StoryTest.toFree(game);
		character(3, 104);
		// Team entry 1 is refused with a dialog; entry 0 leads through modes 125 and 126 to the
		// quick-key picker.
		cursor(DOWN, "cursor", 1);
		says(FIRE, "\u8fd8\u6ca1\u6709\u52a0\u5165");
		close(FIRE);
		cursor(UP, "cursor", 0);
		to(FIRE, 125);
		to(FIRE, 126);
		key(FIRE, () -> game.getBoolean(G, "dialogOpen") && i("dialogKind") == 0, "quick keys");
		cursor(RIGHT, "cursor", 1);
		// Choosing cursor 1 puts skill 10 in quickSlots[5] and leaves quickSlots[4] at -1.
		key(FIRE, () -> at("quickSlots", 5) == 10, "on key 3");
		assertEquals(-1, at("quickSlots", 4));
		close(FIRE);
		to(SOFT_RIGHT, 125);
		cursor(DOWN, "cursor", 1);
		to(FIRE, 114);
		to(SOFT_RIGHT, 125);
		to(SOFT_RIGHT, 104);
		to(SOFT_RIGHT, 102);
	}

	@Test
	public void shopBuysSellsAndGiftsRaiseAffection() {
		paidPlay();
		byte[][] clothes = (byte[][]) game.get(G, "clothesInventory");
		// With 150 silver, clothes 0 cost 100 (150 to 50) and raise clothes[0][1] to 2; clothes 1
		// are refused.
		game.set(G, "silver", 150);
		to(SOFT_LEFT, 99);
		cursor(UP, "gameMenuCursor", 0);
		to(FIRE, 129);
		to(FIRE, 120);
		key(FIRE, () -> i("shopPage") == 1, "buy clothes or ornaments");
		to(FIRE, 121);
		says(FIRE, "\u786e\u8ba4\u8d2d\u4e70");
		key(FIRE, () -> i("silver") == 50, "bought clothes 0 for 100");
		assertEquals(2, clothes[0][1]);
		close(FIRE);
		cursor(DOWN, "cursor", 1);
		says(FIRE, "\u94f6\u4e24\u4e0d\u8db3"); // clothes 1 cost 300
		close(FIRE);
		to(SOFT_RIGHT, 120);
		key(SOFT_RIGHT, () -> i("shopPage") == 0, "page 0");
		cursor(DOWN, "cursor", 1);
		key(FIRE, () -> i("shopPage") == 1, "sell");
		cursor(UP, "cursor", 0);
		// An extra clothes 1 gives the sell list a row besides the worn clothes 0; selling it pays
		// 150 (50 to 200) and sets clothes[1][0] to -1.
		game.call(G, "addStock", clothes, 1, 1);
		to(FIRE, 121);
		says(FIRE, "\u88c5\u5907\u5728\u8eab\u4e0a"); // clothes 0 are worn
		close(FIRE);
		cursor(DOWN, "cursor", 1);
		says(FIRE, "\u786e\u8ba4\u51fa\u552e");
		key(FIRE, () -> i("silver") == 200, "sold clothes 1 for 150");
		assertEquals(-1, clothes[1][0]);
		close(FIRE);
		to(SOFT_RIGHT, 120);
		key(SOFT_RIGHT, () -> i("shopPage") == 0, "page 0");
		to(SOFT_RIGHT, 129);

		game.set(G, "silver", 1000);
		((int[]) game.get(G, "affectionPoints"))[0] = 90;
		cursor(DOWN, "cursor", 1);
		to(FIRE, 120);
		key(FIRE, () -> i("shopPage") == 3, "buy items");
		cursor(DOWN, "cursor", 1);
		to(FIRE, 124);
		says(FIRE, "\u786e\u8ba4\u8d2d\u4e70");
		key(FIRE, () -> i("silver") == 800, "bought keepsake 0 for 200");
		assertEquals(1, at("affectionLevel", 0)); // 90 + 20 passes 100: one level up
		assertEquals(10, at("affectionPoints", 0));
		assertEquals(0, ((byte[][]) game.get(G, "jewelryInventory"))[0][0]);
		close(FIRE);
		byte[][] potions = (byte[][]) game.get(G, "medicines");
		int had = potions[0][1];
		to(SOFT_RIGHT, 120);
		to(FIRE, 123);
		says(FIRE, "\u786e\u8ba4\u8d2d\u4e70");
		key(FIRE, () -> i("silver") == 750, "bought potion 0 for 50");
		assertEquals(had + 1, potions[0][1]);
		close(FIRE);
		to(SOFT_RIGHT, 120);
		key(SOFT_RIGHT, () -> i("shopPage") == 2, "page 2");
		to(SOFT_RIGHT, 129);
		to(FIRE, 120);
		cursor(DOWN, "cursor", 1);
		key(FIRE, () -> i("shopPage") == 1, "sell");
		to(FIRE, 122);
		says(FIRE, "\u88c5\u5907\u5728\u8eab\u4e0a"); // the one ornament 0 is worn
		close(FIRE);
		to(SOFT_RIGHT, 120);
		key(SOFT_RIGHT, () -> i("shopPage") == 0, "page 0");
		to(SOFT_RIGHT, 129);
		to(SOFT_RIGHT, 99);
	}

	@Test
	public void affectionAndStatRules() {
		game = PlayTest.toMainMenu();
		int[][] aff = table("affectionLevels");
		int[] ids = (int[]) game.get(G, "affectionLevel");
		int[] points = (int[]) game.get(G, "affectionPoints");
		ids[3] = 0;
		// Each levelUp call subtracts the current row's threshold (column 1) and moves up one row.
		// The first call spends aff[0][1], and the second spends aff[1][1]. The third leaves level
		// 2 with 5 points, which the test expects to be below aff[2][1].
		points[3] = aff[0][1] + aff[1][1] + 5; // one level per call, the rest carried
		game.call(G, "levelUp", 3);
		assertEquals(1, ids[3]);
		assertEquals(aff[1][1] + 5, points[3]);
		game.call(G, "levelUp", 3);
		game.call(G, "levelUp", 3);
		assertEquals(2, ids[3]);
		assertEquals(5, points[3]);
		ids[3] = 4;
		points[3] = 30000; // the last row is not passed
		game.call(G, "levelUp", 3);
		assertEquals(4, ids[3]);

		int[][] level = table("levelStats");
		int[][] weapon = table("weaponStats");
		int[][] acc = table("accessoryData");
		// With both percentages at 100, refreshStats(false) sums table columns. Max HP takes
		// column 3 of the row ids[1] selects (2), max MP column 4 of the row ids[2] selects (1),
		// and critChance column 5 of the row ids[3] selects (4).
		game.set(G, "level", 7);
		game.set(G, "weaponLevel", 3);
		game.set(G, "equippedClothes", 4);
		game.set(G, "equippedAccessory", 7);
		ids[1] = 2;
		ids[2] = 1;
		game.set(G, "attackPercent", 100);
		game.set(G, "defensePercent", 100);
		game.call(G, "refreshStats", false);
		assertEquals(level[7][2] + weapon[3][1], i("attack"));
		assertEquals(level[7][3] + table("clothingData")[4][4], i("defense"));
		assertEquals(level[7][4] + weapon[3][2] + acc[7][3] + aff[4][5], i("critChance"));
		assertEquals(level[7][0] + acc[7][4] + aff[2][3], i("heroMaxHp"));
		assertEquals(level[7][1] + acc[7][5] + aff[1][4], i("heroMaxMp"));
	}
}
