import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen game canvas whose state lives in static fields, so every instance shares it; the
 * constructor resets only part of that state.
 */
final class GameScreen extends Canvas implements Listener, Callback, Runnable {
	static Menu scene;
	public static Random random;
	private static Graphics graphics;
	static boolean isLoaded;
	/**
	 * Stays false until the constructor has switched to full-screen mode.
	 */
	private static boolean canvasReady = false;
	private static boolean gameStarted = false;
	private static int screenWidth;
	private static int screenHeight;
	private static String messageText;
	public static int mode;
	private static int backState;
	private static int pendingMode;
	public static int tick;
	private static long frameStartTime;
	private static long lastActionTime;
	private static int frameCount;
	private static int sleepTime;
	private static boolean hidden;
	private static int pressedKey;
	private static int[] keyStates;
	private static int keyHoldTime;
	/**
	 * pressCodes and buttonLabels both hold five entries.
	 */
	private static int[] pressCodes = { 68, 67, 69, 68, 69 };
	private static String[] buttonLabels = { "\u786E\u5B9A", "\u8FD4\u56DE", "\u53D6\u6D88", "\u662F", "\u5426" };
	private static Image menuImage;
	private static Image backImage;
	private static Panel logoPanel;
	private static Panel mainPanel;
	private static int logoStep = 0;
	private static Panel backgroundPanel;
	private static Panel normalPanel;
	private static Panel introSprite;
	public static Panel buyDialog;
	public static Panel bagPanel;
	private static int menuIndex;
	public static boolean autoFight;
	public static long gameTime;
	private static int menuX;
	private static int menuY;
	private static int menuCount;
	private static Panel errorDialog;
	private static int panelIndex;
	private static int panelSlot;
	private static int panelTimer;
	private static int rowHeight = 19;
	public static int camX;
	public static int camY;
	public static int viewWidth;
	public static int viewHeight;
	private static int scrollX;
	private static int scrollY;
	public static int level;
	public static int chapter = 1;
	private static boolean hasMessage;
	public static boolean isPaused;
	public static boolean isOver;
	/**
	 * teamIds and teamStates hold five entries each, while inTeam, memberLevels and memberExp hold
	 * four.
	 */
	public static int[] teamIds = new int[5];
	public static byte[] teamStates = new byte[5];
	static int savedSlot = -1;
	static int currentValue;
	public static int attackValue;
	public static int defenseValue;
	public static int speedValue;
	public static int luckValue;
	private static int bonus;
	public static int money;
	public static int experience;
	public static int killCount;
	public static int lives = 3;
	public static int combo;
	private static int comboTimer;
	private static int heroMaxHp = 100;
	private static int heroMaxMp = 100;
	static int heroHp = 100;
	static int heroMp = 100;
	public static boolean comboActive;
	static int selectedIndex = -1;
	static boolean autoAttack;
	private static boolean inited;
	private static int statusPage;
	private static int statusCursor;
	private static int statusTimer;
	private static int[] statusIcons;
	private static int iconCount;
	static boolean[] inTeam;
	private static String[] infoTabs;
	static int[] memberLevels;
	static int[] memberExp;
	private static int[] slotKeys;
	private static String[] equipTabs;
	private static int equipCursor;
	private static int equipPage;
	private static String equipHint;
	private static boolean buyMode;
	private static int buyQuantity;
	static int accessorySlot;
	private static int pageSize;
	private static int itemIndex;
	private static String[] clothesTabs;
	private static String[] potionTabs;
	private static int mapCursor;
	private static int[] pathTable;
	private static int mapPlayerIndex;
	private static int mapTimer;
	private static int mapTarget;
	private static int mapStep;
	static int shopType;
	private static String[][] shopTabs;
	private static String[] tradeTabs;
	private static boolean tradeOpen;
	static byte[][] equipStock;
	static byte[][] armorStock;
	static byte[][] itemStock;
	static byte[][] giftStock;
	private static int stockCursor;
	private static int stockScroll;
	static boolean loading;
	private static boolean autoSaveFlag;
	public static boolean showHelp;
	public static int bgmId;
	private static int helpPage;
	private static int helpCount;
	private static int gridX;
	private static int gridY;
	private static int gridW;
	private static int[] pauseMenuIds;
	private static int[] optionIds;
	private static int[] soundIds;
	private static int[] itemIds;
	private static int dialogKind;
	private static int dialogState;
	private static int confirmSelect;
	private static boolean confirmed;
	private static int dialogTimer;
	private static String dialogMessage;
	private static boolean dialogOpen;
	private static int chatRow;
	private static int chatCol;
	private static int chatLines;
	private static int chatMax;
	public static boolean dirty;
	private static int saveCursor;
	private static int saveCount;
	private static int[] slotInfo;
	private static long saveTime;
	public static boolean hasSave;
	private static int fileSet;
	private static String tempName;
	private static Panel mapSprite;
	private static Panel mapPlayerSprite;
	static Panel cursorSprite;
	private static Panel cardSprite;
	static Panel bannerSprite;
	private static int bobOffset;
	private static int bannerY;
	private static int columnCount;
	private static int bannerTimer;
	static int[] equipIds;
	static int[] equipLevels;
	private static int[] buffSlots;
	private static int bagPage;
	private static int bagCount;
	private static int bagCursor;
	private static String hintText;
	private static int[] lineKinds;
	private static String[] lineTexts;
	public static boolean showAchievement;
	public static boolean achievementFlag;
	static boolean firstRun;
	private static int[] attrCursorX;
	private static int[] attrCursorY;
	private static int[] cursorHistory;
	private static int[] instanceTimer;
	private static Panel buttonSprite;
	public static boolean inputLocked;
	private static int[] attrMasks;
	private static boolean debugMode;
	static byte[] extraData;
	private static int musicState;
	private static int musicLevel;
	private static Player bgmPlayer;
	private static boolean playing;
	private static boolean musicReady;
	private static int bgmState;
	private static InputStream[] soundStreams;
	private static int soundCount;
	private static int soundLimit;

	static {
		String[] menuTitles = { "\u72b6\u6001", "\u88c5\u5907", "\u7269\u54c1", "\u8f85\u52a9", "\u6280\u80fd" };
		statusIcons = new int[] { 190, 192, 193, 191, 194 };
		inTeam = new boolean[4];
		infoTabs = new String[] { "\u6280\u80fd", "\u8d44\u6599" };
		memberLevels = new int[4];
		memberExp = new int[4];
		slotKeys = new int[] { 1, 3, 7, 9 };
		equipTabs = new String[] { "\u6b66\u5668\u5347\u7ea7", "\u9632\u5177\u66f4\u6362" };
		pageSize = 10;
		clothesTabs = new String[] { "\u8863\u670d", "\u9970\u54c1" };
		potionTabs = new String[] { "\u6062\u590d\u836f\u54c1", "\u597d\u53cb\u4fe1\u7269" };
		// Seven ints per entry and ten entries; the third value of each entry is its own index, so
		// entry k starts at 7 * k, e.g. entry 2 at index 14 reads -104, 52, 2, 1, 4, -1, 3.
		pathTable = new int[] { 0, 79, 0, -1, 1, -1, -1, -45, 79, 1, 0, 2, -1, -1, -104, 52, 2, 1, 4, -1, 3, -104,
				103, 3, 1, 4, 2, -1, -162, 79, 4, 2, 5, -1, -1, -220, 52, 5, 4, 7, -1, 6, -220, 103, 6, 4, 8, 5, -1,
				-262, 52, 7, 5, 9, -1, 8, -262, 103, 8, 6, 9, 7, -1, -320, 79, 9, 7, -1, -1, -1 };
		String[] equipTradeTabs = { "\u8d2d\u4e70\u88c5\u5907", "\u51fa\u552e\u88c5\u5907" };
		String[] tradeNames = { "\u4e70\u5356\u88c5\u5907", "\u88c5\u5907", "\u4e70\u5356\u9053\u5177", "\u9053\u5177" };
		shopTabs = new String[][] { { "\u8d2d\u4e70\u88c5\u5907", "\u51fa\u552e\u88c5\u5907" },
				{ "\u8863\u670d", "\u9970\u54c1" }, { "\u8d2d\u4e70\u9053\u5177", "\u51fa\u552e\u9053\u5177" },
				{ "\u6062\u590d\u836f\u54c1", "\u597d\u53cb\u4fe1\u7269" } };
		tradeTabs = new String[] { "\u88c5\u5907\u4ea4\u6613", "\u9053\u5177\u4ea4\u6613" };
		// Each stock table keeps two bytes per type, sized by the matching ItemData count.
		equipStock = new byte[ItemData.equipTypes][2];
		armorStock = new byte[ItemData.armorTypes][2];
		itemStock = new byte[ItemData.itemTypes][2];
		giftStock = new byte[ItemData.giftTypes][2];
		int[] shopMenuIds = { 721, 722 };
		int[] battleMenuIds = { 709, 710, 716, 718, 719, 720 };
		int[] fieldMenuIds = { 709, 710, 712, 713, 714, 716, 718, 719, 720 };
		int[] townMenuIds = { 709, 710, 712, 716, 718, 719, 720 };
		pauseMenuIds = new int[] { 709, 710, 715, 716, 718, 719, 720 };
		optionIds = new int[] { 732, 733, 734, 735 };
		soundIds = new int[] { 736, 737 };
		itemIds = new int[] { 726, 724, 725, 716, 718 };
		int[] confirmIds = { 727, 728 };
		String[] saveOptions = { "\u8bfb\u53d6", "\u5220\u9664" };
		String[] yesNo = { "\u662f", "\u5426" };
		slotInfo = new int[3];
		hasSave = false;
		bobOffset = 40;
		bannerY = 0;
		columnCount = 2;
		equipIds = new int[14];
		equipLevels = new int[14];
		buffSlots = new int[8];
		lineKinds = new int[30];
		lineTexts = new String[30];
		firstRun = true;
		attrCursorX = new int[2];
		attrCursorY = new int[2];
		cursorHistory = new int[2];
		instanceTimer = new int[2];
		attrMasks = new int[] { 4, 128, 16, 512, 64 };
		int[] attrs512 = { 4, 2, 2, 512 };
		int[] attrs256 = { 4, 2, 2, 256 };
		int[] attrs128 = { 4, 2, 2, 128 };
		int[] attrs2 = { 4, 2, 2, 2 };
		int[] attrs4 = { 4, 2, 2, 4 };
		int[] attrs8 = { 4, 2, 2, 8 };
		int[] attrsWide = { 32, 2, 32, 256 };
		int[] attrsBase = { 2, 2, 2, 512 };
		debugMode = false;
		// Room for 60 records of GameData.recordSize bytes each.
		extraData = new byte[60 * GameData.recordSize];
		// At most 16 sound streams can be held at once.
		soundStreams = new InputStream[16];
		soundLimit = 200;
	}

	GameScreen(GameDoMidlet midlet) {
		scene = new Menu(10);
		hidden = false;
		// Seeded from the clock, so each run gets a different sequence.
		random = new Random(System.currentTimeMillis());
		mode = 0;
		backState = -1;
		tick = 0;
		// Full-screen mode is set before getWidth and getHeight are read, so the stored size is
		// the full-screen size.
		setFullScreenMode(true);
		canvasReady = true;
		new ImageBank(0);
		screenWidth = getWidth();
		screenHeight = getHeight();
		isLoaded = false;

		// The midlet is handed over before load runs, and load is the last step, after random,
		// mode, tick and the screen size are set.
		GameInit.setMidlet(midlet);
		GameInit.load();
	}

	protected final void hideNotify() {
		// 400 is Player.STARTED
		if ((bgmState >= 0) && (bgmPlayer != null)
				&& (bgmPlayer.getState() == 400)) {
			stopPlayer();
			stopPlayer();
		}

		// Set whether or not music was stopped, so showNotify always sees the hide.
		hidden = true;
	}

	protected final void showNotify() {
		hidden = false;
		// Modes 1, 9, 15, 18 and 62 keep their tick count across a hide and show; every other mode
		// restarts from zero.
		if ((mode != 1) && (mode != 9) && (mode != 15) && (mode != 18)
				&& (mode != 62)) {
			tick = 0;
		}

		// Mode 0 leaves isLoaded as the constructor set it (false); any other mode counts as
		// loaded once the screen is shown again.
		if (mode != 0) {
			isLoaded = true;
		}
		// Runs on every show, so input state starts fresh after the canvas returns.
		KeyInput.reset();
	}
}
