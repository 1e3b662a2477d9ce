import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import extra.web.link.WebLink;

/**
 * The game's canvas. Every screen is a numbered state in runState, and all game and screen data is
 * held in static fields shared across states.
 */
final class GameScreen extends Canvas implements Listener, Callback, Runnable {
    static Menu scene;
    public static Random random;
    private static Graphics graphics;
    public static int mode;
    private static int backState;
    public static int tick;
    private static int creditsScrollOffset;
    private static int[] creditsLineIds;
    private static int creditsLineCount;
    private static Image logo1Image;
    private static Image bgImage;
    private static Panel panelNormal;
    private static Panel introSprite;
    private static Panel buttonSprite;
    private static Panel errorDialog;
    private static Panel bagPanel;
    public static Panel mainPanel;
    public static Panel subPanel;
    private static int animFrame;
    public static boolean dirty;
    public static long frameTime;
    private static int mapCursor;
    private static int mapPlayerIndex;
    private static int mapTimer;
    private static Panel bannerSprite;
    private static int bannerY;
    private static int bannerTimer;
    private static int helpPage;
    private static int fontHeight = 19;
    public static int level;
    public static int camX;
    public static int camY;
    public static int silver;
    public static int attackValue;
    public static int difficulty = 1;
    public static boolean isPaused;
    public static boolean menuOpen;
    public static int[] itemCounts = new int[5];
    public static byte[] itemStates = new byte[5];
    static int savedSlot = -1;
    static int currentValue;
    public static int barTarget;
    public static int barDisplay;
    public static int barMax;
    public static int bestScore;
    private static int bestRank;
    public static int attack;
    public static int defense;
    public static int itemCountC;
    public static int itemLimit = 3;
    public static int combo;
    private static int bonus;
    static int hpPercent = 100;
    private static int bannerHeight;
    private static int[] attrIcons;
    private static int iconCount;
    static int accessorySlot;
    private static int essenceStep;
    private static int gridTab;
    private static int[] pathTable;
    private static int gridY;
    private static int gridW;
    private static int cursor;
    static int listIndex;
    private static boolean useDefaults;
    static byte[][] itemGrid;
    static byte[][] skillGrid;
    static byte[][] gearGrid;
    static byte[][] charmGrid;
    private static int helpTab;
    private static int sceneTimer;
    private static int settingCursor;
    private static int eventId;
    private static int[] equipIdsA;
    private static int bagPage;
    private static int bagCount;
    private static int bagCursor;
    private static boolean showingResult;
    private static int resultAction;
    private static String resultText;
    private static int lastHitDamage;
    private static Panel cursorSprite;
    private static Panel cardSprite;
    private static Panel mapSprite;
    private static int dialogType;
    private static int dialogLine;
    private static int dialogLineCount;
    private static String tempText;
    private static int[] dialogPortraits;
    private static String[] dialogLines;
    public static boolean cutsceneActive;
    private static boolean musicReady;
    private static boolean playing;
    private static int musicLevel;

    /**
     * Runs the current state, chosen by mode, for one phase. progress 0 branches set up, progress
     * 2 branches draw the frame and read keys, and progress 3 branches release what the state
     * loaded. A state with no branch for a phase does nothing in it.
     */
    private static void runState(int progress) {

        // Text colour is reset to black before every state so one screen's colour never leaks into
        // the next.
        TextRenderer.setTextColor(graphics, 0);
        switch (mode) {

            case 0:
                if (progress == 2) {
                    ImageBank.panels = new Panel[48];
                    TextRenderer.init();
                    loadSounds();
                    requestState(1);
                }
                break;

            case 1: // logo screens while resources load
                if (progress == 2) {
                    if (panelNormal == null) {
                        panelNormal = loadSprite(0, 6);
                        panelNormal.setArea(0, 0, -1, -1);
                        panelNormal.load();
                    }
                    // Boot timeline in ticks. Below 18 the first logo shows, 18 to 36 the second,
                    // and from 37 the panelNormal animation. Loading work is done on separate
                    // ticks below while these frames keep drawing.
                    if (tick < 18) {
                        DrawUtil.fillRect(graphics, 0xffffff, 0, 0, 320, 240);
                        if (logo1Image == null) {
                            try {
                                logo1Image = Image.createImage("/logo1.png");
                            } catch (Exception ex1) {
                            }
                        }
                        // If the first logo fails to load, only the white fill shows for those
                        // ticks and no retry skips ahead. The orange fill is drawn only with the
                        // logo present.
                        if (logo1Image != null) {
                            graphics.setColor(0xfc9404);
                            graphics.fillRect(0, 0, 320, 240);
                            graphics.drawImage(logo1Image, 160, 120, 3);
                        }
                    } else if (tick < 37) {
                        DrawUtil.fillRect(graphics, 0xffffff, 0, 0, 320, 240);
                        if (bgImage == null) {
                            try {
                                bgImage = Image.createImage("/logo2.png");
                            } catch (Exception e) {
                                // A missing second logo jumps straight to the animation phase
                                // instead of showing a blank screen.
                                tick = 37;
                            }
                        }
                        if (bgImage != null) {
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, 0, 320, 240);
                            graphics.drawImage(bgImage, 160, 120, 3);
                        }
                    } else {
                        DrawUtil.fillRect(graphics, 0xffffff, 0, 0, 320, 240);
                        panelNormal.animate(graphics, 0, 160, 120, 0, 0, 0, true);
                    }

                    // Tick 1 initialises DrawUtil. Tick 8 loads text and records, ticks 9 to 15
                    // open dialogs 1 to 7, and tick 17 sets up effects and sprites. All of this
                    // finishes before the second logo phase begins.
                    if (tick == 1) {
                        DrawUtil.init();
                    } else if (tick == 8) {

                        TextRenderer.loadText();
                        ensureRecords();

                    } else if (tick > 8 && tick <= 15) {

                        openDialog(tick - 8);

                    } else if (tick == 17) {
                        ScreenEffects.init();
                        loadSprites();
                    } else if (tick >= 37) {
                        // At tick 74 the boot images are dropped before moving on so System.gc()
                        // can reclaim them.
                        if (tick >= 74) {
                            panelNormal = null;
                            bgImage = null;
                            logo1Image = null;
                            requestState(23);
                            System.gc();
                        }
                    }
                }

                break;

            case 2: //主菜单
                if (progress == 0) {
                    ImageBank.clear();
                    initDialogs();
                } else if (progress == 2) {
                    enterState(2);

                    final int[] array = equipIdsA;
                    clearBackground();
                    drawDialogs(true);
                    // 底部
                    DrawUtil.fillAlphaRect(graphics, 0x7f000000, 0, 190, 320, 30);
                    // Entry 715 gets a red outline so it stands out from the other menu entries.
                    if (array[bagPage] == 715) {
                        TextRenderer.drawOutlinedString(graphics, TextRenderer.getString(array[bagPage]), 160, 205, 0xffffff, 0xff0000, 3);
                    } else {
                        TextRenderer.drawOutlinedString(graphics, TextRenderer.getString(array[bagPage]), 160, 205, 0xffffff, 0x000000, 3);
                    }
                    // 画左右箭头
                    if (KeyInput.isHeld(16400)) {
                        buttonSprite.drawFrame(graphics, 7, 0, 90, 205, 0, 0, 0);
                    } else {
                        buttonSprite.drawFrame(graphics, 7, 1, 90, 205, 0, 0, 0);
                    }
                    if (KeyInput.isHeld(32832)) {
                        buttonSprite.drawFrame(graphics, 8, 0, 230, 205, 0, 0, 0);
                    } else {
                        buttonSprite.drawFrame(graphics, 8, 1, 230, 205, 0, 0, 0);
                    }
                    TextRenderer.endFrame();

                    // 按键响应, entry 710 is skipped
                    int j = bagPage;
                    if (KeyInput.isPressed(16400)) {
                        if (--j < 0) {
                            j = array.length - 1;
                        }
                        if (array[j] == 710) {
                            if (--j < 0) {
                                j = array.length - 1;
                            }
                        }
                    } else if (KeyInput.isPressed(32832)) {
                        if (++j >= array.length) {
                            j = 0;
                        }
                        if (array[j] == 710) {
                            if (++j >= array.length) {
                                j = 0;
                            }
                        }
                    }
                    bagPage = j;

                    // The entry under the cursor picks the next state. 709 opens loading (19), 712
                    // and 715 open the web link, 713 and 714 do nothing, 718 opens help (5), 716
                    // opens settings (3), and 719 opens credits (6). 720 shows event text 708 in
                    // state 48.
                    if (KeyInput.isPressed(327712)) {
                        if (array[bagPage] == 709) {
                            requestState(19);
                        } else if (array[bagPage] == 712 || array[bagPage] == 715) {
                            try {
                                ((MIDlet) GameDoMidlet.instance).platformRequest(WebLink.getUrl());
                            } catch (ConnectionNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        } else if (array[bagPage] == 713 || array[bagPage] == 714) {

                        } else if (array[bagPage] == 718) {
                            requestState(5);
                        } else if (array[bagPage] == 716) {
                            requestState(3);
                        } else if (array[bagPage] == 719) {
                            requestState(6);
                        } else if (array[bagPage] == 720) {
                            eventId = 708;
                            requestState(48);
                        }
                    }
                }
                break;

            case 3:// draw设置
            case 101:
                if (progress == 2) {
                    // State 101 draws settings over the game world; state 3 draws them over the
                    // title background.
                    if (mode == 101) {
                        drawWorldView();
                        cursorSprite.draw(graphics, 0, 72, 25, 0, 0, 0);
                        TextRenderer.drawOutlinedString(graphics, "设置", 117, 31, 0xffffff, 0xff, 33);
                    } else {
                        clearBackground();
                        drawDialogs(false);
                        DrawUtil.fillAlphaRect(graphics, 0x7f000000, 0, 0, 320, 240);
                    }
                    graphics.setClip(0, 0, 320, 240);
                    if (settingCursor == 0) {
                        TextRenderer.setTextColor(graphics, 0xff0000);
                    } else {
                        TextRenderer.setTextColor(graphics, 0xffffff);
                    }
                    // Row 0 toggles musicReady and row 1 toggles playing (vibration). The selected
                    // row is drawn in red.
                    if (settingCursor == 0) {
                        TextRenderer.drawOutlinedString(graphics, "声音：", 90, 50, 0xff0000, 0, 20);
                        TextRenderer.drawOutlinedString(graphics, "震动：", 90, 90, 0xffffff, 0, 20);
                    } else {
                        TextRenderer.drawOutlinedString(graphics, "声音：", 90, 50, 0xffffff, 0, 20);
                        TextRenderer.drawOutlinedString(graphics, "震动：", 90, 90, 0xff0000, 0, 20);
                    }
                    if (settingCursor == 0) {
                        TextRenderer.setTextColor(graphics, 0xff0000);
                    } else {
                        TextRenderer.setTextColor(graphics, 0xffffff);
                    }
                    String str = new StringBuffer().append("<<").append((musicReady) ? "开" : "关").append(">>").toString();
                    int t = (settingCursor == 0) ? 0xff0000 : 0xffffff;
                    TextRenderer.drawOutlinedString(graphics, str, 160, 50, t, 0, 20);
                    if (settingCursor == 1) {
                        TextRenderer.setTextColor(graphics, 0xff0000);
                    } else {
                        TextRenderer.setTextColor(graphics, 0xffffff);
                    }
                    str = new StringBuffer().append("<<").append((playing) ? "开" : "关").append(">>").toString();
                    t = (settingCursor == 1) ? 0xff0000 : 0xffffff;
                    TextRenderer.drawOutlinedString(graphics, str, 160, 90, t, 0, 20);
                    TextRenderer.setTextColor(graphics, 0xffffff);
                    if (mode == 101) {
                        TextRenderer.drawWrapped(graphics, TextRenderer.getString(795), 160, 160, 3, 120);
                    } else {
                        TextRenderer.drawWrapped(graphics, TextRenderer.getString(795), 160, 170, 3, 120);
                    }
                    drawSoftKeyLabels(-1, 1);
                    if (settingCursor == 0 && KeyInput.isPressed(16400)) {
                        musicReady = !musicReady;
                        // Switching sound off stops music at once. Switching it on starts nothing
                        // here.
                        if (musicReady) {

                        } else {
                            stopMusic();
                        }
                    } else if (settingCursor == 0 && KeyInput.isPressed(32832)) {
                        musicReady = !musicReady;
                        if (musicReady) {

                        } else {
                            stopMusic();
                        }
                    } else if (KeyInput.isPressed(131072)) {
                        // Returning to state 99 resets the cursor to the sound row.
                        if (backState == 99) {
                            settingCursor = 0;
                        }
                        requestState(backState);
                    }
                    if (settingCursor == 1 && KeyInput.isPressed(16400)) {
                        playing = !playing;
                        // vibrate() runs right after the flag changes, on both left and right
                        // presses.
                        vibrate();
                    } else if (settingCursor == 1 && KeyInput.isPressed(32832)) {
                        if (playing) {
                            playing = false;
                        } else {
                            playing = true;
                        }
                        vibrate();
                    }
                    // Key mask 12548 moves between the two rows, wrapping 0 to 1 to 0.
                    if (KeyInput.isPressed(12548)) {
                        settingCursor = (settingCursor + 1) % 2;
                    } else if (KeyInput.isPressed(131072)) {
                        if (backState == 99) {
                            settingCursor = 0;
                        }
                        requestState(backState);
                    }
                }
                break;

            case 5://draw游戏帮助
            case 100:
                if (progress == 2) {
                    // State 100 shows help over the game world, state 5 over the title background.
                    if (mode == 100) {
                        drawWorldView();
                        DrawUtil.fillAlphaRect(graphics, 0x7f000000, 72, 25, 176, 180);
                        graphics.setClip(0, 0, 320, 240);
                        cursorSprite.draw(graphics, 0, 72, 25, 0, 0, 0);
                        TextRenderer.drawOutlinedString(graphics, "帮助", 117, 31, 0xffffff, 0xff, 33);
                    } else {
                        clearBackground();
                        drawDialogs(false);
                        DrawUtil.fillAlphaRect(graphics, 0x7f000000, 0, 0, 320, 240);
                    }
                    TextRenderer.setTextColor(graphics, 0xffffff);
                    // fontHeight is used here as the help page count, so pages run 0..18 with text
                    // ids 796..814. The counter shows the page as 1-based, e.g. "1/19".
                    tempText = TextRenderer.getString(796 + helpPage);
                    int modeCopy = mode;

                    TextRenderer.drawTextArea(graphics, tempText, 87, 60, 146, 200, 17);

                    drawSideSprites(graphics, 120);
                    TextRenderer.drawDigits(graphics, new StringBuffer().append(helpPage + 1).append("/").append(fontHeight).toString(), 160, 230, 33, 2, -1);
                    drawSoftKeyLabels(-1, 1);

                    if (KeyInput.isPressed(32832)) {
                        if (++helpPage >= fontHeight) {
                            helpPage = 0;
                        }
                        // Scrolling of the text area is reset on every page change so a new page
                        // starts at its top.
                        TextRenderer.resetScroll();
                    } else if (KeyInput.isPressed(16400)) {
                        if (--helpPage < 0) {
                            helpPage = fontHeight - 1;
                        }
                        TextRenderer.resetScroll();
                    }
                    if (KeyInput.isPressed(131072)) {
                        if (backState == 99) {
                            helpTab = 0;
                        }
                        requestState(backState);
                    }

                }
                break;

            case 6:
                if (progress == 0) {
                    tempText = TextRenderer.getString(746);
                    // The version is taken from the MIDlet-Version application property, with
                    // "x.x.x" shown when it is absent.
                    String version = ((MIDlet) GameDoMidlet.instance).getAppProperty("MIDlet-Version");
                    if (version == null) {
                        tempText = new StringBuffer().append(tempText).append("x.x.x").toString();
                    } else {
                        tempText = new StringBuffer().append(tempText).append(version).toString();
                    }
                    // Scrolling starts at offset 262.
                    creditsScrollOffset = 262;
                    creditsLineCount = 19;
                    creditsLineIds = new int[19];
                    // Credit lines 0..11 use text ids 743..754, and lines 12..18 use 787..793
                    // (e.g. n = 12 gives 787). creditsLineIds must stay 19 long to match
                    // creditsLineCount.
                    for (int n = 0; n < 12; ++n) {
                        creditsLineIds[n] = n + 743;
                    }
                    for (int n = 12; n < 19; ++n) {
                        creditsLineIds[n] = n + 787 - 12;
                    }

                } else if (progress == 2) {
                    drawCredits();
                }
                break;

            case 8:
                if (progress == 0) {
                    // Map state is entered only when arriving from the game menu (99) or from
                    // loading (9). Returning from the in-game menu (102) applies potions instead.
                    if (backState == 99 || backState == 9) {
                        enterMapState();
                    }
                    if (backState == 102) {
                        useHpPotion();
                        useMpPotion();
                    }
                } else if (progress == 2) {
                    if (dirty) {
                        frameTime = System.currentTimeMillis();
                    }
                    ImageBank.update();
                    // While the fader is active and before step 3, the scene is updated but not
                    // drawn.
                    if (SceneFader.isActive() && SceneFader.getStep() < 3) {

                    } else {
                        ImageBank.draw(graphics);
                    }
                }
                break;

            case 9:
                if (progress == 0) {
                    stopMusic();
                    errorDialog = null;
                    bagPanel = null;
                    DrawUtil.randomInt(1, 4);
                    // Set up for the loading screen: music stops, the two title dialogs are
                    // dropped so their memory can be reused, and a loading tip text id is picked
                    // from 816..834.
                    sceneTimer = DrawUtil.randomInt(816, 834);
                    ImageBank.prepare();
                    ImageBank.clear();
                } else if (progress == 2) {
                    long time = System.currentTimeMillis();
                    drawSlotSpin();
                    // The scene loads in steps, one per drawn frame, keyed by tick. Once done,
                    // keys are cleared so presses made during loading do not reach the game, and a
                    // fade in mode 1 starts.
                    boolean isDone = ImageBank.loadStep(tick);
                    if (isDone) {
                        ImageBank.finishLoading();
                        requestState(8);
                        KeyInput.clear();
                        SceneFader.setMode(1);
                        SceneFader.begin();
                    }
                }
                break;

            case 10:
                if (progress == 2) {
                    ImageBank.draw(graphics);
                    // Nothing is decided until the screen fade has finished. Target 999 opens the
                    // map (24), 998 the credits (6), and any other id is resolved to a location
                    // and loaded (state 9).
                    if (ScreenEffects.fadeState == 0) {
                        if (ImageBank.targetId != 999) {
                            if (ImageBank.targetId == 998) {
                                ImageBank.clear();
                                requestState(6);
                            } else {
                                int index = findIndex(ImageBank.targetId);
                                ImageBank.setLocation(index);
                                ImageBank.clear();
                                requestState(9);
                            }
                        } else {
                            ImageBank.clear();
                            requestState(24);
                        }
                    }
                }
                break;

            case 12:
                if (progress == 0) {
                    KeyInput.clear();
                    stopMusic();
                } else if (progress == 2) {
                    drawGameOver();
                }
                break;

            case 15:
                if (progress == 0) {
                    KeyInput.clear();
                    stopMusic();
                } else if (progress == 2) {
                    drawTransition();
                }
                break;

            case 18:
                if (progress == 2) {
                    // Only errorDialog is checked, but bagPanel is animated below as well; both
                    // must be set together whenever errorDialog is non-null.
                    if (errorDialog == null) {
                        initDialogs();
                    }
                    // animFrame 0 plays the first panel's intro, 1 plays the second's intro over
                    // the first in its loop, and 2 loops both. The back key jumps straight to 2.
                    if (animFrame == 0) {
                        if (errorDialog.animate(graphics, 0, 0, 0, 0, 0, 0, false)) {
                            animFrame = 1;
                        }
                    } else if (animFrame == 1) {

                        errorDialog.animate(graphics, 1, 0, 0, 0, 0, 0, true);
                        if (bagPanel.animate(graphics, 0, 0, 0, 0, 0, 0, false)) {
                            animFrame = 2;
                        }
                    } else {
                        errorDialog.animate(graphics, 1, 0, 0, 0, 0, 0, true);
                        bagPanel.animate(graphics, 1, 0, 0, 0, 0, 0, true);
                    }
                    if (animFrame < 2) {
                        if (KeyInput.isPressed(131072)) {
                            animFrame = 2;
                        }
                    } else {
                        // 底部
                        DrawUtil.fillAlphaRect(graphics, 0x7f000000, 0, 190, 320, 30);

                        // blinking prompt
                        if ((tick % 10) > 5) {
                            TextRenderer.drawOutlinedString(graphics, TextRenderer.getString(729), 160, 205, 0xff6d26, 0x632800, 3);
                        }
                        // Once both intros are done, any key goes to the main menu.
                        if (KeyInput.isPressed(-1)) {
                            requestState(2);
                        }
                    }
                }
                break;

            case 19:
                if (progress == 0) {
                    initLoadMenu();
                } else if (progress == 2) {
                    drawLoadMenu();
                }
                break;

            case 20:
                if (progress == 0) {
                    cutsceneActive = true;
                } else if (progress == 2) {
                    drawSaveMenu();
                }
                break;

            case 21: // scripted dialogue
                if (progress == 0) {
                    ImageBank.prepare();
                    // Input is blocked both on entering and on leaving scripted dialogue.
                    KeyInput.blocked = true;
                } else if (progress == 2) {
                    ImageBank.draw(graphics);
                    ImageBank.drawOverlay();
                    graphics.setClip(0, 0, 320, 240);
                    switch (dialogType) {
                        case 2: {
                            // Only portraits 0..5 have an image, but the speaker name id 662 +
                            // portrait is always drawn, so any other portrait value still needs a
                            // valid string id.
                            if (dialogPortraits[dialogLine] >= 0 && dialogPortraits[dialogLine] <= 5) {
                                ImageBank.panels[46].draw(graphics, 4 + dialogPortraits[dialogLine], 270, 160, 0, 0, 0);
                            }
                            ImageBank.panels[46].draw(graphics, 3, 0, 240, 0, 0, 0);
                            TextRenderer.drawOutlinedString(graphics, TextRenderer.getString(662 + dialogPortraits[dialogLine]), 50, 148, 0xffffff, 0, 17);
                            tempText = dialogLines[dialogLine];
                            // shownChars must never exceed the line's length or substring throws.
                            String shown = tempText.substring(0, TextRenderer.shownChars);
                            TextRenderer.setTextColor(graphics, TextRenderer.textColor);
                            TextRenderer.drawDialogText(graphics, shown, 10, 180, 0xffffff, 0, 20, 255, 2);
                            // pageEnd -1 means the line fits on one page and typing runs to its
                            // end. Otherwise typing stops at the page end.
                            if (TextRenderer.pageEnd == -1) {
                                TextRenderer.advanceTyping(tempText.length(), 1);
                            } else {
                                TextRenderer.advanceTyping(TextRenderer.pageEnd, 1);
                            }
                            // text continues on another page
                            if (TextRenderer.pageEnd >= 0) {
                                if (TextRenderer.shownChars >= TextRenderer.pageEnd) {
                                    ImageBank.panels[46].animate(graphics, 10, 295, 225, 0, 0, 0, true);
                                    if (KeyInput.isPressed(327712)) {
                                        TextRenderer.nextPage(tempText, 255, 2);
                                    }
                                    break;
                                }
                                if (KeyInput.isPressed(327712)) {
                                    TextRenderer.shownChars = TextRenderer.pageEnd;
                                }
                                break;
                            }
                            // On the last page, a confirm press first completes the typing. Only a
                            // press after the text is complete can advance to the next line.
                            if (TextRenderer.shownChars < tempText.length()) {
                                if (KeyInput.isPressed(327712)) {
                                    TextRenderer.shownChars = tempText.length();
                                }
                                break;
                            }
                            ImageBank.panels[46].animate(graphics, 10, 295, 225, 0, 0, 0, true);
                            // Advancing past the last line returns to the game (state 8). Lines
                            // beginning with 'A' are passed without that letter to
                            // runScriptCommand and do not reset the typing. charAt(0) throws on an
                            // empty line.
                            if (KeyInput.isPressed(327712) && dialogLine < dialogLineCount) {
                                if (++dialogLine == dialogLineCount) {
                                    requestState(8);
                                } else if (dialogLines[dialogLine].charAt(0) == 'A') {
                                    // lines starting with 'A' are commands
                                    runScriptCommand(0, dialogLines[dialogLine].substring(1));
                                } else {
                                    TextRenderer.setText(dialogLines[dialogLine], 255, 2);
                                    TextRenderer.setTypingSpeed(1);
                                    TextRenderer.setCursor(0);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else if (progress == 3) {
                    KeyInput.blocked = true;
                }
                break;

            case 23:
                if (progress == 2) {
                    clearBackground();
                    clearBackground();
                    TextRenderer.setTextColor(graphics, 0);
                    TextRenderer.drawOutlinedString(graphics, TextRenderer.getString(706), 160, 120, 0xffffff, 0, 3);
                    drawSoftKeyLabels(0, 2);
                    // Key mask 458784 takes either answer, and mask 327712 within it means yes.
                    // Either way musicLevel becomes 2, and state 18 is entered directly rather
                    // than waiting for the next frame.
                    if (KeyInput.isPressed(458784)) {
                        if (KeyInput.isPressed(327712)) {
                            musicReady = true;
                        } else {
                            musicReady = false;
                        }
                        musicLevel = 2;

                        requestState(18);
                        enterState(18);
                    }
                }
                break;

            case 24:
                if (progress == 0) {
                    // chapterStarts must be ascending. Example: starts {0, 10, 20} give location
                    // 15 chapter 1 and location 25 chapter 2. The last chapter also takes any
                    // location no earlier range matched. With an empty table mapPlayerIndex keeps
                    // its old value.
                    for (int i = 0; i < StoryData.chapterStarts.length; ++i) {
                        if (i == StoryData.chapterStarts.length - 1) {
                            mapPlayerIndex = i;
                            break;
                        } else if (ImageBank.location >= StoryData.chapterStarts[i] && ImageBank.location < StoryData.chapterStarts[i + 1]) {
                            mapPlayerIndex = i;
                            break;
                        }
                    }
                    mapTimer = 0;
                    mapCursor = mapPlayerIndex;

                    // The map sprite is loaded once on entry and released on exit.
                    if (mapSprite == null) {
                        mapSprite = loadSprite(0, 1);
                        mapSprite.setArea(0, 0, -1, -1);
                        mapSprite.load();
                    }
                } else if (progress == 2) {

                    drawLocationMap();

                } else if (progress == 3) {
                    mapSprite = null;
                }
                break;

            case 25:
                if (progress == 0) {

                    ScreenEffects.prepareBuffer();

                } else if (progress == 2) {
                    ScreenEffects.drawFade(graphics);
                    // The fade runs until tick reaches 27, then play resumes in state 8.
                    if (tick >= 27) {
                        requestState(8);
                    }

                }
                break;

            case 37:
                if (progress == 0) {
                    cutsceneActive = true;
                } else if (progress == 2) {
                    drawLevelUpStats();
                }
                break;

            case 48:
                if (progress == 0) {
                    stopMusic();
                    cutsceneActive = true;
                } else if (progress == 2) {
                    final int eventCopy = eventId;
                    // Event 707 is drawn over the game world, every other event over a cleared
                    // background.
                    if (eventId == 707) {
                        ImageBank.draw(graphics);
                        DrawUtil.fillAlphaRect(graphics, 0x7f000000, 72, 25, 176, 180);
                        graphics.setClip(0, 0, 320, 240);
                        cursorSprite.draw(graphics, 0, 72, 25, 0, 0, 0);

                    } else {
                        clearBackground();
                    }
                    TextRenderer.setTextColor(graphics, 0xffffff);
                    final String eventText = TextRenderer.getString(eventCopy);

                    TextRenderer.drawTextBox(graphics, eventText, 160, 120, 3, 120, 100);

                    drawSoftKeyLabels(0, 2);
                    // On confirm, event 708 switches mode to 11 directly without requestState,
                    // event 707 returns to the main menu, and event 794 resets the game and loads
                    // it. Other events ignore confirm.
                    if (KeyInput.isPressed(327712)) {
                        if (eventId == 708) {
                            mode = 11;
                        } else if (eventId == 707) {
                            ImageBank.clear();
                            requestState(2);
                        } else if (eventId == 794) {
                            resetGame(-1);
                            requestState(9);
                        }
                    } else if (KeyInput.isPressed(131072)) {
                        if (eventId == 707) {
                            // Cancelling event 707 back into the game menu (99) puts the main menu
                            // cursor back at its first entry.
                            if (backState == 99) {
                                bagPage = 0;
                            }
                            requestState(backState);
                        } else {
                            final int eventCopy1 = eventId;
                            requestState(backState);
                        }
                    }
                }
                break;

            case 50:
                if (progress == 0) {
                    // The list cursor starts at bagCount, limited by clampMax against the record
                    // table and 15.
                    bagCursor = clampMax(bagCount, StoryData.recordTable, 15);
                } else if (progress == 2) {
                    drawItemList();
                }
                break;

            case 63:
                if (progress == 2) {
                    showExitPrompt();
                }
                break;

            case 66:
                if (progress == 0) {
                    ImageBank.clear();
                } else if (progress == 2) {
                    clearBackground();
                    TextRenderer.setTextColor(graphics, 0);

                    drawSoftKeyLabels(0, -1);
                    if (KeyInput.isPressed(327712)) {
                        requestState(6);
                    }
                }
                break;

            case 69:
                if (progress == 0) {
                    tick = 0;
                } else if (progress == 2) {
                    DrawUtil.fillRect(graphics, 0xffffff, 0, 0, 320, 240);
                    ((Panel) null).animate(graphics, 0, 160, 120, 0, 0, 0, true);

                    if (tick >= 12) {
                        requestState(18);
                        enterState(18);
                    }
                } else if (progress == 3) {
                    introSprite = null;
                }
                break;

            case 73:
                if (progress != 0) {
                    if (progress == 2) {
                        drawOpeningScroll();

                    } else if (progress == 3) {
                        cutsceneActive = false;
                    }
                } else {
                    ImageBank.prepare();
                    // lastHitDamage -1 marks that nothing has been hit yet when the opening
                    // starts.
                    lastHitDamage = -1;
                    cutsceneActive = true;
                }
                break;

            case 74:
                if (progress == 0) {
                    if (bannerSprite == null) {
                        bannerSprite = loadSprite(0, 7);
                        bannerSprite.setArea(0, 0, -1, -1);
                        bannerSprite.load();
                    }
                    // The banner starts at y = 240, the bottom edge of the 320x240 screen, so it
                    // enters from below.
                    bannerY = 240;
                    bannerTimer = 0;
                } else if (progress == 2) {
                    drawBattleSummary();
                } else if (progress == 3) {
                    bannerSprite = null;
                }
                break;

            case 97:
                if (progress == 2) {
                    drawGiftMenu();
                }
                break;

            case 98:
                if (progress == 0) {
                    stopMusic();
                } else if (progress == 2) {
                    drawRewardMenu();
                }
                break;

            case 99:
                if (progress == 0) {
                    stopMusic();
                    helpTab = 1;
                } else if (progress == 2) {
                    drawGameMenu();
                }
                break;

            case 102:
                if (progress == 0) {
                    stopMusic();
                    helpTab = 0;
                } else if (progress == 2) {
                    drawWorldView();
                    bannerHeight = 63;
                    // bannerHeight 63 lifts the menu panel, icon, task text and arrow by the same
                    // amount.
                    cursorSprite.draw(graphics, 27, 160, 240 - bannerHeight, 0, 0, 0);
                    cursorSprite.draw(graphics, attrIcons[cursor], 160, 230 - bannerHeight, 0, 0, 0);

                    if (!handleDialog()) {
                        // Column 3 of locationInfo holds the current task's text id, with -1
                        // meaning there is no task.
                        if (StoryData.locationInfo[ImageBank.location][3] != -1) {
                            tempText = TextRenderer.getString(StoryData.locationInfo[ImageBank.location][3]);
                        } else {
                            tempText = "";
                        }
                        graphics.setColor(0xffffff);
                        TextRenderer.drawRichText(graphics, new StringBuffer().append("[2当前任务]:").append(tempText).toString(), 75,
                                125 - bannerHeight, 20, 170, 3, 0);
                        // The arrow sits 28 pixels apart per entry, centred on entry 2. Example:
                        // cursor 0 gives x = 104 and cursor 4 gives x = 216.
                        cursorSprite.animate(graphics, 11, 160 + (cursor - 2) * 28, 260 - bannerHeight, 0, 0, 0, true);
                        drawSideSprites(graphics, 195);
                        drawText("按5键进入", 0, 0, 320, 25);

                        refreshSoftKeys();
                        if (KeyInput.isPressed(16400)) {
                            // Wraps within 0..4. Example: from 0, (-1 + 5) % 5 = 4.
                            cursor = (--cursor + 5) % 5;
                        } else if (KeyInput.isPressed(32832)) {
                            cursor = (++cursor + 5) % 5;
                        } else if (KeyInput.isPressed(327712)) {
                            // Entry 0 is always open. Entries 1 to 4 need GameInit.isUnlocked(0)
                            // and otherwise show text 697.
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
                                    // The bag screen starts from its first icon each time.
                                    iconCount = 0;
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
                        } else if (KeyInput.isPressed(131072)) {
                            // Closing the menu returns to play. If advanceStep() reports a change,
                            // the hero's scene is queued before map state is entered.
                            requestState(8);
                            if (advanceStep()) {
                                setPendingScreen(ImageBank.hero.sceneId);
                            }
                            enterMapState();
                        }
                    }
                }
                break;

            case 103://draw属性
                if (progress == 2) {
                    drawWorldView();
                    DrawUtil.fillAlphaRect(graphics, 0x7f000000, 72, 25, 176, 180);
                    graphics.setClip(0, 0, 320, 240);
                    cursorSprite.draw(graphics, 30, 72, 25, 0, 0, 0);

                    cursorSprite.draw(graphics, 190, 117, 13, 0, 0, 0);
                    ImageBank.panels[0].animate(graphics, 5, 127, 110, 0, 0, 0, true);
                    // level is 0-based, so it is shown plus one.
                    TextRenderer.drawNumber(graphics, level + 1, 127, 115, 0, 1, -1);
                    TextRenderer.drawDigits(graphics, new StringBuffer().append(barTarget).append("/").append(barMax).toString(), 230, 69, 24, 1, -1);
                    TextRenderer.drawDigits(graphics, new StringBuffer().append(bestScore).append("/").append(bestRank).toString(), 230, 92, 24, 1, -1);
                    // savedSlot -1 means no element is chosen. Otherwise it indexes both
                    // itemCounts and elementNames.
                    if (savedSlot != -1) {
                        TextRenderer.drawDigits(graphics, new StringBuffer().append(itemCounts[savedSlot]).append("/").append(currentValue).toString(), 230, 115, 24, 1, -1);
                    } else {
                        TextRenderer.drawDigits(graphics, new StringBuffer().append("0/").append(currentValue).toString(), 230, 115, 24, 1, -1);
                    }
                    TextRenderer.drawNumber(graphics, attack, 160, 148, 24, 1, -1);
                    TextRenderer.drawNumber(graphics, defense, 160, 168, 24, 1, -1);
                    TextRenderer.drawNumber(graphics, itemLimit, 235, 148, 24, 1, -1);
                    int value = attackValue;
                    int maxValue = GameData.levelTable[level][6];
                    // From level 49 on, the previous row's column 6 is shown as both value and
                    // maximum, so the bar reads full.
                    if (level >= 49) {
                        value = GameData.levelTable[level - 1][6];
                        maxValue = value;
                    }
                    TextRenderer.drawDigits(graphics, new StringBuffer().append(value).append("/").append(maxValue).toString(), 235, 185, 24, 1, -1);
                    TextRenderer.drawNumber(graphics, combo, 235, 168, 24, 1, -1);
                    tempText = "当前属性：";
                    if (savedSlot != -1) {
                        tempText = new StringBuffer().append(tempText).append(Listener.elementNames[savedSlot]).toString();
                    } else {
                        tempText = new StringBuffer().append(tempText).append("无").toString();
                    }
                    drawText(tempText, 0, 0, 320, 25);
                    drawSoftKeyLabels(-1, 1);
                    if (KeyInput.isPressed(327712)) {
                    } else if (KeyInput.isPressed(131072)) {
                        requestState(102);
                    }
                }
                break;

            case 104:
                if (progress == 2) {
                    drawBagScreen();
                }
                break;

            case 105:
                if (progress == 2) {
                    drawMainMenu();
                }
                break;

            case 106:
                if (progress == 2) {
                    drawEquipScreen();
                }
                break;

            case 107:
                if (progress == 0) {
                    // pathTable rows are 7 ints wide, and the first value of the row for cursor
                    // becomes gridY.
                    gridY = pathTable[cursor * 7];
                    gridW = 0;
                } else if (progress == 2) {
                    drawSkillMenu();
                }
                break;

            case 108:
                if (progress == 2) {
                    drawItemMenu();
                }
                break;

            case 109:
                if (progress == 2) {
                    if (gridTab == 0) {
                        drawGridScreen(0, itemGrid);
                    } else {
                        drawGridScreen(1, skillGrid);
                    }
                }
                break;

            case 110://draw武器强化
                if (progress == 2) {
                    drawWorldView();
                    DrawUtil.fillAlphaRect(graphics, 0x7f000000, 72, 25, 176, 180);
                    graphics.setClip(0, 0, 320, 240);
                    cursorSprite.draw(graphics, 34, 72, 25, 0, 0, 0);
                    cursorSprite.draw(graphics, 202, 117, 13, 0, 0, 0);
                    TextRenderer.drawOutlinedString(graphics, GameData.weaponNames[accessorySlot], 107, 90, 0xffffff, 0, 36);
                    cursorSprite.draw(graphics, 160, 107, 95, 0, 0, 0);
                    TextRenderer.drawNumber(graphics, GameData.weaponStats[accessorySlot][1], 137, 98, 20, 1, -1);
                    cursorSprite.draw(graphics, 161, 107, 110, 0, 0, 0);
                    TextRenderer.drawNumber(graphics, GameData.weaponStats[accessorySlot][2], 137, 113, 20, 1, -1);
                    int index = 0 + accessorySlot;
                    cardSprite.animate(graphics, index, 190, 65, 0, 0, 0, true);
                    int shownBonus = bonus;
                    int bonusMax = GameData.weaponStats[accessorySlot][5];
                    // the last level shows the previous level's bar as full
                    if (accessorySlot == GameData.weaponCount - 1) {
                        shownBonus = bonusMax = GameData.weaponStats[accessorySlot - 1][5];
                    }
                    // The bar is 107 pixels wide at full. Example: bonus 250 of 1000 fills 26
                    // pixels. bonusMax must not be zero or the integer division throws.
                    DrawUtil.fillRect(graphics, 0x91320d, 106, 133, shownBonus * 107 / bonusMax, 12);
                    cursorSprite.draw(graphics, 166, 110, 133, 0, 0, 0);
                    TextRenderer.drawDigits(graphics, new StringBuffer().append(shownBonus).append("/").append(bonusMax).toString(), 210, 135, 24, 1, -1);
                    cursorSprite.draw(graphics, 164, 130, 180, 0, 0, 0);
                    TextRenderer.drawNumber(graphics, combo, 160, 183, 0, 1, -1);
                    if (accessorySlot >= GameData.weaponCount - 1) {
                        drawText("当前武器已经达到最大级别。", 0, 0, 320, 25);
                        drawSoftKeyLabels(-1, 1);
                    } else {
                        // The hint shows on 7 frames out of every 10.
                        if ((tick % 10) < 7) {
                            if (combo > 0) {
                                tempText = "5键注入精蕴";
                            } else {
                                tempText = "当前无精蕴";
                            }

                            TextRenderer.drawOutlinedString(graphics, tempText, 160, 155, 0xffffff, 0, 17);
                        }
                        drawText("使用带五行属性的攻击，杀死敌人，可以获得大量的精蕴。", 0, 0, 320, 25);

                        refreshSoftKeys();

                        // holding the key transfers more per frame the longer it is held
                        if (KeyInput.isHeld(327712)) {
                            // Holding the key speeds the transfer up. After a release essenceStep
                            // is 10, so the next 9 held frames move 10 each. The next 4 frames
                            // move 100 each, and every frame after that moves 500. The step never
                            // exceeds what combo holds, but it can overshoot the amount still
                            // needed.
                            if (bonus < GameData.weaponStats[accessorySlot][5]) {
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
                                if (combo > step) {
                                    combo -= step;
                                    bonus += step;
                                } else {
                                    bonus += combo;
                                    combo = 0;
                                }
                            }

                            // An overshoot is refunded to combo and bonus is pinned at the
                            // requirement. Example: need 1000, bonus 950, combo 300, step 100
                            // gives bonus 1050 and combo 200. That leaves surplus 50, so combo
                            // becomes 250 and bonus 1000, and the confirmation state 113 opens.
                            if ((bonus >= GameData.weaponStats[accessorySlot][5]) && (accessorySlot < GameData.weaponNames.length - 1)) {
                                int surplus = bonus - GameData.weaponStats[accessorySlot][5];
                                combo += surplus;
                                bonus = GameData.weaponStats[accessorySlot][5];
                                requestState(113);
                            }
                        } else {
                            // Releasing the key resets the ramp so the next hold starts slow
                            // again.
                            essenceStep = 10;
                        }
                    }
                    if (KeyInput.isPressed(131072)) {
                        requestState(105);
                    }

                }
                break;

            case 111:
                if (progress == 2) {
                    drawGearScreen();
                }
                break;

            case 112:
                if (progress == 2) {
                    drawTokenMenu();
                }
                break;

            case 113: // weapon upgrade confirmation
                if (progress == 2) {
                    drawWorldView();
                    DrawUtil.fillAlphaRect(graphics, 0x7f000000, 72, 25, 176, 180);
                    graphics.setClip(0, 0, 320, 240);
                    cursorSprite.draw(graphics, 37, 72, 25, 0, 0, 0);
                    cursorSprite.draw(graphics, 200, 117, 13, 0, 0, 0);
                    if (showingResult) {
                        // While a result is showing, text and keys wait until animation 23 on
                        // cursorSprite reports done. Dismissing returns to the upgrade screen only
                        // when resultAction is 1; otherwise the confirmation stays open.
                        if (cursorSprite.animate(graphics, 23, 72, 25, 0, 0, 0, false)) {
                            TextRenderer.drawTextArea(graphics, resultText, 92, 90, 131, 60, 17);
                            refreshSoftKeys();
                            if (KeyInput.isPressed(327712)) {
                                showingResult = false;
                                if (resultAction == 1) {
                                    requestState(110);
                                }
                            } else if (KeyInput.isPressed(131072)) {
                                showingResult = false;
                                if (resultAction == 1) {
                                    requestState(110);
                                }
                            }
                        }
                        break;
                    }
                    cardSprite.animate(graphics, 0 + accessorySlot, 130, 100, 0, 0, 0, true);
                    cardSprite.animate(graphics, 0 + accessorySlot + 1, 190, 100, 0, 0, 0, true);
                    TextRenderer.drawNumber(graphics, GameData.weaponStats[accessorySlot][1], 165, 170, 24, 1, -1);
                    TextRenderer.drawNumber(graphics, GameData.weaponStats[accessorySlot + 1][1], 212, 170, 24, 1, -1);
                    TextRenderer.drawNumber(graphics, GameData.weaponStats[accessorySlot][2], 165, 186, 24, 1, -1);
                    TextRenderer.drawNumber(graphics, GameData.weaponStats[accessorySlot + 1][2], 212, 186, 24, 1, -1);
                    tempText = new StringBuffer().append("是否花费").append(GameData.weaponStats[accessorySlot][4])
                            .append("银两升级为[1").append(GameData.weaponNames[accessorySlot + 1]).append("]？")
                            .toString();
                    TextRenderer.drawTextArea(graphics, tempText, 92, 40, 136, 70, 17);
                    refreshSoftKeys();
                    if (KeyInput.isPressed(327712)) {
                        // The check is strictly greater, so silver exactly equal to the cost is
                        // refused. weaponStats[accessorySlot + 1] is read above, so this state
                        // must only be entered while a next weapon exists; state 110 only requests
                        // it below the last slot.
                        if (silver > GameData.weaponStats[accessorySlot][4]) {
                            silver -= GameData.weaponStats[accessorySlot][4];
                            bonus = 0;
                            // bonus is reset before the slot advances, so essence filled for the
                            // old weapon does not carry over. The panel variant and
                            // updateStats(false) follow so the new weapon's look and numbers take
                            // effect at once.
                            accessorySlot++;
                            ImageBank.panels[0].setVariant(accessorySlot);
                            updateStats(false);
                            showDialog("升级成功！", 1);
                            advanceStep();
                        } else {
                            showDialog("银两不足！", 0);
                        }
                    } else if (KeyInput.isPressed(131072)) {
                        requestState(110);
                    }
                }
                break;

            case 114:
                if (progress == 2) {
                    drawChoiceMenu();
                }
                break;

            case 120:
                if (progress == 2) {
                    drawListScreen(listIndex);
                }
                break;

            case 121:
                if (progress == 2) {
                    // useDefaults shows the GameData default tables instead of the player's own
                    // grids, in each of these four states.
                    if (useDefaults) {
                        drawItemGrid(GameData.defaultItems);
                    } else {
                        drawItemGrid(itemGrid);
                    }
                }
                break;

            case 122:
                if (progress == 2) {
                    if (useDefaults) {
                        drawSkillGrid(GameData.defaultSkills);
                    } else {
                        drawSkillGrid(skillGrid);
                    }
                }
                break;

            case 123:
                if (progress == 2) {
                    if (useDefaults) {
                        drawGearGrid(GameData.defaultGear);
                    } else {
                        drawGearGrid(gearGrid);
                    }
                }
                break;

            case 124:
                if (progress == 2) {
                    if (useDefaults) {
                        drawCharmGrid(GameData.defaultCharms);
                    } else {
                        drawCharmGrid(charmGrid);
                    }
                }
                break;

            case 125:
                if (progress == 2) {
                    drawSkillDetail();
                }
                break;

            case 126:
                if (progress == 2) {
                    drawAffectionScreen();
                }
                break;

            case 128:
                if (progress == 2) {
                    drawRecordScreen();
                }
                break;

            case 129:
                if (progress == 2) {
                    drawTabMenu();
                }
                break;

            case 1000: // game completed
                if (progress == 0) {
                    KeyInput.clear();
                    stopMusic();
                } else if (progress == 2) {
                    drawWorldView();
                    TextRenderer.drawWrapped(graphics, "恭喜您游戏通关，欢迎体验游戏,将返回主菜单！", 160, 170, 17, 280);
                    drawSoftKeyLabels(-1, 4);
                    if (KeyInput.isPressed(131072)) {
                        ImageBank.clear();
                        requestState(2);
                    }
                }
                break;

            case 1001: // end of trial version
                if (progress != 0) {
                    if (progress == 2) {
                        drawWorldView();
                        TextRenderer.drawOutlinedString(graphics, "试玩结束！", 160, 120, 0xffffff, 255, 3);
                        if (KeyInput.isPressed(-1)) {
                            requestState(2);
                        }
                    } else if (progress == 3) {
                        // Leaving the trial-end screen clears the loaded scene.
                        ImageBank.clear();
                    }
                }
                break;

            default:
                break;

        }

        // tick advances only on progress 2 and only after the state has run. Thresholds such as
        // tick >= 74 or tick >= 27 therefore count drawn frames, and a state sees the value from
        // before this frame's increment.
        if (progress == 2) {
            tick++;
        }

    }
}
