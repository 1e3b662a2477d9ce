import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Each update method draws its whole screen and reads keys in a single call, keeping all menu
 * state in static fields.
 */
final class GameScreen extends Canvas implements SkillData, GameConstants, Runnable {
    static StateHistory stateHistory;
    public static Random random;
    private static Graphics graphics;
    public static int currentState;
    private static int[] valueTable;
    public static Sprite effectSprite;
    public static int playerLevel;
    public static int viewX;
    public static int viewY;
    public static int frameCounter;
    public static int speedFactor = 1;
    public static boolean soundOn;
    public static int jing;
    public static int jingBase;
    public static int shen;
    private static int shenBase;
    private static String[] optionMenuItems;
    private static int optionMenuIndex;
    private static int[] skillTreeLayout;
    private static int skillSlotIndex;
    private static int skillTreeScroll;
    private static int skillTreeScrollDir;
    private static int listCursor;
    static int settingsPage;
    private static String[][] settingsPageOptions;
    private static String[] settingsItems;
    private static boolean settingEnabled;
    static byte[][] medicines;
    static byte[][] keepsakes;
    private static int listScrollTop;
    private static boolean dialogOpen;
    private static int dialogType;
    private static String dialogText;
    private static Sprite uiSprite;
    private static Sprite skillIconSprite;
    private static int pendingAction;
    private static int pendingActionTimer;
    static int[] learnedSkills;
    private static int[] equippedSkills;
    private static String tempText;

    /**
     * Two-entry menu where confirm picks state 111 or 112 and back returns to state 102.
     */
    private static void updateOptionMenu() {
        drawWorldView();
        DrawUtil.fillRect(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        uiSprite.draw(graphics, 39, 72, 25, 0, 0, 0);
        uiSprite.draw(graphics, 193, 117, 13, 0, 0, 0);
        uiSprite.draw(graphics, 0, 160, 80 + 52 * optionMenuIndex, 0, 0, 0, true);
        for (int index = 0; index < optionMenuItems.length; index++) {
            if (index == optionMenuIndex) {
                TextRenderer.drawLine(graphics, optionMenuItems[index], 160, 80 + index * 52, 16777215, 16711680, 17);
            } else {
                TextRenderer.drawLine(graphics, optionMenuItems[index], 160, 80 + index * 52, 16777215, 255, 17);
            }
        }
        drawSoftKeyLabels(0, 1);
        if (KeyInput.pressed(8448)) {
            // Wraps the two entries, so 1 goes to 0.
            optionMenuIndex = ++optionMenuIndex % 2;
            uiSprite.setAction(0);
        } else if (KeyInput.pressed(4100)) {
            // Adding 2 before % keeps the result non-negative, since Java's % of -1 is -1. For
            // example, index 0 becomes (-1 + 2) % 2 = 1.
            optionMenuIndex = (--optionMenuIndex + 2) % 2;
            uiSprite.setAction(0);
        }
        if (KeyInput.pressed(327712)) {
            if (optionMenuIndex == 0) {
                requestState(111);
                return;
            }
            requestState(112);
            return;
        }
        if (KeyInput.pressed(131072)) {
            requestState(102);
        }
    }

    // Number of filled slots before the first empty (-1) one.
    private static int countItems(byte[][] items) {
        int count;
        // Assumes filled slots come first. A list with no -1 entry returns its full length.
        for (count = 0; count < items.length && items[count][0] != -1; count++) {}
        return count;
    }

    private static void updateMedicineMenu() {
        drawWorldView();
        DrawUtil.fillRect(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        uiSprite.draw(graphics, 49, 72, 25, 0, 0, 0);
        uiSprite.draw(graphics, 203, 117, 13, 0, 0, 0);
        int count = countItems(medicines);
        // While a dialog is up, the list is not drawn and no keys are read, so the menu stays
        // frozen until the dialog closes.
        if (isDialogShowing()) {
            return;
        }
        if (count > 0) {
            uiSprite.draw(graphics, 0, 160, 61 + 24 * (listCursor - listScrollTop), 0, 0, 0, true);
        } else {
            drawText("\u65e0\u836f\u54c1\uff0c\u8bf7\u53bb\u5546\u5e97\u8d2d\u4e70\u3002", 0, 0, 320, 25);
        }
        int top = listScrollTop;
        int end = listScrollTop + 3;
        // Always reads three rows from listScrollTop, so the array must have at least
        // listScrollTop + 3 rows even when fewer are filled.
        for (int row = top; row < end; row++) {
            if (medicines[row][0] != -1) {
                tempText = GameData.itemNames[medicines[row][0]];
                // Shows the item name followed by its stack count.
                tempText = new StringBuffer().append(tempText).append(" x").append(medicines[row][1]).toString();
                TextRenderer.drawLine(graphics, tempText, 160, 61 + (row - top) * 24, 16777215, 255, 17);
                ImageBank.panels[46].draw(graphics, GameData.itemStats[medicines[row][0]][3], 92,
                        61 + (row - top) * 24 + 20, 0, 0, 0, true);
            }
        }
        listCursor = moveCursor(listCursor, count, 3);
        if (medicines[listCursor][0] != -1) {
            tempText = "";
            // Only non-zero stats add a line to the description.
            if (GameData.itemStats[medicines[listCursor][0]][4] != 0) {
                tempText = new StringBuffer().append(tempText).append("\u6062\u590d[5")
                        .append(GameData.itemStats[medicines[listCursor][0]][4]).append("%\u7cbe]").toString();
            }
            if (GameData.itemStats[medicines[listCursor][0]][6] != 0) {
                tempText = new StringBuffer().append(tempText).append("\u6062\u590d[5")
                        .append(GameData.itemStats[medicines[listCursor][0]][6]).append("%\u795e]").toString();
            }
            if (GameData.itemStats[medicines[listCursor][0]][7] != 0) {
                tempText = new StringBuffer().append(tempText).append("\u6062\u590d[5")
                        .append(GameData.itemStats[medicines[listCursor][0]][7]).append("\u795e]").toString();
            }
            TextRenderer.drawParagraph(graphics, tempText, 100, 165, 120, 50, 3);
        }
        drawSoftKeyLabels(0, 1);
        if (KeyInput.pressed(12548)) {
            uiSprite.setAction(0);
            TextRenderer.flush();
        }
        if (KeyInput.pressed(327712) && medicines[listCursor][0] != -1) {
            String selectedName = GameData.itemNames[medicines[listCursor][0]];
            // Some items are refused when jing, shen or both are already at their maximum. In that
            // case nothing is consumed.
            if (jing == getMaxJing() && (selectedName == "\u871c\u996f" || selectedName == "\u5b89\u6c14\u590d\u795e\u7b26"
                    || selectedName == "\u897f\u6e56\u725b\u8089\u7fb9")) {
                showDialog("\u6ee1\u7cbe\u72b6\u6001\u4e0b\u4e0d\u80fd\u4f7f\u7528\u836f\u54c1", 0);
            } else if (shen == getMaxShen() && (selectedName == "\u94f6\u8033" || selectedName == "\u56de\u795e\u4e39"
                    || selectedName == "\u5973\u513f\u7ea2")) {
                showDialog("\u6ee1\u795e\u72b6\u6001\u4e0b\u4e0d\u80fd\u4f7f\u7528\u836f\u54c1", 0);
            } else if (jing == getMaxJing() && shen == getMaxShen() && selectedName == "\u7d2b\u7389\u7384\u971c") {
                showDialog("\u6ee1\u7cbe \u6ee1\u795e\u72b6\u6001\u4e0b\u4e0d\u80fd\u4f7f\u7528\u836f\u54c1", 0);
            } else {
                showDialog("\u7269\u54c1\u5df2\u4f7f\u7528\uff01", 0);
                // Effects are applied before removeStock, because removing the last unit can move
                // or clear the slot at listCursor and these lookups would then read another item.
                // Percent stats scale the base value with truncation, e.g. jingBase 250 and stat
                // 30 give 250 * 30 / 100 = 75, then the flat amount is added.
                restoreShen(shenBase * GameData.itemStats[medicines[listCursor][0]][6] / 100);
                restoreShen(GameData.itemStats[medicines[listCursor][0]][7]);
                restoreJing(jingBase * GameData.itemStats[medicines[listCursor][0]][4] / 100);
                restoreJing(GameData.itemStats[medicines[listCursor][0]][5]);
                medicines = removeStock(medicines, medicines[listCursor][0]);
                // keep the cursor on a remaining item
                if (listCursor >= countItems(medicines) && (listCursor = countItems(medicines) - 1) < 0) {
                    listCursor = 0;
                }
            }
        }
        if (KeyInput.pressed(131072)) {
            requestState(106);
        }
    }

    private static void updateKeepsakeMenu() {
        drawWorldView();
        DrawUtil.fillRect(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        uiSprite.draw(graphics, 40, 72, 25, 0, 0, 0);
        uiSprite.draw(graphics, 198, 117, 13, 0, 0, 0);
        int count;
        if ((count = countItems(keepsakes)) > 0) {
            uiSprite.draw(graphics, 0, 160, 61 + 24 * (listCursor - listScrollTop), 0, 0, 0, true);
        } else {
            drawText("\u65e0\u4fe1\u7269\uff0c\u8bf7\u53bb\u5546\u5e97\u8d2d\u4e70\u3002", 0, 0, 320, 25);
        }
        int top = listScrollTop;
        int end = listScrollTop + 3;
        for (int row = top; row < end; row++) {
            if (keepsakes[row][0] != -1) {
                TextRenderer.drawLine(graphics, GameData.keepsakeNames[keepsakes[row][0]], 160, 61 + (row - top) * 24,
                        16777215, 255, 17);
            }
        }
        listCursor = moveCursor(listCursor, count, 3);
        if (keepsakes[listCursor][0] != -1) {
            tempText = GameData.keepsakeDescriptions[keepsakes[listCursor][0]];
            TextRenderer.drawParagraph(graphics, tempText, 100, 165, 120, 50, 3);
        }
        drawSoftKeyLabels(0, 1);
        if (KeyInput.pressed(8448)) {
            uiSprite.setAction(0);
            return;
        }
        if (KeyInput.pressed(4100)) {
            uiSprite.setAction(0);
            return;
        }
        // Back leaves this menu only when confirm was not pressed in the same frame.
        if (!KeyInput.pressed(327712) && KeyInput.pressed(131072)) {
            requestState(106);
        }
    }

    private static void updateSkillTree() {
        drawWorldView();
        DrawUtil.fillRect(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        uiSprite.draw(graphics, 41, 72, 25, 0, 0, 0);
        uiSprite.draw(graphics, 194, 117, 13, 0, 0, 0);
        // slide the tree toward the column of the selected skill
        if (skillTreeScrollDir == 1) {
            // Step 10 px per frame toward the selected skill's column offset, then snap exactly.
            // For example, scroll 30 and target 35 step to 40 and snap back to 35 on the next
            // frame, which also ends the scroll.
            if (skillTreeScroll < skillTreeLayout[listCursor * 7]) {
                skillTreeScroll += 10;
            } else {
                skillTreeScroll = skillTreeLayout[listCursor * 7];
                skillTreeScrollDir = 0;
            }
        } else if (skillTreeScrollDir == 2) {
            if (skillTreeScroll > skillTreeLayout[listCursor * 7]) {
                skillTreeScroll -= 10;
            } else {
                skillTreeScroll = skillTreeLayout[listCursor * 7];
                skillTreeScrollDir = 0;
            }
        }
        graphics.setClip(82, 35, 156, 160);
        uiSprite.draw(graphics, 42, 72 + skillTreeScroll, 25, 0, 0, 0);
        drawSoftKeyLabels(0, 1);
        graphics.setClip(0, 0, 320, 240);
        if (dialogOpen) {
            // Types -1, 3 and 4 are message boxes and type 2 is the slot picker. Any other type
            // draws nothing but still blocks the tree, because of the return below.
            if (dialogType != -1 && dialogType != 3 && dialogType != 4) {
                if (dialogType == 2) {
                    // choose one of the four quick slots for the selected skill
                    uiSprite.draw(graphics, 43, 72, 25, 0, 0, 0);
                    for (int slot = 0; slot < 4; slot++) {
                        if (equippedSkills[slot] != -1) {
                            skillIconSprite.draw(graphics, 28 + equippedSkills[slot], 123 + slot * 25, 97, 0, 0, 0);
                        }
                    }
                    uiSprite.draw(graphics, 44, 72, 25, 0, 0, 0);
                    uiSprite.draw(graphics, 12, 123 + 25 * skillSlotIndex, 97, 0, 0, 0, true);
                    TextRenderer.drawLine(graphics, SkillData.skillNames[listCursor], 160, 117, 16777215, 255, 17);
                    if (KeyInput.pressed(16400)) {
                        // Slot selection stops at 0 and 3 and does not wrap.
                        if (skillSlotIndex > 0) {
                            skillSlotIndex--;
                        }
                        uiSprite.setAction(10);
                    } else if (KeyInput.pressed(32832)) {
                        if (skillSlotIndex < 3) {
                            skillSlotIndex++;
                        }
                        uiSprite.setAction(10);
                    }
                    if (KeyInput.pressed(327712)) {
                        // Put the skill in the chosen slot and clear any other slot holding it, so
                        // a skill sits in at most one quick slot.
                        equippedSkills[skillSlotIndex] = listCursor;
                        for (int slot = 0; slot < 4; slot++) {
                            if (slot != skillSlotIndex && equippedSkills[slot] == listCursor) {
                                equippedSkills[slot] = -1;
                            }
                        }
                        pendingActionTimer = 0;
                        pendingAction = 2;
                        updateStatus();
                        return;
                    }
                    if (KeyInput.pressed(131072)) {
                        dialogOpen = false;
                        updateStatus();
                    }
                }
            } else if (uiSprite.draw(graphics, 23, 72, 25, 0, 0, 0, false)) {
                TextRenderer.drawParagraph(graphics, dialogText, 92, 90, 131, 60, 17);
                if (KeyInput.pressed(327712)) {
                    if (dialogType == -1) {
                        dialogOpen = false;
                        return;
                    }
                    // Confirming type 3 learns the skill and shows the learned message (type 4).
                    // Confirming that opens the slot picker at slot 0.
                    if (dialogType == 3) {
                        learnedSkills[listCursor] = 1;
                        showDialog(new StringBuffer().append("[2\u3010").append(SkillData.skillNames[listCursor])
                                .append("\u3011]\u5df2\u5b66\u4e60\uff01").toString(), 4);
                        updateStatus();
                        return;
                    }
                    if (dialogType == 4) {
                        showDialog("", 2);
                        skillSlotIndex = 0;
                        updateStatus();
                        return;
                    }
                } else if (KeyInput.pressed(131072)) {
                    dialogOpen = false;
                    updateStatus();
                    return;
                }
            }
            return;
        }
        graphics.setClip(82, 35, 156, 160);
        // Learned skills use frames from 28 and unlearned ones frames from 43, one per skill for
        // ten skills.
        for (int skill = 0; skill < 10; skill++) {
            if (learnedSkills[skill] > 0) {
                // Each skill uses 7 layout entries: [0] is its horizontal offset and [1] its
                // vertical one. Once the scroll equals the selected skill's offset, that icon
                // lands at x 137, where the cursor is drawn.
                skillIconSprite.draw(graphics, skill + 28, 137 - skillTreeLayout[skill * 7] + skillTreeScroll,
                        25 + skillTreeLayout[skill * 7 + 1], 0, 0, 0);
            } else {
                skillIconSprite.draw(graphics, skill + 43, 137 - skillTreeLayout[skill * 7] + skillTreeScroll,
                        25 + skillTreeLayout[skill * 7 + 1], 0, 0, 0);
            }
        }
        if (skillTreeScrollDir == 0) {
            // The selection frame is hidden while the tree slides.
            uiSprite.draw(graphics, 11, 137, 25 + skillTreeLayout[listCursor * 7 + 1], 0, 0, 0, true);
        }
        tempText = SkillData.skillNames[listCursor];
        tempText = new StringBuffer().append(tempText).append("[2\u3010").toString();
        if (SkillData.skillInfo[listCursor][3] == 1) {
            tempText = new StringBuffer().append(tempText).append("\u88ab\u52a8").toString();
        } else {
            tempText = new StringBuffer().append(tempText).append("\u4e3b\u52a8").toString();
        }
        tempText = new StringBuffer().append(tempText).append("\u3011]\uff1a")
                .append(SkillData.skillDescriptions[listCursor]).toString();
        TextRenderer.drawParagraph(graphics, tempText, 92, 165, 126, 35, 3);
        // Navigation is accepted only once the scroll has settled, so listCursor never changes
        // mid-slide. A -1 neighbour entry means there is no skill in that direction.
        if (skillTreeScrollDir == 0) {
            // layout entries 3..6 hold the neighbouring skill in each direction
            if (skillTreeLayout[listCursor * 7 + 3] != -1 && KeyInput.pressed(16400)) {
                listCursor = skillTreeLayout[listCursor * 7 + 3];
                skillTreeScrollDir = 1;
                uiSprite.setAction(10);
                TextRenderer.flush();
            } else if (skillTreeLayout[listCursor * 7 + 4] != -1 && KeyInput.pressed(32832)) {
                listCursor = skillTreeLayout[listCursor * 7 + 4];
                skillTreeScrollDir = 2;
                uiSprite.setAction(10);
                TextRenderer.flush();
            } else if (skillTreeLayout[listCursor * 7 + 5] != -1 && KeyInput.pressed(4100)) {
                listCursor = skillTreeLayout[listCursor * 7 + 5];
                skillTreeScrollDir = 2;
                uiSprite.setAction(10);
                TextRenderer.flush();
            } else if (skillTreeLayout[listCursor * 7 + 6] != -1 && KeyInput.pressed(8448)) {
                listCursor = skillTreeLayout[listCursor * 7 + 6];
                skillTreeScrollDir = 2;
                uiSprite.setAction(10);
                TextRenderer.flush();
            } else if (KeyInput.pressed(327712) && listCursor != 0) {
                if (learnedSkills[listCursor] > 0) {
                    showDialog("", 2);
                    skillSlotIndex = 0;
                    updateStatus();
                } else if (playerLevel + 1 < SkillData.skillInfo[listCursor][2]) {
                    showDialog(new StringBuffer().append("\u7b49\u7ea7\u4e0d\u591f\uff01")
                            .append(SkillData.skillNames[listCursor]).append("\u9700\u8981")
                            .append(SkillData.skillInfo[listCursor][2]).append("\u7ea7\u3002").toString(), -1);
                } else {
                    // skills 2/3 and 5..8 exclude one another; find the one that blocks this choice
                    int conflict;
                    // Skills 2 and 3 exclude each other, as do 5 and 6. Skill 7 needs 5 and is
                    // blocked by 6, and skill 8 needs 6 and is blocked by 5. The result is the
                    // skill that stands in the way, or -1.
                    findConflict: {
                        int skill;
                        if ((skill = listCursor) == 2 && learnedSkills[3] > 0) {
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
                    int blocking = conflict;
                    if (conflict != -1) {
                        // A blocking skill that is learned means the two exclude each other. One
                        // that is not learned is a missing prerequisite, so the two cases get
                        // different messages.
                        if (learnedSkills[blocking] > 0) {
                            showDialog(new StringBuffer().append("\u5df2\u5b66\u4e60\u4e86[2\u3010")
                                    .append(SkillData.skillNames[blocking])
                                    .append("\u3011]\uff0c\u4e0d\u80fd\u5b66\u4e60\u8be5\u6280\u80fd\uff01").toString(),
                                    -1);
                        } else {
                            showDialog(new StringBuffer().append("\u8fd8\u6ca1\u6709\u5b66\u4e60[2\u3010")
                                    .append(SkillData.skillNames[blocking])
                                    .append("\u3011]\uff0c\u4e0d\u80fd\u5b66\u4e60\u8be5\u6280\u80fd\uff01").toString(),
                                    -1);
                        }
                    } else if (listCursor != 2 && listCursor != 3 && (listCursor < 5 || listCursor > 8)) {
                        learnedSkills[listCursor] = 1;
                        showDialog(new StringBuffer().append("[2\u3010").append(SkillData.skillNames[listCursor])
                                .append("\u3011]\u5df2\u5b66\u4e60\uff01").toString(), 4);
                        updateStatus();
                    } else {
                        showDialog("\u8fd9\u662f\u4e2a\u4e8c\u9009\u4e00\u7684\u6280\u80fd\uff0c\u786e\u5b9a\u5219\u5b66\u4e60\u8be5\u6280\u80fd\uff01",
                                3);
                    }
                }
            }
        }
        if (KeyInput.pressed(131072)) {
            requestState(102);
            updateStatus();
        }
    }

    private static void updateSettingsMenu() {
        drawWorldView();
        DrawUtil.fillRect(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        uiSprite.draw(graphics, 46, 72, 25, 0, 0, 0);
        uiSprite.draw(graphics, 197, 117, 13, 0, 0, 0);
        uiSprite.draw(graphics, 0, 160, 80 + 52 * listCursor, 0, 0, 0, true);
        for (int index = 0; index < 2; index++) {
            if (index == listCursor) {
                TextRenderer.drawLine(graphics, settingsItems[index], 160, 80 + index * 52, 16777215, 16711680, 17);
            } else {
                TextRenderer.drawLine(graphics, settingsItems[index], 160, 80 + index * 52, 16777215, 255, 17);
            }
        }
        listCursor = moveCursor(listCursor, 2, 2);
        drawSoftKeyLabels(0, 1);
        if (KeyInput.pressed(327712)) {
            // Remember this state so that backing out of page 0 or 2 pops back to it.
            stateHistory.push(currentState);
            requestState(120);
            // Item 0 opens page 0 and item 1 opens page 2.
            if (listCursor == 0) {
                settingsPage = 0;
                return;
            }
            settingsPage = 2;
            return;
        }
        if (KeyInput.pressed(131072)) {
            requestState(99);
        }
    }

    private static void updateSettingsPage(int page) {
        drawWorldView();
        DrawUtil.fillRect(graphics, 2130706432, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        uiSprite.draw(graphics, 46, 72, 25, 0, 0, 0);
        uiSprite.draw(graphics, 197, 117, 13, 0, 0, 0);
        uiSprite.draw(graphics, 0, 160, 80 + 52 * listCursor, 0, 0, 0, true);
        for (int index = 0; index < 2; index++) {
            if (index == listCursor) {
                TextRenderer.drawLine(graphics, settingsPageOptions[page][index], 160, 80 + index * 52, 16777215,
                        16711680, 17);
            } else {
                TextRenderer.drawLine(graphics, settingsPageOptions[page][index], 160, 80 + index * 52, 16777215, 255,
                        17);
            }
        }
        if (KeyInput.pressed(8448)) {
            // Two options, wrapping at both ends as in the option menu.
            listCursor = ++listCursor % 2;
            uiSprite.setAction(0);
        } else if (KeyInput.pressed(4100)) {
            listCursor = (--listCursor + 2) % 2;
            uiSprite.setAction(0);
        }
        drawSoftKeyLabels(0, 1);
        if (KeyInput.pressed(327712)) {
            // Pages 0 and 2 record the yes/no choice and advance to page 1 or 3. Only pages 1 and
            // 3 request a new state.
            if (page != 0 && page != 2) {
                if (page == 1) {
                    if (listCursor == 0) {
                        requestState(121);
                    } else {
                        requestState(122);
                    }
                } else if (page == 3) {
                    if (listCursor == 0) {
                        requestState(123);
                    } else {
                        requestState(124);
                    }
                }
            } else {
                if (listCursor == 0) {
                    settingEnabled = true;
                } else {
                    settingEnabled = false;
                }
                settingsPage = page + 1;
            }
        }
        if (KeyInput.pressed(131072)) {
            // Back steps from page 1 to 0 and from 3 to 2. From pages 0 and 2 it returns to the
            // state pushed on entry.
            if (page == 1) {
                settingsPage = 0;
                return;
            }
            if (page == 3) {
                settingsPage = 2;
                return;
            }
            requestState(stateHistory.pop());
        }
    }
}
