import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class GameScreen extends Canvas implements Listener, Callback, Runnable {
    static Scene scene;
    public static Random random;
    private static Graphics graphics;
    static boolean isLoaded;
    private static boolean canvasReady = false;
    private static boolean inited = false;
    private static int screenWidth;
    private static int screenHeight;
    private static String pendingUrl;
    public static int mode;
    private static int backState;
    private static int keyCode;
    public static int tick;
    private static long frameStartTime;
    private static long frameElapsed;
    private static int countdownMs;
    private static int playTime;
    private static boolean hidden;
    private static int creditsScrollOffset;
    private static int[] creditsLineIds;
    private static int creditsLineCount;
    private static int[] pressCodes = { 68, 67, 69, 68, 69 };
    private static String[] buttonLabels = { "\u786e\u5b9a", "\u8fd4\u56de", "\u53d6\u6d88", "\u662f", "\u5426" };
    private static Panel buttonSprite;
    private static Panel errorDialog;
    private static Panel bagPanel;
    public static Panel buyDialog;
    public static Panel backSprites;
    public static boolean dirty;
    private static int mapCursor;
    private static int mapPlayerIndex;
    private static int mapTimer;
    private static Panel bannerSprite;
    private static int bannerY;
    private static int bannerTimer;
    public static int level;
    public static int camY;
    public static int attackValue;
    private static boolean archiveFlag;
    public static int barTarget;
    public static int barDisplay;
    public static int barMax;
    public static int bestScore;
    private static int bestRank;
    public static int mpDisplay;
    public static int combo;
    static int volume = 100;
    public static boolean autoFight;
    static int pendingAction = -1;
    private static boolean active;
    private static int menuX;
    private static int menuY;
    static int[] equipIds;
    private static int cursorCol;
    private static int armorIndex;
    static int accessorySlot;
    private static int cursor;
    static byte[][] equipTable;
    static boolean loading;
    private static boolean autoSaveFlag;
    private static int menuPending;
    private static int eventId;
    private static int cursorY;
    private static boolean dialogOpen;
    private static Panel cursorSprite;
    private static Panel mapSprite;
    static Panel mapPlayerSprite;
    static int[] itemCounts2;
    private static String tempText;
    public static boolean cutsceneActive;
    private static int currentSlot;
    private static Player bgmPlayer;
    private static int musicState;

    public final void paint(Graphics g) {
        try {
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            GameScreen.graphics = g;
            KeyInput.update();
            ScreenEffects.render(GameScreen.graphics);
            if (isLoaded) {
                // paused: draw the overlay and wait for the soft key to resume
                DrawUtil.fillRect(GameScreen.graphics, 0, 0, 0, 320, 240);
                TextRenderer.drawOutlined(GameScreen.graphics, "\u6682\u505c", 160, 120, 16739622, 6498304, 3);
                if (KeyInput.isPressed(131072)) {
                    KeyInput.reset();
                    isLoaded = false;
                    // Resuming replays the state's enter action, such as restarting its music,
                    // except for mode 2.
                    if (mode != 2) {
                        enterState(mode);
                    }
                    // Resuming in mode 8 or 128 jumps straight to state 99 unless an event script
                    // is running.
                    if ((mode == 8 || mode == 128) && !EventScript.isRunning()) {
                        changeState(99);
                    }
                }
                drawSoftKeyLabels(-1, 1);
                return;
            }
            // A state change takes two paints: requestState sets inited, the next paint runs
            // runState(3) on the old mode and swaps mode, and the paint after runs runState(0) on
            // the new one. Only then does runState(2) run each frame.
            if (canvasReady) {
                runState(0);
                canvasReady = false;
                tick = 0;
            } else if (inited) {
                runState(3);
                int key = GameScreen.keyCode;
                // If the requested state already equals mode, nothing is swapped and no enter pass
                // follows. inited is still cleared.
                if (mode != key) {
                    tick = 0;
                    KeyInput.reset();
                    cursorY = 0;
                    cursor = 0;
                    // backState always holds the mode that was left, for both deferred and
                    // immediate switches.
                    backState = mode;
                    mode = key;
                    canvasReady = true;
                    tick = 0;
                }
                inited = false;
            } else {
                runState(2);
                if (active) {
                    DrawUtil.fillAlphaRect(GameScreen.graphics, 2130706432, 0, 40, 320, 25);
                    // The hint is visible for 5 ticks out of every 10.
                    if (tick % 10 < 5) {
                        drawText(Listener.tutorialTexts[menuY][menuX], 0, 40, 320, 25);
                    }
                    // advance to the next step once its target state (and optional cursor) is reached
                    int target;
                    // Each step is a row in tutorialSteps: [1] is the mode the player must be in,
                    // and [2] is the cursor it waits for. A -1 in [2] advances on the mode alone,
                    // and -2 never advances. Finishing the last step of row menuY ends the
                    // tutorial.
                    if (((target = Listener.tutorialSteps[menuY][menuX][2]) != -2 && Listener.tutorialSteps[menuY][menuX][1] == mode
                            ? target == -1 ? true
                                    : (cursor == Listener.tutorialSteps[menuY][menuX][2] ? true
                                            : false)
                            : false) && ++menuX == Listener.tutorialSteps[menuY].length) {
                        active = false;
                        cutsceneActive = false;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception thrown while drawing is printed, and the rest of that frame is
            // dropped.
            Exception ex = e;
            e.printStackTrace();
        }
        // The Graphics is only held for the duration of paint. Static helpers used outside it will
        // throw instead of drawing to an old context.
        GameScreen.graphics = null;
    }

    private static void showExitPrompt() {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        drawSoftKeyLabels(0, 1);
        if (KeyInput.isPressed(327712)) {
            try {
                ((MIDlet) GameDoMidlet.instance).platformRequest(null);
            } catch (Exception e) {
                return;
            }
        } else if (KeyInput.isPressed(131072)) {
            // Leaving the prompt also forgets the pending URL.
            requestState(2);
            pendingUrl = null;
        }
    }

    /**
     * Modes 2, 3, 5, 6, 18 and 19 play track 0. Modes 8 and 21 play the current map's track. Any
     * other mode leaves the music as it is.
     */
    private static void enterState(int state) {
        switch (state) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 18:
            case 19: {
                int unusedA = -1;
                int unusedB = 0;
                int unusedC = 0;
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

    private static void enterMapState() {
        playMusic(0, Listener.mapMusic[ImageBank.currentMap], -1);
    }

    /**
     * This switches within the current frame and skips the runState(3)/runState(0) passes that
     * requestState goes through. Only tick is reset, and nothing happens when state equals mode.
     */
    private static void changeState(int state) {
        if (mode == state) {
            return;
        }
        // cutsceneActive survives a switch only while ImageBank.viewMode is 4. States 21, 15, 12
        // and 99 or above always turn it on.
        if (ImageBank.viewMode != 4) {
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
     * This is deferred: only the target and inited are recorded here, and paint performs the swap.
     * The cutscene rule differs from changeState: 15, 12 and anything from 80 up.
     */
    public static void requestState(int state) {
        if (mode == state) {
            return;
        }
        GameScreen.keyCode = state;
        dialogOpen = false;
        inited = true;
        if (ImageBank.viewMode != 4) {
            cutsceneActive = false;
        }
        if (state == 15 || state == 12 || state >= 80) {
            cutsceneActive = true;
        }
        TextRenderer.resetLines();
        TextRenderer.resetPages();
    }

    public final void run() {
        // Mode 11 ends the loop, and the MIDlet is destroyed right after.
        while (mode != 11) {
            frameStartTime = System.currentTimeMillis();
            if (!hidden) {
                this.repaint();
                try {
                    Thread.sleep(10L);
                } catch (Exception ex) {
                }
            }
            // Spins until 83 ms have passed since the frame began, which caps the loop near 12
            // frames per second. The wait also ends at once when the elapsed time is zero or
            // negative.
            while ((frameElapsed = System.currentTimeMillis() - frameStartTime) > 0L && frameElapsed < 83L) {
                Thread.yield();
            }
            // Play time and the countdown only advance in mode 8 while the canvas is shown. A
            // countdown that passes zero stays negative for one frame before the next frame sets
            // it to 0.
            if (!hidden && mode == 8 && System.currentTimeMillis() > frameStartTime) {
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
                if ((result = GameInit.charge(GameDoMidlet.instance, GameDoMidlet.appContext, TaskDispatcher.billingItem)) < 0) {
                    System.out.println("\u6536\u8d39\u5931\u8d25\uff01");
                    if (TaskDispatcher.billingItem == 0) {
                        isLoaded = false;
                        if (EventScript.currentFile.equals("/evt_65_005.evt")) {
                            stopPlayer();
                            stopPlayer();
                            for (int i = 0; i < GameConfig.stageTable.length; ++i) {
                                if (EventScript.getEventFile(i).equals("/evt_33_002.evt")) {
                                    ImageBank.progress = i;
                                    ImageBank.loadMap(EventScript.currentMapIndex());
                                    break;
                                }
                            }
                            ImageBank.reset();
                            loading = false;
                            requestState(9);
                        }
                    }
                } else {
                    System.out.println("\u6536\u8d39\u6210\u529f\uff01");
                    if (TaskDispatcher.billingItem == 0 && EventScript.currentFile.equals("/evt_65_005.evt")) {
                        ImageBank.loadMap(EventScript.currentMapIndex());
                        ImageBank.reset();
                        loading = false;
                        requestState(9);
                    }
                }
                // Cleared whatever the result, so each request triggers exactly one charge
                // attempt.
                TaskDispatcher.billingPending = false;
            }
        }
        GameDoMidlet.instance.destroyApp(true);
    }

    public static void onPause() {
        hidden = true;
        if (musicState >= 0 && bgmPlayer != null && bgmPlayer.getState() == 400) {
            stopPlayer();
            stopPlayer();
        }
        hidden = true;
    }

    private static void drawCredits() {
        graphics.setClip(0, 0, 320, 240);
        clearBackground();
        drawDialogs(false);
        DrawUtil.fillAlphaRect(graphics, 2130706432, 0, 0, 320, 240);
        graphics.setClip(0, 52, 320, 210);
        TextRenderer.setColor(graphics, 16777215);
        for (int i = 0; i < creditsLineCount; ++i) {
            int y;
            // Lines are laid out lineHeight apart from the current offset. Line id 746 is drawn
            // from tempText instead of the string table.
            if ((y = creditsScrollOffset + TextRenderer.lineHeight * i) > 52 - TextRenderer.lineHeight || y < 262) {
                if (creditsLineIds[i] == 746) {
                    TextRenderer.drawOutlined(graphics, tempText, 160, y, 16777215, 0, 17);
                } else {
                    TextRenderer.drawOutlined(graphics, TextRenderer.getString(creditsLineIds[i]), 160, y, 16777215, 0, 17);
                }
            }
        }
        graphics.setClip(0, 0, 320, 240);
        // The list rises 2 px per frame. Once the last line has passed above y 52, it restarts at
        // 262. For example, 10 lines of 20 px wrap when the offset drops below 52 - 200 = -148.
        if ((creditsScrollOffset -= 2) < 52 - creditsLineCount * TextRenderer.lineHeight) {
            creditsScrollOffset = 262;
        }
        drawSoftKeyLabels(-1, 1);
        // Holding 4100 slows the scroll to a net 1 px per frame. Holding 8448 speeds it to a net 6
        // px.
        if (KeyInput.isHeld(4100)) {
            ++creditsScrollOffset;
        } else if (KeyInput.isHeld(8448)) {
            creditsScrollOffset -= 4;
        }
        if (KeyInput.isPressed(131072)) {
            requestState(2);
        }
    }

    static void refreshSoftKeys() {
        drawSoftKeyLabels(0, 1);
    }

    /**
     * Both arguments index buttonLabels and pressCodes, so each must be -1 (hidden) or in 0..4.
     * Modes below 99, other than 8 and mode 48 during event 707, draw text labels. All other modes
     * draw sprite frames.
     */
    private static void drawSoftKeyLabels(int leftKey, int rightKey) {
        if (!KeyInput.softKeysEnabled) {
            return;
        }
        graphics.setClip(0, 0, 320, 240);
        if (mode < 99 && mode != 8 && (mode != 48 || eventId != 707)) {
            if (leftKey != -1) {
                TextRenderer.drawOutlined(graphics, buttonLabels[leftKey], 0, screenHeight, 16777215, 0, 36);
            }
            if (rightKey != -1) {
                TextRenderer.drawOutlined(graphics, buttonLabels[rightKey], screenWidth, screenHeight, 16777215, 0, 40);
            }
        } else {
            // From mode 103 on, and only while not paused, a bar shows camY, the same value the
            // revive cost is taken from.
            if (mode >= 103 && !isLoaded) {
                DrawUtil.fillAlphaRect(graphics, 2130706432, 0, 210, 320, 30);
                cursorSprite.drawFrame(graphics, 158, 130, 220, 0, 0, 0);
                TextRenderer.drawNumber(graphics, camY, 160, 222, 16, 1, -1);
            }
            if (leftKey != -1) {
                cursorSprite.drawFrame(graphics, pressCodes[leftKey], 0, 240, 0, 0, 0);
            }
            if (rightKey != -1) {
                cursorSprite.drawFrame(graphics, pressCodes[rightKey], 320, 240, 0, 0, 0);
            }
        }
    }

    private static void drawWorldView() {
        ImageBank.drawWorld(graphics);
        DrawUtil.drawOverlay(graphics, 0, 0, 320, 240);
    }

    /**
     * Each panel is built only while its field is null, so calling this again does nothing.
     */
    private static void initDialogs() {
        try {
            if (errorDialog == null) {
                (errorDialog = loadSprite(0, 2)).configure(0, 0, -1, -1);
                errorDialog.load();
            }
            if (bagPanel == null) {
                bagPanel = loadSprite(0, 3);
                Panel backPanel = loadSprite(0, 4);
                bagPanel.configureBack(0, 0, -1, backPanel);
                bagPanel.load();
            }
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
        }
    }

    /**
     * Modes 1 to 3 each load their panel once, and 1 also sets menuPending. Mode 5 only runs the
     * collector, while 0, 4 and any other value do nothing. Load errors are swallowed.
     */
    private static void openDialog(int param) {
        try {
            if (param == 0) {
                return;
            }
            if (param == 1) {
                if (buttonSprite != null) {
                    return;
                }
                (buttonSprite = loadSprite(0, 11)).configure(0, 0, -1, -1);
                buttonSprite.load();
                menuPending = 1;
            } else if (param == 2) {
                if (buyDialog != null) {
                    return;
                }
                buyDialog = loadSprite(0, 12);
                Panel backPanel = loadSprite(0, 13);
                buyDialog.configureBack(0, 0, -1, backPanel);
                buyDialog.load();
            } else {
                if (param != 3) {
                    if (param != 4 && param == 5) {
                        System.gc();
                    }
                    return;
                }
                if (backSprites != null) {
                    return;
                }
                (backSprites = loadSprite(0, 0)).configure(0, 0, -1, -1);
                backSprites.load();
            }
        } catch (Exception ex) {
        }
    }

    private static void drawDialogs(boolean withBag) {
        errorDialog.drawFrameAnchored(graphics, 1, 0, 0, 0, 0, 0, true);
        if (withBag) {
            bagPanel.drawFrameAnchored(graphics, 1, 0, 0, 0, 0, 0, true);
        }
    }

    private static void drawGameOver() {
        drawWorldView();
        if (handleDialog()) {
            return;
        }
        TextRenderer.drawOutlined(graphics, "\u5931\u8d25", 160, 120, 16254976, 0, 17);
        if (GameInit.isChargeAvailable(0)) {
            TextRenderer.drawOutlined(graphics, "\u662f\u5426\u539f\u5730\u590d\u6d3b\uff1f", 160, 148, 16777215, 0, 17);
            if (level < 46) {
                TextRenderer.drawWrapped(graphics, "\u82b1\u8d397000\u94f6\u4e24\u5373\u53ef\u539f\u5730\u6ee1\u8840\u6ee1\u84dd\u590d\u6d3b\uff0c\u8fde\u53473\u7ea7\uff0c\u5e76\u8d60\u9001500\u7cbe\u8574\u3002", 160, 170, 17,
                        280);
            } else {
                TextRenderer.drawWrapped(graphics, "\u82b1\u8d397000\u94f6\u4e24\u5373\u53ef\u539f\u5730\u6ee1\u8840\u6ee1\u84dd\u590d\u6d3b!", 160, 170, 17, 280);
            }
            drawSoftKeyLabels(3, 4);
            if (KeyInput.isPressed(327712)) {
                // revive in place for 7000
                if (camY >= 7000) {
                    camY -= 7000;
                    if (level < 46) {
                        combo += 500;
                        level += 3;
                        refreshStats(true);
                    }
                    // The maxima are recomputed after a possible level change, then current and
                    // shown HP and MP are filled to them.
                    barMax = calcMaxHp();
                    bestRank = calcMaxMp();
                    barDisplay = barTarget = barMax;
                    bestScore = bestRank;
                    dirty = true;
                    enterMapState();
                    changeState(8);
                    cutsceneActive = false;
                    ImageBank.player.setAction(3);
                    ImageBank.player.setAlive(true);
                } else {
                    showDialog("\u91d1\u94b1\u4e0d\u8db3\uff01\u8d2d\u4e70\u91d1\u94b1\u5417\uff1f", 0);
                }
            } else if (KeyInput.isPressed(131072)) {
                loadRecord(currentSlot);
                if (archiveFlag) {
                    requestState(24);
                } else {
                    requestState(9);
                }
                loading = true;
                ImageBank.reset();
            }
        } else {
            if (GameInit.isChargeAvailable(0)) {
                TextRenderer.drawOutlined(graphics, "\u4ece\u6700\u8fd1\u7684\u5b58\u50a8\u70b9\u5f00\u59cb\uff1f", 160, 148, 16777215, 0, 17);
            } else {
                TextRenderer.drawOutlined(graphics, "\u5c06\u8fd4\u56de\u5230\u4e3b\u83dc\u5355\uff0c\u8bf7\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\uff01", 160, 148, 16777215, 0, 17);
            }
            drawSoftKeyLabels(0, 1);
            // Keys are ignored for the first 10 ticks of this screen.
            if (tick > 10) {
                if (KeyInput.isPressed(327712)) {
                    if (GameInit.isChargeAvailable(0)) {
                        loadRecord(currentSlot);
                        if (archiveFlag) {
                            requestState(24);
                        } else {
                            requestState(9);
                        }
                        loading = true;
                        ImageBank.reset();
                    } else {
                        ImageBank.reset();
                        requestState(2);
                    }
                } else if (KeyInput.isPressed(131072)) {
                    ImageBank.reset();
                    requestState(2);
                }
            }
        }
    }

    private static void drawLocationMap() {
        clearBackground();
        ++mapTimer;
        // mapTimer rises every frame. The auto-save fires only on the frame it equals 12. A set
        // autoSaveFlag jumps the timer to 12 without saving, so the next frame passes 12 and no
        // save happens.
        if (autoSaveFlag) {
            autoSaveFlag = false;
            mapTimer = 12;
        } else if (mapTimer == 12) {
            archiveFlag = true;
            pauseAndSave();
            showDialog("\u6e38\u620f\u5df2\u81ea\u52a8\u5b58\u6863\uff01", 0);
            return;
        }
        mapSprite.drawFrame(graphics, 0, 160, 90, 0, 0, 0);
        if (mapPlayerSprite != null) {
            mapPlayerSprite.drawFrame(graphics, 0 + mapCursor, 80, 60, 0, 0, 0);
        }
        // MapLayout.positions holds x,y pairs around the centre (160, 120), raised by 30. Stage 3,
        // for example, uses positions[6] and positions[7]. A stage is marked once progress reaches
        // its threshold.
        for (int i = 0; i < GameConfig.stageThresholds.length; i++) {
            if (ImageBank.progress >= GameConfig.stageThresholds[i]) {
                mapSprite.drawFrame(graphics, 6, 160 + MapLayout.positions[i << 1], 120 + MapLayout.positions[(i << 1) + 1] - 30, 0, 0, 0);
            }
        }
        mapSprite.drawFrame(graphics, 1, 160 + MapLayout.positions[mapPlayerIndex << 1], 120 + MapLayout.positions[(mapPlayerIndex << 1) + 1] - 30, 0, 0, 0);
        mapSprite.drawFrameAnchored(graphics, 0, 160 + MapLayout.positions[mapCursor << 1], 120 + MapLayout.positions[(mapCursor << 1) + 1] - 30, 0, 0, 0, true);
        cursorSprite.drawFrame(graphics, 212, 0, 170, 0, 0, 0);
        graphics.setColor(0);
        TextRenderer.drawOutlined(graphics, "\u5f53\u524d\u4f4d\u7f6e", 160, 175, 16777215, 0, 17);
        mapSprite.drawFrameAnchored(graphics, 0, 110, 205, 0, 0, 0, true);
        TextRenderer.drawOutlined(graphics, "\u76ee\u6807\u5730\u70b9", 130, 205, 16777215, 0, 24);
        mapSprite.drawFrame(graphics, 1, 60, 215, 0, 0, 0);
        TextRenderer.drawOutlined(graphics, "\u5df2\u901a\u8fc7", 190, 205, 16777215, 0, 20);
        mapSprite.drawFrame(graphics, 6, 180, 215, 0, 0, 0);
        if (handleDialog()) {
            return;
        }
        TextRenderer.drawOutlined(graphics, "\u8fdb\u5165", 0, screenHeight, 16777215, 0, 36);
        TextRenderer.drawOutlined(graphics, "\u8be6\u60c5", screenWidth, screenHeight, 16777215, 0, 40);
        if (KeyInput.isPressed(327712)) {
            int index;
            // findIndex returns -1 when the stage's map id is not in Listener.mapIds, and that -1
            // goes straight to loadMap.
            ImageBank.loadMap(index = findIndex(GameConfig.stageTable[ImageBank.progress][0]));
            requestState(9);
            loading = false;
        } else if (KeyInput.isPressed(131072)) {
            showDialog(TextRenderer.getString(680 + mapCursor), 0);
        }
    }

    private static void drawOpeningScroll() {
        DrawUtil.fillRect(graphics, 0, 0, 0, 320, 240);
        bannerSprite.drawFrameAnchored(graphics, 0, 160, 0, 0, 0, 0, true);
        // Each fade colour lasts 3 frames. After 24 frames the banner text starts rising 1 px per
        // frame.
        if (bannerTimer / 3 < DrawUtil.fadeColors.length) {
            DrawUtil.fillAlphaRect(graphics, DrawUtil.fadeColors[bannerTimer / 3], 0, 0, 320, 240);
        }
        graphics.setClip(0, 120, 320, 120);
        bannerSprite.drawFrameAnchored(graphics, 1, 160, bannerY, 0, 0, 0, true);
        bannerSprite.drawFrameAnchored(graphics, 2, 160, bannerY + 25, 0, 0, 0, true);
        bannerSprite.drawFrameAnchored(graphics, 3, 160, bannerY + 50, 0, 0, 0, true);
        if (++bannerTimer > 24) {
            --bannerY;
        }
        // The effects layer is only drawn once the fade reaches its last entry.
        if (bannerTimer / 3 >= DrawUtil.fadeColors.length - 1) {
            graphics.setClip(0, 0, 320, 140);
            ScreenEffects.renderLayer(graphics, false);
            graphics.setClip(0, 0, 320, 240);
        }
        // The text stops at y 145, and only then does the key to leave take effect.
        if (bannerY < 145) {
            cursorSprite.drawFrame(graphics, 67, 320, 240, 0, 0, 0);
            bannerY = 145;
            if (KeyInput.isPressed(131072)) {
                requestState(scene.nextState());
            }
        }
    }

    /**
     * This reads levelTable[level - 1], so it needs level of at least 1. It shows the gain in
     * columns 0 to 4 of the level that was just reached.
     */
    private static void drawLevelUpStats() {
        drawWorldView();
        cursorSprite.drawFrameAnchored(graphics, 27, 72, 25, 0, 0, 0, true);
        TextRenderer.drawNumberText(graphics, new StringBuffer().append("+").append(GameData.levelTable[level][0] - GameData.levelTable[level - 1][0]).toString(),
                212, 73, 40, 2, -1);
        TextRenderer.drawNumberText(graphics, new StringBuffer().append("+").append(GameData.levelTable[level][1] - GameData.levelTable[level - 1][1]).toString(),
                212, 95, 40, 2, -1);
        TextRenderer.drawNumberText(graphics, new StringBuffer().append("+").append(GameData.levelTable[level][2] - GameData.levelTable[level - 1][2]).toString(),
                212, 117, 40, 2, -1);
        TextRenderer.drawNumberText(graphics, new StringBuffer().append("+").append(GameData.levelTable[level][3] - GameData.levelTable[level - 1][3]).toString(),
                212, 139, 40, 2, -1);
        TextRenderer.drawNumberText(graphics, new StringBuffer().append("+").append(GameData.levelTable[level][4] - GameData.levelTable[level - 1][4]).toString(),
                212, 161, 40, 2, -1);
        drawSoftKeyLabels(0, 1);
        // 458784 is 327712 with the 131072 bit added, so either key closes the screen.
        if (KeyInput.isPressed(458784)) {
            autoFight = false;
            cutsceneActive = false;
            requestState(8);
        }
    }

    /**
     * Returns the first matching position, or -1 when the id is absent.
     */
    static int findIndex(int param) {
        int index = -1;
        for (int i = 0; i < Listener.mapIds.length; i++) {
            if (param == Listener.mapIds[i]) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Level column 0 plus armour and gem bonuses. An armorIndex of -1 means no armour, but
     * equipIds[1] is used unchecked and must be a valid gemTable row.
     */
    private static int calcMaxHp() {
        int hp = GameData.levelTable[level][0];
        if (armorIndex >= 0) {
            hp += GameData.armorTable[armorIndex][4];
        }
        int result;
        return result = (hp + GameData.gemTable[equipIds[1]][3]);
    }

    /**
     * Level column 1 plus armour column 5 and the gem at equipIds[2].
     */
    private static int calcMaxMp() {
        int mp = GameData.levelTable[level][1];
        if (armorIndex >= 0) {
            mp += GameData.armorTable[armorIndex][5];
        }
        int result;
        return result = (mp + GameData.gemTable[equipIds[2]][4]);
    }

    private static int calcDefense() {
        int def = GameData.levelTable[level][2];
        if (accessorySlot >= 0) {
            def += GameData.accessoryTable[accessorySlot][1];
        }
        return def;
    }

    /**
     * Level column 4 plus the accessory, the armour and the gem at equipIds[3]. A slot of -1 adds
     * nothing.
     */
    private static int calcSpeed() {
        int speed = GameData.levelTable[level][4];
        if (accessorySlot >= 0) {
            speed += GameData.accessoryTable[accessorySlot][2];
        }
        if (armorIndex >= 0) {
            speed += GameData.armorTable[armorIndex][3];
        }
        int result;
        return result = (speed + GameData.gemTable[equipIds[3]][5]);
    }

    private static int calcMagic() {
        int magic = GameData.levelTable[level][3];
        if (cursorCol >= 0) {
            magic += GameData.weaponTable[cursorCol][4];
        }
        if (itemCounts2[6] > 0) {
            magic += Listener.itemBonuses[6][6];
        }
        return magic;
    }

    /**
     * Level never goes past 49. The cost in levelTable[level][6] is paid from attackValue. The
     * current action is saved in pendingAction before action 98 plays.
     */
    public static void tryLevelUp() {
        if (level + 1 < 50) {
            int cost = GameData.levelTable[level][6];
            if (attackValue >= cost) {
                ++level;
                attackValue -= cost;
                int unused = 36;
                autoFight = true;
                pendingAction = ImageBank.player.action;
                cutsceneActive = true;
                refreshStats(false);
                ImageBank.player.setAction(98);
                ImageBank.player.startAction();
            }
        }
    }

    static void useHpPotion() {
        // only when below 60% of the maximum
        if (barTarget >= barMax * 60 / 100) {
            return;
        }
        int count;
        if ((count = countEntries(equipTable)) <= 0) {
            showMessage(690, "");
            return;
        }
        // Uses the first stocked entry whose item has a percentage in column 4, and only one per
        // call. Heal = barMax * column 4 / 100 + column 5, for example 500 * 30 / 100 + 50 = 200.
        for (int i = 0; i < count; ++i) {
            if (equipTable[i][0] != -1 && equipTable[i][1] > 0 && GameData.itemTable[equipTable[i][0]][4] > 0) {
                int base;
                int total;
                addHp(total = (base = barMax * GameData.itemTable[equipTable[i][0]][4] / 100) + GameData.itemTable[equipTable[i][0]][5]);
                ImageBank.showFloatingNumber(3, total, ImageBank.player.posX, ImageBank.player.posY, 40, "");
                showMessage(691, GameData.itemNames[equipTable[i][0]]);
                equipTable = removeStock(equipTable, equipTable[i][0]);
                return;
            }
        }
    }

    static void useMpPotion() {
        // only when below 60% of the maximum
        if (bestScore >= bestRank * 60 / 100) {
            return;
        }
        int count;
        if ((count = countEntries(equipTable)) <= 0) {
            showMessage(690, "");
            return;
        }
        for (int i = 0; i < count; ++i) {
            if (equipTable[i][0] != -1 && equipTable[i][1] > 0 && GameData.itemTable[equipTable[i][0]][6] > 0) {
                int base;
                int total;
                gainPower(total = (base = bestRank * GameData.itemTable[equipTable[i][0]][6] / 100) + GameData.itemTable[equipTable[i][0]][7]);
                showMessage(691, GameData.itemNames[equipTable[i][0]]);
                ImageBank.showStatusNumber(8, total, 80, "\u795e+");
                equipTable = removeStock(equipTable, equipTable[i][0]);
                return;
            }
        }
    }

    /**
     * Caps at barMax. A negative amount has no lower bound here.
     */
    private static void addHp(int amount) {
        if ((barTarget += amount) > barMax) {
            barTarget = barMax;
        }
    }
}
