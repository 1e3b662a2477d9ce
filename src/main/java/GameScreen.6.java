import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly all screen state is held in static fields, so the menus below share one cursor, one
 * dialog and one scroll window, and each routine only works once its sprites and tables are
 * loaded.
 */
final class GameScreen extends Canvas implements GameTables, GameConstants, Runnable {
    static Menu scene;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    public static int mode;
    private static int backState;
    public static int tick;
    private static Panel buttonSprite;
    public static Panel backSprites;
    public static int level;
    private static boolean archiveFlag;
    public static int[] itemCounts = new int[5];
    public static byte[] flags = new byte[5];
    static int savedSlot = -1;
    static int currentValue;
    public static int barTarget;
    public static int barDisplay;
    public static int barMax;
    public static int bestScore;
    private static int bestRank;
    public static int attack;
    public static int defense;
    private static int cursor;
    private static int helpTab;
    static boolean loading;
    private static boolean autoSaveFlag;
    private static int sceneTimer;
    private static int menuPending;
    private static int scrollOffset;
    private static int eventId;
    private static int[] itemIds;
    private static int bagCount;
    private static int bagCursor;
    private static boolean dialogOpen;
    private static int dialogKind;
    private static String dialogMessage;
    private static boolean inputLocked;
    private static int chatRow;
    private static int chatCol;
    private static int chatLines;
    private static int chatMax;
    public static boolean comboActive;
    private static int bestCombo;
    private static int fadeTarget;
    /**
     * 各存档的游戏时长（秒）
     */
    private static int[] colorBuf;
    private static long lastActionTime;
    private static int lastHitDamage;
    private static String messageText;
    private static Panel cursorSprite;
    private static Panel cardSprite;
    static Panel panelMain;
    static Panel mapPlayerSprite;
    private static int bobOffset;
    private static int columnCount;
    private static int equipPending;
    static int[] itemCounts2;
    private static int[] buffSlots;
    private static int battleRound;
    private static int lineIndex;
    private static int lineCount;
    private static String tempText;
    private static int[] lineKinds;
    private static String[] lineTexts;
    public static boolean cutsceneActive;
    private static int currentSlot;

    private static void drawChoiceMenu() {
        drawWorldView();
        DrawUtil.fillAlphaRect(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.draw(graphics, 0, 72, 25, 0, 0, 0);
        cursorSprite.draw(graphics, 199, 117, 13, 0, 0, 0);
        if (handleDialog()) {
            return;
        }
        for (int i2 = 0; i2 < itemIds.length; i2++) {
            if (i2 == helpTab) {
                TextRenderer.drawOutlined(graphics, TextRenderer.getText(itemIds[i2]), 160, 70 + (i2 * 25), 16711680, 0, 17);
            } else if (itemIds[i2] == 726) {
                // This entry's colour cycles through flashColors with tick to draw the eye.
                TextRenderer.drawOutlined(graphics, TextRenderer.getText(itemIds[i2]), 160, 70 + (i2 * 25), TextRenderer.flashColors[tick % TextRenderer.flashColors.length], 0, 17);
            } else {
                TextRenderer.drawOutlined(graphics, TextRenderer.getText(itemIds[i2]), 160, 70 + (i2 * 25), 16777215, 0, 17);
            }
        }
        drawSoftKeyLabels(0, 1);
        // This repeats moveCursor's wrapping with a fixed 10-row window, but leaves bagCursor
        // unclamped.
        if (KeyInput.isPressed(4100)) {
            helpTab--;
            if (helpTab < 0) {
                helpTab = itemIds.length - 1;
                bagCursor = (helpTab - 10) + 1;
            } else if (helpTab < bagCursor) {
                bagCursor = helpTab;
            }
        } else if (KeyInput.isPressed(8448)) {
            helpTab++;
            if (helpTab >= itemIds.length) {
                helpTab = 0;
                bagCursor = 0;
            } else if (helpTab >= bagCursor + 10) {
                bagCursor++;
            }
        } else if (KeyInput.isPressed(327712)) {
            scene.onConfirm(mode);
            if (itemIds[helpTab] == 724) {
                if (backState == 21) {
                    requestState(21);
                } else {
                    requestState(8);
                }
                KeyInput.clear();
            } else if (itemIds[helpTab] == 726) {
                if (GameInit.isUnlocked(0)) {
                    requestState(129);
                } else {
                    showDialog(TextRenderer.getText(697), 0);
                }
            } else if (itemIds[helpTab] == 725) {
                eventId = 707;
                requestState(48);
            } else if (itemIds[helpTab] == 716) {
                requestState(101);
            } else if (itemIds[helpTab] == 718) {
                requestState(100);
            } else if (itemIds[helpTab] == 720) {
                eventId = 720;
                requestState(48);
            }
        } else if (KeyInput.isPressed(131072)) {
            requestState(8);
            KeyInput.clear();
        }
    }

    private static void drawLoadMenu() {
        clearBackground();
        cursorSprite.draw(graphics, 5, 72, 25, 0, 0, 0);
        TextRenderer.drawOutlined(graphics, "读取进度", 117, 31, 16777215, 255, 33);
        // Dialog kind 0 picks load or delete, where inputLocked true means load is highlighted.
        // Kind 1 confirms a load and kind 2 confirms a delete.
        if (dialogOpen) {
            if (cursorSprite.play(graphics, 23, 72, 25, 0, 0, 0, false)) {
                TextRenderer.drawTextBox(graphics, dialogMessage, 92, 90, 131, 60, 17);
                drawSoftKeyLabels(0, 1);
                if (dialogKind == 0) {
                    if (inputLocked) {
                        TextRenderer.drawOutlined(graphics, "读取", 150, 130, 16777215, 16711680, 24);
                        TextRenderer.drawOutlined(graphics, "删除", 170, 130, 16777215, 255, 20);
                        cursorSprite.play(graphics, 6, 102, 140, 0, 0, 0, true);
                    } else {
                        TextRenderer.drawOutlined(graphics, "读取", 150, 130, 16777215, 255, 24);
                        TextRenderer.drawOutlined(graphics, "删除", 170, 130, 16777215, 16711680, 20);
                        cursorSprite.play(graphics, 6, 160, 140, 0, 0, 0, true);
                    }
                    if (KeyInput.isPressed(49232)) {
                        inputLocked = !inputLocked;
                    }
                    if (KeyInput.isPressed(327712)) {
                        if (inputLocked) {
                            showDialog("确认读取？", 1);
                        } else {
                            showDialog("确认删除？", 2);
                        }
                    }
                } else if (dialogKind == 1) {
                    if (KeyInput.isPressed(327712)) {
                        lastActionTime = System.currentTimeMillis();
                        // An empty slot goes to state 9 with nothing loaded. loadRecord sets
                        // archiveFlag first, which decides whether to resume in state 24 with
                        // auto-save.
                        if (colorBuf[cursor] > 0) {
                            currentSlot = cursor;
                            loadRecord(cursor);
                            if (archiveFlag) {
                                autoSaveFlag = true;
                                requestState(24);
                            } else {
                                requestState(9);
                            }
                        } else {
                            requestState(9);
                        }
                        // This is set after the state request for both outcomes, so the next state
                        // can tell it was entered from a load.
                        loading = true;
                    }
                } else if (dialogKind == 2) {
                    if (KeyInput.isPressed(327712)) {
                        resetGame(cursor);
                        dialogOpen = false;
                    }
                }
                if (KeyInput.isPressed(131072)) {
                    dialogOpen = false;
                }
            }
            return;
        }
        for (int slot = 0; slot < 3; slot++) {
            tempText = new StringBuffer().append("[2进度").append(slot + 1).append("]：").toString();
            if (colorBuf[slot] > 0) {
                tempText = new StringBuffer().append(tempText).append(formatDuration(colorBuf[slot])).toString();
            } else {
                tempText = new StringBuffer().append(tempText).append("新的游戏").toString();
            }
            if (slot == cursor) {
                TextRenderer.drawSelectedLabel(graphics, tempText, 102, 65 + (slot * 42), 106, 30, 2, 20, true);
            } else {
                TextRenderer.drawLabel(graphics, tempText, 102, 65 + (slot * 42), 20, 106, 1, 0);
            }
        }
        cursorSprite.play(graphics, 6, 92, 80 + (cursor * 42), 0, 0, 0, true);
        cursor = moveCursor(cursor, 3, 3);
        drawSoftKeyLabels(0, 1);
        if (KeyInput.isPressed(327712)) {
            // An empty slot skips the load/delete choice and starts a new game in that slot
            // straight away.
            if (colorBuf[cursor] <= 0) {
                currentSlot = cursor;
                resetGame(cursor);
                requestState(9);
                return;
            }
            showDialog("读取还是删除？", 0);
            inputLocked = true;
        } else if (KeyInput.isPressed(131072)) {
            requestState(2);
        }
    }

    /**
     * Turns seconds into hours, minutes and seconds. For example, 3725 gives 1小时2分5秒. Hours are
     * not capped.
     */
    private static String formatDuration(int seconds) {
        int hours = (seconds / 60) / 60;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        return new StringBuffer().append(hours).append("小时").append(minutes).append("分").append(secs).append("秒").toString();
    }

    private static void drawSaveMenu() {
        drawWorldView();
        DrawUtil.fillAlphaRect(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.draw(graphics, 5, 72, 25, 0, 0, 0);
        TextRenderer.drawOutlined(graphics, "保存进度", 117, 31, 16777215, 255, 33);
        if (dialogOpen) {
            if (cursorSprite.play(graphics, 23, 72, 25, 0, 0, 0, false)) {
                TextRenderer.drawTextBox(graphics, dialogMessage, 92, 90, 131, 60, 17);
                drawSoftKeyLabels(0, 1);
                if (KeyInput.isPressed(327712)) {
                    // Stats are refreshed and the slot is recorded before pauseAndSave, so the
                    // save goes to the highlighted slot.
                    refreshStats(true);
                    archiveFlag = false;
                    currentSlot = cursor;
                    pauseAndSave();
                    dialogOpen = false;
                    return;
                } else if (KeyInput.isPressed(131072)) {
                    dialogOpen = false;
                }
            }
            return;
        }
        for (int slot = 0; slot < 3; slot++) {
            tempText = new StringBuffer().append("[2进度").append(slot + 1).append("]:").toString();
            if (colorBuf[slot] > 0) {
                tempText = new StringBuffer().append(tempText).append(formatDuration(colorBuf[slot])).toString();
            } else {
                tempText = new StringBuffer().append(tempText).append("新的游戏").toString();
            }
            graphics.setColor(16777215);
            if (slot == cursor) {
                TextRenderer.drawSelectedLabel(graphics, tempText, 102, 65 + (slot * 42), 106, 30, 2, 20, true);
            } else {
                TextRenderer.drawLabel(graphics, tempText, 102, 65 + (slot * 42), 20, 106, 1, 0);
            }
        }
        cursorSprite.play(graphics, 6, 92, 80 + (cursor * 42), 0, 0, 0, true);
        cursor = moveCursor(cursor, 3, 3);
        drawSoftKeyLabels(0, 1);
        if (KeyInput.isPressed(327712)) {
            showDialog("是否存档？", 0);
        } else if (KeyInput.isPressed(131072)) {
            requestState(8);
        }
    }

    private static void drawTransition() {
        graphics.setClip(0, 0, 320, 240);
        clearBackground();
        // The overlay is drawn only during the first 10 ticks.
        if (tick < 10) {
            DrawUtil.fillAlphaRect(graphics, 805306368, 0, 0, 320, 240);
        }
        // After tick 10 the prompt shows on ticks 6 to 9 of every 10, so it flashes.
        if (tick > 10 && ImageBank.nextStage != -1 && tick % 10 > 5) {
            TextRenderer.drawOutlined(graphics, TextRenderer.getText(729), 160, 210, 16777215, 16742957, 3);
        }
        // Any key after tick 10 moves on, and with no next stage set it moves on at once.
        if (((tick > 10 && KeyInput.isPressed(-1)) || ImageBank.nextStage == -1)) {
            ImageBank.enterStage();
            requestState(9);
        }
    }

    /**
     * Moves a wrapping selection over count entries and keeps bagCursor, the first visible row, so
     * that the selection stays within the visible window. With count 20 and visible 15, going up
     * from 0 selects 19 and sets bagCursor to 5. A count of zero or less leaves everything
     * untouched.
     */
    private static int moveCursor(int selected, int count, int visible) {
        if (count <= 0) {
            return selected;
        }
        if (KeyInput.isPressed(4100) || KeyInput.isRepeated(4100, 8)) {
            TextRenderer.resetScroll();
            TextRenderer.resetTimer();
            cursorSprite.setAction(0);
            selected--;
            if (selected < 0) {
                selected = count - 1;
                // When count is smaller than visible this would go negative, hence the clamp to 0.
                bagCursor = (selected - visible) + 1;
                if (bagCursor < 0) {
                    bagCursor = 0;
                }
            } else if (selected < bagCursor) {
                bagCursor = selected;
            }
        } else if (KeyInput.isPressed(8448) || KeyInput.isRepeated(8448, 8)) {
            TextRenderer.resetScroll();
            TextRenderer.resetTimer();
            selected++;
            if (selected >= count) {
                selected = 0;
                bagCursor = 0;
            } else if (selected >= bagCursor + visible) {
                bagCursor++;
            }
        }
        return selected;
    }

    /**
     * Only the upper bound is applied, and it is max minus min: clampMax(30, 100, 80) returns 20,
     * while values below that come back unchanged, negatives included.
     */
    private static int clampMax(int offset, int max, int min) {
        if (offset > max - min) {
            return max - min;
        }
        return offset;
    }

    private static void drawSlotSpin() {
        graphics.setClip(0, 0, 320, 240);
        clearBackground();
        // For ticks 0 to 15 the percentage runs from 0 to 100: tick 7 shows 46%.
        if (tick <= 15) {
            int val = tick;
            int max = 15;
            int offset = val;
            clearBackground();
            TextRenderer.drawTextBox(graphics, TextRenderer.getText(835), 10, 10, 300, 200, 17);
            TextRenderer.drawLabel(graphics, TextRenderer.getText(sceneTimer), 53, 80, 20, 213, 4, 0);
            int x2 = ((screenWidth * 5) / 8) + 40;
            int y2 = ((screenHeight << 2) / 5) + 20;
            buttonSprite.drawFrame(graphics, 0, tick % buttonSprite.frameCount(0), x2 - 30, y2, 0, 0, 0);
            buttonSprite.drawFrame(graphics, 0, (tick + 3) % buttonSprite.frameCount(0), x2, y2, 0, 0, 0);
            buttonSprite.drawFrame(graphics, 0, (tick + 6) % buttonSprite.frameCount(0), x2 + 30, y2, 0, 0, 0);
            buttonSprite.drawFrame(graphics, 4, 0, x2 - 30, y2, 0, 0, 0);
            buttonSprite.drawFrame(graphics, 5, 0, x2, y2, 0, 0, 0);
            buttonSprite.drawFrame(graphics, 6, 0, x2 + 30, y2, 0, 0, 0);
            graphics.setColor(0);
            TextRenderer.drawOutlined(graphics, new StringBuffer().append((offset * 100) / 15).append("%").toString(), 160, y2, 8421496, 0, 3);
            // When the current action ends, a random action from 1 to 3 starts, taking
            // DrawUtil.random's upper bound as exclusive.
            if (buttonSprite.play(graphics, menuPending, 30, y2 + 10, 0, 0, 0, false)) {
                menuPending = DrawUtil.random(1, 4);
                buttonSprite.setAction(menuPending);
            }
            scrollOffset = 0;
            return;
        }
        // Ticks 16 to 24 add 25 each, up to 225.
        if (tick <= 24) {
            scrollOffset += 25;
        }
    }

    private static void clearBackground() {
        DrawUtil.fillRect(graphics, 14211288, 0, 0, 320, 240);
    }

    /**
     * Returns true the whole time a dialog is open, including while its opening animation plays,
     * so callers skip their own drawing of choices and their key handling.
     */
    private static boolean handleDialog() {
        if (dialogOpen) {
            if (cursorSprite.play(graphics, 23, 72, 25, 0, 0, 0, false)) {
                TextRenderer.drawTextBox(graphics, dialogMessage, 92, 90, 131, 60, 17);
                drawSoftKeyLabels(0, 1);
                if (mode == 12) {
                    if (KeyInput.isPressed(327712)) {
                        // This compares by reference, so it matches only when showDialog was given
                        // this same literal.
                        if (dialogMessage == "金钱不足！购买金钱吗？") {
                            TaskDispatcher.dispatch(2);
                        }
                        dialogOpen = false;
                    }
                    if (KeyInput.isPressed(131072)) {
                        dialogOpen = false;
                    }
                } else if (KeyInput.isPressed(458784)) {
                    dialogOpen = false;
                }
            }
            return true;
        }
        return false;
    }

    private static void showDialog(String message, int kind) {
        dialogOpen = true;
        dialogKind = kind;
        dialogMessage = message;
        cursorSprite.setAction(23);
        TextRenderer.resetScroll();
    }

    private static void drawItemList() {
        DrawUtil.fillRect(graphics, 16742957, 0, 0, 320, 240);
        graphics.setColor(0);
        TextRenderer.drawTitle(graphics, TextRenderer.getText(711), 55, 31, 3);
        // Draws 15 rows from bagCursor without checking stageCount, so STAGE_NAMES must have at
        // least bagCursor+15 entries.
        int i2 = bagCursor;
        int i3 = i2 + 15;
        for (int i4 = i2; i4 < i3; i4++) {
            if (i4 == bagCount) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(new StringBuffer().append(TextRenderer.getTextPart(GameTables.STAGE_NAMES[i4], 2)).append(":LV").append(i4 + 1).toString(), 160, 30 + ((i4 - i2) * 14), 17);
        }
        drawSoftKeyLabels(0, 1);
        bagCount = moveCursor(bagCount, StageInfo.stageCount, 15);
        if (KeyInput.isPressed(327712)) {
            ImageBank.selectStage(bagCount);
            requestState(9);
        } else if (KeyInput.isPressed(131072)) {
            requestState(2);
        }
    }

    static void resetSession() {
        new Overlay();
        chatRow = 0;
        chatMax = 0;
        chatLines = 0;
        lastHitDamage = -1;
    }

    public static void startEffect(int angle) {
        chatRow = 30;
        chatCol = 0;
    }

    /**
     * chatRow counts down from 30 frames. It is cut to zero as soon as the animation finishes, and
     * on stage type 4 that end starts the cutscene.
     */
    static void drawEffect(Graphics graphics2) {
        if (chatRow > 0) {
            if (backSprites.play(graphics2, 2 + chatCol, ImageBank.player.posX, ImageBank.player.posY - 60, 0, ImageBank.cameraX, ImageBank.cameraY, true)) {
                chatRow = 0;
                if (ImageBank.stageType == 4) {
                    cutsceneActive = true;
                }
            }
            chatRow--;
        }
    }

    /**
     * Each hit sets a 24-frame display timer and adds one to the combo, capped at 999. The running
     * combo count is also added to fadeTarget, so hits 1, 2 and 3 add 6 in total.
     */
    static void addCombo() {
        chatLines = 24;
        chatMax++;
        if (chatMax > 999) {
            chatMax = 999;
        }
        if (bestCombo < chatMax) {
            bestCombo = chatMax;
        }
        fadeTarget += chatMax;
        if (!comboActive) {
            comboActive = true;
        }
    }

    static void drawCombo(Graphics graphics2) {
        if (chatLines > 0) {
            chatLines--;
            // Combos under 3 count but are not drawn. When the timer runs out, the count resets.
            if (chatMax >= 3) {
                backSprites.play(graphics2, 19, 230, 45, 0, 0, 0, false);
                TextRenderer.drawNumber(graphics2, chatMax, 230, 45, 40, 3, -1);
                return;
            }
            return;
        }
        chatMax = 0;
    }

    /**
     * lastHitDamage is used as a frame counter for the message screen. It starts at 0 and
     * drawMessage adds one each frame.
     */
    static void startMessage(int id, String text) {
        lastHitDamage = 0;
        ImageBank.panels[46].setAction(14);
        messageText = text;
        TextRenderer.layoutText(text, 200, 2);
        requestState(73);
        TextRenderer.textCounter = 0;
    }

    private static void drawMessage() {
        lastHitDamage++;
        drawWorldView();
        ImageBank.panels[46].play(graphics, 22, 160, 120, 0, 0, 0, false);
        TextRenderer.drawDialogFrame(graphics, TextRenderer.textCounter);
        TextRenderer.drawParagraph(graphics, messageText, 50, 90, 16777215, 0, 20, 200, 2);
        ImageBank.panels[46].play(graphics, 10, 260, 135, 0, 0, 0, true);
        // Confirm leaves only when advanceText reports the last page, so earlier presses just page
        // on.
        if (KeyInput.isPressed(327712) && TextRenderer.advanceText(messageText, 200, 2)) {
            requestState(8);
        }
    }

    /**
     * Builds a resource path such as "/m8" for type 0 or "/s8" for type 1. Any other type, or
     * index -1, gives null.
     */
    static Panel loadSprite(int type, int index) {
        if (index == -1) {
            return null;
        }
        tempText = "";
        if (type == 0) {
            tempText = new StringBuffer().append("m").append(index).toString();
        } else if (type == 1) {
            tempText = new StringBuffer().append("s").append(index).toString();
        }
        if (tempText == "") {
            return null;
        }
        return DrawUtil.loadPanel(new StringBuffer().append("/").append(tempText).toString());
    }

    /**
     * Each panel loads only while its field is null, so repeated calls are cheap. The cursor panel
     * takes its images from panel m9.
     */
    static void loadSprites() {
        if (cursorSprite == null) {
            cursorSprite = loadSprite(0, 8);
            Panel sprite = loadSprite(0, 9);
            cursorSprite.bindImages(0, 0, -1, sprite);
            cursorSprite.prepare();
        }
        if (cardSprite == null) {
            cardSprite = loadSprite(0, 10);
            cardSprite.loadImages(0, 0, -1, -1);
            cardSprite.prepare();
        }
        if (panelMain == null) {
            panelMain = loadSprite(0, 14);
            panelMain.loadImages(0, 0, -1, -1);
            panelMain.prepare();
        }
        if (mapPlayerSprite == null) {
            mapPlayerSprite = loadSprite(0, 15);
            mapPlayerSprite.loadImages(0, 0, -1, -1);
            mapPlayerSprite.prepare();
        }
    }

    /**
     * The skill bar is shown only for modes below 102. Skills are in pages of four, and a slot's
     * skill id sits at buffSlots[i + page*4], where equipPending is the page.
     */
    static void drawShop(Graphics graphics2) {
        if (mode < 102) {
            bobOffset = 0;
            boolean selected = cursorSprite.play(graphics2, columnCount, 160, 210 + bobOffset, 0, 0, 0, false);
            if (selected) {
                // Actions 4 and 5 are page-flip animations. Once one finishes, the bar settles on
                // action 3 with page 1 or action 2 with page 0.
                if (columnCount == 4) {
                    columnCount = 3;
                    equipPending = 1;
                } else if (columnCount == 5) {
                    columnCount = 2;
                    equipPending = 0;
                }
            }
            int slotOffset = 0;
            // Page 1 icons are drawn 8 pixels further right.
            if (equipPending == 1) {
                slotOffset = 8;
            }
            // Icons are hidden while the flip animation plays.
            if (columnCount != 4 && columnCount != 5) {
                for (int i2 = 0; i2 < 4; i2++) {
                    if (buffSlots[i2 + (equipPending << 2)] != -1) {
                        // Frame 28+id shows a skill that can be bought now; 43+id shows the greyed
                        // version.
                        if (findBuyableIndex(i2) != -1) {
                            cardSprite.draw(graphics2, 28 + buffSlots[i2 + (equipPending << 2)], 146 + (i2 * 20) + slotOffset, 225, 0, 0, 0);
                        } else {
                            cardSprite.draw(graphics2, 43 + buffSlots[i2 + (equipPending << 2)], 146 + (i2 * 20) + slotOffset, 225, 0, 0, 0);
                            if (GameTables.SKILL_DATA[buffSlots[i2 + (equipPending << 2)]][3] == 1) {
                                // The clip's top edge moves down by 16/360 of a pixel per unit
                                // left: 360 moves it 16 pixels and 180 moves it 8.
                                int remaining = itemCounts2[buffSlots[i2 + (equipPending << 2)]];
                                if (remaining > 0) {
                                    // Partially reveal the active icon over the greyed one while it recharges
                                    graphics2.setClip(138 + (i2 * 20) + slotOffset, 217 + ((remaining << 4) / 360), 16, 16);
                                    cardSprite.draw(graphics2, 28 + buffSlots[i2 + (equipPending << 2)], 146 + (i2 * 20) + slotOffset, 225, 0, 0, 0);
                                    graphics2.setClip(0, 0, 320, 240);
                                }
                            }
                        }
                    }
                }
                cursorSprite.draw(graphics2, 45, 85 + slotOffset, 210, 0, 0, 0);
                if (KeyInput.isPressed(1)) {
                    if (columnCount == 2) {
                        columnCount = 4;
                        cursorSprite.setAction(columnCount);
                    } else if (columnCount == 3) {
                        columnCount = 5;
                        cursorSprite.setAction(columnCount);
                    }
                }
            }
        }
        graphics2.setClip(0, 0, 320, 240);
        cursorSprite.draw(graphics2, 151, 0, 0, 0, 0, 0);
        // barDisplay trails barTarget by one unit per frame and is drawn in red underneath, so a
        // drop stays visible for a moment. Width is value*45/barMax: 50 of 100 gives 22 pixels.
        // barMax must not be zero.
        if (barDisplay > barTarget) {
            graphics2.setClip(54, 12, (barDisplay * 45) / barMax, 5);
            graphics2.setColor(16711680);
            graphics2.fillRect(54, 12, (barDisplay * 45) / barMax, 5);
            barDisplay--;
        }
        graphics2.setClip(54, 12, (barTarget * 45) / barMax, 5);
        cursorSprite.draw(graphics2, 152, 54, 12, 0, 0, 0);
        // bestRank, currentValue and the itemCounts entry of savedSlot are divisors or widths
        // here. The two divisors must be non-zero.
        graphics2.setClip(54, 23, (bestScore * 37) / bestRank, 10);
        cursorSprite.draw(graphics2, 153, 54, 23, 0, 0, 0);
        if (savedSlot != -1) {
            graphics2.setClip(66, 33, (itemCounts[savedSlot] * 39) / currentValue, 10);
            cursorSprite.draw(graphics2, 154, 66, 33, 0, 0, 0);
        }
        graphics2.setClip(0, 0, 320, 240);
        cursorSprite.play(graphics2, 16, 0, 0, 0, 0, 0, true);
        TextRenderer.drawNumber(graphics2, level + 1, 9, 10, 0, 2, -1);
        if (savedSlot != -1) {
            cursorSprite.draw(graphics2, 181 + savedSlot, 280, 15, 0, 0, 0);
        }
        int y2 = 260;
        // Active timers are listed right to left from x=260, 25 pixels apart. A timer of 10 or
        // less draws only on odd ticks, so it blinks.
        for (int i3 = 0; i3 < 14; i3++) {
            if (itemCounts2[i3] > 0) {
                if (itemCounts2[i3] > 10 || tick % 2 == 1) {
                    cardSprite.draw(graphics2, i3 + 28, y2, 8, 0, 0, 0);
                }
                y2 -= 25;
            }
        }
        Overlay.draw(graphics2, 40, 190);
    }

    /**
     * Returns the skill id in the given slot of the current page if that skill is not running and
     * bestScore covers its cost in column 4. Otherwise it returns -1, which also covers an empty
     * slot and an index of -1.
     */
    static int findBuyableIndex(int index) {
        if (index == -1) {
            return -1;
        }
        int id = buffSlots[index + (equipPending << 2)];
        if (id >= 0) {
            if (itemCounts2[id] > 0) {
                return -1;
            }
            if (bestScore >= GameTables.SKILL_DATA[id][4]) {
                return id;
            }
        }
        return -1;
    }

    public static Panel getSpriteById(int id) {
        return ImageBank.getPanel(id);
    }

    /**
     * Splits the text ids startId..endId (inclusive) into lines. An endId before startId is
     * treated as a single line. Each text must be non-empty, and lineKinds and lineTexts must hold
     * at least lineCount entries.
     */
    public static boolean prepareTextLines(int now, int previous, int startId, int endId) {
        if (startId == -1) {
            return false;
        }
        battleRound = 2;
        if (endId < startId) {
            endId = startId;
        }
        lineCount = (endId - startId) + 1;
        for (int i2 = 0; i2 < lineCount; i2++) {
            tempText = TextRenderer.getText(startId + i2);
            // A leading digit or lowercase letter encodes the line kind in base 36
            char firstChar = tempText.charAt(0);
            if (firstChar >= '0' && firstChar <= '9') {
                lineKinds[i2] = firstChar - '0';
                lineTexts[i2] = tempText.substring(1);
            } else if (firstChar >= 'a' && firstChar <= 'z') {
                // For example, 'a' gives kind 10 and 'c' gives kind 12.
                lineKinds[i2] = (firstChar - 'a') + 10;
                lineTexts[i2] = tempText.substring(1);
            } else if (firstChar == 'Z') {
                lineTexts[i2] = tempText;
            } else {
                lineKinds[i2] = -1;
                lineTexts[i2] = tempText;
            }
        }
        lineIndex = 0;
        // Only the first line is laid out here. Later lines start from lineIndex 0 in state 21.
        TextRenderer.layoutText(lineTexts[lineIndex], 255, 2);
        TextRenderer.setLineMode(1);
        TextRenderer.setScroll(0);
        requestState(21);
        return true;
    }
}
