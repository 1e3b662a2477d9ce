/*
 * Runs the whole game as one full-screen canvas. run() repaints about every 83 ms and charges any
 * queued purchase on that same thread between frames. paint() advances a state machine keyed by
 * the static mode, calling runState with phase 0 on entry, 2 on every frame and 3 on exit. All
 * state is static and shared, so screens hand work to one another through fields such as cursor,
 * listTop, dialogOpen, backState and the returnStates stack rather than through arguments. Hero
 * stats are derived from GameData tables by refreshStats, and saveRecord and loadRecord keep three
 * slots in the /jhs record store in one fixed field order.
 */
package unnamed;

import extra.web.link.WebLink;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every field and helper is static, so this single instance matters only as the Canvas that
 * receives paint and key events and as the Runnable whose loop paces frames. Helpers draw through
 * the graphics field, which paint sets at the start of each frame and sets back to null at the
 * end, so drawing helpers must only be called from inside a paint.
 */
public final class GameScreen2 extends Canvas implements Renderable, Callback, Runnable {
    /**
     * Used as a stack of modes to return to. The shop menu, the in-game menu and the reward menu
     * push the current mode before they leave, and the shop page, the gift menu and the opening
     * scroll pop one on back, so a push and its matching pop must stay paired.
     */
    static Menu returnStates;
    public static Random random;
    private static Graphics graphics;
    /**
     * Set by showNotify whenever the screen comes back in any mode but 0. While it is set, paint
     * draws only the pause screen and waits for mask 131072; on that key it restarts the mode's
     * music through enterState, so playback is resumed only by this path.
     */
    static boolean pauseOverlay = false;
    /**
     * When set, the next paint runs phase 0 of the current mode and clears the flag. The
     * constructor sets it, so the very first paint enters mode 0, and paint sets it again after
     * every swap so the new state is set up one frame before it is drawn.
     */
    private static boolean enterPending = false;
    /**
     * Set by requestState. The next paint then runs phase 3 on the old mode and swaps to
     * requestedState, so a state's exit code always runs with mode still equal to that state.
     */
    private static boolean stateChangePending = false;
    private static int screenWidth;
    private static int screenHeight;
    private static String pendingUrl;
    /**
     * Id of the current state, the key of the switch in runState. Setting it to 11 ends the loop
     * in run() and closes the MIDlet; otherwise it changes through the swap in paint or through
     * changeState.
     */
    public static int mode;
    /**
     * The mode that was active before the last swap, set both by paint and by changeState.
     * Settings, help and the notice screen return to it on back, and state 8's phase 0 reads it to
     * decide whether to start music or to try the automatic potions.
     */
    private static int backState;
    /**
     * Target of the latest requestState call. A second call before the next paint overwrites it,
     * so within one frame only the last request takes effect.
     */
    private static int requestedState;
    /**
     * Frames drawn in the current mode. paint zeroes it on every swap and after the enter pass,
     * and runState adds one after each phase 2, so timelines such as the boot logos, the loading
     * screen and the ripple count drawn frames from 0.
     */
    public static int tick;
    /**
     * Start of the current pass of the run loop; frame pacing and the play-time and countdown sums
     * are measured from it.
     */
    private static long frameStartTime;
    private static long frameElapsed;
    /**
     * Lowered by the real length of each frame, but only while mode 8 runs and the screen is
     * visible. Once it has reached zero or gone below, the next such frame pins it at 0.
     */
    private static int countdownMs;
    /**
     * Milliseconds spent in play (mode 8) while visible, summed frame by frame in run().
     */
    static int playTime;
    /**
     * True from hideNotify or onPause until the next showNotify. While it is set, run() neither
     * repaints nor sleeps, and play time stops accruing.
     */
    private static boolean hidden;
    /**
     * Vertical position of the first credits line. It starts at 262, just below the clip band, and
     * moves up 2 pixels per frame until the block has passed and restarts.
     */
    private static int creditsScrollOffset;
    private static int[] creditsLineIds;
    private static int creditsLineCount;
    /**
     * Sprite frames on cursorSprite for each soft-key label, indexed in step with buttonLabels.
     * drawSoftKeyLabels uses these frames instead of text in play, in modes from 99 up and in
     * state 48 while event 707 shows.
     */
    private static int[] softKeyFrames = { 68, 67, 69, 68, 69 };
    private static String[] buttonLabels = { "\u786e\u5b9a", "\u8fd4\u56de", "\u53d6\u6d88", "\u662f", "\u5426" };
    /**
     * Loaded once by loadBootSprite(1) on boot tick 9 from m11. It supplies the main-menu arrows,
     * the loading screen's dots and the loading animation whose action number is kept in
     * loadingAnim.
     */
    private static Sprite buttonSprite;
    private static Sprite titleBackdrop;
    private static Sprite titleLogo;
    /**
     * Loaded once by loadBootSprite(2) from m12, with its images bound from m13.
     */
    public static Sprite critBadgeSprite;
    /**
     * Loaded once by loadBootSprite(3) from m0. It draws the hero effect above the player
     * (drawEffect) and the combo badge (drawCombo), so both need boot tick 11 to have passed.
     */
    public static Sprite heroEffectSprite;
    /**
     * When set, play refreshes frameTime at the start of each frame. The revive on the game-over
     * screen sets it.
     */
    public static boolean dirty;
    /**
     * Chapter under the blinking cursor on the location map. State 24 sets it to mapPlayerIndex on
     * entry; it also chooses mapPlayerSprite's frame and the detail text 680 + mapCursor.
     */
    private static int mapCursor;
    private static int mapPlayerIndex;
    private static int mapTimer;
    private static Sprite bannerSprite;
    /**
     * Y of the top text row of the opening scroll; it starts at 240 and rises one pixel per frame
     * until it is held at 145.
     */
    private static int bannerY;
    private static int bannerTimer;
    /**
     * Zero-based level, also the row of GameData.levelStats, so it must stay in 0..49. Screens and
     * the HUD show level + 1, and level checks such as clothes and skills compare level + 1.
     */
    public static int level;
    /**
     * Saved with writeShort and read back with readShort, so only values in -32768..32767 return
     * unchanged from loadRecord; essence, experience, heroHp and heroMp are stored the same way.
     */
    public static int silver;
    public static int experience;
    /**
     * Written into each save. It is true when the save came from the location map's auto-save, so
     * a load resumes on the map (state 24) rather than entering the stage through state 9.
     */
    private static boolean savedOnMap;
    public static int heroHp;
    /**
     * Health value that the HUD shows in red behind the real bar. It falls by one per frame while
     * above heroHp and is set equal to heroHp whenever health is filled, reset or loaded.
     */
    public static int shownHeroHp;
    public static int heroMaxHp;
    public static int heroMp;
    static int heroMaxMp;
    /**
     * Currency poured into the weapon on the upgrade screen; bonus keeps the amount already poured
     * into the current tier.
     */
    public static int essence;
    /**
     * True from tryLevelUp until the player leaves the level-up stats screen with a soft key.
     */
    public static boolean levelUpPlaying;
    /**
     * Holds either the player's action saved by tryLevelUp before the level-up action plays, or a
     * scene id set by setPendingScreen; -1 means nothing is held.
     */
    static int pendingAction = -1;
    private static boolean tutorialActive;
    private static int tutorialStep;
    private static int tutorialIndex;
    /**
     * Per companion, the zero-based row of GameData.affectionLevels. calcMaxHp, calcMaxMp and
     * calcCrit read companions 1, 2 and 3 at columns 3, 4 and 5, so every entry must stay a valid
     * row, 0..4.
     */
    static int[] affectionLevel;
    /**
     * Item ids of the worn clothes and ornament, indexing GameData.clothingData and accessoryData;
     * -1 stands for nothing worn in the checks that allow it.
     */
    static int equippedClothes;
    static int equippedAccessory;
    /**
     * Weapon tier 0..7, indexing GameData.weaponStats and weaponNames. It is raised by the
     * confirmation state 113 or by a paid weapon item in GameInit.charge, and each raise also
     * switches sprite bank 0's variant.
     */
    static int weaponLevel;
    /**
     * Selection shared by every list and menu screen. paint sets it and listTop to 0 on each swap,
     * so each screen opens on its first row and no screen can rely on its old value after a state
     * change.
     */
    private static int cursor;
    /**
     * Potion stock as rows of {potion id, count}, sorted by id with empty rows (id -1) at the end,
     * the shape addStock and removeStock keep.
     */
    static byte[][] medicines;
    /**
     * Set when a saved game is being resumed; the map's enter key and the billing path clear it
     * before they load a stage.
     */
    static boolean loading;
    /**
     * Set when a save made on the map is loaded, so the map does not save again right after the
     * load.
     */
    private static boolean skipAutoSave;
    private static int loadingAnim;
    /**
     * Text id that state 48 shows, which also chooses its confirm action: 708 ends the game, 707
     * returns to the main menu and 794 starts a new game.
     */
    private static int eventId;
    /**
     * First visible row of the current list. moveCursor moves it so the selection stays in the
     * visible window, and the list screens read rows listTop .. listTop + visible - 1.
     */
    private static int listTop;
    /**
     * True while a popup from showDialog is open; screens then pass keys only to the popup.
     * requestState clears it, so a popup never survives a state change.
     */
    private static boolean dialogOpen;
    static Sprite cursorSprite;
    private static Sprite mapSprite;
    static Sprite mapPlayerSprite;
    /**
     * Frames left for each of the 14 skills. Above 0 a skill counts as running: findBuyableIndex
     * refuses it, its quick-slot icon greys, it appears in the HUD's buff row, and for skill 6 its
     * value is added to defence.
     */
    static int[] skillCooldowns;
    private static String tempText;
    public static boolean cutsceneActive = false;
    /**
     * Save slot 0..2 used by pauseAndSave and by the reload offered on game over.
     */
    private static int currentSlot;
    private static Player bgmPlayer;
    /**
     * Index of the playing sound entry, or -1 once stopPlayer has run or a player was closed.
     */
    private static int currentMusic;
    private static Image logo1Image;
    private static Image logo2Image;
    private static Sprite bootAnimSprite;
    private static Sprite introSprite;
    private static int titleIntroPhase;
    /**
     * Clock value refreshed at the start of each play frame while dirty is set.
     */
    public static long frameTime;
    private static int helpPage;
    private static int helpPageCount = 19;
    public static int savedPlayerX;
    public static int savedPlayerY;
    /**
     * 1 by default and 5 once paid item 1 is owned on a new game or bought during play; saved as a
     * single byte.
     */
    public static int difficulty = 1;
    public static boolean isPaused;
    /**
     * Charge of each of the five element slots. refreshStats sets the current element's entry to
     * elementGaugeMax, and the element panel only selects a slot whose charge is above 0.
     */
    public static int[] elementGauge = new int[5];
    /**
     * Per element, above 0 once the slot is unlocked; locked slots show frame 180 on the element
     * panel and cannot be picked.
     */
    public static byte[] slotUsed = new byte[5];
    /**
     * Chosen element slot 0..4, or -1 for none; it indexes elementGauge and
     * Renderable.attributeNames and picks HUD frame 181 + element.
     */
    static int currentElement = -1;
    static int elementGaugeMax = 0;
    public static int attack;
    public static int defense;
    public static int critChance = 3;
    /**
     * Essence poured into the current weapon tier. Reaching GameData.weaponStats[tier][5] opens
     * the upgrade confirmation, and an upgrade, whether bought with silver or through a paid item,
     * resets it to 0.
     */
    static int bonus;
    private static int bannerHeight;
    /**
     * Title frame on cursorSprite for each of the five entries of the character menu (state 102),
     * indexed by cursor.
     */
    private static int[] menuTitleFrames;
    private static int selectedCharacter;
    private static int essenceStep;
    /**
     * 0 for clothes and 1 for ornaments; set by the equipment screen when it opens the list and
     * read by state 109 to choose which stock to show.
     */
    private static int equipListKind;
    /**
     * Seven ints per skill for the ten skills of the tree: [0] the scroll position that centres
     * the skill, [1] its y offset, [2] the skill's own index, and [3] to [6] the neighbour reached
     * with masks 16400, 32832, 4100 and 8448, -1 for none.
     */
    private static int[] skillTreeLayout;
    private static int skillTreeScroll;
    private static int skillTreeScrollDir;
    /**
     * Index into shopPageOptions. Pages 0 and 2 choose buyMode by row and step to page 1 or 3;
     * page 1 opens the clothes or ornament trade and page 3 the potion or keepsake trade.
     */
    static int shopPage;
    /**
     * Set on shop page 0 or 2 from the row picked, true for row 0. The trade states show
     * GameData's shop lists when it is true and the player's own stock when false, and the sell
     * checks apply only when false.
     */
    private static boolean buyMode;
    static byte[][] clothesInventory;
    static byte[][] accessoryInventory;
    static byte[][] jewelryInventory;
    private static int gameMenuCursor;
    private static int loadingTipId;
    private static int settingCursor;
    /**
     * Text ids of the main menu entries. State 2 acts on the id under the cursor and steps over id
     * 710 while moving.
     */
    private static int[] mainMenuTextIds;
    private static int mainMenuCursor;
    private static int selectedStage;
    /**
     * Kind passed to showDialog. Each screen reads it to decide what confirm does in its popup,
     * and -1 is used throughout for notices that only close.
     */
    private static int dialogKind;
    private static String dialogMessage;
    private static int messageFrame;
    private static Sprite cardSprite;
    /**
     * Set to 2 by prepareTextLines; state 21 draws dialogue only in mode 2.
     */
    private static int dialogueMode;
    private static int lineIndex;
    private static int lineCount;
    /**
     * Parsed dialogue lines for state 21. Each kind picks a portrait frame and the label text 662
     * + kind, and the 30 entries cap how many lines one prepareTextLines call can take.
     */
    private static int[] lineKinds;
    private static String[] lineTexts;
    /**
     * Chosen on the boot sound prompt (state 23) and toggled in settings; playMusic returns at
     * once while it is false.
     */
    private static boolean soundOn;
    private static boolean vibrationOn;
    /**
     * Volume on a 0..10 scale. The boot prompt sets it to 2, which playMusic turns into
     * VolumeControl level 20.
     */
    private static int musicLevel;
    /**
     * Times each spending-reward gift pack has been claimed. Each claim raises that pack's
     * spending threshold by 4 yuan, and both counts are saved as single bytes.
     */
    static int giftClaimedA;
    static int giftClaimedB;
    public static boolean isOver;
    /**
     * Per companion, whether it has joined. The team list names only joined companions and refuses
     * the others, and saves store one boolean each.
     */
    static boolean[] inTeam;
    static int[] affectionPoints;
    /**
     * Bit set of scene effects drawn by paintOverlay in modes 8 and 21: 0x10 the two flyers, 2
     * drawWaves, 4 and 0x80 the two forms of drawSnow, and 8 drawSparkles. Zero draws nothing.
     */
    public static int stageEffects;
    /**
     * Play seconds of each of the three save slots. A value of 0 or less marks a slot as unused,
     * shows the new-game label and makes choosing the slot start a fresh game.
     */
    private static int[] slotPlaySeconds;
    /**
     * Clock value of the last play-time update; updatePlayTime adds the whole seconds that passed
     * since then.
     */
    private static long lastPlayTimeUpdate;
    /**
     * Per skill, above 0 once learned. Skill 0 is forced to learned on every reset and every load,
     * whatever the save held.
     */
    static int[] learnedSkills;
    /**
     * Skill ids on the HUD bar, -1 for an empty slot. Entries 0..3 are page 0, filled from the
     * skill tree; entries 4..7 are page 1, filled from a companion's skill page.
     */
    private static int[] quickSlots;
    /**
     * paintOverlay draws nothing unless this is true.
     */
    static boolean firstRun;
    /**
     * Per flyer: x, y, the step of +1 or -1 applied when it moves, and its frame width. loadFlyers
     * places them and paintOverlay moves and respawns them.
     */
    private static int[] flyerX;
    private static int[] flyerY;
    private static int[] flyerStep;
    private static int[] flyerWidth;
    private static Sprite flyerSprite;
    /**
     * Key mask for each element slot 0..4; the element panel selects slot i when elementKeys[i] is
     * pressed.
     */
    private static int[] elementKeys;
    /**
     * Sixty records of GameData.recordSize bytes each, saved and loaded as one block. A reset
     * fills every byte with -1.
     */
    static byte[] extraData;
    /**
     * Play seconds of the running session. saveRecord copies it into the slot's slotPlaySeconds
     * entry, and loadRecord restores it from there.
     */
    private static int playSeconds;
    /**
     * Memory streams of the sound entries read by loadSounds. playMusic rewinds one and hands it
     * to a Player, so an entry that failed to load stays null.
     */
    private static InputStream[] sndStreams;
    private static int vibrateMs;
    private static int scrollOffset;
    private static int[] gameMenuTextIds;
    /**
     * On the load-or-delete popup, true while the load choice is highlighted; a used slot always
     * opens with load highlighted.
     */
    private static boolean loadHighlighted;
    /**
     * Frames left of the hero effect, 30 when startEffect runs; drawEffect draws animation 2 +
     * heroEffectAnim above the player while it is above 0.
     */
    private static int heroEffectTimer;
    private static int heroEffectAnim;
    /**
     * Frames the combo counter stays on screen after the latest hit; each hit sets it back to 24.
     */
    private static int comboTimer;
    private static int comboCount;
    public static boolean comboActive;
    /**
     * Highest combo count reached in the session, updated by addCombo.
     */
    private static int bestCombo;
    private static int comboTotal;
    private static String messageText;
    static Sprite glyphSprite;
    private static int bobOffset;
    /**
     * cursorSprite action used for the skill bar: 2 shows page 0, 3 page 1, while 4 and 5 are the
     * switch animations that end on page 1 and page 0.
     */
    private static int skillBarAction;
    private static int skillPage;
    /**
     * Units charged and added per potion purchase; the buy popup sets it to 1 when it opens.
     */
    private static int buyQuantity;
    private static int[] rewardMenuTextIds;
    private static int[] giftItems;
    private static String[] optionMenuItems;
    private static int optionMenuIndex;
    /**
     * Page-0 quick slot 0..3 chosen in the skill tree's slot popup.
     */
    private static int skillSlotIndex;
    private static String[][] shopPageOptions;
    private static String[] shopMenuItems;
    /**
     * Percent applied to calcAttack in refreshStats, and defensePercent to calcDefense; 100 leaves
     * both as computed.
     */
    static int attackPercent = 100;
    static int defensePercent = 100;
    private static String[] optionLabels;
    /**
     * Key number named in the message after a companion skill is put in page-one slot 0..3.
     */
    private static int[] quickSlotKeys;
    private static String[] subMenuLabels;
    /**
     * Text of the current short message from showMessage; drawMessage(Graphics) shows it for 24
     * frames.
     */
    private static String hintText;
    private static boolean hasMessage;
    private static int messageTimer;
    private static String[] equipSlotLabels;
    /** Set by the world: a transition has ended (false while a type-6 blackout runs). */
    static boolean screenReady;
    /** While set, the world draws as a black screen. */
    static boolean busy;
    /** Forces the world's low-HP warning in play. */
    static boolean forceWarning;
    /** Cleared by the world at each level entry. */
    static boolean screenFlag;
    static boolean eventFlag;

	static {
		// Runs once when the class loads, before the constructor, so every table and array below
		// exists before the first paint.
		menuTitleFrames = new int[] { 190, 192, 193, 191, 194 };
		inTeam = new boolean[4];
		optionLabels = new String[] { "\u6280\u80fd", "\u8d44\u6599" };
		affectionLevel = new int[4];
		affectionPoints = new int[4];
		quickSlotKeys = new int[] { 1, 3, 7, 9 };
		subMenuLabels = new String[] { "\u6b66\u5668\u5347\u7ea7", "\u9632\u5177\u66f4\u6362" };
		essenceStep = 10;
		equipSlotLabels = new String[] { "\u8863\u670d", "\u9970\u54c1" };
		optionMenuItems = new String[] { "\u6062\u590d\u836f\u54c1", "\u597d\u53cb\u4fe1\u7269" };
		// Ten rows of seven, one per tree skill. Row 2, for example, is {-104, 52, 2, 1, 4, -1,
		// 3}: scroll -104 centres it, it sits at y offset 52, mask 16400 goes to skill 1, 32832 to
		// skill 4, 4100 goes nowhere and 8448 goes to skill 3.
		skillTreeLayout = new int[] { 0, 79, 0, -1, 1, -1, -1, -45, 79, 1, 0, 2, -1, -1, -104, 52, 2, 1, 4, -1, 3, -104,
				103, 3, 1, 4, 2, -1, -162, 79, 4, 2, 5, -1, -1, -220, 52, 5, 4, 7, -1, 6, -220, 103, 6, 4, 8, 5, -1,
				-262, 52, 7, 5, 9, -1, 8, -262, 103, 8, 6, 9, 7, -1, -320, 79, 9, 7, -1, -1, -1 };
		shopPageOptions = new String[][] { { "\u8d2d\u4e70\u88c5\u5907", "\u51fa\u552e\u88c5\u5907" },
				{ "\u8863\u670d", "\u9970\u54c1" }, { "\u8d2d\u4e70\u9053\u5177", "\u51fa\u552e\u9053\u5177" },
				{ "\u6062\u590d\u836f\u54c1", "\u597d\u53cb\u4fe1\u7269" } };
		shopMenuItems = new String[] { "\u88c5\u5907\u4ea4\u6613", "\u9053\u5177\u4ea4\u6613" };
		// Each stock table keeps two bytes per type, sized by the matching GameData count.
		clothesInventory = new byte[GameData.clothesCount][2];
		accessoryInventory = new byte[GameData.accessoryCount][2];
		medicines = new byte[GameData.potionCount][2];
		jewelryInventory = new byte[GameData.jewelryCount][2];
		// The seven main menu entries; id 710 sits at index 1 and is stepped over by the cursor.
		mainMenuTextIds = new int[] { 709, 710, 715, 716, 718, 719, 720 };
		// Entries of the reward menu, matched by id in drawRewardMenu rather than by position.
		rewardMenuTextIds = new int[] { 732, 733, 734, 735 };
		giftItems = new int[] { 736, 737 };
		// Entries of the in-game menu. Index 1, id 724, is the one state 99 highlights on entry.
		gameMenuTextIds = new int[] { 726, 724, 725, 716, 718 };
		slotPlaySeconds = new int[3];
		bobOffset = 40;
		bannerY = 0;
		skillBarAction = 2;
		// Sized 14: the ten tree skills 0..9 and the four companion skills 10..13, which are
		// stored in page-one quick slots as 10 + companion.
		learnedSkills = new int[14];
		skillCooldowns = new int[14];
		quickSlots = new int[8];
		lineKinds = new int[30];
		lineTexts = new String[30];
		firstRun = true;
		flyerX = new int[2];
		flyerY = new int[2];
		flyerStep = new int[2];
		flyerWidth = new int[2];
		elementKeys = new int[] { 4, 128, 16, 512, 64 };
		extraData = new byte[60 * GameData.recordSize];
		sndStreams = new InputStream[16];
		vibrateMs = 200;
	}

	/**
	 * Builds the return stack, seeds random from the clock and creates a GameScreen. GameInit gets
	 * the MIDlet and reads the purchase record here, so isOwned and the unlock checks already
	 * answer when the first menus run.
	 */
	GameScreen2(GameDoMidlet midlet) {
		returnStates = new Menu(10);
		hidden = false;
		random = new Random(System.currentTimeMillis());
		mode = 0;
		backState = -1;
		tick = 0;
		// Full-screen mode is set before the size is read, so screenWidth and screenHeight cover
		// the whole display.
		setFullScreenMode(true);
		enterPending = true;
		new GameScreen(0);
		screenWidth = getWidth();
		screenHeight = getHeight();
		pauseOverlay = false;

		GameInit.setMidlet(midlet);
		GameInit.load();
	}

	/**
	 * Stops the music when the canvas is hidden and sets hidden, which stops repaints in run() and
	 * the play-time and countdown sums.
	 */
	protected final void hideNotify() {
		if ((currentMusic >= 0) && (bgmPlayer != null)
				&& (bgmPlayer.getState() == Player.STARTED)) {
			stopPlayer();
			stopPlayer();
		}

		hidden = true;
	}

	protected final void showNotify() {
		hidden = false;
		// Modes 1, 9, 15, 18 and 62 keep their tick across a hide, so tick-driven steps such as
		// the boot timeline and stage loading go on where they stopped; every other mode restarts
		// its tick at 0.
		if ((mode != 1) && (mode != 9) && (mode != 15) && (mode != 18)
				&& (mode != 62)) {
			tick = 0;
		}

		// Mode 0 leaves pauseOverlay as the constructor set it (false); any other mode counts as
		// loaded once the screen is shown again.
		if (mode != 0) {
			pauseOverlay = true;
		}
		// Keys pressed or held while hidden are dropped, so they cannot act on the first frame
		// back.
		KeyState.clearAll();
	}

    /**
     * Each repaint reads the keys once, then either shows the pause screen or advances the state
     * machine by exactly one step. Exceptions are printed and swallowed so one bad frame does not
     * stop the loop, and graphics is cleared again at the end.
     */
    public final void paint(Graphics g) {
        try {
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            graphics = g;
            KeyState.update();
            ScreenEffects.setGraphics(graphics);
            if (pauseOverlay) {
                // paused: draw the overlay and wait for the soft key to resume
                TrigResourceUtil.fillRectColor(graphics, 0, 0, 0, 320, 240);
                TextRenderer.drawOutlinedText(graphics, "\u6682\u505c", 160, 120, 16739622, 6498304, Graphics.VCENTER | Graphics.HCENTER);
                if (KeyState.wasPressed(131072)) {
                    KeyState.clearAll();
                    pauseOverlay = false;
                    // State 2 starts its own music from its frame code, so only other modes need
                    // their music restarted here.
                    if (mode != 2) {
                        enterState(mode);
                    }
                    // Resuming in play or on the element panel with no event running opens the
                    // game menu at once through changeState. changeState skips phase 0, so state
                    // 99's setup (stopping music, highlighting entry 1) does not run on this path.
                    if ((mode == 8 || mode == 128) && !EventPlayer.isActive()) {
                        changeState(99);
                    }
                }
                drawSoftKeyLabels(-1, 1);
                return;
            }
            // A state change takes two paints: requestState sets stateChangePending, the next paint runs
            // runState(3) on the old mode and swaps mode, and the paint after runs runState(0) on
            // the new one. Only then does runState(2) run each frame.
            if (enterPending) {
                // Enter pass for the new mode. tick is zeroed after it, so the first drawn frame
                // of the state sees tick 0 even if phase 0 used tick.
                runState(0);
                enterPending = false;
                tick = 0;
            } else if (stateChangePending) {
                runState(3);
                // If the requested state already equals mode, nothing is swapped and no enter pass
                // follows. stateChangePending is still cleared.
                if (mode != requestedState) {
                    tick = 0;
                    KeyState.clearAll();
                    listTop = 0;
                    cursor = 0;
                    backState = mode;
                    mode = requestedState;
                    enterPending = true;
                    tick = 0;
                }
                stateChangePending = false;
            } else {
                // Per-frame pass of the current state. The tutorial banner below is drawn over
                // whatever the state drew, in the top 25-pixel band starting at y 40.
                runState(2);
                if (tutorialActive) {
                    TrigResourceUtil.fillRectRows(graphics, 2130706432, 0, 40, 320, 25);
                    // The tutorial text blinks: it shows on 5 of every 10 frames.
                    if (tick % 10 < 5) {
                        drawText(Renderable.tutorialTexts[tutorialIndex][tutorialStep], 0, 40, 320, 25);
                    }
                    // advance to the next step once its target state (and optional cursor) is reached
                    int target;
                    // Each step is a row in tutorialSteps: [1] is the mode the player must be in,
                    // and [2] is the cursor it waits for. A -1 in [2] advances on the mode alone,
                    // and -2 never advances. Finishing the last step of row tutorialIndex ends the
                    // tutorial.
                    if (((target = Renderable.tutorialSteps[tutorialIndex][tutorialStep][2]) != -2 && Renderable.tutorialSteps[tutorialIndex][tutorialStep][1] == mode
                            ? target == -1 ? true
                                    : (cursor == Renderable.tutorialSteps[tutorialIndex][tutorialStep][2] ? true
                                            : false)
                            : false) && ++tutorialStep == Renderable.tutorialSteps[tutorialIndex].length) {
                        tutorialActive = false;
                        cutsceneActive = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        graphics = null;
    }

    /**
     * Exit prompt (state 63). Confirm calls platformRequest with a null URL; an exception from
     * that call is caught and the prompt just stays. Back returns to the main menu and clears
     * pendingUrl.
     */
    private static void showExitPrompt() {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        drawSoftKeyLabels(0, 1);
        if (KeyState.wasPressed(327712)) {
            try {
                GameDoMidlet.instance.platformRequest(null);
            } catch (Exception e) {
                return;
            }
        } else if (KeyState.wasPressed(131072)) {
            requestState(2);
            pendingUrl = null;
        }
    }

    /**
     * Starts the music a mode needs: sound entry 0 for the menu-like modes 2, 3, 5, 6, 18 and 19,
     * and the stage's own track for play (8) and scripted dialogue (21). playMusic leaves a
     * running track alone, so calling this while music plays changes nothing.
     */
    private static void enterState(int state) {
        switch (state) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 18:
            case 19: {
                playMusic(0, 0, -1);
                break;
            }
            case 8:
            case 21: {
                enterMapState();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Plays, looping without end, the track Renderable.mapMusic lists for the current stage.
     */
    private static void enterMapState() {
        playMusic(0, Renderable.mapMusic[GameScreen.stageIndex], -1);
    }

    /**
     * Swaps mode at once, without the phase 3 and phase 0 passes, the key clearing or the cursor
     * and listTop reset that paint performs for requestState. Callers that need setup do it
     * themselves, as the revive path calls enterMapState before switching to play.
     */
    static void changeState(int state) {
        if (mode == state) {
            return;
        }
        // cutsceneActive survives a switch only while GameScreen.cameraMode is 4. States 21, 15, 12
        // and 99 or above always turn it on.
        if (GameScreen.cameraMode != 4) {
            cutsceneActive = false;
        }
        if (state == 21 || state == 15 || state == 12 || state >= 99) {
            cutsceneActive = true;
        }
        backState = mode;
        mode = state;
        tick = 0;
    }

    /**
     * This is deferred: only the target and stateChangePending are recorded here, and paint performs the swap.
     * The cutscene rule differs from changeState: 15, 12 and anything from 80 up.
     */
    public static void requestState(int state) {
        if (mode == state) {
            return;
        }
        requestedState = state;
        dialogOpen = false;
        stateChangePending = true;
        if (GameScreen.cameraMode != 4) {
            cutsceneActive = false;
        }
        if (state == 15 || state == 12 || state >= 80) {
            cutsceneActive = true;
        }
        TextRenderer.resetScroll();
        TextRenderer.resetScrollOffset();
    }

    /**
     * Game loop on its own thread. Each pass asks for one repaint and then spins with yield until
     * 83 ms have passed since the pass began, about 12 frames a second. A purchase queued in
     * TaskDispatcher is charged here between frames, so billing and its stage reloads never run
     * inside paint.
     */
    public final void run() {
        while (mode != 11) {
            frameStartTime = System.currentTimeMillis();
            if (!hidden) {
                this.repaint();
                try {
                    Thread.sleep(10L);
                } catch (Exception ex) {
                }
            }
            // The spin ends once 83 ms have passed since frameStartTime; for example, a pass whose
            // repaint and sleep take 30 ms yields for about 53 ms more.
            while ((frameElapsed = System.currentTimeMillis() - frameStartTime) > 0L && frameElapsed < 83L) {
                Thread.yield();
            }
            if (!hidden && mode == 8 && System.currentTimeMillis() > frameStartTime) {
                // Adds the time since this pass began, roughly one frame, to playTime and takes
                // the same amount off countdownMs.
                playTime = (int) (playTime + (System.currentTimeMillis() - frameStartTime));
                if (countdownMs > 0) {
                    countdownMs = (int) (countdownMs - (System.currentTimeMillis() - frameStartTime));
                } else {
                    countdownMs = 0;
                }
            }
            // handle a pending billing request
            if (TaskDispatcher.billingPending) {
                int result;
                // charge returns 0 when the item was paid, or at once for item 0 when it is
                // already owned, and -1 when the billing send fails.
                if ((result = GameInit.charge(GameDoMidlet.instance, GameDoMidlet.display, TaskDispatcher.billingItem)) < 0) {
                    System.out.println("\u6536\u8d39\u5931\u8d25\uff01");
                    // A failed activation during event /evt_65_005.evt moves progress to the
                    // storyFlow row whose event is /evt_33_002.evt and reloads that stage through
                    // state 9. If no row matches, levelIndex and stageIndex stay as they were and
                    // the current stage is reloaded.
                    if (TaskDispatcher.billingItem == 0) {
                        pauseOverlay = false;
                        if (EventPlayer.eventName.equals("/evt_65_005.evt")) {
                            stopPlayer();
                            stopPlayer();
                            for (int i = 0; i < ItemData.storyFlow.length; ++i) {
                                if (EventPlayer.eventPath(findIndex(ItemData.storyFlow[i][0]), ItemData.storyFlow[i][1]).equals("/evt_33_002.evt")) {
                                    GameScreen.levelIndex = i;
                                    GameScreen.setStageIndex(findIndex(ItemData.storyFlow[GameScreen.levelIndex][0]));
                                    break;
                                }
                            }
                            GameScreen.releaseLevel();
                            loading = false;
                            requestState(9);
                        }
                    }
                } else {
                    System.out.println("\u6536\u8d39\u6210\u529f\uff01");
                    // A successful activation during the same event reloads the stage of the
                    // current storyFlow row, so play continues from where the event stood.
                    if (TaskDispatcher.billingItem == 0 && EventPlayer.eventName.equals("/evt_65_005.evt")) {
                        GameScreen.setStageIndex(findIndex(ItemData.storyFlow[GameScreen.levelIndex][0]));
                        GameScreen.releaseLevel();
                        loading = false;
                        requestState(9);
                    }
                }
                // Cleared after handling, so each request is charged once whatever the result.
                TaskDispatcher.billingPending = false;
            }
        }
        // Reached only after mode has become 11.
        GameDoMidlet.instance.destroyApp(true);
    }

    /**
     * Same music stop as hideNotify for callers outside the canvas; hidden stops repaints until
     * showNotify clears it.
     */
    public static void onPause() {
        hidden = true;
        if (currentMusic >= 0 && bgmPlayer != null && bgmPlayer.getState() == Player.STARTED) {
            stopPlayer();
            stopPlayer();
        }
        hidden = true;
    }

    /**
     * Credits (state 6). Lines scroll upward inside the band from y 52 to 262 over the title
     * backdrop, each lineHeight below the one before; the whole block restarts at 262 once the
     * last line has gone above 52, and back returns to the main menu.
     */
    private static void drawCredits() {
        graphics.setClip(0, 0, 320, 240);
        clearBackground();
        drawTitleBackdrop(false);
        TrigResourceUtil.fillRectRows(graphics, 2130706432, 0, 0, 320, 240);
        graphics.setClip(0, 52, 320, 210);
        TextRenderer.setColorWithFont(graphics, 16777215);
        for (int i = 0; i < creditsLineCount; ++i) {
            int y;
            if ((y = creditsScrollOffset + TextRenderer.lineHeight * i) > 52 - TextRenderer.lineHeight || y < 262) {
                // Id 746 is drawn from tempText, which state 6's phase 0 built with the MIDlet
                // version appended.
                if (creditsLineIds[i] == 746) {
                    TextRenderer.drawOutlinedText(graphics, tempText, 160, y, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                } else {
                    TextRenderer.drawOutlinedText(graphics, TextRenderer.getString(creditsLineIds[i]), 160, y, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        graphics.setClip(0, 0, 320, 240);
        // With 19 lines and a line height of 16, for example, the block restarts once the offset
        // drops below 52 - 304 = -252.
        if ((creditsScrollOffset -= 2) < 52 - creditsLineCount * TextRenderer.lineHeight) {
            creditsScrollOffset = 262;
        }
        drawSoftKeyLabels(-1, 1);
        // Holding mask 4100 adds 1 against the automatic 2, slowing the scroll to 1 pixel per
        // frame; holding mask 8448 speeds it to 6.
        if (KeyState.isHeld(4100)) {
            ++creditsScrollOffset;
        } else if (KeyState.isHeld(8448)) {
            creditsScrollOffset -= 4;
        }
        if (KeyState.wasPressed(131072)) {
            requestState(2);
        }
    }

    /**
     * The soft-key pair 0 and 1 used by most menus.
     */
    static void refreshSoftKeys() {
        drawSoftKeyLabels(0, 1);
    }

    /**
     * Both arguments index buttonLabels and softKeyFrames, so each must be -1 (hidden) or in 0..4.
     * Modes below 99, other than 8 and mode 48 during event 707, draw text labels. All other modes
     * draw sprite frames.
     */
    static void drawSoftKeyLabels(int leftKey, int rightKey) {
        if (!KeyState.enabled) {
            return;
        }
        graphics.setClip(0, 0, 320, 240);
        if (mode < 99 && mode != 8 && (mode != 48 || eventId != 707)) {
            if (leftKey != -1) {
                TextRenderer.drawOutlinedText(graphics, buttonLabels[leftKey], 0, screenHeight, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (rightKey != -1) {
                TextRenderer.drawOutlinedText(graphics, buttonLabels[rightKey], screenWidth, screenHeight, 16777215, 0, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else {
            // From mode 103 on, and only while not paused, a bar shows silver, the same value the
            // revive cost is taken from.
            if (mode >= 103 && !pauseOverlay) {
                TrigResourceUtil.fillRectRows(graphics, 2130706432, 0, 210, 320, 30);
                cursorSprite.drawFrame(graphics, 158, 130, 220, 0, 0, 0);
                TextRenderer.drawNumber(graphics, silver, 160, 222, Graphics.TOP, 1, -1);
            }
            if (leftKey != -1) {
                cursorSprite.drawFrame(graphics, softKeyFrames[leftKey], 0, 240, 0, 0, 0);
            }
            if (rightKey != -1) {
                cursorSprite.drawFrame(graphics, softKeyFrames[rightKey], 320, 240, 0, 0, 0);
            }
        }
    }

    /**
     * Draws the frozen game scene and a TrigResourceUtil shadow over the whole screen, the
     * backdrop for every in-game menu.
     */
    private static void drawWorldView() {
        GameScreen.render(graphics);
        TrigResourceUtil.drawShadow(graphics, 0, 0, 320, 240);
    }

    /**
     * Loads the title backdrop (m2) and the title logo (m3 with images bound from m4) only when
     * missing. Stage loading clears both fields, so they are loaded again the next time the title
     * or main menu shows.
     */
    private static void loadTitleSprites() {
        try {
            if (titleBackdrop == null) {
                (titleBackdrop = loadSprite(0, 2)).loadImages(0, 0, -1, -1);
                titleBackdrop.prepare();
            }
            if (titleLogo == null) {
                titleLogo = loadSprite(0, 3);
                Sprite backPanel = loadSprite(0, 4);
                titleLogo.bindImages(0, 0, -1, backPanel);
                titleLogo.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Modes 1 to 3 each load their panel once, and 1 also sets loadingAnim. Mode 5 only runs the
     * collector, while 0, 4 and any other value do nothing. Load errors are swallowed.
     */
    private static void loadBootSprite(int param) {
        try {
            if (param == 0) {
                return;
            }
            if (param == 1) {
                if (buttonSprite != null) {
                    return;
                }
                (buttonSprite = loadSprite(0, 11)).loadImages(0, 0, -1, -1);
                buttonSprite.prepare();
                loadingAnim = 1;
            } else if (param == 2) {
                if (critBadgeSprite != null) {
                    return;
                }
                critBadgeSprite = loadSprite(0, 12);
                Sprite backPanel = loadSprite(0, 13);
                critBadgeSprite.bindImages(0, 0, -1, backPanel);
                critBadgeSprite.prepare();
            } else {
                if (param != 3) {
                    if (param != 4 && param == 5) {
                        System.gc();
                    }
                    return;
                }
                if (heroEffectSprite != null) {
                    return;
                }
                (heroEffectSprite = loadSprite(0, 0)).loadImages(0, 0, -1, -1);
                heroEffectSprite.prepare();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws animation 1, the looping one, of the backdrop and, when asked, of the logo over it.
     */
    private static void drawTitleBackdrop(boolean withBag) {
        titleBackdrop.drawAnim(graphics, 1, 0, 0, 0, 0, 0, true);
        if (withBag) {
            titleLogo.drawAnim(graphics, 1, 0, 0, 0, 0, 0, true);
        }
    }

    /**
     * Game over (state 12) over the frozen scene. With item 0 owned the player may revive in place
     * for 7000 silver or reload the current slot; without it, any key after a short wait returns
     * to the main menu. While a popup is open, handleDialog takes the keys and this screen draws
     * nothing more.
     */
    private static void drawGameOver() {
        drawWorldView();
        if (handleDialog()) {
            return;
        }
        TextRenderer.drawOutlinedText(graphics, "\u5931\u8d25", 160, 120, 16254976, 0, Graphics.TOP | Graphics.HCENTER);
        if (GameInit.isChargeAvailable(0)) {
            TextRenderer.drawOutlinedText(graphics, "\u662f\u5426\u539f\u5730\u590d\u6d3b\uff1f", 160, 148, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
            // Below level index 46 the revive also grants three levels and 500 essence, so 45
            // becomes 48 and the level never passes the table's last row 49.
            if (level < 46) {
                TextRenderer.drawWrappedText(graphics, "\u82b1\u8d397000\u94f6\u4e24\u5373\u53ef\u539f\u5730\u6ee1\u8840\u6ee1\u84dd\u590d\u6d3b\uff0c\u8fde\u53473\u7ea7\uff0c\u5e76\u8d60\u9001500\u7cbe\u8574\u3002", 160, 170, Graphics.TOP | Graphics.HCENTER,
                        280);
            } else {
                TextRenderer.drawWrappedText(graphics, "\u82b1\u8d397000\u94f6\u4e24\u5373\u53ef\u539f\u5730\u6ee1\u8840\u6ee1\u84dd\u590d\u6d3b!", 160, 170, Graphics.TOP | Graphics.HCENTER, 280);
            }
            drawSoftKeyLabels(3, 4);
            if (KeyState.wasPressed(327712)) {
                // revive in place for 7000
                if (silver >= 7000) {
                    silver -= 7000;
                    if (level < 46) {
                        essence += 500;
                        level += 3;
                        // refreshStats(true) raises the stats for the new level. The lines below
                        // fill health and power in either case, so a revive at level 46 or above
                        // still restores both.
                        refreshStats(true);
                    }
                    heroMaxHp = calcMaxHp();
                    heroMaxMp = calcMaxMp();
                    shownHeroHp = heroHp = heroMaxHp;
                    heroMp = heroMaxMp;
                    dirty = true;
                    enterMapState();
                    // changeState switches to play this frame without state 8's phase 0, which is
                    // why the stage music was started just above; the player is then stood up
                    // again in place.
                    changeState(8);
                    cutsceneActive = false;
                    GameScreen.player.setAction(Actor.STAND);
                    GameScreen.player.setAlive(true);
                } else {
                    // In mode 12 handleDialog recognises this message and asks for paid item 2,
                    // which adds 10000 silver, on confirm.
                    showDialog("\u91d1\u94b1\u4e0d\u8db3\uff01\u8d2d\u4e70\u91d1\u94b1\u5417\uff1f", 0);
                }
            } else if (KeyState.wasPressed(131072)) {
                // Reloads the current slot and resumes on the map or in the stage, whichever the
                // save recorded; loading is set and the level released before the switch.
                loadRecord(currentSlot);
                if (savedOnMap) {
                    requestState(24);
                } else {
                    requestState(9);
                }
                loading = true;
                GameScreen.releaseLevel();
            }
        } else {
            if (GameInit.isChargeAvailable(0)) {
                TextRenderer.drawOutlinedText(graphics, "\u4ece\u6700\u8fd1\u7684\u5b58\u50a8\u70b9\u5f00\u59cb\uff1f", 160, 148, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
            } else {
                TextRenderer.drawOutlinedText(graphics, "\u5c06\u8fd4\u56de\u5230\u4e3b\u83dc\u5355\uff0c\u8bf7\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\uff01", 160, 148, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
            }
            drawSoftKeyLabels(0, 1);
            // Keys are ignored for the first 11 frames (tick 0 to 10), so a press carried over
            // from play does not skip the screen.
            if (tick > 10) {
                if (KeyState.wasPressed(327712)) {
                    if (GameInit.isChargeAvailable(0)) {
                        loadRecord(currentSlot);
                        if (savedOnMap) {
                            requestState(24);
                        } else {
                            requestState(9);
                        }
                        loading = true;
                        GameScreen.releaseLevel();
                    } else {
                        GameScreen.releaseLevel();
                        requestState(2);
                    }
                } else if (KeyState.wasPressed(131072)) {
                    GameScreen.releaseLevel();
                    requestState(2);
                }
            }
        }
    }

    /**
     * Location map (state 24): the map, a mark for each passed chapter, the player's chapter, the
     * cursor and a legend. Confirm enters the stage of the current story row, back shows the
     * chapter's detail text, and the map auto-saves on its twelfth frame.
     */
    private static void drawLocationMap() {
        clearBackground();
        ++mapTimer;
        // mapTimer rises every frame. The auto-save fires only on the frame it equals 12. A set
        // skipAutoSave jumps the timer to 12 without saving, so the next frame passes 12 and no
        // save happens.
        if (skipAutoSave) {
            skipAutoSave = false;
            mapTimer = 12;
        } else if (mapTimer == 12) {
            savedOnMap = true;
            pauseAndSave();
            showDialog("\u6e38\u620f\u5df2\u81ea\u52a8\u5b58\u6863\uff01", 0);
            return;
        }
        mapSprite.drawFrame(graphics, 0, 160, 90, 0, 0, 0);
        if (mapPlayerSprite != null) {
            mapPlayerSprite.drawFrame(graphics, mapCursor, 80, 60, 0, 0, 0);
        }
        // DataTables.values holds x,y pairs around the centre (160, 120), raised by 30. Stage 3,
        // for example, uses values[6] and values[7]. A stage is marked once progress reaches
        // its threshold.
        for (int i = 0; i < ItemData.levelIndices.length; i++) {
            // Chapter i counts as passed once levelIndex has reached its start in
            // ItemData.levelIndices.
            if (GameScreen.levelIndex >= ItemData.levelIndices[i]) {
                mapSprite.drawFrame(graphics, 6, 160 + DataTables.values[i << 1], 120 + DataTables.values[(i << 1) + 1] - 30, 0, 0, 0);
            }
        }
        mapSprite.drawFrame(graphics, 1, 160 + DataTables.values[mapPlayerIndex << 1], 120 + DataTables.values[(mapPlayerIndex << 1) + 1] - 30, 0, 0, 0);
        mapSprite.drawAnim(graphics, 0, 160 + DataTables.values[mapCursor << 1], 120 + DataTables.values[(mapCursor << 1) + 1] - 30, 0, 0, 0, true);
        cursorSprite.drawFrame(graphics, 212, 0, 170, 0, 0, 0);
        graphics.setColor(0);
        TextRenderer.drawOutlinedText(graphics, "\u5f53\u524d\u4f4d\u7f6e", 160, 175, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
        mapSprite.drawAnim(graphics, 0, 110, 205, 0, 0, 0, true);
        TextRenderer.drawOutlinedText(graphics, "\u76ee\u6807\u5730\u70b9", 130, 205, 16777215, 0, Graphics.TOP | Graphics.RIGHT);
        mapSprite.drawFrame(graphics, 1, 60, 215, 0, 0, 0);
        TextRenderer.drawOutlinedText(graphics, "\u5df2\u901a\u8fc7", 190, 205, 16777215, 0, Graphics.TOP | Graphics.LEFT);
        mapSprite.drawFrame(graphics, 6, 180, 215, 0, 0, 0);
        if (handleDialog()) {
            return;
        }
        TextRenderer.drawOutlinedText(graphics, "\u8fdb\u5165", 0, screenHeight, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT);
        TextRenderer.drawOutlinedText(graphics, "\u8be6\u60c5", screenWidth, screenHeight, 16777215, 0, Graphics.BOTTOM | Graphics.RIGHT);
        if (KeyState.wasPressed(327712)) {
            // findIndex returns -1 when the stage's map id is not in Renderable.stageMapIds, and
            // that -1 goes straight to GameScreen.setStageIndex.
            GameScreen.setStageIndex(findIndex(ItemData.storyFlow[GameScreen.levelIndex][0]));
            requestState(9);
            loading = false;
        } else if (KeyState.wasPressed(131072)) {
            showDialog(TextRenderer.getString(680 + mapCursor), 0);
        }
    }

    /**
     * Opening scroll (state 74). A banner fades in over black, then three text rows 25 pixels
     * apart rise one pixel per frame from frame 25 until the top row reaches y 145; there a soft
     * key appears and back returns to the mode on top of returnStates.
     */
    private static void drawOpeningScroll() {
        TrigResourceUtil.fillRectColor(graphics, 0, 0, 0, 320, 240);
        bannerSprite.drawAnim(graphics, 0, 160, 0, 0, 0, 0, true);
        // The fade advances every third frame through TrigResourceUtil.ALPHA_FADE_OUT and stops
        // drawing once the table is used up.
        if (bannerTimer / 3 < TrigResourceUtil.ALPHA_FADE_OUT.length) {
            TrigResourceUtil.fillRectRows(graphics, TrigResourceUtil.ALPHA_FADE_OUT[bannerTimer / 3], 0, 0, 320, 240);
        }
        graphics.setClip(0, 120, 320, 120);
        bannerSprite.drawAnim(graphics, 1, 160, bannerY, 0, 0, 0, true);
        bannerSprite.drawAnim(graphics, 2, 160, bannerY + 25, 0, 0, 0, true);
        bannerSprite.drawAnim(graphics, 3, 160, bannerY + 50, 0, 0, 0, true);
        if (++bannerTimer > 24) {
            --bannerY;
        }
        // Snow starts over the upper 140 pixels once the fade reaches its last entry.
        if (bannerTimer / 3 >= TrigResourceUtil.ALPHA_FADE_OUT.length - 1) {
            graphics.setClip(0, 0, 320, 140);
            ScreenEffects.drawSnow(graphics, false);
            graphics.setClip(0, 0, 320, 240);
        }
        // Starting at 240, the rows reach 144 at bannerTimer 120 after 96 steps; from then on
        // bannerY is held at 145 each frame.
        if (bannerY < 145) {
            cursorSprite.drawFrame(graphics, 67, 320, 240, 0, 0, 0);
            bannerY = 145;
            if (KeyState.wasPressed(131072)) {
                requestState(returnStates.pop());
            }
        }
    }

    /**
     * This reads GameData.levelStats[level - 1], so it needs level of at least 1. It shows the gain in
     * columns 0 to 4 of the level that was just reached.
     */
    private static void drawLevelUpStats() {
        drawWorldView();
        cursorSprite.drawAnim(graphics, 27, 72, 25, 0, 0, 0, true);
        // Each row is the difference between the new level's stat and the previous level's:
        // reaching index 1 shows +31 health (231 - 200) and +4 attack (24 - 20).
        TextRenderer.drawGlyphString(graphics, new StringBuffer().append("+").append(GameData.levelStats[level][0] - GameData.levelStats[level - 1][0]).toString(),
                212, 73, Graphics.BOTTOM | Graphics.RIGHT, 2, -1);
        TextRenderer.drawGlyphString(graphics, new StringBuffer().append("+").append(GameData.levelStats[level][1] - GameData.levelStats[level - 1][1]).toString(),
                212, 95, Graphics.BOTTOM | Graphics.RIGHT, 2, -1);
        TextRenderer.drawGlyphString(graphics, new StringBuffer().append("+").append(GameData.levelStats[level][2] - GameData.levelStats[level - 1][2]).toString(),
                212, 117, Graphics.BOTTOM | Graphics.RIGHT, 2, -1);
        TextRenderer.drawGlyphString(graphics, new StringBuffer().append("+").append(GameData.levelStats[level][3] - GameData.levelStats[level - 1][3]).toString(),
                212, 139, Graphics.BOTTOM | Graphics.RIGHT, 2, -1);
        TextRenderer.drawGlyphString(graphics, new StringBuffer().append("+").append(GameData.levelStats[level][4] - GameData.levelStats[level - 1][4]).toString(),
                212, 161, Graphics.BOTTOM | Graphics.RIGHT, 2, -1);
        drawSoftKeyLabels(0, 1);
        // Mask 458784 covers both soft keys, so either one closes the screen and returns to play.
        if (KeyState.wasPressed(458784)) {
            levelUpPlaying = false;
            cutsceneActive = false;
            requestState(8);
        }
    }

    /**
     * Position of a stage map id in Renderable.stageMapIds, or -1 when absent; if an id repeats,
     * the first match wins.
     */
    static int findIndex(int id) {
        int index = -1;
        for (int i = 0; i < Renderable.stageMapIds.length; i++) {
            if (id == Renderable.stageMapIds[i]) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Level column 0 plus the accessory and companion 1's affection bonus. An equippedAccessory of
     * -1 means no accessory, but affectionLevel[1] is used unchecked and must be a valid
     * GameData.affectionLevels row.
     */
    private static int calcMaxHp() {
        int hp = GameData.levelStats[level][0];
        if (equippedAccessory >= 0) {
            hp += GameData.accessoryData[equippedAccessory][4];
        }
        return hp + GameData.affectionLevels[affectionLevel[1]][3];
    }

    /**
     * Level column 1 plus accessory column 5 and the affection bonus at affectionLevel[2].
     */
    private static int calcMaxMp() {
        int mp = GameData.levelStats[level][1];
        if (equippedAccessory >= 0) {
            mp += GameData.accessoryData[equippedAccessory][5];
        }
        return mp + GameData.affectionLevels[affectionLevel[2]][4];
    }

    /**
     * Level attack plus the weapon tier's attack; level index 0 with tier 0 gives 20 + 5 = 25. A
     * weaponLevel of -1 adds nothing.
     */
    private static int calcAttack() {
        int attack = GameData.levelStats[level][2];
        if (weaponLevel >= 0) {
            attack += GameData.weaponStats[weaponLevel][1];
        }
        return attack;
    }

    /**
     * Level column 4 plus the weapon, the accessory and the affection bonus at affectionLevel[3]. A slot of -1 adds
     * nothing.
     */
    private static int calcCrit() {
        int crit = GameData.levelStats[level][4];
        if (weaponLevel >= 0) {
            crit += GameData.weaponStats[weaponLevel][2];
        }
        if (equippedAccessory >= 0) {
            crit += GameData.accessoryData[equippedAccessory][3];
        }
        return crit + GameData.affectionLevels[affectionLevel[3]][5];
    }

    /**
     * Level defence plus the worn clothes' defence and, while skill 6 is running,
     * Renderable.skillInfo[6][6]. Level index 0 in clothes 0 gives 10 + 2 = 12 before the skill.
     */
    private static int calcDefense() {
        int defense = GameData.levelStats[level][3];
        if (equippedClothes >= 0) {
            defense += GameData.clothingData[equippedClothes][4];
        }
        if (skillCooldowns[6] > 0) {
            defense += Renderable.skillInfo[6][6];
        }
        return defense;
    }

    /**
     * Level never goes past 49. The cost in GameData.levelStats[level][6] is paid from experience. The
     * current action is saved in pendingAction before action 98 plays.
     */
    public static void tryLevelUp() {
        if (level + 1 < 50) {
            int cost = GameData.levelStats[level][6];
            if (experience >= cost) {
                ++level;
                experience -= cost;
                levelUpPlaying = true;
                pendingAction = GameScreen.player.action;
                cutsceneActive = true;
                // Stats grow before the level-up action plays, so the animation runs with the new
                // maximums; current health is not refilled here.
                refreshStats(false);
                GameScreen.player.setAction(Actor.LEVEL_UP);
                GameScreen.player.startAction();
            }
        }
    }

    /**
     * Automatic heal used when play resumes from the character menu: below 60% of maximum health,
     * it drinks one unit of the first stocked potion that heals a share of health.
     */
    static void useHpPotion() {
        // only when below 60% of the maximum
        if (heroHp >= heroMaxHp * 60 / 100) {
            return;
        }
        // With a maximum of 500 the limit is 300, so 299 or less triggers. An empty stock shows
        // message 690 instead.
        int count;
        if ((count = countItems(medicines)) <= 0) {
            showMessage(690, "");
            return;
        }
        // Uses the first stocked entry whose item has a percentage in column 4, and only one per
        // call. Heal = heroMaxHp * column 4 / 100 + column 5, for example 500 * 30 / 100 + 50 = 200.
        for (int i = 0; i < count; ++i) {
            if (medicines[i][0] != -1 && medicines[i][1] > 0 && GameData.potionData[medicines[i][0]][4] > 0) {
                int total;
                addHp(total = heroMaxHp * GameData.potionData[medicines[i][0]][4] / 100 + GameData.potionData[medicines[i][0]][5]);
                GameScreen.addMessageAt(3, total, GameScreen.player.x, GameScreen.player.y, 40, "");
                showMessage(691, GameData.potionNames[medicines[i][0]]);
                medicines = removeStock(medicines, medicines[i][0]);
                return;
            }
        }
    }

    /**
     * Same rule for power: below 60% of the maximum, one unit of the first potion with a power
     * share restores heroMaxMp * column 6 / 100 + column 7, for example 200 * 30 / 100 + 10 = 70.
     */
    static void useMpPotion() {
        // only when below 60% of the maximum
        if (heroMp >= heroMaxMp * 60 / 100) {
            return;
        }
        int count;
        if ((count = countItems(medicines)) <= 0) {
            showMessage(690, "");
            return;
        }
        for (int i = 0; i < count; ++i) {
            if (medicines[i][0] != -1 && medicines[i][1] > 0 && GameData.potionData[medicines[i][0]][6] > 0) {
                int total;
                gainPower(total = heroMaxMp * GameData.potionData[medicines[i][0]][6] / 100 + GameData.potionData[medicines[i][0]][7]);
                showMessage(691, GameData.potionNames[medicines[i][0]]);
                GameScreen.addMessage(8, total, 80, "\u795e+");
                medicines = removeStock(medicines, medicines[i][0]);
                return;
            }
        }
    }

    /**
     * Caps at heroMaxHp. A negative amount has no lower bound here.
     */
    private static void addHp(int amount) {
        if ((heroHp += amount) > heroMaxHp) {
            heroHp = heroMaxHp;
        }
    }

    /**
     * Runs the current state, chosen by mode, for one phase. phase 0 branches set up, phase
     * 2 branches draw the frame and read keys, and phase 3 branches release what the state
     * loaded. A state with no branch for a phase does nothing in it.
     */
    private static void runState(int phase) {

        // TextRenderer colour is reset to black before every state so one screen's colour never leaks into
        // the next.
        TextRenderer.setColorWithFont(graphics, 0);
        switch (mode) {

            // Mode 0's first drawn frame: creates the 48-slot sprite bank, the fonts and the
            // sounds, then asks for the boot screen.
            case 0:
                if (phase == 2) {
                    GameScreen.spriteBank = new Sprite[48];
                    TextRenderer.initFonts();
                    loadSounds();
                    requestState(1);
                }
                break;

            case 1: // logo screens while resources load
                if (phase == 2) {
                    // The boot animation is loaded on the first frame of this state although it is
                    // drawn only from tick 37.
                    if (bootAnimSprite == null) {
                        bootAnimSprite = loadSprite(0, 6);
                        bootAnimSprite.loadImages(0, 0, -1, -1);
                        bootAnimSprite.prepare();
                    }
                    // Boot timeline in ticks. Below 18 the first logo shows, 18 to 36 the second,
                    // and from 37 the bootAnimSprite animation. Loading work is done on separate
                    // ticks below while these frames keep drawing.
                    if (tick < 18) {
                        // Without the logo image only the white fill shows; loading is tried again
                        // on each frame until it works.
                        TrigResourceUtil.fillRectColor(graphics, 0xffffff, 0, 0, 320, 240);
                        if (logo1Image == null) {
                            try {
                                logo1Image = Image.createImage("/logo1.png");
                            } catch (Exception ex1) {
                            }
                        }
                        if (logo1Image != null) {
                            graphics.setColor(0xfc9404);
                            graphics.fillRect(0, 0, 320, 240);
                            graphics.drawImage(logo1Image, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    } else if (tick < 37) {
                        TrigResourceUtil.fillRectColor(graphics, 0xffffff, 0, 0, 320, 240);
                        if (logo2Image == null) {
                            try {
                                logo2Image = Image.createImage("/logo2.png");
                            } catch (Exception e) {
                                // If the second logo cannot be loaded the timeline jumps straight
                                // to the animation at tick 37.
                                tick = 37;
                            }
                        }
                        if (logo2Image != null) {
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, 0, 320, 240);
                            graphics.drawImage(logo2Image, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    } else {
                        TrigResourceUtil.fillRectColor(graphics, 0xffffff, 0, 0, 320, 240);
                        bootAnimSprite.drawAnim(graphics, 0, 160, 120, 0, 0, 0, true);
                    }

                    // Tick 1 initialises TrigResourceUtil. Tick 8 loads text and records, ticks 9 to 15
                    // open dialogs 1 to 7, and tick 17 sets up effects and sprites. All of this
                    // finishes before the second logo phase begins.
                    if (tick == 1) {
                        TrigResourceUtil.initSineTable();
                    } else if (tick == 8) {

                        TextRenderer.loadStrings();
                        loadSaveState();

                    } else if (tick > 8 && tick <= 15) {

                        loadBootSprite(tick - 8);

                    } else if (tick == 17) {
                        ScreenEffects.loadImages();
                        loadSprites();
                    } else if (tick >= 37) {
                        if (tick >= 74) {
                            bootAnimSprite = null;
                            logo2Image = null;
                            logo1Image = null;
                            // At tick 74 the boot images are dropped, the sound prompt (state 23)
                            // is requested and the collector runs.
                            requestState(23);
                            System.gc();
                        }
                    }
                }

                break;

            // Main menu: one entry at a time in the bottom bar, switched with masks 16400 and
            // 32832. Phase 0 releases any loaded level and loads the title art.
            case 2: //主菜单
                if (phase == 0) {
                    GameScreen.releaseLevel();
                    loadTitleSprites();
                } else if (phase == 2) {
                    // Called on every frame; playMusic ignores it while the menu track plays, so
                    // in effect it only restarts music after something stopped it.
                    enterState(2);

                    final int[] array = mainMenuTextIds;
                    clearBackground();
                    drawTitleBackdrop(true);
                    // 底部
                    TrigResourceUtil.fillRectRows(graphics, 0x7f000000, 0, 190, 320, 30);
                    // Entry 715 gets a red outline, every other entry a black one.
                    if (array[mainMenuCursor] == 715) {
                        TextRenderer.drawOutlinedText(graphics, TextRenderer.getString(array[mainMenuCursor]), 160, 205, 0xffffff, 0xff0000, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        TextRenderer.drawOutlinedText(graphics, TextRenderer.getString(array[mainMenuCursor]), 160, 205, 0xffffff, 0x000000, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    // 画左右箭头
                    if (KeyState.isHeld(16400)) {
                        // Each arrow switches to its pressed frame while its key is held.
                        buttonSprite.drawFrameOffset(graphics, 7, 0, 90, 205, 0, 0, 0);
                    } else {
                        buttonSprite.drawFrameOffset(graphics, 7, 1, 90, 205, 0, 0, 0);
                    }
                    if (KeyState.isHeld(32832)) {
                        buttonSprite.drawFrameOffset(graphics, 8, 0, 230, 205, 0, 0, 0);
                    } else {
                        buttonSprite.drawFrameOffset(graphics, 8, 1, 230, 205, 0, 0, 0);
                    }
                    TextRenderer.restoreFont();

                    // 按键响应, entry 710 is skipped
                    int j = mainMenuCursor;
                    // Example: from 709 at index 0, moving right lands on 710 and steps once more
                    // to 715; moving left from 715 likewise skips 710 and lands on 709.
                    if (KeyState.wasPressed(16400)) {
                        if (--j < 0) {
                            j = array.length - 1;
                        }
                        if (array[j] == 710) {
                            if (--j < 0) {
                                j = array.length - 1;
                            }
                        }
                    } else if (KeyState.wasPressed(32832)) {
                        if (++j >= array.length) {
                            j = 0;
                        }
                        if (array[j] == 710) {
                            if (++j >= array.length) {
                                j = 0;
                            }
                        }
                    }
                    mainMenuCursor = j;

                    if (KeyState.wasPressed(327712)) {
                        // 709 opens the load menu, 715 opens the WebLink URL, 716 settings, 718
                        // help, 719 the credits and 720 the notice whose confirm ends the game
                        // (event 708). Ids 712 to 714 are not in mainMenuTextIds.
                        if (array[mainMenuCursor] == 709) {
                            requestState(19);
                        } else if (array[mainMenuCursor] == 712 || array[mainMenuCursor] == 715) {
                            try {
                                GameDoMidlet.instance.platformRequest(WebLink.getUrl());
                            } catch (ConnectionNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        } else if (array[mainMenuCursor] == 713 || array[mainMenuCursor] == 714) {

                        } else if (array[mainMenuCursor] == 718) {
                            requestState(5);
                        } else if (array[mainMenuCursor] == 716) {
                            requestState(3);
                        } else if (array[mainMenuCursor] == 719) {
                            requestState(6);
                        } else if (array[mainMenuCursor] == 720) {
                            eventId = 708;
                            requestState(48);
                        }
                    }
                }
                break;

            // Settings rows for sound and vibration, over the title in state 3 or over the frozen
            // game in state 101; back returns to backState.
            case 3:// draw设置
            case 101:
                if (phase == 2) {
                    if (mode == 101) {
                        drawWorldView();
                        cursorSprite.drawFrame(graphics, 0, 72, 25, 0, 0, 0);
                        TextRenderer.drawOutlinedText(graphics, "设置", 117, 31, 0xffffff, 0xff, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        clearBackground();
                        drawTitleBackdrop(false);
                        TrigResourceUtil.fillRectRows(graphics, 0x7f000000, 0, 0, 320, 240);
                    }
                    graphics.setClip(0, 0, 320, 240);
                    if (settingCursor == 0) {
                        TextRenderer.setColorWithFont(graphics, 0xff0000);
                    } else {
                        TextRenderer.setColorWithFont(graphics, 0xffffff);
                    }
                    // Row 0 toggles soundOn and row 1 toggles vibrationOn. The selected
                    // row is drawn in red.
                    if (settingCursor == 0) {
                        TextRenderer.drawOutlinedText(graphics, "声音：", 90, 50, 0xff0000, 0, Graphics.TOP | Graphics.LEFT);
                        TextRenderer.drawOutlinedText(graphics, "震动：", 90, 90, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        TextRenderer.drawOutlinedText(graphics, "声音：", 90, 50, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
                        TextRenderer.drawOutlinedText(graphics, "震动：", 90, 90, 0xff0000, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (settingCursor == 0) {
                        TextRenderer.setColorWithFont(graphics, 0xff0000);
                    } else {
                        TextRenderer.setColorWithFont(graphics, 0xffffff);
                    }
                    String str = new StringBuffer().append("<<").append((soundOn) ? "开" : "关").append(">>").toString();
                    int valueColor = (settingCursor == 0) ? 0xff0000 : 0xffffff;
                    TextRenderer.drawOutlinedText(graphics, str, 160, 50, valueColor, 0, Graphics.TOP | Graphics.LEFT);
                    if (settingCursor == 1) {
                        TextRenderer.setColorWithFont(graphics, 0xff0000);
                    } else {
                        TextRenderer.setColorWithFont(graphics, 0xffffff);
                    }
                    str = new StringBuffer().append("<<").append((vibrationOn) ? "开" : "关").append(">>").toString();
                    valueColor = (settingCursor == 1) ? 0xff0000 : 0xffffff;
                    TextRenderer.drawOutlinedText(graphics, str, 160, 90, valueColor, 0, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.setColorWithFont(graphics, 0xffffff);
                    if (mode == 101) {
                        TextRenderer.drawWrappedText(graphics, TextRenderer.getString(795), 160, 160, Graphics.VCENTER | Graphics.HCENTER, 120);
                    } else {
                        TextRenderer.drawWrappedText(graphics, TextRenderer.getString(795), 160, 170, Graphics.VCENTER | Graphics.HCENTER, 120);
                    }
                    drawSoftKeyLabels(-1, 1);
                    // Either side key flips sound on row 0. Turning it off stops the music at
                    // once; turning it on waits for the next playMusic call.
                    if (settingCursor == 0 && KeyState.wasPressed(16400)) {
                        soundOn = !soundOn;
                        if (soundOn) {

                        } else {
                            stopMusic();
                        }
                    } else if (settingCursor == 0 && KeyState.wasPressed(32832)) {
                        soundOn = !soundOn;
                        if (soundOn) {

                        } else {
                            stopMusic();
                        }
                    } else if (KeyState.wasPressed(131072)) {
                        if (backState == 99) {
                            settingCursor = 0;
                        }
                        requestState(backState);
                    }
                    // Vibration flips the same way, and vibrate() then buzzes once if it is now
                    // on.
                    if (settingCursor == 1 && KeyState.wasPressed(16400)) {
                        vibrationOn = !vibrationOn;
                        vibrate();
                    } else if (settingCursor == 1 && KeyState.wasPressed(32832)) {
                        if (vibrationOn) {
                            vibrationOn = false;
                        } else {
                            vibrationOn = true;
                        }
                        vibrate();
                    }
                    // Mask 12548 moves between the two rows, wrapping.
                    if (KeyState.wasPressed(12548)) {
                        settingCursor = (settingCursor + 1) % 2;
                    } else if (KeyState.wasPressed(131072)) {
                        if (backState == 99) {
                            settingCursor = 0;
                        }
                        requestState(backState);
                    }
                }
                break;

            // Help pages: text 796 + helpPage, over the title in state 5 or over the game in state
            // 100. The side keys page through all 19 with wrap-around, and back returns to
            // backState.
            case 5://draw游戏帮助
            case 100:
                if (phase == 2) {
                    if (mode == 100) {
                        drawWorldView();
                        TrigResourceUtil.fillRectRows(graphics, 0x7f000000, 72, 25, 176, 180);
                        graphics.setClip(0, 0, 320, 240);
                        cursorSprite.drawFrame(graphics, 0, 72, 25, 0, 0, 0);
                        TextRenderer.drawOutlinedText(graphics, "帮助", 117, 31, 0xffffff, 0xff, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        clearBackground();
                        drawTitleBackdrop(false);
                        TrigResourceUtil.fillRectRows(graphics, 0x7f000000, 0, 0, 320, 240);
                    }
                    TextRenderer.setColorWithFont(graphics, 0xffffff);
                    // Pages run 0..18 with text ids 796..814. The counter shows the page as 1-based, e.g. "1/19".
                    tempText = TextRenderer.getString(796 + helpPage);

                    TextRenderer.drawCyclingText(graphics, tempText, 87, 60, 146, 200, Graphics.TOP | Graphics.HCENTER);

                    drawSideSprites(graphics, 120);
                    TextRenderer.drawGlyphString(graphics, new StringBuffer().append(helpPage + 1).append("/").append(helpPageCount).toString(), 160, 230, Graphics.BOTTOM | Graphics.HCENTER, 2, -1);
                    drawSoftKeyLabels(-1, 1);

                    // resetScroll restarts the cycling text so the new page shows from its start.
                    if (KeyState.wasPressed(32832)) {
                        if (++helpPage >= helpPageCount) {
                            helpPage = 0;
                        }
                        TextRenderer.resetScroll();
                    } else if (KeyState.wasPressed(16400)) {
                        if (--helpPage < 0) {
                            helpPage = helpPageCount - 1;
                        }
                        TextRenderer.resetScroll();
                    }
                    if (KeyState.wasPressed(131072)) {
                        if (backState == 99) {
                            gameMenuCursor = 0;
                        }
                        requestState(backState);
                    }

                }
                break;

            // Credits. Phase 0 fills the 19 line ids, 743..754 then 787..793, and builds the
            // version line that is drawn in place of id 746.
            case 6:
                if (phase == 0) {
                    tempText = TextRenderer.getString(746);
                    String version = GameDoMidlet.instance.getAppProperty("MIDlet-Version");
                    if (version == null) {
                        tempText = new StringBuffer().append(tempText).append("x.x.x").toString();
                    } else {
                        tempText = new StringBuffer().append(tempText).append(version).toString();
                    }
                    creditsScrollOffset = 262;
                    creditsLineCount = 19;
                    creditsLineIds = new int[19];
                    for (int n = 0; n < 12; ++n) {
                        creditsLineIds[n] = n + 743;
                    }
                    for (int n = 12; n < 19; ++n) {
                        creditsLineIds[n] = n + 787 - 12;
                    }

                } else if (phase == 2) {
                    drawCredits();
                }
                break;

            // Play. Coming from the game menu or from loading starts the stage music, and coming
            // from the character menu (102) tries the automatic potions.
            case 8:
                if (phase == 0) {
                    if (backState == 99 || backState == 9) {
                        enterMapState();
                    }
                    if (backState == 102) {
                        useHpPotion();
                        useMpPotion();
                    }
                } else if (phase == 2) {
                    if (dirty) {
                        frameTime = System.currentTimeMillis();
                    }
                    // The scene updates on every frame, even while its drawing is held back below.
                    GameScreen.updateFrame();
                    // While an event script plays and is before its frame 3, the scene is updated
                    // but not drawn.
                    if (EventPlayer.isActive() && EventPlayer.getPosition() < 3) {

                    } else {
                        GameScreen.render(graphics);
                    }
                }
                break;

            // Stage loading. Phase 0 stops music, drops the title art, picks a tip and releases
            // the old level; phase 2 draws the loading screen while GameScreen loads the stage in
            // steps.
            case 9:
                if (phase == 0) {
                    stopMusic();
                    titleBackdrop = null;
                    titleLogo = null;
                    TrigResourceUtil.randomInRange(1, 4);
                    // Tip ids run from 816 to 833, taking randomInRange's upper bound as exclusive
                    // as the loading screen does.
                    loadingTipId = TrigResourceUtil.randomInRange(816, 834);
                    GameScreen.clearTransition();
                    GameScreen.releaseLevel();
                } else if (phase == 2) {
                    drawLoadingScreen();
                    // The scene loads in steps, one per drawn frame, keyed by tick. Once done,
                    // keys are cleared so presses made during loading do not reach the game, and the
                    // stage's entry event (trigger type 1) is fired.
                    if (GameScreen.loadStage(tick)) {
                        GameScreen.enterLevel();
                        requestState(8);
                        KeyState.clearAll();
                        EventPlayer.triggerEvent(1);
                    }
                }
                break;

            // Leaving a level once ScreenEffects.phase is back to 0: spawnLevelId 999 goes to the
            // location map, 998 to the credits, and any other id loads that stage.
            case 10:
                if (phase == 2) {
                    GameScreen.render(graphics);
                    if (ScreenEffects.phase == 0) {
                        if (GameScreen.spawnLevelId != 999) {
                            if (GameScreen.spawnLevelId == 998) {
                                GameScreen.releaseLevel();
                                requestState(6);
                            } else {
                                GameScreen.setStageIndex(findIndex(GameScreen.spawnLevelId));
                                GameScreen.releaseLevel();
                                requestState(9);
                            }
                        } else {
                            GameScreen.releaseLevel();
                            requestState(24);
                        }
                    }
                }
                break;

            // Game over. Keys are cleared on entry so the press that ended the fight cannot answer
            // the prompt, and music stops.
            case 12:
                if (phase == 0) {
                    KeyState.clearAll();
                    stopMusic();
                } else if (phase == 2) {
                    drawGameOver();
                }
                break;

            case 15:
                if (phase == 0) {
                    KeyState.clearAll();
                    stopMusic();
                } else if (phase == 2) {
                    drawTransition();
                }
                break;

            case 18:
                if (phase == 2) {
                    // Only titleBackdrop is checked, but titleLogo is animated below as well; both
                    // must be set together whenever titleBackdrop is non-null.
                    if (titleBackdrop == null) {
                        loadTitleSprites();
                    }
                    // titleIntroPhase 0 plays the first panel's intro, 1 plays the second's intro over
                    // the first in its loop, and 2 loops both. The back key jumps straight to 2.
                    if (titleIntroPhase == 0) {
                        if (titleBackdrop.drawAnim(graphics, 0, 0, 0, 0, 0, 0, false)) {
                            titleIntroPhase = 1;
                        }
                    } else if (titleIntroPhase == 1) {

                        titleBackdrop.drawAnim(graphics, 1, 0, 0, 0, 0, 0, true);
                        if (titleLogo.drawAnim(graphics, 0, 0, 0, 0, 0, 0, false)) {
                            titleIntroPhase = 2;
                        }
                    } else {
                        titleBackdrop.drawAnim(graphics, 1, 0, 0, 0, 0, 0, true);
                        titleLogo.drawAnim(graphics, 1, 0, 0, 0, 0, 0, true);
                    }
                    if (titleIntroPhase < 2) {
                        if (KeyState.wasPressed(131072)) {
                            titleIntroPhase = 2;
                        }
                    } else {
                        // 底部
                        TrigResourceUtil.fillRectRows(graphics, 0x7f000000, 0, 190, 320, 30);

                        // blinking prompt
                        if ((tick % 10) > 5) {
                            TextRenderer.drawOutlinedText(graphics, TextRenderer.getString(729), 160, 205, 0xff6d26, 0x632800, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        // Mask -1 takes any key; the title then leads to the main menu.
                        if (KeyState.wasPressed(-1)) {
                            requestState(2);
                        }
                    }
                }
                break;

            // Load menu. Phase 0 reads all three slots so their play times fill slotPlaySeconds;
            // the fields of the last slot read stay in the live game state until a slot is loaded
            // or a new game starts.
            case 19:
                if (phase == 0) {
                    loadAllRecords();
                } else if (phase == 2) {
                    drawLoadMenu();
                }
                break;

            // Save menu over the game; cutsceneActive is set while it shows.
            case 20:
                if (phase == 0) {
                    cutsceneActive = true;
                } else if (phase == 2) {
                    drawSaveMenu();
                }
                break;

            case 21: // scripted dialogue
                if (phase == 0) {
                    GameScreen.clearTransition();
                    // KeyState is enabled both on entering and on leaving scripted dialogue.
                    KeyState.enabled = true;
                } else if (phase == 2) {
                    GameScreen.render(graphics);
                    GameScreen.prepareObjects();
                    graphics.setClip(0, 0, 320, 240);
                    switch (dialogueMode) {
                        case 2: {
                            // Kinds 0..5 have a portrait frame, 4 + kind in sprite bank 46; every
                            // kind takes its label from text 662 + kind.
                            if (lineKinds[lineIndex] >= 0 && lineKinds[lineIndex] <= 5) {
                                GameScreen.spriteBank[46].drawFrame(graphics, 4 + lineKinds[lineIndex], 270, 160, 0, 0, 0);
                            }
                            GameScreen.spriteBank[46].drawFrame(graphics, 3, 0, 240, 0, 0, 0);
                            TextRenderer.drawOutlinedText(graphics, TextRenderer.getString(662 + lineKinds[lineIndex]), 50, 148, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
                            tempText = lineTexts[lineIndex];
                            // TextRenderer.frame must never exceed the line's length or substring throws.
                            String shown = tempText.substring(0, TextRenderer.frame);
                            TextRenderer.setColorWithFont(graphics, TextRenderer.lastColor);
                            TextRenderer.drawMarkupLines(graphics, shown, 10, 180, 0xffffff, 0, 20, 255, 2);
                            // scanEnd -1 means the line fits on one page and typing runs to its
                            // end. Otherwise typing stops at the page end.
                            if (TextRenderer.scanEnd == -1) {
                                TextRenderer.advanceCounter(tempText.length(), 1);
                            } else {
                                TextRenderer.advanceCounter(TextRenderer.scanEnd, 1);
                            }
                            // text continues on another page
                            if (TextRenderer.scanEnd >= 0) {
                                if (TextRenderer.frame >= TextRenderer.scanEnd) {
                                    GameScreen.spriteBank[46].drawAnim(graphics, 10, 295, 225, 0, 0, 0, true);
                                    if (KeyState.wasPressed(327712)) {
                                        TextRenderer.continueParse(tempText, 255, 2);
                                    }
                                    break;
                                }
                                if (KeyState.wasPressed(327712)) {
                                    TextRenderer.frame = TextRenderer.scanEnd;
                                }
                                break;
                            }
                            if (TextRenderer.frame < tempText.length()) {
                                if (KeyState.wasPressed(327712)) {
                                    TextRenderer.frame = tempText.length();
                                }
                                break;
                            }
                            GameScreen.spriteBank[46].drawAnim(graphics, 10, 295, 225, 0, 0, 0, true);
                            // With the whole line shown, confirm moves on: after the last line it
                            // returns to play, otherwise the next line is either a command run at
                            // once or text typed from its start.
                            if (KeyState.wasPressed(327712) && lineIndex < lineCount) {
                                if (++lineIndex == lineCount) {
                                    requestState(8);
                                } else if (lineTexts[lineIndex].charAt(0) == 'A') {
                                    // lines starting with 'A' are commands
                                    runScriptCommand(0, lineTexts[lineIndex].substring(1));
                                } else {
                                    TextRenderer.startParse(lineTexts[lineIndex], 255, 2);
                                    TextRenderer.resetCounter(1);
                                    TextRenderer.resetParseState(0);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else if (phase == 3) {
                    KeyState.enabled = true;
                }
                break;

            // Sound prompt after boot: the question text 706 with soft keys 0 and 2.
            case 23:
                if (phase == 2) {
                    clearBackground();
                    clearBackground();
                    TextRenderer.setColorWithFont(graphics, 0);
                    TextRenderer.drawOutlinedText(graphics, TextRenderer.getString(706), 160, 120, 0xffffff, 0, Graphics.VCENTER | Graphics.HCENTER);
                    drawSoftKeyLabels(0, 2);
                    // Key mask 458784 takes either answer, and mask 327712 within it means yes.
                    // Either way musicLevel becomes 2, and state 18's music starts at once,
                    // before the switch to state 18 itself.
                    if (KeyState.wasPressed(458784)) {
                        if (KeyState.wasPressed(327712)) {
                            soundOn = true;
                        } else {
                            soundOn = false;
                        }
                        musicLevel = 2;

                        requestState(18);
                        enterState(18);
                    }
                }
                break;

            case 24:
                if (phase == 0) {
                    // ItemData.levelIndices must be ascending. Example: starts {0, 10, 20} give
                    // location 15 chapter 1 and location 25 chapter 2. The last chapter also takes any
                    // location no earlier range matched. With an empty table mapPlayerIndex keeps
                    // its old value.
                    for (int i = 0; i < ItemData.levelIndices.length; ++i) {
                        if (i == ItemData.levelIndices.length - 1) {
                            mapPlayerIndex = i;
                            break;
                        } else if (GameScreen.levelIndex >= ItemData.levelIndices[i] && GameScreen.levelIndex < ItemData.levelIndices[i + 1]) {
                            mapPlayerIndex = i;
                            break;
                        }
                    }
                    mapTimer = 0;
                    mapCursor = mapPlayerIndex;

                    // The map art is loaded here and released in phase 3, so it stays in memory
                    // only while the map shows.
                    if (mapSprite == null) {
                        mapSprite = loadSprite(0, 1);
                        mapSprite.loadImages(0, 0, -1, -1);
                        mapSprite.prepare();
                    }
                } else if (phase == 2) {

                    drawLocationMap();

                } else if (phase == 3) {
                    mapSprite = null;
                }
                break;

            // Ripple over a buffered copy of the screen for 27 frames, then back to play.
            case 25:
                if (phase == 0) {

                    ScreenEffects.prepareBuffer();

                } else if (phase == 2) {
                    ScreenEffects.drawRipple(graphics);
                    if (tick >= 27) {
                        requestState(8);
                    }

                }
                break;

            // Level-up stats over the game, with cutsceneActive set while it shows.
            case 37:
                if (phase == 0) {
                    cutsceneActive = true;
                } else if (phase == 2) {
                    drawLevelUpStats();
                }
                break;

            // Notice screen for text eventId. Event 707 is drawn over the game, others on the
            // plain background; confirm acts by id and back returns to backState.
            case 48:
                if (phase == 0) {
                    stopMusic();
                    cutsceneActive = true;
                } else if (phase == 2) {
                    if (eventId == 707) {
                        GameScreen.render(graphics);
                        TrigResourceUtil.fillRectRows(graphics, 0x7f000000, 72, 25, 176, 180);
                        graphics.setClip(0, 0, 320, 240);
                        cursorSprite.drawFrame(graphics, 0, 72, 25, 0, 0, 0);

                    } else {
                        clearBackground();
                    }
                    TextRenderer.setColorWithFont(graphics, 0xffffff);
                    TextRenderer.drawWrappedLines(graphics, TextRenderer.getString(eventId), 160, 120, Graphics.VCENTER | Graphics.HCENTER, 120, 100);

                    drawSoftKeyLabels(0, 2);
                    if (KeyState.wasPressed(327712)) {
                        if (eventId == 708) {
                            // Setting mode directly skips the swap in paint; the run loop then
                            // sees 11 and closes the MIDlet.
                            mode = 11;
                        } else if (eventId == 707) {
                            GameScreen.releaseLevel();
                            requestState(2);
                        } else if (eventId == 794) {
                            resetGame(-1);
                            requestState(9);
                        }
                    } else if (KeyState.wasPressed(131072)) {
                        if (eventId == 707) {
                            if (backState == 99) {
                                mainMenuCursor = 0;
                            }
                            requestState(backState);
                        } else {
                            requestState(backState);
                        }
                    }
                }
                break;

            // Stage picker. Phase 0 places listTop at the remembered stage, phase 2 lists stage
            // ids from Renderable.stageMapIds.
            case 50:
                if (phase == 0) {
                    // The list cursor starts at selectedStage, limited by clampMax against the record
                    // table and 15.
                    listTop = clampMax(selectedStage, ItemData.stageCount, 15);
                } else if (phase == 2) {
                    drawStageList();
                }
                break;

            case 63:
                if (phase == 2) {
                    showExitPrompt();
                }
                break;

            // Releases the level, then shows a blank screen whose confirm opens the credits.
            case 66:
                if (phase == 0) {
                    GameScreen.releaseLevel();
                } else if (phase == 2) {
                    clearBackground();
                    TextRenderer.setColorWithFont(graphics, 0);

                    drawSoftKeyLabels(0, -1);
                    if (KeyState.wasPressed(327712)) {
                        requestState(6);
                    }
                }
                break;

            // Replays the boot animation for 12 frames, then goes to the title and starts its
            // music at once.
            case 69:
                if (phase == 0) {
                    tick = 0;
                    // the boot screen's animation, drawn the same way there
                    introSprite = loadSprite(0, 6);
                    introSprite.loadImages(0, 0, -1, -1);
                    introSprite.prepare();
                } else if (phase == 2) {
                    TrigResourceUtil.fillRectColor(graphics, 0xffffff, 0, 0, 320, 240);
                    introSprite.drawAnim(graphics, 0, 160, 120, 0, 0, 0, true);

                    if (tick >= 12) {
                        requestState(18);
                        enterState(18);
                    }
                } else if (phase == 3) {
                    introSprite = null;
                }
                break;

            // Full-screen message started by startMessage; phase 3 clears the cutscene flag that
            // phase 0 set.
            case 73:
                if (phase != 0) {
                    if (phase == 2) {
                        drawMessage();

                    } else if (phase == 3) {
                        cutsceneActive = false;
                    }
                } else {
                    GameScreen.clearTransition();
                    // messageFrame restarts at -1, so drawMessage's first frame counts as 0.
                    messageFrame = -1;
                    cutsceneActive = true;
                }
                break;

            // Opening scroll: loads its banner art (m7) once, starts the rows at 240 and releases
            // the art on exit.
            case 74:
                if (phase == 0) {
                    if (bannerSprite == null) {
                        bannerSprite = loadSprite(0, 7);
                        bannerSprite.loadImages(0, 0, -1, -1);
                        bannerSprite.prepare();
                    }
                    bannerY = 240;
                    bannerTimer = 0;
                } else if (phase == 2) {
                    drawOpeningScroll();
                } else if (phase == 3) {
                    bannerSprite = null;
                }
                break;

            case 97:
                if (phase == 2) {
                    drawGiftMenu();
                }
                break;

            case 98:
                if (phase == 0) {
                    stopMusic();
                } else if (phase == 2) {
                    drawRewardMenu();
                }
                break;

            // In-game menu; phase 0 stops music and highlights entry 1, id 724.
            case 99:
                if (phase == 0) {
                    stopMusic();
                    gameMenuCursor = 1;
                } else if (phase == 2) {
                    drawGameMenu();
                }
                break;

            // Character menu: five icons along the bottom and the current task text. Entries 1 to
            // 4 need paid item 0 and otherwise show text 697.
            case 102:
                if (phase == 0) {
                    stopMusic();
                    gameMenuCursor = 0;
                } else if (phase == 2) {
                    drawWorldView();
                    // bannerHeight moves the whole panel layout up by 63 pixels.
                    bannerHeight = 63;
                    cursorSprite.drawFrame(graphics, 27, 160, 240 - bannerHeight, 0, 0, 0);
                    cursorSprite.drawFrame(graphics, menuTitleFrames[cursor], 160, 230 - bannerHeight, 0, 0, 0);

                    if (!handleDialog()) {
                        // Column 3 of ItemData.storyFlow holds the current task's text id, with -1
                        // meaning there is no task.
                        if (ItemData.storyFlow[GameScreen.levelIndex][3] != -1) {
                            tempText = TextRenderer.getString(ItemData.storyFlow[GameScreen.levelIndex][3]);
                        } else {
                            tempText = "";
                        }
                        graphics.setColor(0xffffff);
                        TextRenderer.drawMarkupText(graphics, new StringBuffer().append("[2当前任务]:").append(tempText).toString(), 75,
                                125 - bannerHeight, Graphics.TOP | Graphics.LEFT, 170, 3, 0);
                        // Cursor x is 160 + (cursor - 2) * 28, so entry 0 sits at 104, entry 2 at
                        // the centre and entry 4 at 216.
                        cursorSprite.drawAnim(graphics, 11, 160 + (cursor - 2) * 28, 260 - bannerHeight, 0, 0, 0, true);
                        drawSideSprites(graphics, 195);
                        drawText("按5键进入", 0, 0, 320, 25);

                        refreshSoftKeys();
                        if (KeyState.wasPressed(16400)) {
                            // Adding 5 before the modulus keeps the wrap positive: moving left
                            // from 0 gives 4.
                            cursor = (--cursor + 5) % 5;
                        } else if (KeyState.wasPressed(32832)) {
                            cursor = (++cursor + 5) % 5;
                        } else if (KeyState.wasPressed(327712)) {
                            // Entry 0 opens the stats (103), 1 the weapon and equipment menu
                            // (105), 2 the item menu (106), 3 the team list (104) and 4 the skill
                            // tree (107).
                            if (cursor == 0) {
                                requestState(103);
                            }
                            if (cursor == 1) {
                                if (GameInit.isUnlocked(0)) {
                                    requestState(105);
                                } else {
                                    showDialog(TextRenderer.getString(697), 0);
                                }
                            }
                            if (cursor == 2) {
                                if (GameInit.isUnlocked(0)) {
                                    requestState(106);
                                } else {
                                    showDialog(TextRenderer.getString(697), 0);
                                }
                            }
                            if (cursor == 3) {
                                if (GameInit.isUnlocked(0)) {
                                    requestState(104);
                                    // The companion list starts from its first character each time.
                                    selectedCharacter = 0;
                                } else {
                                    showDialog(TextRenderer.getString(697), 0);
                                }
                            }
                            if (cursor == 4) {
                                if (GameInit.isUnlocked(0)) {
                                    requestState(107);
                                } else {
                                    showDialog(TextRenderer.getString(697), 0);
                                }
                            }
                        } else if (KeyState.wasPressed(131072)) {
                            // Back resumes play. If a tutorial step marked -2 was waiting and more
                            // steps remain, the player's scene id is kept as the pending action.
                            requestState(8);
                            if (advanceStep()) {
                                setPendingScreen(GameScreen.player.sceneId);
                            }
                            enterMapState();
                        }
                    }
                }
                break;

            // Stats page over the game: level, health, power, element charge, attack, defence,
            // crit, essence and EXP.
            case 103://draw属性
                if (phase == 2) {
                    drawWorldView();
                    TrigResourceUtil.fillRectRows(graphics, 0x7f000000, 72, 25, 176, 180);
                    graphics.setClip(0, 0, 320, 240);
                    cursorSprite.drawFrame(graphics, 30, 72, 25, 0, 0, 0);

                    cursorSprite.drawFrame(graphics, 190, 117, 13, 0, 0, 0);
                    GameScreen.spriteBank[0].drawAnim(graphics, 5, 127, 110, 0, 0, 0, true);
                    TextRenderer.drawNumber(graphics, level + 1, 127, 115, 0, 1, -1);
                    TextRenderer.drawGlyphString(graphics, new StringBuffer().append(heroHp).append("/").append(heroMaxHp).toString(), 230, 69, Graphics.TOP | Graphics.RIGHT, 1, -1);
                    TextRenderer.drawGlyphString(graphics, new StringBuffer().append(heroMp).append("/").append(heroMaxMp).toString(), 230, 92, Graphics.TOP | Graphics.RIGHT, 1, -1);
                    // currentElement -1 means no element is chosen. Otherwise it indexes both
                    // elementGauge and Renderable.attributeNames.
                    if (currentElement != -1) {
                        TextRenderer.drawGlyphString(graphics, new StringBuffer().append(elementGauge[currentElement]).append("/").append(elementGaugeMax).toString(), 230, 115, Graphics.TOP | Graphics.RIGHT, 1, -1);
                    } else {
                        TextRenderer.drawGlyphString(graphics, new StringBuffer().append("0/").append(elementGaugeMax).toString(), 230, 115, Graphics.TOP | Graphics.RIGHT, 1, -1);
                    }
                    TextRenderer.drawNumber(graphics, attack, 160, 148, Graphics.TOP | Graphics.RIGHT, 1, -1);
                    TextRenderer.drawNumber(graphics, defense, 160, 168, Graphics.TOP | Graphics.RIGHT, 1, -1);
                    TextRenderer.drawNumber(graphics, critChance, 235, 148, Graphics.TOP | Graphics.RIGHT, 1, -1);
                    int value = experience;
                    int maxValue = GameData.levelStats[level][6];
                    // At level index 49 nothing more can be gained, so the EXP pair shows the
                    // previous level's cost twice, 7902/7902.
                    if (level >= 49) {
                        value = GameData.levelStats[level - 1][6];
                        maxValue = value;
                    }
                    TextRenderer.drawGlyphString(graphics, new StringBuffer().append(value).append("/").append(maxValue).toString(), 235, 185, Graphics.TOP | Graphics.RIGHT, 1, -1);
                    TextRenderer.drawNumber(graphics, essence, 235, 168, Graphics.TOP | Graphics.RIGHT, 1, -1);
                    tempText = "当前属性：";
                    if (currentElement != -1) {
                        tempText = new StringBuffer().append(tempText).append(Renderable.attributeNames[currentElement]).toString();
                    } else {
                        tempText = new StringBuffer().append(tempText).append("无").toString();
                    }
                    drawText(tempText, 0, 0, 320, 25);
                    drawSoftKeyLabels(-1, 1);
                    if (KeyState.wasPressed(327712)) {
                    } else if (KeyState.wasPressed(131072)) {
                        requestState(102);
                    }
                }
                break;

            case 104:
                if (phase == 2) {
                    drawTeamMenu();
                }
                break;

            case 105:
                if (phase == 2) {
                    drawSubMenu();
                }
                break;

            case 106:
                if (phase == 2) {
                    updateOptionMenu();
                }
                break;

            case 107:
                if (phase == 0) {
                    // skillTreeLayout rows are 7 ints wide, and the first value of the row for cursor
                    // becomes skillTreeScroll.
                    skillTreeScroll = skillTreeLayout[cursor * 7];
                    skillTreeScrollDir = 0;
                } else if (phase == 2) {
                    updateSkillTree();
                }
                break;

            case 108:
                if (phase == 2) {
                    drawEquipScreen();
                }
                break;

            case 109:
                if (phase == 2) {
                    if (equipListKind == 0) {
                        drawEquipList(0, clothesInventory);
                    } else {
                        drawEquipList(1, accessoryInventory);
                    }
                }
                break;

            // Weapon upgrade: the tier's name, attack and crit, the filled essence bar and the
            // essence held. Holding confirm pours essence into bonus until the tier's requirement
            // is met.
            case 110://draw武器强化
                if (phase == 2) {
                    drawWorldView();
                    TrigResourceUtil.fillRectRows(graphics, 0x7f000000, 72, 25, 176, 180);
                    graphics.setClip(0, 0, 320, 240);
                    cursorSprite.drawFrame(graphics, 34, 72, 25, 0, 0, 0);
                    cursorSprite.drawFrame(graphics, 202, 117, 13, 0, 0, 0);
                    TextRenderer.drawOutlinedText(graphics, GameData.weaponNames[weaponLevel], 107, 90, 0xffffff, 0, Graphics.BOTTOM | Graphics.LEFT);
                    cursorSprite.drawFrame(graphics, 160, 107, 95, 0, 0, 0);
                    TextRenderer.drawNumber(graphics, GameData.weaponStats[weaponLevel][1], 137, 98, Graphics.TOP | Graphics.LEFT, 1, -1);
                    cursorSprite.drawFrame(graphics, 161, 107, 110, 0, 0, 0);
                    TextRenderer.drawNumber(graphics, GameData.weaponStats[weaponLevel][2], 137, 113, Graphics.TOP | Graphics.LEFT, 1, -1);
                    cardSprite.drawAnim(graphics, weaponLevel, 190, 65, 0, 0, 0, true);
                    int shownBonus = bonus;
                    int bonusMax = GameData.weaponStats[weaponLevel][5];
                    // the last level shows the previous level's bar as full
                    if (weaponLevel == GameData.weaponCount - 1) {
                        shownBonus = bonusMax = GameData.weaponStats[weaponLevel - 1][5];
                    }
                    // The bar is 107 pixels wide when full; 150 of 300 draws 53.
                    TrigResourceUtil.fillRectColor(graphics, 0x91320d, 106, 133, shownBonus * 107 / bonusMax, 12);
                    cursorSprite.drawFrame(graphics, 166, 110, 133, 0, 0, 0);
                    TextRenderer.drawGlyphString(graphics, new StringBuffer().append(shownBonus).append("/").append(bonusMax).toString(), 210, 135, Graphics.TOP | Graphics.RIGHT, 1, -1);
                    cursorSprite.drawFrame(graphics, 164, 130, 180, 0, 0, 0);
                    TextRenderer.drawNumber(graphics, essence, 160, 183, 0, 1, -1);
                    // At the last tier no essence can be poured in and only back works.
                    if (weaponLevel >= GameData.weaponCount - 1) {
                        drawText("当前武器已经达到最大级别。", 0, 0, 320, 25);
                        drawSoftKeyLabels(-1, 1);
                    } else {
                        if ((tick % 10) < 7) {
                            if (essence > 0) {
                                tempText = "5键注入精蕴";
                            } else {
                                tempText = "当前无精蕴";
                            }

                            TextRenderer.drawOutlinedText(graphics, tempText, 160, 155, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
                        }
                        drawText("使用带五行属性的攻击，杀死敌人，可以获得大量的精蕴。", 0, 0, 320, 25);

                        refreshSoftKeys();

                        // holding the key transfers more per frame the longer it is held
                        if (KeyState.isHeld(327712)) {
                            // Holding the key speeds the transfer up. After a release essenceStep
                            // is 10, so the next 9 held frames move 10 each. The next 4 frames
                            // move 100 each, and every frame after that moves 500. The step never
                            // exceeds what essence holds, but it can overshoot the amount still
                            // needed.
                            if (bonus < GameData.weaponStats[weaponLevel][5]) {
                                int step = 10;
                                if (essenceStep < 100) {
                                    essenceStep += 10;
                                    step = 10;
                                } else if (essenceStep < 500) {
                                    essenceStep += 100;
                                    step = 100;
                                } else {
                                    step = 500;
                                }
                                if (essence > step) {
                                    essence -= step;
                                    bonus += step;
                                } else {
                                    bonus += essence;
                                    essence = 0;
                                }
                            }

                            // An overshoot is refunded to essence and bonus is pinned at the
                            // requirement. Example: need 1000, bonus 950, essence 300, step 100
                            // gives bonus 1050 and essence 200. That leaves surplus 50, so essence
                            // becomes 250 and bonus 1000, and the confirmation state 113 opens.
                            if ((bonus >= GameData.weaponStats[weaponLevel][5]) && (weaponLevel < GameData.weaponNames.length - 1)) {
                                int surplus = bonus - GameData.weaponStats[weaponLevel][5];
                                essence += surplus;
                                bonus = GameData.weaponStats[weaponLevel][5];
                                requestState(113);
                            }
                        } else {
                            essenceStep = 10;
                        }
                    }
                    // Back returns to the weapon and equipment menu (105).
                    if (KeyState.wasPressed(131072)) {
                        requestState(105);
                    }

                }
                break;

            case 111:
                if (phase == 2) {
                    updateMedicineMenu();
                }
                break;

            case 112:
                if (phase == 2) {
                    updateKeepsakeMenu();
                }
                break;

            case 113: // weapon upgrade confirmation
                if (phase == 2) {
                    drawWorldView();
                    TrigResourceUtil.fillRectRows(graphics, 0x7f000000, 72, 25, 176, 180);
                    graphics.setClip(0, 0, 320, 240);
                    cursorSprite.drawFrame(graphics, 37, 72, 25, 0, 0, 0);
                    cursorSprite.drawFrame(graphics, 200, 117, 13, 0, 0, 0);
                    if (dialogOpen) {
                        // While a result is showing, text and keys wait until animation 23 on
                        // cursorSprite reports done. Dismissing returns to the upgrade screen only
                        // when dialogKind is 1; otherwise the confirmation stays open.
                        if (cursorSprite.drawAnim(graphics, 23, 72, 25, 0, 0, 0, false)) {
                            TextRenderer.drawCyclingText(graphics, dialogMessage, 92, 90, 131, 60, Graphics.TOP | Graphics.HCENTER);
                            refreshSoftKeys();
                            if (KeyState.wasPressed(327712)) {
                                dialogOpen = false;
                                if (dialogKind == 1) {
                                    requestState(110);
                                }
                            } else if (KeyState.wasPressed(131072)) {
                                dialogOpen = false;
                                if (dialogKind == 1) {
                                    requestState(110);
                                }
                            }
                        }
                        break;
                    }
                    // The two cards show the current and the next tier side by side, with attack
                    // and crit under each.
                    cardSprite.drawAnim(graphics, weaponLevel, 130, 100, 0, 0, 0, true);
                    cardSprite.drawAnim(graphics, weaponLevel + 1, 190, 100, 0, 0, 0, true);
                    TextRenderer.drawNumber(graphics, GameData.weaponStats[weaponLevel][1], 165, 170, Graphics.TOP | Graphics.RIGHT, 1, -1);
                    TextRenderer.drawNumber(graphics, GameData.weaponStats[weaponLevel + 1][1], 212, 170, Graphics.TOP | Graphics.RIGHT, 1, -1);
                    TextRenderer.drawNumber(graphics, GameData.weaponStats[weaponLevel][2], 165, 186, Graphics.TOP | Graphics.RIGHT, 1, -1);
                    TextRenderer.drawNumber(graphics, GameData.weaponStats[weaponLevel + 1][2], 212, 186, Graphics.TOP | Graphics.RIGHT, 1, -1);
                    tempText = new StringBuffer().append("是否花费").append(GameData.weaponStats[weaponLevel][4])
                            .append("银两升级为[1").append(GameData.weaponNames[weaponLevel + 1]).append("]？")
                            .toString();
                    TextRenderer.drawCyclingText(graphics, tempText, 92, 40, 136, 70, Graphics.TOP | Graphics.HCENTER);
                    refreshSoftKeys();
                    if (KeyState.wasPressed(327712)) {
                        // Silver equal to the cost is enough. weaponStats[weaponLevel + 1] is
                        // read above, so this state must only be entered while a next weapon
                        // exists; state 110 only requests it below the last slot.
                        if (silver >= GameData.weaponStats[weaponLevel][4]) {
                            silver -= GameData.weaponStats[weaponLevel][4];
                            bonus = 0;
                            // bonus is reset before the slot advances, so essence filled for the
                            // old weapon does not carry over. The panel variant and
                            // refreshStats(false) follow so the new weapon's look and numbers take
                            // effect at once.
                            weaponLevel++;
                            GameScreen.spriteBank[0].setVariant(weaponLevel);
                            refreshStats(false);
                            showDialog("升级成功！", 1);
                            advanceStep();
                        } else {
                            showDialog("银两不足！", 0);
                        }
                    } else if (KeyState.wasPressed(131072)) {
                        requestState(110);
                    }
                }
                break;

            case 114:
                if (phase == 2) {
                    drawAffectionPage();
                }
                break;

            case 120:
                if (phase == 2) {
                    updateShopPage(shopPage);
                }
                break;

            // Clothes trade; the same buyMode switch picks the list in the three states below.
            case 121:
                if (phase == 2) {
                    // buyMode shows the GameData default tables instead of the player's own
                    // grids, in each of these four states.
                    if (buyMode) {
                        drawClothingTrade(GameData.shopClothes);
                    } else {
                        drawClothingTrade(clothesInventory);
                    }
                }
                break;

            case 122:
                if (phase == 2) {
                    if (buyMode) {
                        drawAccessoryTrade(GameData.shopOrnaments);
                    } else {
                        drawAccessoryTrade(accessoryInventory);
                    }
                }
                break;

            case 123:
                if (phase == 2) {
                    if (buyMode) {
                        drawPotionTrade(GameData.shopPotions);
                    } else {
                        drawPotionTrade(medicines);
                    }
                }
                break;

            case 124:
                if (phase == 2) {
                    if (buyMode) {
                        drawJewelryTrade(GameData.shopKeepsakes);
                    } else {
                        drawJewelryTrade(jewelryInventory);
                    }
                }
                break;

            case 125:
                if (phase == 2) {
                    drawCharacterMenu();
                }
                break;

            case 126:
                if (phase == 2) {
                    drawSkillScreen();
                }
                break;

            case 128:
                if (phase == 2) {
                    paintElementPanel();
                }
                break;

            case 129:
                if (phase == 2) {
                    updateShopMenu();
                }
                break;

            // Game completed: back releases the level and returns to the main menu.
            case 1000: // game completed
                if (phase == 0) {
                    KeyState.clearAll();
                    stopMusic();
                } else if (phase == 2) {
                    drawWorldView();
                    TextRenderer.drawWrappedText(graphics, "恭喜您游戏通关，欢迎体验游戏,将返回主菜单！", 160, 170, Graphics.TOP | Graphics.HCENTER, 280);
                    drawSoftKeyLabels(-1, 4);
                    if (KeyState.wasPressed(131072)) {
                        GameScreen.releaseLevel();
                        requestState(2);
                    }
                }
                break;

            // End of the trial: any key returns to the main menu, and phase 3 releases the level
            // on the way out.
            case 1001: // end of trial version
                if (phase != 0) {
                    if (phase == 2) {
                        drawWorldView();
                        TextRenderer.drawOutlinedText(graphics, "试玩结束！", 160, 120, 0xffffff, 255, Graphics.VCENTER | Graphics.HCENTER);
                        if (KeyState.wasPressed(-1)) {
                            requestState(2);
                        }
                    } else if (phase == 3) {
                        GameScreen.releaseLevel();
                    }
                }
                break;

            default:
                break;

        }

        // tick advances only on phase 2 and only after the state has run. Thresholds such as
        // tick >= 74 or tick >= 27 therefore count drawn frames, and a state sees the value from
        // before this frame's increment.
        if (phase == 2) {
            tick++;
        }

    }

    /**
     * Item menu (state 106): two rows leading to the potion list (111) and the keepsake list
     * (112), moved with masks 8448 and 4100 and wrapping; back returns to the character menu.
     */
    private static void updateOptionMenu() {
        drawWorldView();
        TrigResourceUtil.fillRectColor(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 39, 72, 25, 0, 0, 0);
        cursorSprite.drawFrame(graphics, 193, 117, 13, 0, 0, 0);
        // The highlight sits 52 pixels per row below y 80, the same layout the shop pages use.
        cursorSprite.drawAnim(graphics, 0, 160, 80 + 52 * optionMenuIndex, 0, 0, 0, true);
        for (int index = 0; index < optionMenuItems.length; index++) {
            if (index == optionMenuIndex) {
                TextRenderer.drawOutlinedText(graphics, optionMenuItems[index], 160, 80 + index * 52, 16777215, 16711680, Graphics.TOP | Graphics.HCENTER);
            } else {
                TextRenderer.drawOutlinedText(graphics, optionMenuItems[index], 160, 80 + index * 52, 16777215, 255, Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawSoftKeyLabels(0, 1);
        if (KeyState.wasPressed(8448)) {
            optionMenuIndex = ++optionMenuIndex % 2;
            cursorSprite.setAction(0);
        } else if (KeyState.wasPressed(4100)) {
            optionMenuIndex = (--optionMenuIndex + 2) % 2;
            cursorSprite.setAction(0);
        }
        if (KeyState.wasPressed(327712)) {
            if (optionMenuIndex == 0) {
                requestState(111);
                return;
            }
            requestState(112);
            return;
        }
        if (KeyState.wasPressed(131072)) {
            requestState(102);
        }
    }

    // Number of filled slots before the first empty (-1) one.
    private static int countItems(byte[][] items) {
        int count;
        for (count = 0; count < items.length && items[count][0] != -1; count++) {}
        return count;
    }

    /**
     * Potion list (state 111): three rows from listTop with name, count and icon, a text for the
     * selected potion, and confirm drinks one unit.
     */
    private static void updateMedicineMenu() {
        drawWorldView();
        TrigResourceUtil.fillRectColor(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 49, 72, 25, 0, 0, 0);
        cursorSprite.drawFrame(graphics, 203, 117, 13, 0, 0, 0);
        int count = countItems(medicines);
        if (handleDialog()) {
            return;
        }
        if (count > 0) {
            cursorSprite.drawAnim(graphics, 0, 160, 61 + 24 * (cursor - listTop), 0, 0, 0, true);
        } else {
            drawText("\u65e0\u836f\u54c1\uff0c\u8bf7\u53bb\u5546\u5e97\u8d2d\u4e70\u3002", 0, 0, 320, 25);
        }
        int top = listTop;
        int end = listTop + 3;
        // Always reads three rows from listTop, so the array must have at least
        // listTop + 3 rows even when fewer are filled.
        for (int row = top; row < end; row++) {
            if (medicines[row][0] != -1) {
                tempText = GameData.potionNames[medicines[row][0]];
                tempText = new StringBuffer().append(tempText).append(" x").append(medicines[row][1]).toString();
                TextRenderer.drawOutlinedText(graphics, tempText, 160, 61 + (row - top) * 24, 16777215, 255, Graphics.TOP | Graphics.HCENTER);
                GameScreen.spriteBank[46].drawAnim(graphics, GameData.potionData[medicines[row][0]][3], 92,
                        61 + (row - top) * 24 + 20, 0, 0, 0, true);
            }
        }
        // moveCursor wraps over the filled rows only; with none filled the cursor stays where it
        // is.
        cursor = moveCursor(cursor, count, 3);
        if (medicines[cursor][0] != -1) {
            // The selected potion's text lists every non-zero percent and flat restore in the [5
            // markup.
            tempText = "";
            if (GameData.potionData[medicines[cursor][0]][4] != 0) {
                tempText = new StringBuffer().append(tempText).append("\u6062\u590d[5")
                        .append(GameData.potionData[medicines[cursor][0]][4]).append("%\u7cbe]").toString();
            }
            if (GameData.potionData[medicines[cursor][0]][6] != 0) {
                tempText = new StringBuffer().append(tempText).append("\u6062\u590d[5")
                        .append(GameData.potionData[medicines[cursor][0]][6]).append("%\u795e]").toString();
            }
            if (GameData.potionData[medicines[cursor][0]][7] != 0) {
                tempText = new StringBuffer().append(tempText).append("\u6062\u590d[5")
                        .append(GameData.potionData[medicines[cursor][0]][7]).append("\u795e]").toString();
            }
            TextRenderer.drawCyclingText(graphics, tempText, 100, 165, 120, 50, Graphics.VCENTER | Graphics.HCENTER);
        }
        drawSoftKeyLabels(0, 1);
        // After a cursor move the sprite restarts and the text scrolls from its start.
        if (KeyState.wasPressed(12548)) {
            cursorSprite.setAction(0);
            TextRenderer.resetScroll();
        }
        if (KeyState.wasPressed(327712) && medicines[cursor][0] != -1) {
            String selectedName = GameData.potionNames[medicines[cursor][0]];
            // Some items are refused when heroHp, heroMp or both are already at their maximum. In that
            // case nothing is consumed.
            if (heroHp == heroMaxHp && (selectedName == "\u871c\u996f" || selectedName == "\u5b89\u6c14\u590d\u795e\u7b26"
                    || selectedName == "\u897f\u6e56\u725b\u8089\u7fb9")) {
                showDialog("\u6ee1\u7cbe\u72b6\u6001\u4e0b\u4e0d\u80fd\u4f7f\u7528\u836f\u54c1", 0);
            } else if (heroMp == heroMaxMp && (selectedName == "\u94f6\u8033" || selectedName == "\u56de\u795e\u4e39"
                    || selectedName == "\u5973\u513f\u7ea2")) {
                showDialog("\u6ee1\u795e\u72b6\u6001\u4e0b\u4e0d\u80fd\u4f7f\u7528\u836f\u54c1", 0);
            } else if (heroHp == heroMaxHp && heroMp == heroMaxMp && selectedName == "\u7d2b\u7389\u7384\u971c") {
                showDialog("\u6ee1\u7cbe \u6ee1\u795e\u72b6\u6001\u4e0b\u4e0d\u80fd\u4f7f\u7528\u836f\u54c1", 0);
            } else {
                showDialog("\u7269\u54c1\u5df2\u4f7f\u7528\uff01", 0);
                // The potion's effects are applied before removeStock, because removing the last unit can move
                // or clear the slot at cursor and these lookups would then read another item.
                // Percent stats scale the base value with truncation, e.g. heroMaxHp 250 and stat
                // 30 give 250 * 30 / 100 = 75, then the flat amount is added.
                gainPower(heroMaxMp * GameData.potionData[medicines[cursor][0]][6] / 100);
                gainPower(GameData.potionData[medicines[cursor][0]][7]);
                addHp(heroMaxHp * GameData.potionData[medicines[cursor][0]][4] / 100);
                addHp(GameData.potionData[medicines[cursor][0]][5]);
                medicines = removeStock(medicines, medicines[cursor][0]);
                // keep the cursor on a remaining item
                if (cursor >= countItems(medicines) && (cursor = countItems(medicines) - 1) < 0) {
                    cursor = 0;
                }
            }
        }
        if (KeyState.wasPressed(131072)) {
            requestState(106);
        }
    }

    /**
     * Keepsake list (state 112): three rows from listTop and the selected keepsake's text; back
     * returns to the item menu.
     */
    private static void updateKeepsakeMenu() {
        drawWorldView();
        TrigResourceUtil.fillRectColor(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 40, 72, 25, 0, 0, 0);
        cursorSprite.drawFrame(graphics, 198, 117, 13, 0, 0, 0);
        int count;
        if ((count = countItems(jewelryInventory)) > 0) {
            cursorSprite.drawAnim(graphics, 0, 160, 61 + 24 * (cursor - listTop), 0, 0, 0, true);
        } else {
            drawText("\u65e0\u4fe1\u7269\uff0c\u8bf7\u53bb\u5546\u5e97\u8d2d\u4e70\u3002", 0, 0, 320, 25);
        }
        int top = listTop;
        int end = listTop + 3;
        for (int row = top; row < end; row++) {
            if (jewelryInventory[row][0] != -1) {
                TextRenderer.drawOutlinedText(graphics, GameData.jewelryNames[jewelryInventory[row][0]], 160, 61 + (row - top) * 24,
                        16777215, 255, Graphics.TOP | Graphics.HCENTER);
            }
        }
        cursor = moveCursor(cursor, count, 3);
        if (jewelryInventory[cursor][0] != -1) {
            tempText = GameData.jewelryInfo[jewelryInventory[cursor][0]];
            TextRenderer.drawCyclingText(graphics, tempText, 100, 165, 120, 50, Graphics.VCENTER | Graphics.HCENTER);
        }
        drawSoftKeyLabels(0, 1);
        if (KeyState.wasPressed(8448)) {
            cursorSprite.setAction(0);
            return;
        }
        if (KeyState.wasPressed(4100)) {
            cursorSprite.setAction(0);
            return;
        }
        if (!KeyState.wasPressed(327712) && KeyState.wasPressed(131072)) {
            requestState(106);
        }
    }

    /**
     * Skill tree (state 107): ten skill cards placed by skillTreeLayout scroll sideways to centre
     * the selected one. Confirm learns a skill or puts a learned one into a page-0 quick slot,
     * through a chain of popups of kinds -1, 2, 3 and 4.
     */
    private static void updateSkillTree() {
        drawWorldView();
        TrigResourceUtil.fillRectColor(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 41, 72, 25, 0, 0, 0);
        cursorSprite.drawFrame(graphics, 194, 117, 13, 0, 0, 0);
        // slide the tree toward the column of the selected skill
        if (skillTreeScrollDir == 1) {
            if (skillTreeScroll < skillTreeLayout[cursor * 7]) {
                skillTreeScroll += 10;
            } else {
                skillTreeScroll = skillTreeLayout[cursor * 7];
                skillTreeScrollDir = 0;
            }
        } else if (skillTreeScrollDir == 2) {
            if (skillTreeScroll > skillTreeLayout[cursor * 7]) {
                skillTreeScroll -= 10;
            } else {
                skillTreeScroll = skillTreeLayout[cursor * 7];
                skillTreeScrollDir = 0;
            }
        }
        graphics.setClip(82, 35, 156, 160);
        // Frame 42 is the tree's background, shifted with the scroll inside the clip.
        cursorSprite.drawFrame(graphics, 42, 72 + skillTreeScroll, 25, 0, 0, 0);
        drawSoftKeyLabels(0, 1);
        graphics.setClip(0, 0, 320, 240);
        // While a popup is open only it reacts: kinds -1, 3 and 4 wait for cursorSprite's
        // animation 23 and show text, and kind 2 picks a quick slot.
        if (dialogOpen) {
            if (dialogKind != -1 && dialogKind != 3 && dialogKind != 4) {
                if (dialogKind == 2) {
                    // choose one of the four quick slots for the selected skill
                    cursorSprite.drawFrame(graphics, 43, 72, 25, 0, 0, 0);
                    for (int slot = 0; slot < 4; slot++) {
                        if (quickSlots[slot] != -1) {
                            cardSprite.drawFrame(graphics, 28 + quickSlots[slot], 123 + slot * 25, 97, 0, 0, 0);
                        }
                    }
                    cursorSprite.drawFrame(graphics, 44, 72, 25, 0, 0, 0);
                    cursorSprite.drawAnim(graphics, 12, 123 + 25 * skillSlotIndex, 97, 0, 0, 0, true);
                    TextRenderer.drawOutlinedText(graphics, Renderable.skillNames[cursor], 160, 117, 16777215, 255, Graphics.TOP | Graphics.HCENTER);
                    if (KeyState.wasPressed(16400)) {
                        if (skillSlotIndex > 0) {
                            skillSlotIndex--;
                        }
                        cursorSprite.setAction(10);
                    } else if (KeyState.wasPressed(32832)) {
                        if (skillSlotIndex < 3) {
                            skillSlotIndex++;
                        }
                        cursorSprite.setAction(10);
                    }
                    if (KeyState.wasPressed(327712)) {
                        // The skill goes into the chosen page-0 slot and is removed from every
                        // other page-0 slot, so it appears there once; the bar is switched to page
                        // 0 to show it.
                        quickSlots[skillSlotIndex] = cursor;
                        for (int slot = 0; slot < 4; slot++) {
                            if (slot != skillSlotIndex && quickSlots[slot] == cursor) {
                                quickSlots[slot] = -1;
                            }
                        }
                        skillPage = 0;
                        skillBarAction = 2;
                        advanceStep();
                        return;
                    }
                    if (KeyState.wasPressed(131072)) {
                        dialogOpen = false;
                        advanceStep();
                    }
                }
            } else if (cursorSprite.drawAnim(graphics, 23, 72, 25, 0, 0, 0, false)) {
                TextRenderer.drawCyclingText(graphics, dialogMessage, 92, 90, 131, 60, Graphics.TOP | Graphics.HCENTER);
                if (KeyState.wasPressed(327712)) {
                    if (dialogKind == -1) {
                        dialogOpen = false;
                        return;
                    }
                    // Kind 3 is the either-or confirmation; confirming learns the skill and then
                    // offers a slot through kind 4.
                    if (dialogKind == 3) {
                        learnedSkills[cursor] = 1;
                        showDialog(new StringBuffer().append("[2\u3010").append(Renderable.skillNames[cursor])
                                .append("\u3011]\u5df2\u5b66\u4e60\uff01").toString(), 4);
                        advanceStep();
                        return;
                    }
                    // Kind 4 follows a learn and leads straight to the slot picker, kind 2.
                    if (dialogKind == 4) {
                        showDialog("", 2);
                        skillSlotIndex = 0;
                        advanceStep();
                        return;
                    }
                } else if (KeyState.wasPressed(131072)) {
                    dialogOpen = false;
                    advanceStep();
                    return;
                }
            }
            return;
        }
        graphics.setClip(82, 35, 156, 160);
        for (int skill = 0; skill < 10; skill++) {
            if (learnedSkills[skill] > 0) {
                // Learned skills use card frame 28 + id, others the grey frame 43 + id. Each
                // card's x is 137 - layout[0] + scroll, so the selected card sits at x 137 once
                // the scroll settles.
                cardSprite.drawFrame(graphics, skill + 28, 137 - skillTreeLayout[skill * 7] + skillTreeScroll,
                        25 + skillTreeLayout[skill * 7 + 1], 0, 0, 0);
            } else {
                cardSprite.drawFrame(graphics, skill + 43, 137 - skillTreeLayout[skill * 7] + skillTreeScroll,
                        25 + skillTreeLayout[skill * 7 + 1], 0, 0, 0);
            }
        }
        if (skillTreeScrollDir == 0) {
            cursorSprite.drawAnim(graphics, 11, 137, 25 + skillTreeLayout[cursor * 7 + 1], 0, 0, 0, true);
        }
        tempText = Renderable.skillNames[cursor];
        tempText = new StringBuffer().append(tempText).append("[2\u3010").toString();
        // Column 3 of skillInfo chooses between two bracketed labels in the description.
        if (Renderable.skillInfo[cursor][3] == 1) {
            tempText = new StringBuffer().append(tempText).append("\u88ab\u52a8").toString();
        } else {
            tempText = new StringBuffer().append(tempText).append("\u4e3b\u52a8").toString();
        }
        tempText = new StringBuffer().append(tempText).append("\u3011]\uff1a")
                .append(Renderable.skillDescriptions[cursor]).toString();
        TextRenderer.drawCyclingText(graphics, tempText, 92, 165, 126, 35, Graphics.VCENTER | Graphics.HCENTER);
        // Navigation is accepted only once the scroll has settled, so cursor never changes
        // mid-slide. A -1 neighbour entry means there is no skill in that direction.
        if (skillTreeScrollDir == 0) {
            // layout entries 3..6 hold the neighbouring skill in each direction
            if (skillTreeLayout[cursor * 7 + 3] != -1 && KeyState.wasPressed(16400)) {
                cursor = skillTreeLayout[cursor * 7 + 3];
                skillTreeScrollDir = 1;
                cursorSprite.setAction(10);
                TextRenderer.resetScroll();
            } else if (skillTreeLayout[cursor * 7 + 4] != -1 && KeyState.wasPressed(32832)) {
                cursor = skillTreeLayout[cursor * 7 + 4];
                skillTreeScrollDir = 2;
                cursorSprite.setAction(10);
                TextRenderer.resetScroll();
            } else if (skillTreeLayout[cursor * 7 + 5] != -1 && KeyState.wasPressed(4100)) {
                cursor = skillTreeLayout[cursor * 7 + 5];
                skillTreeScrollDir = 2;
                cursorSprite.setAction(10);
                TextRenderer.resetScroll();
            } else if (skillTreeLayout[cursor * 7 + 6] != -1 && KeyState.wasPressed(8448)) {
                cursor = skillTreeLayout[cursor * 7 + 6];
                skillTreeScrollDir = 2;
                cursorSprite.setAction(10);
                TextRenderer.resetScroll();
            } else if (KeyState.wasPressed(327712) && cursor != 0) {
                // A learned skill goes straight to slot choice. Otherwise the 1-based level is
                // checked against skillInfo column 2 before the exclusion rules.
                if (learnedSkills[cursor] > 0) {
                    showDialog("", 2);
                    skillSlotIndex = 0;
                    advanceStep();
                } else if (level + 1 < Renderable.skillInfo[cursor][2]) {
                    showDialog(new StringBuffer().append("\u7b49\u7ea7\u4e0d\u591f\uff01")
                            .append(Renderable.skillNames[cursor]).append("\u9700\u8981")
                            .append(Renderable.skillInfo[cursor][2]).append("\u7ea7\u3002").toString(), -1);
                } else {
                    // find the skill that blocks this choice, if any
                    int conflict;
                    // Pairs 2/3 and 5/6 exclude each other; 7 needs 5 learned and 6 not, and 8
                    // needs 6 learned and 5 not. conflict names the blocking skill, whether it is
                    // learned or missing.
                    findConflict: {
                        int skill;
                        if ((skill = cursor) == 2 && learnedSkills[3] > 0) {
                            conflict = 3;
                        } else if (skill == 3 && learnedSkills[2] > 0) {
                            conflict = 2;
                        } else if (skill == 5 && learnedSkills[6] > 0) {
                            conflict = 6;
                        } else if (skill == 6 && learnedSkills[5] > 0) {
                            conflict = 5;
                        } else {
                            if (skill == 7) {
                                if (learnedSkills[6] > 0) {
                                    conflict = 6;
                                    break findConflict;
                                }
                                if (learnedSkills[5] == 0) {
                                    conflict = 5;
                                    break findConflict;
                                }
                            }
                            if (skill == 8) {
                                if (learnedSkills[5] > 0) {
                                    conflict = 5;
                                } else if (learnedSkills[6] == 0) {
                                    conflict = 6;
                                } else {
                                    conflict = -1;
                                }
                            } else {
                                conflict = -1;
                            }
                        }
                    }
                    if (conflict != -1) {
                        if (learnedSkills[conflict] > 0) {
                            showDialog(new StringBuffer().append("\u5df2\u5b66\u4e60\u4e86[2\u3010")
                                    .append(Renderable.skillNames[conflict])
                                    .append("\u3011]\uff0c\u4e0d\u80fd\u5b66\u4e60\u8be5\u6280\u80fd\uff01").toString(),
                                    -1);
                        } else {
                            showDialog(new StringBuffer().append("\u8fd8\u6ca1\u6709\u5b66\u4e60[2\u3010")
                                    .append(Renderable.skillNames[conflict])
                                    .append("\u3011]\uff0c\u4e0d\u80fd\u5b66\u4e60\u8be5\u6280\u80fd\uff01").toString(),
                                    -1);
                        }
                    } else if (cursor != 2 && cursor != 3 && (cursor < 5 || cursor > 8)) {
                        learnedSkills[cursor] = 1;
                        showDialog(new StringBuffer().append("[2\u3010").append(Renderable.skillNames[cursor])
                                .append("\u3011]\u5df2\u5b66\u4e60\uff01").toString(), 4);
                        advanceStep();
                    } else {
                        showDialog("\u8fd9\u662f\u4e2a\u4e8c\u9009\u4e00\u7684\u6280\u80fd\uff0c\u786e\u5b9a\u5219\u5b66\u4e60\u8be5\u6280\u80fd\uff01",
                                3);
                    }
                }
            }
        }
        // Back returns to the character menu, also while the scroll is still moving.
        if (KeyState.wasPressed(131072)) {
            requestState(102);
            advanceStep();
        }
    }

    /**
     * Shop entry (state 129): two rows. Confirm pushes this mode and opens the shop at page 0 for
     * clothes and ornaments or page 2 for potions and keepsakes; back returns to the game menu.
     */
    private static void updateShopMenu() {
        drawWorldView();
        TrigResourceUtil.fillRectColor(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 46, 72, 25, 0, 0, 0);
        cursorSprite.drawFrame(graphics, 197, 117, 13, 0, 0, 0);
        cursorSprite.drawAnim(graphics, 0, 160, 80 + 52 * cursor, 0, 0, 0, true);
        for (int index = 0; index < 2; index++) {
            if (index == cursor) {
                TextRenderer.drawOutlinedText(graphics, shopMenuItems[index], 160, 80 + index * 52, 16777215, 16711680, Graphics.TOP | Graphics.HCENTER);
            } else {
                TextRenderer.drawOutlinedText(graphics, shopMenuItems[index], 160, 80 + index * 52, 16777215, 255, Graphics.TOP | Graphics.HCENTER);
            }
        }
        cursor = moveCursor(cursor, 2, 2);
        drawSoftKeyLabels(0, 1);
        if (KeyState.wasPressed(327712)) {
            returnStates.push(mode);
            requestState(120);
            if (cursor == 0) {
                shopPage = 0;
                return;
            }
            shopPage = 2;
            return;
        }
        if (KeyState.wasPressed(131072)) {
            requestState(99);
        }
    }

    /**
     * Two-row shop page. On pages 0 and 2 confirm sets buyMode from the row and moves to page 1 or
     * 3 within the same state; on pages 1 and 3 it opens a trade list. Back steps from 1 or 3 to 0
     * or 2, and from 0 or 2 pops returnStates.
     */
    private static void updateShopPage(int page) {
        drawWorldView();
        TrigResourceUtil.fillRectColor(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 46, 72, 25, 0, 0, 0);
        cursorSprite.drawFrame(graphics, 197, 117, 13, 0, 0, 0);
        cursorSprite.drawAnim(graphics, 0, 160, 80 + 52 * cursor, 0, 0, 0, true);
        for (int index = 0; index < 2; index++) {
            if (index == cursor) {
                TextRenderer.drawOutlinedText(graphics, shopPageOptions[page][index], 160, 80 + index * 52, 16777215,
                        16711680, Graphics.TOP | Graphics.HCENTER);
            } else {
                TextRenderer.drawOutlinedText(graphics, shopPageOptions[page][index], 160, 80 + index * 52, 16777215, 255,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (KeyState.wasPressed(8448)) {
            cursor = ++cursor % 2;
            cursorSprite.setAction(0);
        } else if (KeyState.wasPressed(4100)) {
            cursor = (--cursor + 2) % 2;
            cursorSprite.setAction(0);
        }
        drawSoftKeyLabels(0, 1);
        if (KeyState.wasPressed(327712)) {
            if (page != 0 && page != 2) {
                if (page == 1) {
                    if (cursor == 0) {
                        requestState(121);
                    } else {
                        requestState(122);
                    }
                } else if (page == 3) {
                    if (cursor == 0) {
                        requestState(123);
                    } else {
                        requestState(124);
                    }
                }
            } else {
                if (cursor == 0) {
                    buyMode = true;
                } else {
                    buyMode = false;
                }
                shopPage = page + 1;
            }
        }
        if (KeyState.wasPressed(131072)) {
            if (page == 1) {
                shopPage = 0;
                return;
            }
            if (page == 3) {
                shopPage = 2;
                return;
            }
            requestState(returnStates.pop());
        }
    }

	/**
	 * Clothes trade (state 121) over either the shop list (buy) or clothesInventory (sell). Its
	 * popups confirm with kind 0 (buy), 1 (sell) or -1 (notice only).
	 */
	private static void drawClothingTrade(byte[][] stock) {
		drawWorldView();

		TrigResourceUtil.fillRectRows(graphics, 2130706432, 72, 25, 176, 180);
		graphics.setClip(0, 0, 320, 240);

		cursorSprite.drawFrame(graphics, 49, 72, 25, 0, 0, 0);

		if (buyMode) {
			TextRenderer.drawOutlinedText(graphics, "\u8d2d\u4e70\u8863\u670d",
					117, 31, 16777215, 255, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			TextRenderer.drawOutlinedText(graphics, "\u51fa\u552e\u8863\u670d",
					117, 31, 16777215, 255, Graphics.BOTTOM | Graphics.HCENTER);
		}

		if (dialogOpen) {
			if (cursorSprite.drawAnim(graphics, 23, 72, 25, 0, 0, 0, false) == true) {

				TextRenderer.drawCyclingText(graphics, dialogMessage, 92, 90, 131, 60, Graphics.TOP | Graphics.HCENTER);

				drawSoftKeyLabels(0, 1);

				if (KeyState.wasPressed(327712)) {
					if (dialogKind == -1) {
						dialogOpen = false;
						return;
					}

					if (dialogKind == 0) {
						// The price is taken without a second check, because the buy popup only
						// opens after the silver check further down.
						silver -= GameData.clothingData[stock[cursor][0]][1];
						clothesInventory = addStock(clothesInventory,
								stock[cursor][0], 1);

						showDialog("\u8d2d\u4e70\u6210\u529f\uff01", -1);
						return;
					}

					if (dialogKind == 1) {
						silver += GameData.clothingData[stock[cursor][0]][2];
						clothesInventory = removeStock(clothesInventory,
								stock[cursor][0]);

						// In sell mode stock is clothesInventory itself, changed in place by
						// removeStock, so this count already reflects the sale; the cursor moves
						// up only when it fell off the end.
						if (cursor < countItems(stock)) {
						} else {
							if ((cursor = (countItems(stock) - 1)) < 0)
								cursor = 0;
						}

						showDialog("\u51fa\u552e\u6210\u529f\uff01", -1);

						return;
					}

				} else if (KeyState.wasPressed(131072)) {
					dialogOpen = false;
					return;
				}
			}

			return;
		}

		// The highlight sits 24 px per row below 61. For example, listTop 2 and cursor 3 give y
		// = 85.
		cursorSprite.drawAnim(graphics, 0, 160,
				61 + 24 * (cursor - listTop), 0, 0, 0, true);

		int i = listTop;

		// This assumes stock has at least listTop + 3 rows. Rows with id -1 are skipped, not
		// drawn.
		for (int end = listTop + 3; i < end; i++)
			if (stock[i][0] != -1) {
				tempText = GameData.clothingNames[stock[i][0]];

				if (!buyMode) {
					tempText = (new StringBuffer()).append(tempText).append(
							" x").append(stock[i][1]).toString();
				}

				TextRenderer.drawOutlinedText(graphics, tempText, 160,
						61 + (i - listTop) * 24, 16777215, 255, Graphics.TOP | Graphics.HCENTER);
			}

		cursor = moveCursor(cursor, countItems(stock), 3);

		if (stock[cursor][0] != -1) {
			tempText = describeItem(stock[cursor][0], 0);

			TextRenderer.drawCyclingText(graphics, tempText, 100, 165, 120, 50, Graphics.VCENTER | Graphics.HCENTER);

			drawSoftKeyLabels(0, 1);

			if (KeyState.wasPressed(327712)) {
				if (buyMode) {
					if (silver < GameData.clothingData[stock[cursor][0]][1]) {
						showDialog("\u94f6\u4e24\u4e0d\u8db3\uff01", -1);
					} else {
						showDialog("\u786e\u8ba4\u8d2d\u4e70\uff1f", 0);
					}

				} else {
					// The equipped clothing id (equippedClothes) cannot be sold.
					if (equippedClothes == stock[cursor][0]) {
						showDialog("\u88c5\u5907\u5728\u8eab\u4e0a\uff0c\u4e0d\u80fd\u51fa\u552e\uff01", -1);
					} else {
						showDialog("\u786e\u8ba4\u51fa\u552e\uff1f", 1);
					}

				}

			}

		} else {
			drawSoftKeyLabels(-1, 1);
		}

		if (KeyState.wasPressed(131072)) {
			requestState(120);
		}
	}

	/**
	 * Ornament trade (state 122), laid out like the clothes trade; the worn ornament may still be
	 * sold while at least two are held.
	 */
	private static void drawAccessoryTrade(byte[][] stock) {
		drawWorldView();

		TrigResourceUtil.fillRectRows(graphics, 2130706432, 72, 25, 176, 180);
		graphics.setClip(0, 0, 320, 240);

		cursorSprite.drawFrame(graphics, 49, 72, 25, 0, 0, 0);

		if (buyMode) {
			TextRenderer.drawOutlinedText(graphics, "\u8d2d\u4e70\u9970\u54c1",
					117, 31, 16777215, 255, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			TextRenderer.drawOutlinedText(graphics, "\u51fa\u552e\u9970\u54c1",
					117, 31, 16777215, 255, Graphics.BOTTOM | Graphics.HCENTER);
		}

		if (dialogOpen) {
			if (cursorSprite.drawAnim(graphics, 23, 72, 25, 0, 0, 0, false) == true) {

				TextRenderer.drawCyclingText(graphics, dialogMessage, 92, 90, 131, 60, Graphics.TOP | Graphics.HCENTER);

				drawSoftKeyLabels(0, 1);

				if (KeyState.wasPressed(327712)) {
					if (dialogKind == -1) {
						dialogOpen = false;
						return;
					}

					if (dialogKind == 0) {
						// Buying pays column 1 of accessoryData; selling returns column 2.
						silver -= GameData.accessoryData[stock[cursor][0]][1];

						accessoryInventory = addStock(accessoryInventory,
								stock[cursor][0], 1);

						showDialog("\u8d2d\u4e70\u6210\u529f\uff01", -1);
						return;
					}

					if (dialogKind == 1) {
						silver += GameData.accessoryData[stock[cursor][0]][2];
						accessoryInventory = removeStock(accessoryInventory,
								stock[cursor][0]);

						if (cursor < countItems(stock)) {
						} else {
							if ((cursor = (countItems(stock) - 1)) < 0)
								cursor = 0;
						}

						showDialog("\u51fa\u552e\u6210\u529f\uff01", -1);

						return;
					}

				} else if (KeyState.wasPressed(131072)) {
					dialogOpen = false;
					return;
				}
			}

			return;
		}

		cursorSprite.drawAnim(graphics, 0, 160,
				61 + 24 * (cursor - listTop), 0, 0, 0, true);

		int i = listTop;

		graphics.setColor(16777215);
		for (int end = listTop + 3; i < end; i++)
			if (stock[i][0] != -1) {
				tempText = GameData.accessoryNames[stock[i][0]];

				if (!buyMode) {
					tempText = (new StringBuffer()).append(tempText).append(
							" x").append(stock[i][1]).toString();

				}

				TextRenderer.drawOutlinedText(graphics, tempText, 160,
						61 + (i - listTop) * 24, 16777215, 255, Graphics.TOP | Graphics.HCENTER);
			}

		cursor = moveCursor(cursor, countItems(stock), 3);

		if (stock[cursor][0] != -1) {
			tempText = describeItem(stock[cursor][0], 1);

			TextRenderer.drawCyclingText(graphics, tempText, 100, 165, 120, 50, Graphics.VCENTER | Graphics.HCENTER);

			drawSoftKeyLabels(0, 1);

			if (KeyState.wasPressed(327712)) {
				if (buyMode) {
					if (silver < GameData.accessoryData[stock[cursor][0]][1]) {
						showDialog("\u94f6\u4e24\u4e0d\u8db3\uff01", -1);
					} else {
						showDialog("\u786e\u8ba4\u8d2d\u4e70\uff1f", 0);
					}

				} else {

					// Selling one of two keeps a copy, so only the last copy of the worn ornament
					// is refused.
					if (equippedAccessory == stock[cursor][0] && stock[cursor][1] < 2) {
						showDialog("\u88c5\u5907\u5728\u8eab\u4e0a\uff0c\u4e0d\u80fd\u51fa\u552e\uff01", -1);
					} else {
						showDialog("\u786e\u8ba4\u51fa\u552e\uff1f", 1);
					}

				}

			}

		} else {
			drawSoftKeyLabels(-1, 1);
		}

		if (KeyState.wasPressed(131072)) {
			requestState(120);
		}
	}

	// Each row holds an item id and its count; rows stay sorted by id and
	// empty rows (id -1) follow the used ones.
	static byte[][] addStock(byte[][] stock, final int itemId, final int amount) {
		if (itemId == -1)
			return null;

		// A matching id raises its count and an empty row takes the new id. The first larger id
		// means the new one belongs before it, so that row and the used rows after it shift down
		// by one.
		for (int i = 0; i < stock.length; i++)

			if (stock[i][0] == itemId) {
				stock[i][0] = (byte) itemId;
				// Counts are bytes, so a count above 127 wraps to a negative number.
				stock[i][1] += amount;
				break;
			} else if (stock[i][0] == -1) {
				stock[i][0] = (byte) itemId;
				stock[i][1] += amount;
				break;
			} else if (stock[i][0] < itemId) {

			} else {
				// Example: rows {1,2}, {3,1} and id 2: at row 1 the rows from there are copied
				// aside, {2, amount} is written, and {3,1} is put back below, giving {1,2}, {2,1},
				// {3,1}.
				byte[][] newStock = new byte[stock.length][2];

				TrigResourceUtil.fillBytes2D(newStock, -1);

				int j = i;

				for (int len = stock.length; j < len; j++)
					if (stock[j][0] == -1) {
						break;
					} else {
						newStock[j - i][0] = stock[j][0];
						newStock[j - i][1] = stock[j][1];
					}

				stock[i][0] = (byte) itemId;
				stock[i][1] = (byte) amount;

				for (int k = i + 1, len = stock.length; k < len; k++) {
					if (newStock[k - i - 1][0] != -1) {
						stock[k][0] = newStock[k - i - 1][0];
						stock[k][1] = newStock[k - i - 1][1];
					} else {
						break;
					}
				}

				break;
			}

		return stock;
	}

	// Takes one of the item away; an emptied row is closed up by shifting the rest.
	private static byte[][] removeStock(byte[][] stock, final int itemId) {
		if (itemId == -1)
			return null;

		for (int i = 0; i < stock.length; i++) {
			if (stock[i][0] == itemId) {
				stock[i][1]--;
				// Example: {0,1}, {1,5} with id 0 gives {1,5} and an empty row; with id 1 it gives
				// {0,1}, {1,4}.
				if (stock[i][1] == 0) {
					stock[i][0] = -1;

					for (int j = i + 1; j < stock.length; j++)
						if (stock[j][0] == -1) {
							break;
						} else {
							stock[j - 1][0] = stock[j][0];
							stock[j - 1][1] = stock[j][1];
							stock[j][0] = -1;
							stock[j][1] = 0;
						}

				}

				break;
			}
		}

		return stock;
	}

	/**
	 * Potion trade (state 123). Buying charges buyQuantity units, and selling has no equipped
	 * check, one unit per confirm.
	 */
	private static void drawPotionTrade(byte[][] stock) {
		drawWorldView();

		TrigResourceUtil.fillRectRows(graphics, 2130706432, 72, 25, 176, 180);
		graphics.setClip(0, 0, 320, 240);

		cursorSprite.drawFrame(graphics, 49, 72, 25, 0, 0, 0);
		cursorSprite.drawFrame(graphics, 203, 117, 13, 0, 0, 0);

		if (dialogOpen) {
			if (cursorSprite.drawAnim(graphics, 23, 72, 25, 0, 0, 0, false) == true) {

				TextRenderer.drawCyclingText(graphics, dialogMessage, 92, 90, 131, 60, Graphics.TOP | Graphics.HCENTER);

				drawSoftKeyLabels(0, 1);

				if (KeyState.wasPressed(327712)) {
					if (dialogKind == -1) {
						dialogOpen = false;
						return;
					}

					if (dialogKind == 0) {
						// buyQuantity is 1 whenever this screen opened the buy popup.
						silver -= GameData.potionData[stock[cursor][0]][1]
								* buyQuantity;
						medicines = addStock(medicines, stock[cursor][0],
								buyQuantity);

						showDialog("\u8d2d\u4e70\u6210\u529f\uff01", -1);
						return;
					}

					if (dialogKind == 1) {
						silver += GameData.potionData[stock[cursor][0]][2];
						medicines = removeStock(medicines, stock[cursor][0]);

						if (cursor < countItems(stock)) {
						} else {
							if ((cursor = (countItems(stock) - 1)) < 0)
								cursor = 0;
						}

						showDialog("\u51fa\u552e\u6210\u529f\uff01", -1);

						return;
					}

				} else if (KeyState.wasPressed(131072)) {
					dialogOpen = false;
					return;
				}
			}

			return;
		}

		cursorSprite.drawAnim(graphics, 0, 160,
				61 + 24 * (cursor - listTop), 0, 0, 0, true);

		int i = listTop;

		graphics.setColor(16777215);
		for (int end = listTop + 3; i < end; i++)
			if (stock[i][0] != -1) {
				tempText = GameData.potionNames[stock[i][0]];

				if (!buyMode) {
					tempText = (new StringBuffer()).append(tempText).append(
							" x").append(stock[i][1]).toString();
				}

				TextRenderer.drawOutlinedText(graphics, tempText, 160,
						61 + (i - listTop) * 24, 16777215, 255, Graphics.TOP | Graphics.HCENTER);

				GameScreen.spriteBank[46].drawAnim(graphics,
						GameData.potionData[stock[i][0]][3], 92,
						61 + (i - listTop) * 24 + 20, 0, 0, 0, true);

			}

		cursor = moveCursor(cursor, countItems(stock), 3);

		if (stock[cursor][0] != -1) {
			tempText = GameData.potionNames[stock[cursor][0]];

			// The detail text is the name, its potionInfo text and then the buy or the sell price.
			if (buyMode) {
				tempText = (new StringBuffer()).append(tempText).append(
						GameData.potionInfo[stock[cursor][0]]).append("\u8d2d\u4e70\u4ef7\u683c\uff1a").append(
						GameData.potionData[stock[cursor][0]][1]).toString();
			} else {
				tempText = (new StringBuffer()).append(tempText).append(
						GameData.potionInfo[stock[cursor][0]]).append("\u51fa\u624b\u4ef7\u683c\uff1a").append(
						GameData.potionData[stock[cursor][0]][2]).toString();
			}

			TextRenderer.drawCyclingText(graphics, tempText, 100, 165, 120, 50, Graphics.VCENTER | Graphics.HCENTER);

			drawSoftKeyLabels(0, 1);

			if (KeyState.wasPressed(327712)) {
				if (buyMode) {
					if (silver < GameData.potionData[stock[cursor][0]][1]) {
						showDialog("\u94f6\u4e24\u4e0d\u8db3\uff01", -1);
					} else {
						showDialog("\u786e\u8ba4\u8d2d\u4e70\uff1f", 0);
						buyQuantity = 1;
					}

				} else {
					showDialog("\u786e\u8ba4\u51fa\u552e\uff1f", 1);
				}

			}

		} else {
			drawSoftKeyLabels(-1, 1);
		}

		// Mask 12548 restarts the detail text's scroll.
		if (KeyState.wasPressed(12548)) {
			TextRenderer.resetScroll();
		}

		if (KeyState.wasPressed(131072)) {
			requestState(120);
		}
	}

	/**
	 * Keepsake trade (state 124). Buying also gives affection to the companion in jewelryData
	 * column 4 and may raise that companion's affection level.
	 */
	private static void drawJewelryTrade(byte[][] stock) {
		drawWorldView();

		TrigResourceUtil.fillRectRows(graphics, 2130706432, 72, 25, 176, 180);
		graphics.setClip(0, 0, 320, 240);

		cursorSprite.drawFrame(graphics, 49, 72, 25, 0, 0, 0);
		cursorSprite.drawFrame(graphics, 198, 117, 13, 0, 0, 0);

		if (dialogOpen) {
			if (cursorSprite.drawAnim(graphics, 23, 72, 25, 0, 0, 0, false) == true) {

				TrigResourceUtil.fillRectRows(graphics, -553648128, 87, 88, 146,
						75);
				TextRenderer.drawCyclingText(graphics, dialogMessage, 92, 90, 131, 60, Graphics.TOP | Graphics.HCENTER);

				drawSoftKeyLabels(0, 1);

				if (KeyState.wasPressed(327712)) {
					if (dialogKind == -1) {
						dialogOpen = false;
						return;
					}

					if (dialogKind == 0) {
						silver -= GameData.jewelryData[stock[cursor][0]][1];
						jewelryInventory = addStock(jewelryInventory,
								stock[cursor][0], 1);

						// Example: keepsake 1 adds 100 points to companion 0; at affection level 0
						// the threshold is 100, so levelUp moves it to level 1 with 0 points left.
						affectionPoints[GameData.jewelryData[stock[cursor][0]][4]] += GameData.jewelryData[stock[cursor][0]][3];

						levelUp(GameData.jewelryData[stock[cursor][0]][4]);

						showDialog("\u8d2d\u4e70\u6210\u529f\uff01", -1);
						return;
					}

					if (dialogKind == 1) {
						silver += GameData.jewelryData[stock[cursor][0]][2];
						jewelryInventory = removeStock(jewelryInventory,
								stock[cursor][0]);

						if (cursor < countItems(stock)) {
						} else {
							if ((cursor = (countItems(stock) - 1)) < 0)
								cursor = 0;
						}

						showDialog("\u51fa\u552e\u6210\u529f\uff01", -1);
						return;
					}

				} else if (KeyState.wasPressed(131072)) {
					dialogOpen = false;
					return;
				}
			}

			return;
		}

		cursorSprite.drawAnim(graphics, 0, 160,
				61 + 24 * (cursor - listTop), 0, 0, 0, true);

		int i = listTop;

		for (int end = listTop + 3; i < end; i++)
			if (stock[i][0] != -1) {
				tempText = GameData.jewelryNames[stock[i][0]];

				if (!buyMode) {
					tempText = (new StringBuffer()).append(tempText).append(
							" x").append(stock[i][1]).toString();

				}

				TextRenderer.drawOutlinedText(graphics, tempText, 160,
						61 + (i - listTop) * 24, 16777215, 255, Graphics.TOP | Graphics.HCENTER);

			}

		cursor = moveCursor(cursor, countItems(stock), 3);

		if (stock[cursor][0] != -1) {
			if (buyMode) {
				tempText = (new StringBuffer()).append(
						GameData.jewelryInfo[stock[cursor][0]]).append("\u8d2d\u4e70\u4ef7\u683c\uff1a").append(
						GameData.jewelryData[stock[cursor][0]][1]).toString();

			} else {
				tempText = (new StringBuffer()).append(
						GameData.jewelryInfo[stock[cursor][0]]).append("\u51fa\u552e\u4ef7\u683c\uff1a").append(
						GameData.jewelryData[stock[cursor][0]][2]).toString();
			}

			TextRenderer.drawCyclingText(graphics, tempText, 100, 165, 120, 50, Graphics.VCENTER | Graphics.HCENTER);

			drawSoftKeyLabels(0, 1);

			if (KeyState.wasPressed(327712)) {
				if (buyMode) {
					if (silver < GameData.jewelryData[stock[cursor][0]][1]) {
						showDialog("\u94f6\u4e24\u4e0d\u8db3\uff01", -1);
					} else {
						showDialog("\u786e\u8ba4\u8d2d\u4e70\uff1f", 0);
					}

				} else {
					showDialog("\u786e\u8ba4\u51fa\u552e\uff1f", 1);
				}

			}

		} else {
			drawSoftKeyLabels(-1, 1);
		}

		if (KeyState.wasPressed(131072)) {
			requestState(120);
		}
	}

	/**
	 * Paid offers (state 98): four entries matched by text id. Purchases are only queued through
	 * TaskDispatcher here; run() charges them between frames.
	 */
	private static void drawRewardMenu() {
		drawWorldView();

		cursorSprite.drawFrame(graphics, 219, 72, 25, 0, 0, 0);
		cursorSprite.drawFrame(graphics, 216, 117, 13, 0, 0, 0);

		if (handleDialog())
			return;

		for (int i = 0; i < rewardMenuTextIds.length; i++) {
			if (i == cursor) {

				TextRenderer.drawOutlinedText(graphics,
						TextRenderer.getString(rewardMenuTextIds[i]), 160, 70 + i * 29,
						16711680, 0, Graphics.TOP | Graphics.HCENTER);
			} else {

				TextRenderer.drawOutlinedText(graphics,
						TextRenderer.getString(rewardMenuTextIds[i]), 160, 70 + i * 29,
						16777215, 0, Graphics.TOP | Graphics.HCENTER);
			}
		}

		drawSoftKeyLabels(0, 1);

		// The cursor range is fixed at 4 rows rather than following rewardMenuTextIds.length.
		cursor = moveCursor(cursor, 4, 4);

		if (KeyState.wasPressed(327712)) {
			// Entries are matched by text id. 735 saves the current mode on the state stack before
			// switching to state 97.
			if (rewardMenuTextIds[cursor] == 735) {
				returnStates.push(mode);
				requestState(97);

				return;
			}

			// 732 buys silver (item 2), 733 the one-time item 1 unless already owned, 734 the next
			// weapon tier item, and 735 opens the spending gift packs.
			if (rewardMenuTextIds[cursor] == 732) {
				TaskDispatcher.requestPurchase(2);

				return;
			}

			if (rewardMenuTextIds[cursor] == 733) {
				if (GameInit.isOwned(1)) {

					showDialog("\u5df2\u7ecf\u83b7\u5f97\uff01", 0);
				} else {

					TaskDispatcher.requestPurchase(1);

					return;
				}

			} else if (rewardMenuTextIds[cursor] == 734) {
				// The purchase tier follows weaponLevel: below 3 gives 3, 3 to 4 gives 4, 5
				// gives 5, 6 gives 6. At 7 or more, an info dialog is shown instead.
				if (weaponLevel < 3) {

					TaskDispatcher.requestPurchase(3);
				} else if (weaponLevel < 5) {

					TaskDispatcher.requestPurchase(4);
				} else if (weaponLevel < 6) {

					TaskDispatcher.requestPurchase(5);
				} else if (weaponLevel < 7) {

					TaskDispatcher.requestPurchase(6);
				} else {

					showDialog("\u5df2\u7ecf\u83b7\u5f97\uff01", 0);
				}

				return;

			}

		} else if (KeyState.wasPressed(131072)) {
			requestState(99);
		}
	}

	/**
	 * Spending rewards (state 97): pack A needs 5 yuan spent in total and pack B 7, and each claim
	 * raises that pack's threshold by 4. The reward adds silver, essence and ten potions, two
	 * kinds of five.
	 */
	private static void drawGiftMenu() {
		drawWorldView();

		cursorSprite.drawFrame(graphics, 214, 72, 25, 0, 0, 0);
		cursorSprite.drawFrame(graphics, 215, 117, 13, 0, 0, 0);

		if (handleDialog())
			return;

		for (int i = 0; i < giftItems.length; i++) {
			if (i == cursor) {

				TextRenderer.drawOutlinedText(graphics,
						TextRenderer.getString(giftItems[i]), 160, 70 + i * 29,
						16711680, 0, Graphics.TOP | Graphics.HCENTER);
			} else {

				TextRenderer.drawOutlinedText(graphics,
						TextRenderer.getString(giftItems[i]), 160, 70 + i * 29,
						16777215, 0, Graphics.TOP | Graphics.HCENTER);
			}
		}

		TextRenderer.drawCyclingText(graphics, GameData.giftInfo[cursor], 100, 155, 120, 60, Graphics.VCENTER | Graphics.HCENTER);

		drawSoftKeyLabels(0, 1);

		cursor = moveCursor(cursor, 2, 2);

		if (KeyState.wasPressed(327712)) {
			if (cursor == 0) {
				// Example: at 2 yuan per purchase, totalSpent 6 allows the first claim of pack A;
				// the next needs 9, so at 6 the popup names 3 more.
				if (GameInit.totalSpent >= 5 + 4 * giftClaimedA) {
					giftClaimedA++;
					silver += 800;
					essence += 1000;
					medicines = addStock(medicines, 0, 5);
					medicines = addStock(medicines, 1, 5);
					showDialog("\u793c\u5305\u5df2\u83B7\u53D6\uff01", 0);
				} else {
					showDialog("\u53ea\u9700\u518d\u6d88\u8d39" + (5 + 4 * giftClaimedA - GameInit.totalSpent) + "\u5143\u5373\u53EF\u9886\u53D6\uff01",
							0);
				}

				return;
			}

			if (cursor == 1) {
				if (GameInit.totalSpent >= 7 + 4 * giftClaimedB) {
					giftClaimedB++;
					silver += 4000;
					essence += 6000;
					medicines = addStock(medicines, 2, 5);
					medicines = addStock(medicines, 3, 5);
					showDialog("\u793c\u5305\u5df2\u83B7\u53D6\uff01", 0);
				} else {
					showDialog("\u53ea\u9700\u518d\u6d88\u8d39" + (7 + 4 * giftClaimedB - GameInit.totalSpent) + "\u5143\u5373\u53EF\u9886\u53D6\uff01",
							0);
				}

				return;
			}

		} else if (KeyState.wasPressed(131072)) {
			requestState(returnStates.pop());
		}
	}

    /**
     * In-game menu (state 99) over the frozen scene; confirm acts by the entry's text id, and back
     * resumes play with keys cleared.
     */
    private static void drawGameMenu() {
        drawWorldView();
        TrigResourceUtil.fillRectRows(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 0, 72, 25, 0, 0, 0);
        cursorSprite.drawFrame(graphics, 199, 117, 13, 0, 0, 0);
        if (handleDialog()) {
            return;
        }
        for (int i = 0; i < gameMenuTextIds.length; i++) {
            if (i == gameMenuCursor) {
                TextRenderer.drawOutlinedText(graphics, TextRenderer.getString(gameMenuTextIds[i]), 160, 70 + (i * 25), 16711680, 0, Graphics.TOP | Graphics.HCENTER);
            } else if (gameMenuTextIds[i] == 726) {
                // This entry's colour cycles through TextRenderer.colorPalette with tick to draw the eye.
                TextRenderer.drawOutlinedText(graphics, TextRenderer.getString(gameMenuTextIds[i]), 160, 70 + (i * 25), TextRenderer.colorPalette[tick % TextRenderer.colorPalette.length], 0, Graphics.TOP | Graphics.HCENTER);
            } else {
                TextRenderer.drawOutlinedText(graphics, TextRenderer.getString(gameMenuTextIds[i]), 160, 70 + (i * 25), 16777215, 0, Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawSoftKeyLabels(0, 1);
        // This repeats moveCursor's wrapping with a fixed 10-row window, but leaves listTop
        // unclamped.
        if (KeyState.wasPressed(4100)) {
            gameMenuCursor--;
            if (gameMenuCursor < 0) {
                gameMenuCursor = gameMenuTextIds.length - 1;
                listTop = (gameMenuCursor - 10) + 1;
            } else if (gameMenuCursor < listTop) {
                listTop = gameMenuCursor;
            }
        } else if (KeyState.wasPressed(8448)) {
            gameMenuCursor++;
            if (gameMenuCursor >= gameMenuTextIds.length) {
                gameMenuCursor = 0;
                listTop = 0;
            } else if (gameMenuCursor >= listTop + 10) {
                listTop++;
            }
        } else if (KeyState.wasPressed(327712)) {
            // The current mode is pushed on every confirm; the shop pops it when left.
            returnStates.push(mode);
            // 724 resumes play, or the dialogue if the menu was opened from state 21; 726 opens
            // the shop if item 0 is owned; 725 shows notice 707; 716 opens settings and 718 help.
            if (gameMenuTextIds[gameMenuCursor] == 724) {
                if (backState == 21) {
                    requestState(21);
                } else {
                    requestState(8);
                }
                KeyState.clearAll();
            } else if (gameMenuTextIds[gameMenuCursor] == 726) {
                if (GameInit.isUnlocked(0)) {
                    requestState(129);
                } else {
                    showDialog(TextRenderer.getString(697), 0);
                }
            } else if (gameMenuTextIds[gameMenuCursor] == 725) {
                eventId = 707;
                requestState(48);
            } else if (gameMenuTextIds[gameMenuCursor] == 716) {
                requestState(101);
            } else if (gameMenuTextIds[gameMenuCursor] == 718) {
                requestState(100);
            } else if (gameMenuTextIds[gameMenuCursor] == 720) {
                eventId = 720;
                requestState(48);
            }
        } else if (KeyState.wasPressed(131072)) {
            requestState(8);
            KeyState.clearAll();
        }
    }

    /**
     * Load menu (state 19) on the title: three slots showing play time or the new-game label. An
     * empty slot starts a fresh game in it at once; a used one asks whether to load or delete.
     */
    private static void drawLoadMenu() {
        clearBackground();
        cursorSprite.drawFrame(graphics, 5, 72, 25, 0, 0, 0);
        TextRenderer.drawOutlinedText(graphics, "读取进度", 117, 31, 16777215, 255, Graphics.BOTTOM | Graphics.HCENTER);
        // Dialog kind 0 picks load or delete, where loadHighlighted true means load is highlighted.
        // Kind 1 confirms a load and kind 2 confirms a delete.
        if (dialogOpen) {
            if (cursorSprite.drawAnim(graphics, 23, 72, 25, 0, 0, 0, false)) {
                TextRenderer.drawCyclingText(graphics, dialogMessage, 92, 90, 131, 60, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeyLabels(0, 1);
                if (dialogKind == 0) {
                    if (loadHighlighted) {
                        TextRenderer.drawOutlinedText(graphics, "读取", 150, 130, 16777215, 16711680, Graphics.TOP | Graphics.RIGHT);
                        TextRenderer.drawOutlinedText(graphics, "删除", 170, 130, 16777215, 255, Graphics.TOP | Graphics.LEFT);
                        cursorSprite.drawAnim(graphics, 6, 102, 140, 0, 0, 0, true);
                    } else {
                        TextRenderer.drawOutlinedText(graphics, "读取", 150, 130, 16777215, 255, Graphics.TOP | Graphics.RIGHT);
                        TextRenderer.drawOutlinedText(graphics, "删除", 170, 130, 16777215, 16711680, Graphics.TOP | Graphics.LEFT);
                        cursorSprite.drawAnim(graphics, 6, 160, 140, 0, 0, 0, true);
                    }
                    // Mask 49232 flips between the two choices.
                    if (KeyState.wasPressed(49232)) {
                        loadHighlighted = !loadHighlighted;
                    }
                    if (KeyState.wasPressed(327712)) {
                        if (loadHighlighted) {
                            showDialog("确认读取？", 1);
                        } else {
                            showDialog("确认删除？", 2);
                        }
                    }
                } else if (dialogKind == 1) {
                    if (KeyState.wasPressed(327712)) {
                        lastPlayTimeUpdate = System.currentTimeMillis();
                        // An empty slot goes to state 9 with nothing loaded. loadRecord sets
                        // savedOnMap first, which decides whether to resume in state 24 with
                        // auto-save.
                        if (slotPlaySeconds[cursor] > 0) {
                            currentSlot = cursor;
                            loadRecord(cursor);
                            if (savedOnMap) {
                                skipAutoSave = true;
                                requestState(24);
                            } else {
                                requestState(9);
                            }
                        } else {
                            requestState(9);
                        }
                        loading = true;
                    }
                } else if (dialogKind == 2) {
                    if (KeyState.wasPressed(327712)) {
                        // Delete writes a fresh game into the slot, which also sets its play time
                        // to 0.
                        resetGame(cursor);
                        dialogOpen = false;
                    }
                }
                if (KeyState.wasPressed(131072)) {
                    dialogOpen = false;
                }
            }
            return;
        }
        for (int slot = 0; slot < 3; slot++) {
            tempText = new StringBuffer().append("[2进度").append(slot + 1).append("]：").toString();
            if (slotPlaySeconds[slot] > 0) {
                tempText = new StringBuffer().append(tempText).append(formatDuration(slotPlaySeconds[slot])).toString();
            } else {
                tempText = new StringBuffer().append(tempText).append("新的游戏").toString();
            }
            if (slot == cursor) {
                TextRenderer.drawScrollingLabel(graphics, tempText, 102, 65 + (slot * 42), 106, 30, 2, Graphics.TOP | Graphics.LEFT, true);
            } else {
                TextRenderer.drawMarkupText(graphics, tempText, 102, 65 + (slot * 42), Graphics.TOP | Graphics.LEFT, 106, 1, 0);
            }
        }
        cursorSprite.drawAnim(graphics, 6, 92, 80 + (cursor * 42), 0, 0, 0, true);
        cursor = moveCursor(cursor, 3, 3);
        drawSoftKeyLabels(0, 1);
        if (KeyState.wasPressed(327712)) {
            if (slotPlaySeconds[cursor] <= 0) {
                currentSlot = cursor;
                resetGame(cursor);
                requestState(9);
                return;
            }
            showDialog("读取还是删除？", 0);
            loadHighlighted = true;
        } else if (KeyState.wasPressed(131072)) {
            requestState(2);
        }
    }

    /**
     * Hours, minutes and seconds from a second count: 3725 gives 1, 2 and 5.
     */
    private static String formatDuration(int seconds) {
        int hours = (seconds / 60) / 60;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        return new StringBuffer().append(hours).append("小时").append(minutes).append("分").append(secs).append("秒").toString();
    }

    /**
     * Save menu (state 20) over the game: any of the three slots can be chosen, and confirming
     * saves with health and power full.
     */
    private static void drawSaveMenu() {
        drawWorldView();
        TrigResourceUtil.fillRectRows(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 5, 72, 25, 0, 0, 0);
        TextRenderer.drawOutlinedText(graphics, "保存进度", 117, 31, 16777215, 255, Graphics.BOTTOM | Graphics.HCENTER);
        if (dialogOpen) {
            if (cursorSprite.drawAnim(graphics, 23, 72, 25, 0, 0, 0, false)) {
                TextRenderer.drawCyclingText(graphics, dialogMessage, 92, 90, 131, 60, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeyLabels(0, 1);
                if (KeyState.wasPressed(327712)) {
                    // The save fills health and power first, stores savedOnMap false so a load
                    // enters the stage, and makes the chosen slot current for later saves and for
                    // the game-over reload.
                    refreshStats(true);
                    savedOnMap = false;
                    currentSlot = cursor;
                    pauseAndSave();
                    dialogOpen = false;
                    return;
                } else if (KeyState.wasPressed(131072)) {
                    dialogOpen = false;
                }
            }
            return;
        }
        for (int slot = 0; slot < 3; slot++) {
            tempText = new StringBuffer().append("[2进度").append(slot + 1).append("]:").toString();
            if (slotPlaySeconds[slot] > 0) {
                tempText = new StringBuffer().append(tempText).append(formatDuration(slotPlaySeconds[slot])).toString();
            } else {
                tempText = new StringBuffer().append(tempText).append("新的游戏").toString();
            }
            graphics.setColor(16777215);
            if (slot == cursor) {
                TextRenderer.drawScrollingLabel(graphics, tempText, 102, 65 + (slot * 42), 106, 30, 2, Graphics.TOP | Graphics.LEFT, true);
            } else {
                TextRenderer.drawMarkupText(graphics, tempText, 102, 65 + (slot * 42), Graphics.TOP | Graphics.LEFT, 106, 1, 0);
            }
        }
        cursorSprite.drawAnim(graphics, 6, 92, 80 + (cursor * 42), 0, 0, 0, true);
        cursor = moveCursor(cursor, 3, 3);
        drawSoftKeyLabels(0, 1);
        if (KeyState.wasPressed(327712)) {
            showDialog("是否存档？", 0);
        } else if (KeyState.wasPressed(131072)) {
            requestState(8);
        }
    }

    /**
     * Transition (state 15): darkened for the first 10 frames, then a blinking prompt. Any key
     * after frame 10, or at once when spawnLevelId is -1, sets the target stage and starts
     * loading.
     */
    private static void drawTransition() {
        graphics.setClip(0, 0, 320, 240);
        clearBackground();
        if (tick < 10) {
            TrigResourceUtil.fillRectRows(graphics, 805306368, 0, 0, 320, 240);
        }
        if (tick > 10 && GameScreen.spawnLevelId != -1 && tick % 10 > 5) {
            TextRenderer.drawOutlinedText(graphics, TextRenderer.getString(729), 160, 210, 16777215, 16742957, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (((tick > 10 && KeyState.wasPressed(-1)) || GameScreen.spawnLevelId == -1)) {
            GameScreen.setStageIndex(findIndex(GameScreen.spawnLevelId));
            requestState(9);
        }
    }

    /**
     * Moves a wrapping selection over count entries and keeps listTop, the first visible row, so
     * that the selection stays within the visible window. With count 20 and visible 15, going up
     * from 0 selects 19 and sets listTop to 5. A count of zero or less leaves everything
     * untouched.
     */
    private static int moveCursor(int selected, int count, int visible) {
        if (count <= 0) {
            return selected;
        }
        // A held key repeats the move through KeyState.shouldRepeat with 8 as its argument.
        if (KeyState.wasPressed(4100) || KeyState.shouldRepeat(4100, 8)) {
            TextRenderer.resetScroll();
            TextRenderer.resetScrollOffset();
            cursorSprite.setAction(0);
            selected--;
            if (selected < 0) {
                selected = count - 1;
                listTop = (selected - visible) + 1;
                if (listTop < 0) {
                    listTop = 0;
                }
            } else if (selected < listTop) {
                listTop = selected;
            }
        } else if (KeyState.wasPressed(8448) || KeyState.shouldRepeat(8448, 8)) {
            TextRenderer.resetScroll();
            TextRenderer.resetScrollOffset();
            selected++;
            if (selected >= count) {
                selected = 0;
                listTop = 0;
            } else if (selected >= listTop + visible) {
                listTop++;
            }
        }
        return selected;
    }

    /**
     * Only the upper bound is applied, and it is count minus visible: clampMax(30, 100, 80) returns 20,
     * while values below that come back unchanged, negatives included.
     */
    private static int clampMax(int row, int count, int visible) {
        if (row > count - visible) {
            return count - visible;
        }
        return row;
    }

    /**
     * Loading screen for state 9. For ticks 0..15 it shows text 835, the tip, three animated dots
     * and a percentage; after that the screen stays cleared while scrollOffset grows by 25 up to
     * tick 24.
     */
    private static void drawLoadingScreen() {
        graphics.setClip(0, 0, 320, 240);
        clearBackground();
        if (tick <= 15) {
            clearBackground();
            TextRenderer.drawCyclingText(graphics, TextRenderer.getString(835), 10, 10, 300, 200, Graphics.TOP | Graphics.HCENTER);
            TextRenderer.drawMarkupText(graphics, TextRenderer.getString(loadingTipId), 53, 80, Graphics.TOP | Graphics.LEFT, 213, 4, 0);
            // On a 320x240 screen the dots centre at x 240 and y 212, 30 pixels apart.
            int x = ((screenWidth * 5) / 8) + 40;
            int y = ((screenHeight << 2) / 5) + 20;
            buttonSprite.drawFrameOffset(graphics, 0, tick % buttonSprite.frameCount(0), x - 30, y, 0, 0, 0);
            buttonSprite.drawFrameOffset(graphics, 0, (tick + 3) % buttonSprite.frameCount(0), x, y, 0, 0, 0);
            buttonSprite.drawFrameOffset(graphics, 0, (tick + 6) % buttonSprite.frameCount(0), x + 30, y, 0, 0, 0);
            buttonSprite.drawFrameOffset(graphics, 4, 0, x - 30, y, 0, 0, 0);
            buttonSprite.drawFrameOffset(graphics, 5, 0, x, y, 0, 0, 0);
            buttonSprite.drawFrameOffset(graphics, 6, 0, x + 30, y, 0, 0, 0);
            graphics.setColor(0);
            // tick * 100 / 15: tick 6 shows 40% and tick 15 shows 100%.
            TextRenderer.drawOutlinedText(graphics, new StringBuffer().append((tick * 100) / 15).append("%").toString(), 160, y, 8421496, 0, Graphics.VCENTER | Graphics.HCENTER);
            // When the current action ends, a random action from 1 to 3 starts, taking
            // TrigResourceUtil.randomInRange's upper bound as exclusive.
            if (buttonSprite.drawAnim(graphics, loadingAnim, 30, y + 10, 0, 0, 0, false)) {
                loadingAnim = TrigResourceUtil.randomInRange(1, 4);
                buttonSprite.setAction(loadingAnim);
            }
            scrollOffset = 0;
            return;
        }
        if (tick <= 24) {
            scrollOffset += 25;
        }
    }

    private static void clearBackground() {
        TrigResourceUtil.fillRectColor(graphics, 14211288, 0, 0, 320, 240);
    }

    /**
     * Draws the open popup and handles its keys, returning true while a popup is open so the
     * caller returns early. Its text appears only after cursorSprite's animation 23 has finished.
     */
    private static boolean handleDialog() {
        if (dialogOpen) {
            if (cursorSprite.drawAnim(graphics, 23, 72, 25, 0, 0, 0, false)) {
                TextRenderer.drawCyclingText(graphics, dialogMessage, 92, 90, 131, 60, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeyLabels(0, 1);
                if (mode == 12) {
                    if (KeyState.wasPressed(327712)) {
                        // Compared by reference; it matches because drawGameOver passed the same
                        // string literal, which Java interns.
                        if (dialogMessage == "金钱不足！购买金钱吗？") {
                            TaskDispatcher.requestPurchase(2);
                        }
                        dialogOpen = false;
                    }
                    if (KeyState.wasPressed(131072)) {
                        dialogOpen = false;
                    }
                } else if (KeyState.wasPressed(458784)) {
                    dialogOpen = false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Opens a popup: restarts cursorSprite's animation 23 and the text scroll. kind tells the
     * calling screen what confirm does.
     */
    private static void showDialog(String message, int kind) {
        dialogOpen = true;
        dialogKind = kind;
        dialogMessage = message;
        cursorSprite.setAction(23);
        TextRenderer.resetScroll();
    }

    /**
     * Stage picker (state 50): 15 rows of stage map id and level number; confirm loads the
     * selected stage.
     */
    private static void drawStageList() {
        TrigResourceUtil.fillRectColor(graphics, 16742957, 0, 0, 320, 240);
        graphics.setColor(0);
        TextRenderer.drawAlignedString(graphics, TextRenderer.getString(711), 55, 31, Graphics.VCENTER | Graphics.HCENTER);
        // Draws 15 rows from listTop without checking ItemData.stageCount, so Renderable.stageMapIds
        // must have at least listTop+15 entries.
        int top = listTop;
        int end = top + 15;
        for (int row = top; row < end; row++) {
            if (row == selectedStage) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(new StringBuffer().append(TextRenderer.padNumber(Renderable.stageMapIds[row], 2)).append(":LV").append(row + 1).toString(), 160, 30 + ((row - top) * 14), Graphics.TOP | Graphics.HCENTER);
        }
        drawSoftKeyLabels(0, 1);
        selectedStage = moveCursor(selectedStage, ItemData.stageCount, 15);
        if (KeyState.wasPressed(327712)) {
            GameScreen.setStageIndex(selectedStage);
            requestState(9);
        } else if (KeyState.wasPressed(131072)) {
            requestState(2);
        }
    }

    /**
     * Clears the hero effect, the combo and the message frame for a new session.
     */
    static void resetSession() {
        new Overlay();
        heroEffectTimer = 0;
        comboCount = 0;
        comboTimer = 0;
        messageFrame = -1;
    }

    /**
     * Starts the 30-frame hero effect with animation 2.
     */
    public static void startEffect(int angle) {
        heroEffectTimer = 30;
        heroEffectAnim = 0;
    }

    /**
     * heroEffectTimer counts down from 30 frames. It is cut to zero as soon as the animation finishes, and
     * on stage type 4 that end starts the cutscene.
     */
    static void drawEffect(Graphics g) {
        if (heroEffectTimer > 0) {
            if (heroEffectSprite.drawAnim(g, 2 + heroEffectAnim, GameScreen.player.x, GameScreen.player.y - 60, 0, GameScreen.cameraX, GameScreen.cameraY, true)) {
                heroEffectTimer = 0;
                if (GameScreen.cameraMode == 4) {
                    cutsceneActive = true;
                }
            }
            heroEffectTimer--;
        }
    }

    /**
     * Each hit sets a 24-frame display timer and adds one to the combo, capped at 999. The running
     * combo count is also added to comboTotal, so hits 1, 2 and 3 add 6 in total.
     */
    static void addCombo() {
        comboTimer = 24;
        comboCount++;
        if (comboCount > 999) {
            comboCount = 999;
        }
        if (bestCombo < comboCount) {
            bestCombo = comboCount;
        }
        comboTotal += comboCount;
        if (!comboActive) {
            comboActive = true;
        }
    }

    /**
     * Counts the combo display down. The badge and number show only from the third hit, and once
     * the timer runs out the next call sets the count back to 0.
     */
    static void drawCombo(Graphics g) {
        if (comboTimer > 0) {
            comboTimer--;
            if (comboCount >= 3) {
                heroEffectSprite.drawAnim(g, 19, 230, 45, 0, 0, 0, false);
                TextRenderer.drawNumber(g, comboCount, 230, 45, Graphics.BOTTOM | Graphics.RIGHT, 3, -1);
                return;
            }
            return;
        }
        comboCount = 0;
    }

    /**
     * messageFrame is used as a frame counter for the message screen. It starts at 0 and
     * drawMessage adds one each frame.
     */
    static void startMessage(int id, String text) {
        messageFrame = 0;
        GameScreen.spriteBank[46].setAction(14);
        messageText = text;
        TextRenderer.startParse(text, 200, 2);
        requestState(73);
        TextRenderer.lastColor = 0;
    }

    /**
     * Draws the message box over the scene each frame; confirm pages on with continueParse.
     */
    private static void drawMessage() {
        messageFrame++;
        drawWorldView();
        GameScreen.spriteBank[46].drawAnim(graphics, 22, 160, 120, 0, 0, 0, false);
        TextRenderer.setColorWithFont(graphics, TextRenderer.lastColor);
        TextRenderer.drawMarkupLines(graphics, messageText, 50, 90, 16777215, 0, 20, 200, 2);
        GameScreen.spriteBank[46].drawAnim(graphics, 10, 260, 135, 0, 0, 0, true);
        // Confirm leaves only when continueParse reports the last page, so earlier presses just page
        // on.
        if (KeyState.wasPressed(327712) && TextRenderer.continueParse(messageText, 200, 2)) {
            requestState(8);
        }
    }

    /**
     * Builds the resource name: type 0 gives /m + index and type 1 /s + index; other types and
     * index -1 give null.
     */
    static Sprite loadSprite(int type, int index) {
        if (index == -1) {
            return null;
        }
        tempText = "";
        if (type == 0) {
            tempText = new StringBuffer().append("m").append(index).toString();
        } else if (type == 1) {
            tempText = new StringBuffer().append("s").append(index).toString();
        }
        // The reference comparison works because tempText still holds the same interned literal
        // when no type matched.
        if (tempText == "") {
            return null;
        }
        return TrigResourceUtil.loadData(new StringBuffer().append("/").append(tempText).toString());
    }

    /**
     * Loads the shared menu sprites once, at boot tick 17: the cursor panels (m8 with m9 images),
     * cards (m10), glyphs (m14) and the map player (m15).
     */
    static void loadSprites() {
        if (cursorSprite == null) {
            cursorSprite = loadSprite(0, 8);
            cursorSprite.bindImages(0, 0, -1, loadSprite(0, 9));
            cursorSprite.prepare();
        }
        if (cardSprite == null) {
            cardSprite = loadSprite(0, 10);
            cardSprite.loadImages(0, 0, -1, -1);
            cardSprite.prepare();
        }
        if (glyphSprite == null) {
            glyphSprite = loadSprite(0, 14);
            glyphSprite.loadImages(0, 0, -1, -1);
            glyphSprite.prepare();
        }
        if (mapPlayerSprite == null) {
            mapPlayerSprite = loadSprite(0, 15);
            mapPlayerSprite.loadImages(0, 0, -1, -1);
            mapPlayerSprite.prepare();
        }
    }

    /**
     * The skill bar is shown only for modes below 102. Skills are in pages of four, and a slot's
     * skill id sits at quickSlots[i + page*4], where skillPage is the page.
     */
    static void drawHud(Graphics g) {
        if (mode < 102) {
            bobOffset = 0;
            // When a page switch animation ends, the bar settles on the other page: 4 ends on page
            // 1 with action 3, and 5 on page 0 with action 2.
            if (cursorSprite.drawAnim(g, skillBarAction, 160, 210 + bobOffset, 0, 0, 0, false)) {
                if (skillBarAction == 4) {
                    skillBarAction = 3;
                    skillPage = 1;
                } else if (skillBarAction == 5) {
                    skillBarAction = 2;
                    skillPage = 0;
                }
            }
            int slotOffset = 0;
            if (skillPage == 1) {
                slotOffset = 8;
            }
            if (skillBarAction != 4 && skillBarAction != 5) {
                for (int slot = 0; slot < 4; slot++) {
                    // A slot that can be cast now shows the full card, otherwise the grey one.
                    if (quickSlots[slot + (skillPage << 2)] != -1) {
                        if (findBuyableIndex(slot) != -1) {
                            cardSprite.drawFrame(g, 28 + quickSlots[slot + (skillPage << 2)], 146 + (slot * 20) + slotOffset, 225, 0, 0, 0);
                        } else {
                            cardSprite.drawFrame(g, 43 + quickSlots[slot + (skillPage << 2)], 146 + (slot * 20) + slotOffset, 225, 0, 0, 0);
                            if (Renderable.skillInfo[quickSlots[slot + (skillPage << 2)]][3] == 1) {
                                // The clip's top moves down 16 * remaining / 360 pixels, so 180
                                // frames left hides the upper 8 of the 16.
                                int remaining = skillCooldowns[quickSlots[slot + (skillPage << 2)]];
                                if (remaining > 0) {
                                    // Partially reveal the active icon over the greyed one while it recharges
                                    g.setClip(138 + (slot * 20) + slotOffset, 217 + ((remaining << 4) / 360), 16, 16);
                                    cardSprite.drawFrame(g, 28 + quickSlots[slot + (skillPage << 2)], 146 + (slot * 20) + slotOffset, 225, 0, 0, 0);
                                    g.setClip(0, 0, 320, 240);
                                }
                            }
                        }
                    }
                }
                cursorSprite.drawFrame(g, 45, 85 + slotOffset, 210, 0, 0, 0);
                if (KeyState.wasPressed(1)) {
                    if (skillBarAction == 2) {
                        skillBarAction = 4;
                        cursorSprite.setAction(skillBarAction);
                    } else if (skillBarAction == 3) {
                        skillBarAction = 5;
                        cursorSprite.setAction(skillBarAction);
                    }
                }
            }
        }
        g.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(g, 151, 0, 0, 0, 0, 0);
        // shownHeroHp trails heroHp by one unit per frame and is drawn in red underneath, so a
        // drop stays visible for a moment. Width is value*45/heroMaxHp: 50 of 100 gives 22 pixels.
        // heroMaxHp must not be zero.
        if (shownHeroHp > heroHp) {
            g.setClip(54, 12, (shownHeroHp * 45) / heroMaxHp, 5);
            g.setColor(16711680);
            g.fillRect(54, 12, (shownHeroHp * 45) / heroMaxHp, 5);
            shownHeroHp--;
        }
        g.setClip(54, 12, (heroHp * 45) / heroMaxHp, 5);
        cursorSprite.drawFrame(g, 152, 54, 12, 0, 0, 0);
        // heroMaxMp, elementGaugeMax and the elementGauge entry of currentElement are divisors or widths
        // here. The two divisors must be non-zero.
        g.setClip(54, 23, (heroMp * 37) / heroMaxMp, 10);
        cursorSprite.drawFrame(g, 153, 54, 23, 0, 0, 0);
        if (currentElement != -1) {
            g.setClip(66, 33, (elementGauge[currentElement] * 39) / elementGaugeMax, 10);
            cursorSprite.drawFrame(g, 154, 66, 33, 0, 0, 0);
        }
        g.setClip(0, 0, 320, 240);
        cursorSprite.drawAnim(g, 16, 0, 0, 0, 0, 0, true);
        TextRenderer.drawNumber(g, level + 1, 9, 10, 0, 2, -1);
        if (currentElement != -1) {
            cursorSprite.drawFrame(g, 181 + currentElement, 280, 15, 0, 0, 0);
        }
        int x = 260;
        // Running skills are listed right to left from x 260, 25 pixels apart; in their last 10
        // frames they show only on odd ticks, so they blink.
        for (int skill = 0; skill < 14; skill++) {
            if (skillCooldowns[skill] > 0) {
                if (skillCooldowns[skill] > 10 || tick % 2 == 1) {
                    cardSprite.drawFrame(g, skill + 28, x, 8, 0, 0, 0);
                }
                x -= 25;
            }
        }
        Overlay.draw(g, 40, 190);
    }

    /**
     * Returns the skill id in the given slot of the current page if that skill is not running and
     * heroMp covers its cost in column 4. Otherwise it returns -1, which also covers an empty
     * slot and an index of -1.
     */
    static int findBuyableIndex(int index) {
        if (index == -1) {
            return -1;
        }
        int id = quickSlots[index + (skillPage << 2)];
        if (id >= 0) {
            if (skillCooldowns[id] > 0) {
                return -1;
            }
            if (heroMp >= Renderable.skillInfo[id][4]) {
                return id;
            }
        }
        return -1;
    }

    public static Sprite getSpriteById(int id) {
        return GameScreen.getSprite(id);
    }

    /**
     * Loads text ids startId..endId as dialogue lines for state 21 and starts typing the first;
     * startId -1 means no dialogue and returns false.
     */
    public static boolean prepareTextLines(int style, int duration, int startId, int endId) {
        if (startId == -1) {
            return false;
        }
        dialogueMode = 2;
        if (endId < startId) {
            endId = startId;
        }
        // endId below startId is raised to it, so at least one line is loaded; lineKinds and
        // lineTexts hold 30 entries, which caps the range.
        lineCount = (endId - startId) + 1;
        for (int i = 0; i < lineCount; i++) {
            tempText = TextRenderer.getString(startId + i);
            // A leading digit or lowercase letter encodes the line kind in base 36
            char firstChar = tempText.charAt(0);
            if (firstChar >= '0' && firstChar <= '9') {
                lineKinds[i] = firstChar - '0';
                lineTexts[i] = tempText.substring(1);
            } else if (firstChar >= 'a' && firstChar <= 'z') {
                lineKinds[i] = (firstChar - 'a') + 10;
                lineTexts[i] = tempText.substring(1);
            } else if (firstChar == 'Z') {
                lineTexts[i] = tempText;
            } else {
                // Lines starting with 'A' land here with kind -1 and the full text; state 21 later
                // runs them as script commands when it reaches them.
                lineKinds[i] = -1;
                lineTexts[i] = tempText;
            }
        }
        lineIndex = 0;
        TextRenderer.startParse(lineTexts[lineIndex], 255, 2);
        TextRenderer.resetCounter(1);
        TextRenderer.resetParseState(0);
        requestState(21);
        return true;
    }

    /**
     * Stores a scene id in pendingAction and marks a cutscene.
     */
    static void setPendingScreen(int screen)
    {
        pendingAction = screen;
        cutsceneActive = true;
    }
    /**
     * Draws the stage effects named by stageEffects bits, only in modes 8 and 21 and while
     * firstRun holds. With afterPaint false it draws flyer frames 0 and 1, moves the flyers and
     * draws the weather; with true it draws flyer frames 2 and 3 only.
     */
    public static void paintOverlay(Graphics g, boolean afterPaint)
    {
        if(!firstRun || (mode != 21 && mode != 8) || stageEffects == 0)
            return;
        if((stageEffects & 0x10) != 0)
        {
            if(afterPaint)
            {
                if(flyerSprite != null)
                {
                    for(int i = 0; i < 2; i++)
                        flyerSprite.drawAnim(g, i + 2, flyerX[i], flyerY[i], 0, GameScreen.cameraX, GameScreen.cameraY, true);

                }
                return;
            }
            if(flyerSprite != null)
            {
                for(int i = 0; i < 2; i++)
                {
                    flyerSprite.drawAnim(graphics, i, flyerX[i], flyerY[i], 0, GameScreen.cameraX, GameScreen.cameraY, true);
                    // A flyer moves by its step only when randomInRange returns 0, which slows its
                    // drift.
                    if(TrigResourceUtil.randomInRange(0, 3) > 0)
                        continue;
                    flyerX[i] += flyerStep[i];
                    // A flyer is kept while it lies within 160 pixels beyond either end of the
                    // world.
                    if(flyerX[i] <= GameScreen.worldWidth + 160 && flyerX[i] + flyerWidth[i] >= -160)
                        continue;
                    // When the player's direction is negative, usually the flyer reappears left of
                    // the view and steps right. Otherwise it reappears 320 to 640 pixels right of
                    // the view and steps left.
                    if(GameScreen.player.direction < 0 && TrigResourceUtil.randomInRange(0, 2) != 1)
                    {
                        flyerX[i] = TrigResourceUtil.randomInRange(GameScreen.cameraX - 320, GameScreen.cameraX - flyerWidth[i]);
                        flyerStep[i] = 1;
                    } else
                    {
                        flyerX[i] = TrigResourceUtil.randomInRange(GameScreen.cameraX + 320, GameScreen.cameraX + 640);
                        flyerStep[i] = -1;
                    }
                    flyerY[i] = TrigResourceUtil.randomInRange(60, 120);
                }

            }
        }
        if((stageEffects & 2) != 0 && !afterPaint)
            ScreenEffects.drawWaves(g);
        if((stageEffects & 4) != 0 && !afterPaint)
            ScreenEffects.drawSnow(g, true);
        if((stageEffects & 0x80) != 0 && !afterPaint)
            ScreenEffects.drawSnow(g, false);
        if((stageEffects & 8) != 0 && !afterPaint)
            ScreenEffects.drawSparkles(g, 0xffffff, GameScreen.cameraX, GameScreen.cameraY);
    }
    /**
     * This needs flyerX, flyerY, flyerStep and flyerWidth allocated and GameScreen.player set. It places
     * the flyers with the same side rule that paintOverlay uses for respawns.
     */
    static void loadFlyers()
    {
        flyerSprite = TrigResourceUtil.loadData("/sy");
        flyerSprite.bindImages(0, 0, -1, TrigResourceUtil.loadData("/sy2"));
        short[] bbox = new short[4];
        for(int i = 0; i < 2; i++)
        {
            // Both flyers take the width of the same frame bounds.
            flyerSprite.getFrameBounds(bbox, 0, -1, 0, 0, 0);
            flyerWidth[i] = bbox[2] - bbox[0];
        }

        for(int i = 0; i < 2; i++)
        {
            if(GameScreen.player.direction < 0 && TrigResourceUtil.randomInRange(0, 2) != 1)
            {
                flyerX[i] = TrigResourceUtil.randomInRange(GameScreen.cameraX - 320, GameScreen.cameraX - flyerWidth[i]);
                flyerStep[i] = 1;
            } else
            {
                flyerX[i] = TrigResourceUtil.randomInRange(GameScreen.cameraX + 320, GameScreen.cameraX + 640);
                flyerStep[i] = -1;
            }
            flyerY[i] = TrigResourceUtil.randomInRange(60, 120);
        }

    }
    /**
     * Element panel (state 128): five slots, unlocked ones with a charge bar and a number.
     * Pressing a slot's key picks that element, mask 32 clears it, and mask 133120 closes the
     * panel.
     */
    private static void paintElementPanel()
    {
        drawWorldView();
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawAnim(graphics, 25, 72, 25, 0, 0, 0, true);
        for(int i = 0; i < 5; i++)
            if(slotUsed[i] > 0)
            {
                // DataTables.offsets holds x,y pairs, so slot i reads entries 2i and 2i+1.
                GameScreen.spriteBank[34].drawFrame(graphics, i + 32, 72 + DataTables.offsets[i << 1], 25 + DataTables.offsets[(i << 1) + 1], 0, 0, 0);
                if(elementGauge[i] > 0)
                {
                    // The fill clip is 27 pixels wide at full value, computed as 27 * elementGauge /
                    // elementGaugeMax; for example, 10 of 30 gives 9. elementGaugeMax must be non-zero
                    // here.
                    graphics.setClip(72 + DataTables.offsets[i << 1] - 13, 25 + DataTables.offsets[(i << 1) + 1] + 17, (27 * elementGauge[i]) / elementGaugeMax, 4);
                    cursorSprite.drawFrame(graphics, 179, 72 + DataTables.offsets[i << 1] - 13, 25 + DataTables.offsets[(i << 1) + 1] + 17, 0, 0, 0);
                    graphics.setClip(0, 0, 320, 240);
                    TextRenderer.drawNumber(graphics, DataTables.steps[i], 72 + DataTables.offsets[i << 1] + 15, 25 + DataTables.offsets[(i << 1) + 1] - 14, Graphics.VCENTER | Graphics.HCENTER, 1, 0);
                }
            } else
            {
                cursorSprite.drawFrame(graphics, 180, 72 + DataTables.offsets[i << 1], 25 + DataTables.offsets[(i << 1) + 1], 0, 0, 0);
            }

        TextRenderer.drawCyclingText(graphics, TextRenderer.getString(695), 110, 209, 100, 60, Graphics.VCENTER | Graphics.HCENTER);
        drawSoftKeyLabels(-1, 1);
        // The first slot, in order 0..4, whose key was pressed, that is unlocked and has charge
        // wins.
        int pressed = -1;
        for(int i = 0; i < 5; i++)
            if(KeyState.wasPressed(elementKeys[i]) && slotUsed[i] > 0 && elementGauge[i] > 0)
            {
                pressed = i;
                break;
            }

        if(KeyState.wasPressed(32))
        {
            currentElement = -1;
            showMessage(-1, "\u4e94\u884c\u5c5e\u6027\u5207\u6362\u81f3\u65e0\u5c5e\u6027\uff01");
            requestState(8);
            return;
        }
        if(pressed != -1)
        {
            currentElement = pressed;
            showMessage(-1, "\u4e94\u884c\u5c5e\u6027\u5207\u6362\u81f3" + Renderable.attributeNames[currentElement]);
            requestState(8);
            advanceStep();
        }
        if(KeyState.wasPressed(133120))
            requestState(8);
    }
    static void resetScore()
    {
        MainCanvas.score = 0;
    }
    /**
     * Key events only record state in KeyState; paint reads it once per frame through
     * KeyState.update.
     */
    protected final void keyPressed(int key)
    {
        KeyState.pressKey(key);
    }

    protected final void keyReleased(int key)
    {
        KeyState.releaseKey(key);
    }

    /** Creates the three save slots when the record store is still empty. */
    private static void loadSaveState()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("/jhs", true);
            int cnt = rs.getNumRecords();
            if(cnt <= 0)
            {
                for(int i = 0; i < 3; i++)
                    resetGame(-1);

            }
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /** Sets the initial unlocked entries; GameInit flag 0 selects the fresh set. */
    static void initSaveState()
    {
        if(GameInit.hasFlag(0))
        {
            // With item 0 owned: weapon tier 0, only skill 0 learned and every quick slot empty.
            weaponLevel = 0;
            for(int i = 0; i < 14; i++)
                learnedSkills[i] = 0;

            for(int i = 0; i < 8; i++)
                quickSlots[i] = -1;

            learnedSkills[0] = 1;
        } else
        {
            // quickSlots lists the same eight indices that are set in learnedSkills here.
            weaponLevel = 6;
            learnedSkills[2] = 1;
            learnedSkills[4] = 1;
            learnedSkills[7] = 1;
            learnedSkills[9] = 1;
            learnedSkills[10] = 1;
            learnedSkills[11] = 1;
            learnedSkills[12] = 1;
            learnedSkills[13] = 1;
            quickSlots[0] = 2;
            quickSlots[1] = 4;
            quickSlots[2] = 7;
            quickSlots[3] = 9;
            quickSlots[4] = 10;
            quickSlots[5] = 11;
            quickSlots[6] = 12;
            quickSlots[7] = 13;
        }
        // refreshStats(true) recomputes the stats for the chosen weapon and fills health and
        // power.
        refreshStats(true);
    }

    /** Resets the game state to defaults and saves it (-1 appends a new record). */
    private static void resetGame(int slot)
    {
        // A real slot clears only its own play time; -1 clears all three.
        if(slot != -1)
            slotPlaySeconds[slot] = 0;
        else
            for(int i = 0; i < 3; i++)
                slotPlaySeconds[i] = 0;

        playSeconds = 0;
        lastPlayTimeUpdate = System.currentTimeMillis();
        for(int i = 0; i < 4; i++)
        {
            affectionLevel[i] = 0;
            affectionPoints[i] = 0;
        }

        weaponLevel = 0;
        equippedClothes = 0;
        equippedAccessory = 0;
        level = 0;
        level = 0;
        if(GameInit.hasFlag(1))
            difficulty = 5;
        else
            difficulty = 1;
        // A new game starts with 1000 silver, clothes 0 and ornament 0 worn and in stock, and five
        // each of potions 0 and 1.
        silver = 1000;
        giftClaimedA = 0;
        giftClaimedB = 0;
        // These values derive from level, so level is reset first. elementGaugeMax below then reads
        // GameData.levelStats[0][5].
        shownHeroHp = heroHp = calcMaxHp();
        heroMaxHp = heroHp;
        heroMaxMp = heroMp = calcMaxMp();
        experience = 0;
        attack = calcAttack();
        defense = calcDefense();
        critChance = calcCrit();
        elementGaugeMax = GameData.levelStats[level][5];
        essence = 0;
        bonus = 0;
        for(int i = 0; i < 5; i++)
            slotUsed[i] = 0;

        for(int i = 0; i < 5; i++)
            elementGauge[i] = 0;

        currentElement = -1;
        for(int i = 0; i < 14; i++)
            learnedSkills[i] = 0;

        for(int i = 0; i < 8; i++)
            quickSlots[i] = -1;

        learnedSkills[0] = 1;
        for(int i = 0; i < 4; i++)
            inTeam[i] = false;

        for(int i = 0; i < GameData.clothesCount; i++)
        {
            clothesInventory[i][0] = -1;
            clothesInventory[i][1] = 0;
        }

        clothesInventory[0][0] = 0;
        clothesInventory[0][1] = 1;
        for(int i = 0; i < GameData.accessoryCount; i++)
        {
            accessoryInventory[i][0] = -1;
            accessoryInventory[i][1] = 0;
        }

        accessoryInventory[0][0] = 0;
        accessoryInventory[0][1] = 1;
        for(int i = 0; i < GameData.potionCount; i++)
        {
            medicines[i][0] = -1;
            medicines[i][1] = 0;
        }

        medicines[0][0] = 0;
        medicines[0][1] = 5;
        medicines[1][0] = 1;
        medicines[1][1] = 5;
        for(int i = 0; i < GameData.jewelryCount; i++)
        {
            jewelryInventory[i][0] = -1;
            jewelryInventory[i][1] = 0;
        }

        // New games start on the stage whose map id is 13 in Renderable.stageMapIds, at story row
        // 0.
        GameScreen.stageIndex = findIndex(13);
        GameScreen.levelIndex = 0;
        savedPlayerX = 0;
        savedPlayerY = 0;
        for(int i = 0; i < extraData.length; i++)
            extraData[i] = -1;

        savedOnMap = false;
        isPaused = false;
        isOver = false;
        // This runs after the clears so that the set chosen by GameInit flag 0 overrides the
        // zeroed learnedSkills and buff slots. The save below then stores that final state.
        initSaveState();
        saveRecord(slot);
    }

    /** Loads a slot from the record store; resets it when the store is empty. */
    private static void loadRecord(int targetSlot)
    {
        if(targetSlot == -1)
            return;
        byte[] data = null;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("/jhs", true);
            // Slot k is record k + 1, since record ids start at 1; the read buffer is sized as the
            // store's size divided by its record count.
            if(rs.getNumRecords() > 0)
            {
                int len = rs.getSize() / rs.getNumRecords();
                data = new byte[len];
                rs.getRecord(targetSlot + 1, data, 0);
                rs.closeRecordStore();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // Fields must be read in exactly the order and width that saveRecord writes them.
                // heroMaxHp, heroMaxMp and critChance are not stored; they are recomputed from the loaded
                // values instead.
                slotPlaySeconds[targetSlot] = dis.readInt();
                playSeconds = slotPlaySeconds[targetSlot];
                for(int i = 0; i < 4; i++)
                    affectionLevel[i] = dis.readByte();

                for(int i = 0; i < 4; i++)
                    affectionPoints[i] = dis.readShort();

                weaponLevel = dis.readShort();
                equippedClothes = dis.readShort();
                equippedAccessory = dis.readShort();
                level = dis.readShort();
                silver = dis.readShort();
                giftClaimedA = dis.readByte();
                giftClaimedB = dis.readByte();
                shownHeroHp = heroHp = dis.readShort();
                heroMaxHp = calcMaxHp();
                heroMp = dis.readShort();
                heroMaxMp = calcMaxMp();
                experience = dis.readShort();
                difficulty = dis.readByte();
                // Attack and defence come back as saved, including the attackPercent and
                // defensePercent in force when the save was made.
                attack = dis.readShort();
                defense = dis.readShort();
                critChance = calcCrit();
                essence = dis.readShort();
                bonus = dis.readShort();
                for(int i = 0; i < 5; i++)
                    slotUsed[i] = dis.readByte();

                for(int i = 0; i < 5; i++)
                    elementGauge[i] = dis.readShort();

                currentElement = dis.readShort();
                // Level must already be read, since it indexes GameData.levelStats.
                elementGaugeMax = GameData.levelStats[level][5];
                for(int i = 0; i < 14; i++)
                    learnedSkills[i] = dis.readByte();

                for(int i = 0; i < 8; i++)
                    quickSlots[i] = dis.readByte();

                // Skill 0 is forced learned whatever the save held.
                learnedSkills[0] = 1;
                for(int i = 0; i < 4; i++)
                    inTeam[i] = dis.readBoolean();

                for(int i = 0; i < GameData.clothesCount; i++)
                {
                    clothesInventory[i][0] = dis.readByte();
                    clothesInventory[i][1] = dis.readByte();
                }

                for(int i = 0; i < GameData.accessoryCount; i++)
                {
                    accessoryInventory[i][0] = dis.readByte();
                    accessoryInventory[i][1] = dis.readByte();
                }

                for(int i = 0; i < GameData.potionCount; i++)
                {
                    medicines[i][0] = dis.readByte();
                    medicines[i][1] = dis.readByte();
                }

                for(int i = 0; i < GameData.jewelryCount; i++)
                {
                    jewelryInventory[i][0] = dis.readByte();
                    jewelryInventory[i][1] = dis.readByte();
                }

                GameScreen.stageIndex = dis.readShort();
                savedPlayerX = dis.readShort();
                savedPlayerY = dis.readShort();
                GameScreen.levelIndex = dis.readByte();
                dis.readFully(extraData);
                savedOnMap = dis.readBoolean();
                isPaused = dis.readBoolean();
                isOver = dis.readBoolean();
                bais.close();
                dis.close();
            } else
            {
                // An empty store gets a fresh game written for this slot.
                resetGame(targetSlot);
                rs.closeRecordStore();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /** Adds the seconds elapsed since the last call to the play time. */
    static void updatePlayTime()
    {
        long now = System.currentTimeMillis();
        // Only whole seconds are added, and the remainder is dropped because lastPlayTimeUpdate
        // restarts at now. For example, 2500 ms adds 2 and loses 500 ms.
        int delta = (int)(now - lastPlayTimeUpdate);
        int sec = delta / 1000;
        playSeconds += sec;
        lastPlayTimeUpdate = System.currentTimeMillis();
    }

    /** Loads all three save slots. */
    private static void loadAllRecords()
    {
        for(int i = 0; i < 3; i++)
            loadRecord(i);

    }
    /** Updates the play time and saves the current slot. */
    static void pauseAndSave()
    {
        // This must run first, because saveRecord copies playSeconds into the slot's slotPlaySeconds
        // entry.
        updatePlayTime();
        saveRecord(currentSlot);
    }

    /** Flush to RMS only (no play-time update). */
    private static void saveRecord(int slotIndex)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Slot -1 appends a new record with zero play time. Any other slot overwrites record
            // slotIndex + 1 and first copies the current play time into slotPlaySeconds.
            if(slotIndex != -1)
            {
                slotPlaySeconds[slotIndex] = playSeconds;
                dos.writeInt(slotPlaySeconds[slotIndex]);
            } else
            {
                dos.writeInt(0);
            }
            // With the shown GameData counts each record is 218 bytes: 4 for play time, 82 for
            // stats, skills and team, 62 for the four stock tables, 7 for stage, position and
            // story row, 60 extra bytes and 3 flags.
            for(int i = 0; i < 4; i++)
                dos.writeByte(affectionLevel[i]);

            for(int i = 0; i < 4; i++)
                dos.writeShort(affectionPoints[i]);

            dos.writeShort(weaponLevel);
            dos.writeShort(equippedClothes);
            dos.writeShort(equippedAccessory);
            dos.writeShort(level);
            dos.writeShort(silver);
            dos.writeByte(giftClaimedA);
            dos.writeByte(giftClaimedB);
            dos.writeShort(heroHp);
            dos.writeShort(heroMp);
            dos.writeShort(experience);
            dos.writeByte(difficulty);
            dos.writeShort(attack);
            dos.writeShort(defense);
            dos.writeShort(essence);
            dos.writeShort(bonus);
            for(int i = 0; i < 5; i++)
                dos.writeByte(slotUsed[i]);

            for(int i = 0; i < 5; i++)
                dos.writeShort(elementGauge[i]);

            dos.writeShort(currentElement);
            for(int i = 0; i < 14; i++)
                dos.writeByte(learnedSkills[i]);

            for(int i = 0; i < 8; i++)
                dos.writeByte(quickSlots[i]);

            for(int i = 0; i < 4; i++)
                dos.writeBoolean(inTeam[i]);

            for(int i = 0; i < GameData.clothesCount; i++)
            {
                dos.writeByte(clothesInventory[i][0]);
                dos.writeByte(clothesInventory[i][1]);
            }

            for(int i = 0; i < GameData.accessoryCount; i++)
            {
                dos.writeByte(accessoryInventory[i][0]);
                dos.writeByte(accessoryInventory[i][1]);
            }

            for(int i = 0; i < GameData.potionCount; i++)
            {
                dos.writeByte(medicines[i][0]);
                dos.writeByte(medicines[i][1]);
            }

            for(int i = 0; i < GameData.jewelryCount; i++)
            {
                dos.writeByte(jewelryInventory[i][0]);
                dos.writeByte(jewelryInventory[i][1]);
            }

            dos.writeShort(GameScreen.stageIndex);
            dos.writeShort(savedPlayerX);
            dos.writeShort(savedPlayerY);
            // Written as one byte, so a levelIndex above 127 reads back negative.
            dos.writeByte(GameScreen.levelIndex);
            dos.write(extraData);
            dos.writeBoolean(savedOnMap);
            dos.writeBoolean(isPaused);
            dos.writeBoolean(isOver);
            // The bytes are built in memory first, so an exception while writing fields never
            // touches the store.
            RecordStore rs = RecordStore.openRecordStore("/jhs", true);
            byte[] data = baos.toByteArray();
            if(slotIndex == -1)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(slotIndex + 1, data, 0, data.length);
            rs.closeRecordStore();
            baos.close();
            dos.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Reads the 16 sound entries of the /49 pack into memory streams. */
    private static void loadSounds()
    {
        byte[] sndData = null;
        try
        {
            TrigResourceUtil.openResource("/49");
            for(int i = 0; i < 16; i++)
                if((sndData = TrigResourceUtil.readEntry(i)) != null)
                    sndStreams[i] = new ByteArrayInputStream(sndData);

            TrigResourceUtil.closeResource();
        }
        catch(Exception _ex)
        {
        }
    }

    public static void vibrate()
    {
        // vibrateMs is passed to Display.vibrate as the duration in milliseconds.
        if(vibrationOn)
            GameDoMidlet.display.vibrate(vibrateMs);
    }
    /** Plays sound entry {@code music}: entries 0-4 as MIDI, the others as WAV. */
    private static void playMusic(int kind, int music, int loopCount)
    {
        if(music == -1 || !soundOn)
            return;
        // A running track is left alone rather than replaced.
        if(bgmPlayer != null && bgmPlayer.getState() == Player.STARTED)
            return;
        // A stopped player is closed before the new one is made, so the old track's resources go
        // first.
        if(bgmPlayer != null)
        {
            stopPlayer();
            bgmPlayer.close();
            currentMusic = -1;
            System.gc();
        }
        currentMusic = music;
        int sIndex = currentMusic;
        try
        {
            InputStream is = sndStreams[sIndex];
            // reset() rewinds the memory stream to its start, so the same entry can be played
            // again.
            is.reset();
            if(sIndex == 0 || sIndex == 1 || sIndex == 2 || sIndex == 3 || sIndex == 4 || sIndex == -1 || sIndex == -1 || sIndex == -1 || sIndex == -1 || sIndex == -1 || sIndex == -1 || sIndex == -1)
            {
                bgmPlayer = Manager.createPlayer(is, "audio/midi");
                bgmPlayer.realize();
            } else
            if(sIndex == -1)
            {
                bgmPlayer = Manager.createPlayer(is, "audio/mpeg");
                bgmPlayer.realize();
            } else
            if(sIndex == -1)
            {
                bgmPlayer = Manager.createPlayer(is, "audio/amr");
                bgmPlayer.realize();
            } else
            {
                bgmPlayer = Manager.createPlayer(is, "audio/wav");
                bgmPlayer.realize();
            }
            // Closing a ByteArrayInputStream has no effect, so the stream stays usable for the
            // next play.
            is.close();
        }
        catch(Exception e)
        {
            e.toString();
        }
        Player player = bgmPlayer;
        try
        {
            // musicLevel on a 0 to 10 scale maps to the 0 to 100 VolumeControl range; for example, 7
            // gives 70.
            int gain = (musicLevel * 100) / 10;
            VolumeControl vc = null;
            try
            {
                vc = (VolumeControl)player.getControl("VolumeControl");
                if(vc != null)
                    vc.setLevel(gain);
            }
            catch(Exception _ex) { }
            // -1 loops without end.
            player.setLoopCount(loopCount);
            player.start();
        }
        catch(Exception e)
        {
            return;
        }
    }
    /**
     * Stops and deallocates the background music and marks nothing as playing.
     */
    public static void stopMusic()
    {
        stopPlayer();
        stopPlayer();
    }
    private static void stopPlayer()
    {
        try
        {
            if(bgmPlayer == null)
                return;
            // stop() leaves the player PREFETCHED, so the next check also deallocates it in
            // the same call.
            if(bgmPlayer.getState() == Player.STARTED)
                bgmPlayer.stop();
            if(bgmPlayer.getState() == Player.PREFETCHED)
                bgmPlayer.deallocate();
            currentMusic = -1;
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    private static void gainPower(int amount) {
        heroMp += amount;
        // Caps at heroMaxMp, which refreshStats sets from calcMaxMp. For example, 90 + 25 with a
        // cap of 100 gives 100.
        if (heroMp > heroMaxMp) heroMp = heroMaxMp;
    }

    // Recompute the stat-driven maximums/limits from the current levels + modifiers.
    public static void refreshStats(boolean fill) {
        heroMaxHp = calcMaxHp();
        heroMaxMp = calcMaxMp();
        // With attackPercent 150 and calcAttack 25, attack becomes 37 after truncation.
        attack = calcAttack() * attackPercent / 100;
        defense = calcDefense()* defensePercent / 100;
        critChance = calcCrit();
        elementGaugeMax= GameData.levelStats[level][5];

        // currentElement -1 means no slot; otherwise the value is mirrored into that slot's count.
        if(currentElement != -1)elementGauge[currentElement] = elementGaugeMax;

        // With fill set, health, shown health and power are topped up to the new maximums; without
        // it current values are kept and not clamped.
        if(fill){
            shownHeroHp = heroHp = heroMaxHp;
            heroMp = heroMaxMp;
        }

    }
    
    // Start the scripted sequence with the given index.
    static void startTutorial(int slot) {
        if (tutorialActive) return;
        if(slot == 2 || slot == 3)refreshStats(true);
        tutorialIndex = slot;
        tutorialActive = true;
        tutorialStep = 0;
        cutsceneActive = true;
    }

    // True when no sequence runs or the current step allows the given flags.
    static boolean checkFlag(int mask) {
        if (!tutorialActive) return true;
        return (Renderable.tutorialSteps[tutorialIndex][tutorialStep][0] & mask) != 0;
    }

    // Moves to the next step once the current one is finished; ends the sequence after its last step.
    static boolean advanceStep() {
        if (tutorialActive && Renderable.tutorialSteps[tutorialIndex][tutorialStep][2] == -2) {
            // tutorialStep is raised before the length check, so after the last step it equals the length
            // and is not a valid index. That is harmless only because active is cleared here and
            // checkFlag stops reading the table.
            if (++tutorialStep == Renderable.tutorialSteps[tutorialIndex].length) {
                tutorialActive = false;
                cutsceneActive = false;
                return false;
            }
            return true;
        }
        return false;
    }

    // Draws the two side markers at the given height.
    private static void drawSideSprites(Graphics g, int y) {
        cursorSprite.drawAnim(g, 8, 85, y, 0, 0, 0, true);
        cursorSprite.drawAnim(g, 7, 235, y, 0, 0, 0, true);
    }

    /**
     * Team list (state 104): the four companions, named only once joined; confirm opens a joined
     * companion's menu.
     */
    private static void drawTeamMenu() {
        drawWorldView();
        TrigResourceUtil.fillRectRows(graphics, 0x7F000000, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 51, 72, 25, 0, 0, 0);
        cursorSprite.drawFrame(graphics, 191, 117, 13, 0, 0, 0);
        if (handleDialog()) return;
        cursorSprite.drawAnim(graphics, 0, 160, 65 + 32 * (cursor - listTop), 0, 0, 0, true);
        // Shows four rows from listTop, so inTeam needs at least listTop + 4 entries.
        int end = (listTop + 4);
        for (int i = listTop; i < end; i++) {
            if (inTeam[i]) {
                tempText = GameData.characterNames[i];
            } else {
                tempText = "？？？";
            }
            // The shift binds looser than the subtraction, so this is (i - listTop) * 32, the
            // same row spacing the cursor uses above.
            TextRenderer.drawOutlinedText(graphics, tempText, 160, 65 + (i - listTop << 5), 16777215, 255, Graphics.TOP | Graphics.HCENTER);
        }
        cursor = moveCursor(cursor, 4, 4);
        drawSoftKeyLabels(0, 1);
        if (KeyState.wasPressed(327712)) {
            // selectedCharacter keeps the chosen character for the choice, skill and affection screens.
            if (inTeam[cursor]) {
                selectedCharacter = cursor;
                requestState(125);
            } else {
                showDialog("该人物还没有加入到队伍中！", 0);
            }
        } else if (KeyState.wasPressed(131072)) {

            requestState(102);

        }
    }

    /**
     * Companion menu (state 125): two rows leading to the companion's skill page (126) or
     * affection page (114); back returns to the team list.
     */
    private static void drawCharacterMenu() {
        drawWorldView();
        TrigResourceUtil.fillRectRows(graphics, 0x7F000000, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 31, 72, 25, 0, 0, 0);
        TextRenderer.drawOutlinedText(graphics, GameData.characterNames[selectedCharacter], 117, 117, 16777215, 255, Graphics.BOTTOM | Graphics.HCENTER);
        cursorSprite.drawAnim(graphics, 0, 160, 80 + 52 * cursor, 0, 0, 0, true);
        for (int i = 0; i < optionLabels.length; i++) {
            if (i == cursor) {
                TextRenderer.drawOutlinedText(graphics, optionLabels[i], 160, 80 + i * 52, 16777215, 16711680, Graphics.TOP | Graphics.HCENTER);
            } else {
                TextRenderer.drawOutlinedText(graphics, optionLabels[i], 160, 80 + i * 52, 16777215, 255, Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawSoftKeyLabels(0, 1);
        if (KeyState.wasPressed(8448)) {
            cursor = ++cursor % 2;
            cursorSprite.setAction(0);
        } else if (KeyState.wasPressed(4100)) {
            cursor = (--cursor + 2) % 2;
            cursorSprite.setAction(0);
        }
        if (KeyState.wasPressed(327712)) {
            if (cursor == 0) {
                requestState(126);
            } else {
                requestState(114);
            }
        } else if (KeyState.wasPressed(131072)) {
            requestState(104);
        }
    }

    /**
     * Affection page (state 114): one mark per level, a bar of points toward the next level, how
     * to raise affection, and the current bonus.
     */
    private static void drawAffectionPage() {
        drawWorldView();
        TrigResourceUtil.fillRectRows(graphics, 0x7F000000, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 52, 72, 25, 0, 0, 0);
        TextRenderer.drawOutlinedText(graphics, GameData.characterNames[selectedCharacter], 117, 31, 16777215, 255, Graphics.BOTTOM | Graphics.HCENTER);
        // One mark per level, 14 pixels apart; affectionLevel holds the zero-based level.
        for (int i = 0; i < affectionLevel[selectedCharacter] + 1; i++) {
            cursorSprite.drawFrame(graphics, 53, 160 + i * 14, 87, 0, 0, 0);
        }
        int threshold = GameData.affectionLevels[affectionLevel[selectedCharacter]][1];
        int affection = affectionPoints[selectedCharacter];
        // At the top level, index 4, the bar shows full as 32767/32767.
        if (affectionLevel[selectedCharacter] + 1 >= 5) {
            affection = threshold;
        }
        // The bar is scaled to 80 pixels, so 30 of 120 draws 20 pixels. threshold must not be zero.
        TrigResourceUtil.fillRectColor(graphics, 9515533, 153, 104, affection * 80 / threshold, 14);
        TextRenderer.drawGlyphString(graphics, new StringBuffer().append(affection).append("/").append(threshold).toString(), 195, 107, Graphics.TOP | Graphics.HCENTER, 1, -1);
        tempText = "使用技能[1";
        tempText = new StringBuffer().append(tempText).append(Renderable.skillNames[10 + selectedCharacter]).toString();
        tempText = new StringBuffer().append(tempText).append("]以及购买[1").append(GameData.giftNames[selectedCharacter]).append("]可以提升").toString();
        tempText = new StringBuffer().append(tempText).append(GameData.characterNames[selectedCharacter]).append("的好感度。").toString();
        drawText(tempText, 0, 0, 320, 25);
        tempText = new StringBuffer().append(GameData.characterNames[selectedCharacter]).append(GameData.nameSuffixes[selectedCharacter]).toString();
        // The line is picked by the current level and by column 2 + selectedCharacter for this character.
        tempText = new StringBuffer().append(tempText).append(GameData.affectionLevels[affectionLevel[selectedCharacter]][2 + selectedCharacter]).toString();
        TextRenderer.drawCyclingText(graphics, tempText, 100, 175, 120, 35, Graphics.VCENTER | Graphics.HCENTER);
        drawSoftKeyLabels(0, 1);
        if (!KeyState.wasPressed(327712) && KeyState.wasPressed(131072)) {
            requestState(125);
            listTop = clampMax(selectedCharacter, 4, 3);
        }
    }

    /**
     * Raises a companion's affection by one level when its points reach the row's threshold,
     * carrying the excess: 130 points at level 0 become level 1 with 30. It checks once per call,
     * so a large gain can leave points above the next threshold.
     */
    static void levelUp(int character) {
        if (affectionPoints[character] >= GameData.affectionLevels[affectionLevel[character]][1]) {
            affectionPoints[character] -= GameData.affectionLevels[affectionLevel[character]][1];
            affectionLevel[character]++;
            showMessage(-1, new StringBuffer().append(GameData.characterNames[character]).append("对你的好感度上升！").toString());
            refreshStats(false);
        }
    }

    /**
     * Companion skill page (state 126): the skill's card, its level from affection and its text;
     * confirm opens slot choice for page-one quick slots 4..7.
     */
    private static void drawSkillScreen() {
        drawWorldView();
        TrigResourceUtil.fillRectRows(graphics, 0x7F000000, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 36, 72, 25, 0, 0, 0);
        TextRenderer.drawOutlinedText(graphics, GameData.characterNames[selectedCharacter], 117, 31, 16777215, 255, Graphics.BOTTOM | Graphics.HCENTER);
        cardSprite.drawFrame(graphics, 38 + selectedCharacter, 102, 70, 0, 0, 0);
        tempText = Renderable.skillNames[10 + selectedCharacter];
        tempText = new StringBuffer().append(tempText).append(affectionLevel[selectedCharacter] + 1).append("级").toString();
        TextRenderer.drawOutlinedText(graphics, tempText, 112, 60, 16777215, 9515533, Graphics.TOP | Graphics.LEFT);
        if (dialogOpen) {
            if (dialogKind == 0) {
                cursorSprite.drawFrame(graphics, 43, 72, 25, 0, 0, 0);
                for (int i = 0; i < 4; i++) {
                    // Shortcut slots are quickSlots[4..7], and -1 marks an empty one. A stored
                    // value v is a skill index (10 + character) and uses card frame 28 + v.
                    if (quickSlots[i + 4] != -1) {
                        cardSprite.drawFrame(graphics, 28 + quickSlots[i + 4], 123 + i * 25, 97, 0, 0, 0);
                    }
                }
                cursorSprite.drawFrame(graphics, 44, 72, 25, 0, 0, 0);
                cursorSprite.drawAnim(graphics, 12, 123 + 25 * cursor, 97, 0, 0, 0, true);
                drawSoftKeyLabels(0, 1);
                if (KeyState.wasPressed(16400)) {
                    if (cursor > 0) {
                        cursor--;
                    }
                    cursorSprite.setAction(10);
                } else if (KeyState.wasPressed(32832)) {
                    if (cursor < 3) {
                        cursor++;
                    }
                    cursorSprite.setAction(10);
                }
                if (KeyState.wasPressed(327712)) {
                    // Skill indexes for characters start at 10, matching skillNames[10 +
                    // selectedCharacter].
                    quickSlots[cursor + 4] = selectedCharacter + 10;
                    // The bar switches to page 1 so the new slot shows at once.
                    skillPage = 1;
                    skillBarAction = 3;
                    // a skill sits on one shortcut key only
                    for (int i = 0; i < 4; i++) {
                        if (i != cursor && quickSlots[i + 4] == selectedCharacter + 10) {
                            quickSlots[i + 4] = -1;
                        }
                    }
                    showDialog(new StringBuffer().append("[1").append(Renderable.skillNames[10 + selectedCharacter]).append("]已装备到").append(quickSlotKeys[cursor]).append("键。").toString(), 1);
                    advanceStep();
                } else if (KeyState.wasPressed(131072)) {
                    dialogOpen = false;
                }
            } else if (dialogKind == 1) {
                handleDialog();
            }
        } else {
            TextRenderer.drawCyclingText(graphics, Renderable.skillDescriptions[10 + selectedCharacter], 102, 125, 106, 75, Graphics.VCENTER | Graphics.HCENTER);
            if (tick % 10 < 7) {
                TextRenderer.drawOutlinedText(graphics, "按5键设置快捷键", 160, 175, 16777215, 9515533, Graphics.TOP | Graphics.HCENTER);
            }
            drawText("提高此角色好感度可以升级技能，好感度可以在辅助-资料里查看。", 0, 0, 320, 25);
            drawSoftKeyLabels(0, 1);
            if (KeyState.wasPressed(327712)) {
                showDialog("设置快捷键", 0);
                advanceStep();
            } else if (KeyState.wasPressed(131072)) {
                requestState(125);
                listTop = clampMax(selectedCharacter, 4, 3);
            }
        }
    }

    /**
     * Equipment submenu (state 105): row 0 leads to the weapon upgrade (110) and row 1 to clothes
     * and ornaments (108); back returns to the character menu.
     */
    private static void drawSubMenu() {
        drawWorldView();
        TrigResourceUtil.fillRectRows(graphics, 0x7F000000, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 31, 72, 25, 0, 0, 0);
        cursorSprite.drawFrame(graphics, 192, 117, 13, 0, 0, 0);
        cursorSprite.drawAnim(graphics, 0, 160, 80 + 52 * cursor, 0, 0, 0, true);
        for (int i = 0; i < subMenuLabels.length; i++) {
            if (i == cursor) {
                TextRenderer.drawOutlinedText(graphics, subMenuLabels[i], 160, 80 + i * 52, 16777215, 16711680, Graphics.TOP | Graphics.HCENTER);
            } else {
                TextRenderer.drawOutlinedText(graphics, subMenuLabels[i], 160, 80 + i * 52, 16777215, 255, Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawSoftKeyLabels(0, 1);
        if (KeyState.wasPressed(8448)) {
            cursor = ++cursor % 2;
            cursorSprite.setAction(0);
        } else if (KeyState.wasPressed(4100)) {
            cursor = (--cursor + 2) % 2;
            cursorSprite.setAction(0);
        }
        if (KeyState.wasPressed(327712)) {
            if (cursor == 1) {
                requestState(108);
            } else {
                requestState(110);
            }
        } else if (KeyState.wasPressed(131072)) {
            requestState(102);
        }
    }

    /**
     * Equipment screen (state 108): the worn clothes and ornament, attack, defence and crit, and
     * the selected slot's name in the top bar; confirm opens the matching list (state 109).
     */
    private static void drawEquipScreen() {
        drawWorldView();
        TrigResourceUtil.fillRectRows(graphics, 0x7F000000, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 32, 72, 25, 0, 0, 0);
        cursorSprite.drawFrame(graphics, 201, 117, 13, 0, 0, 0);
        cursorSprite.drawAnim(graphics, 0, 180, 120 + 23 * cursor, 0, 0, 0, true);
        graphics.setColor(16777215);
        for (int i = 0; i < equipSlotLabels.length; i++) {
            tempText = "";
            // equippedClothes is the equipped armor id, equippedAccessory the equipped accessory id, and -1
            // means nothing equipped.
            if (i == 0 && equippedClothes != -1) {
                tempText = new StringBuffer().append(tempText).append(GameData.clothingNames[equippedClothes]).toString();
            } else if (i == 1 && equippedAccessory != -1) {
                tempText = new StringBuffer().append(tempText).append(GameData.accessoryNames[equippedAccessory]).toString();
            }
            TextRenderer.drawScrollingLabel(graphics, tempText, 146, 118 + i * 23, 68, 60, 1, Graphics.TOP | Graphics.HCENTER, true);
        }
        GameScreen.spriteBank[0].drawAnim(graphics, 5, 202, 100, 0, 0, 0, true);
        TextRenderer.drawNumber(graphics, attack, 157, 60, Graphics.TOP | Graphics.RIGHT, 1, -1);
        TextRenderer.drawNumber(graphics, defense, 157, 96, Graphics.TOP | Graphics.RIGHT, 1, -1);
        TextRenderer.drawNumber(graphics, critChance, 157, 78, Graphics.TOP | Graphics.RIGHT, 1, -1);
        if (tick % 10 < 7) {
            TextRenderer.drawOutlinedText(graphics, "按5键更换装备", 160, 175, 16777215, 9515533, Graphics.TOP | Graphics.HCENTER);
        }
        // Falls back to the armor name, so equippedClothes must be a valid armor index whenever this
        // screen draws.
        if (cursor == 1 && equippedAccessory >= 0) {
            tempText = GameData.accessoryNames[equippedAccessory];
        } else {
            tempText = GameData.clothingNames[equippedClothes];
        }
        drawText(tempText, 0, 0, 320, 25);
        cursor = moveCursor(cursor, 2, 2);
        drawSoftKeyLabels(0, 1);
        if (KeyState.wasPressed(327712)) {
            // equipListKind records the chosen row for state 109, and the list opens at its top.
            refreshStats(false);
            equipListKind = cursor;
            listTop = 0;
            requestState(109);
        } else if (KeyState.wasPressed(131072)) {
            requestState(105);
        }
    }

    /**
     * Top-bar label: draws text scrolling in a 320x25 band at y with style 3.
     */
    private static void drawText(String text, int x, int y, int width, int height) {
        graphics.setColor(16777215);
        TextRenderer.drawScrollingLabel(graphics, text, 0, y, 320, 25, 3, Graphics.TOP | Graphics.HCENTER, true);
    }

    /**
     * Sets a short message unless one is already showing; kind is a text id put before text, or -1
     * to show text alone.
     */
    static void showMessage(int kind, String text) {
        if (hasMessage) {
            return;
        }
        hasMessage = true;
        if (kind != -1) {
            hintText = new StringBuffer().append(TextRenderer.getString(kind)).append(text).toString();
        } else {
            hintText = text;
        }
        messageTimer = 0;
    }

    // Shows the pending message blinking for 24 frames.
    static void drawMessage(Graphics graphics) {
        if (!hasMessage) {
            return;
        }
        if (++messageTimer < 24) {
            // Hidden one frame in seven (messageTimer % 7 == 6), which makes it blink.
            if (messageTimer % 7 < 6) {
                graphics.setColor(16777215);
                TextRenderer.drawMarkupText(graphics, hintText, 160, 60, Graphics.BOTTOM | Graphics.HCENTER, 320, 1, 0);
            }
        } else {
            hasMessage = false;
        }
    }

    /**
     * Builds a shop or equip text for a clothes item (kind 0) or an ornament (any other kind): its
     * stats, for clothes the defence change against the worn clothes and the level needed, then
     * the buy price in buy mode or the sell price outside state 109.
     */
    private static String describeItem(int itemId, int kind) {
        String desc;
        if (kind == 0) {
            String line = new StringBuffer().append(GameData.clothingNames[itemId]).append("：").toString();
            line = new StringBuffer().append(line).append("防御力").append(GameData.clothingData[itemId][4]).toString();
            // Example: clothes 3 (14 defence) while wearing clothes 1 (5) shows +9 in the [5
            // markup; a negative difference uses the [1 markup.
            int diff = GameData.clothingData[itemId][4] - GameData.clothingData[equippedClothes][4];
            if (diff > 0) {
                line = new StringBuffer().append(line).append("([5+").append(diff).append("])").toString();
            } else if (diff < 0) {
                line = new StringBuffer().append(line).append("([1").append(diff).append("])").toString();
            }
            line = new StringBuffer().append(line).append("，需求等级").append(GameData.clothingData[itemId][3]).append("级。").toString();
            if (buyMode) {
                line = new StringBuffer().append(line).append("购买价格：").append(GameData.clothingData[itemId][1]).toString();
            } else if (mode != 109) {
                line = new StringBuffer().append(line).append("出售价格：").append(GameData.clothingData[itemId][2]).toString();
            }
            desc = line;
        } else {
            String line = new StringBuffer().append(GameData.accessoryNames[itemId]).append("：").toString();
            if (GameData.accessoryData[itemId][3] != 0) {
                line = new StringBuffer().append(line).append("爆击+").append(GameData.accessoryData[itemId][3]).append("%").toString();
            }
            if (GameData.accessoryData[itemId][4] != 0) {
                line = new StringBuffer().append(line).append("精+").append(GameData.accessoryData[itemId][4]).append("%").toString();
            }
            if (GameData.accessoryData[itemId][5] != 0) {
                line = new StringBuffer().append(line).append("神+").append(GameData.accessoryData[itemId][5]).append("%").toString();
            }
            if (GameData.accessoryData[itemId][6] != 0) {
                line = new StringBuffer().append(line).append("装备后使用金属性攻击伤害+").append(GameData.accessoryData[itemId][6]).append("%").toString();
            }
            if (GameData.accessoryData[itemId][7] != 0) {
                line = new StringBuffer().append(line).append("装备后使用木属性攻击伤害+").append(GameData.accessoryData[itemId][7]).append("%").toString();
            }
            if (GameData.accessoryData[itemId][8] != 0) {
                line = new StringBuffer().append(line).append("装备后使用水属性攻击伤害+").append(GameData.accessoryData[itemId][8]).append("%").toString();
            }
            if (GameData.accessoryData[itemId][9] != 0) {
                line = new StringBuffer().append(line).append("装备后使用火属性攻击伤害+").append(GameData.accessoryData[itemId][9]).append("%").toString();
            }
            if (GameData.accessoryData[itemId][10] != 0) {
                line = new StringBuffer().append(line).append("装备后使用土属性攻击伤害+").append(GameData.accessoryData[itemId][10]).append("%").toString();
            }
            if (buyMode) {
                line = new StringBuffer().append(line).append("购买价格：").append(GameData.accessoryData[itemId][1]).toString();
            } else if (mode != 109) {
                line = new StringBuffer().append(line).append("出售价格：").append(GameData.accessoryData[itemId][2]).toString();
            }
            desc = line;
        }
        return desc;
    }

    /**
     * Equip list (state 109) for clothes (editMode 0) or ornaments (1): rows from the player's
     * stock, the selected item's text, and confirm wears it.
     */
    private static void drawEquipList(int editMode, byte[][] list) {
        drawWorldView();
        TrigResourceUtil.fillRectRows(graphics, 0x7F000000, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 33, 72, 25, 0, 0, 0);
        cursorSprite.drawFrame(graphics, 201, 117, 13, 0, 0, 0);
        GameScreen.spriteBank[0].drawAnim(graphics, 5, 202, 100, 0, 0, 0, true);
        TextRenderer.drawNumber(graphics, attack, 157, 60, Graphics.TOP | Graphics.RIGHT, 1, -1);
        TextRenderer.drawNumber(graphics, defense, 157, 96, Graphics.TOP | Graphics.RIGHT, 1, -1);
        TextRenderer.drawNumber(graphics, critChance, 157, 78, Graphics.TOP | Graphics.RIGHT, 1, -1);
        graphics.setClip(0, 0, 320, 240);
        if (handleDialog()) {
            return;
        }
        int count = countItems(list);
        if (count > 0) {
            cursorSprite.drawAnim(graphics, 0, 145, 120 + 23 * (cursor - listTop), 0, 0, 0, true);
            int end = (listTop + 3);
            graphics.setColor(16777215);
            // Shows up to three rows from listTop; rows whose id is -1 are skipped. The list
            // needs at least listTop + 3 rows.
            for (int i = listTop; i < end; i++) {
                if (list[i][0] != -1) {
                    if (editMode == 0) {
                        tempText = GameData.clothingNames[list[i][0]];
                    } else {
                        tempText = GameData.accessoryNames[list[i][0]];
                    }
                    TextRenderer.drawScrollingLabel(graphics, tempText, 108, 118 + 23 * (i - listTop), 68, 60, 1, Graphics.TOP | Graphics.HCENTER, true);
                }
            }
            if (list[cursor][0] != -1) {
                drawText(describeItem(list[cursor][0], editMode), 0, 0, 320, 25);
            }
            // The confirm label is hidden while the selected item is already worn.
            if (editMode == 0 && equippedClothes == list[cursor][0]) {
                drawSoftKeyLabels(-1, 1);
            } else if (editMode == 1 && equippedAccessory == list[cursor][0]) {
                drawSoftKeyLabels(-1, 1);
            } else {
                drawSoftKeyLabels(0, 1);
            }
            cursor = moveCursor(cursor, count, 3);
            if (KeyState.wasPressed(327712) && list[cursor][0] != -1) {
                if (editMode == 0) {
                    if (equippedClothes != list[cursor][0]) {
                        // Clothes need the 1-based level to reach clothingData column 3: clothes 3
                        // needs 10, so level index 9 or more. Ornaments have no level check.
                        if (level + 1 >= GameData.clothingData[list[cursor][0]][3]) {
                            equippedClothes = list[cursor][0];
                            refreshStats(false);
                            requestState(108);
                            advanceStep();
                        } else {
                            showDialog(new StringBuffer().append("当前").append(level + 1).append("级，等级不足！").toString(), 0);
                        }
                    }
                } else if (editMode == 1 && equippedAccessory != list[cursor][0]) {
                    equippedAccessory = list[cursor][0];
                    refreshStats(false);
                    requestState(108);
                }
            }
        } else {
            graphics.setClip(0, 0, 320, 240);
            drawText("无装备，请去商店购买装备。", 0, 0, 320, 25);
        }
        if (KeyState.wasPressed(131072)) {
            requestState(108);
        }
    }


    /**
     * Runs the command that a dialogue line starting with 'A' carries: a script command op and its
     * two arguments, comma separated ("19,2,500" gives 500 silver, "23,10" has the first companion
     * join), then goes on to the next line, or back to play after the last one.
     */
    private static void runScriptCommand(int kind, String command) {
        int[] args = new int[3];
        int start = 0;
        // Up to three numbers are parsed and missing ones stay 0, so "23,10" passes 23, 10 and 0.
        for (int i = 0; i < 3 && start <= command.length(); i++) {
            int end = command.indexOf(',', start);
            if (end == -1) {
                end = command.length();
            }
            args[i] = Integer.parseInt(command.substring(start, end).trim());
            start = end + 1;
        }
        EventPlayer.runCommand(args[0], (short) args[1], (short) args[2]);
        if (++lineIndex == lineCount) {
            requestState(8);
        } else if (lineTexts[lineIndex].charAt(0) == 'A') {
            runScriptCommand(kind, lineTexts[lineIndex].substring(1));
        } else {
            TextRenderer.startParse(lineTexts[lineIndex], 255, 2);
            TextRenderer.resetCounter(1);
            TextRenderer.resetParseState(0);
        }
    }
}
