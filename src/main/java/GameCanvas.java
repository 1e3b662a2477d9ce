import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Game canvas. This file holds the team, skill, equipment and shop screens,
// the message and stat-refresh helpers, and the scripted-sequence checks.
final class GameCanvas extends Canvas implements ScriptData, GameConstants, Runnable {

    public static Random random;
    private static Graphics graphics;
    static boolean menuFlag;
    public static int currentState;
    public static int tick;
    private static int[] tempValues;
    public static SpriteSheet sceneSprites;
    public static SpriteSheet extraSprites;
    public static boolean sceneFlag;
    public static long lastTime;
    public static int level;
    public static int subState;

    public static int[] itemCounts = new int[5];
    static int savedSlot = -1;
    static int currentValue = 0;
    public static int barTarget;
    public static int barDisplay;
    public static int barMax;
    public static int bestScore;
    private static int bestRank;

    public static int attack;
    public static int defense;
    public static int itemLimit = 3;

    private static int attackPercent = 100;
    private static int defensePercent = 100;

    // state of the running scripted sequence
    private static boolean active;
    private static int menuX;
    private static int menuY;

    private static int iconCount;
    static boolean[] inTeam;
    private static String[] optionLabels;
    static int[] equipIds;
    static int[] equipStats;
    private static int[] equipKeys;
    private static String[] subMenuLabels;
    private static int cursorCol;
    private static int armorIndex;
    private static String hintText;
    private static boolean hasMessage;
    private static int messageTimer;
    private static int fileSet;
    private static String[] equipSlotLabels;
    private static int cursor;
    private static boolean buyMode;
    private static int bagCursor;
    private static boolean dialogOpen;
    private static int dialogKind;
    private static SpriteSheet cursorSprite;
    private static SpriteSheet cardSprite;
    private static int columnCount;
    private static int equipPending;
    private static int[] buffSlots;
    private static String tempText;
    public static boolean cutsceneActive;

    private static void gainPower(int amount) {
        bestScore += amount;
        // Caps at bestRank, which refreshStats sets from calcMaxMp. For example, 90 + 25 with a
        // cap of 100 gives 100.
        if (bestScore > bestRank) bestScore = bestRank;
    }

    // Recompute the stat-driven maximums/limits from the current levels + modifiers.
    public static void refreshStats(boolean fill) {
        barMax = calcMaxHp();
        bestRank = calcMaxMp();
        // Integer scaling truncates. A base of 57 at 150 percent gives 57 * 150 / 100 = 85.
        attack = calcDefense() * attackPercent / 100;
        defense = calcMagic()* defensePercent / 100;
        itemLimit = calcSpeed();
        // levelStats is indexed by the zero-based level.
        currentValue= GameData.levelStats[level][5];

        // savedSlot -1 means no slot; otherwise the value is mirrored into that slot's count.
        if(savedSlot != -1)itemCounts[savedSlot] = currentValue;

        // Without fill, the current bar and score keep their values when the maximums change.
        if(fill){
            barDisplay = barTarget = barMax;
            bestScore = bestRank;
        }

    }
    
    // Start the scripted sequence with the given index.
    static void beginTransition(int slot) {
        // A request made while a sequence runs is ignored, not queued.
        if (active) return;
        // Sequences 2 and 3 start with the stats refilled to their maximums.
        if(slot == 2 || slot == 3)refreshStats(true);
        menuY = slot;
        active = true;
        menuX = 0;
        cutsceneActive = true;
    }

    // True when no sequence runs or the current step allows the given flags.
    static boolean checkFlag(int mask) {
        if (!active) return true;
        // Entry [0] of the current step is a bit mask. Any bit shared with the argument allows the
        // action.
        return (ScriptData.sequences[menuY][menuX][0] & mask) != 0;
    }

    // Moves to the next step once the current one is finished; ends the sequence after its last step.
    static boolean advanceStep() {
        // A step moves on only when its entry [2] is -2. Any other value leaves the sequence on
        // the same step, and the call returns false.
        if (active && ScriptData.sequences[menuY][menuX][2] == -2) {
            // menuX is raised before the length check, so after the last step it equals the length
            // and is not a valid index. That is harmless only because active is cleared here and
            // checkFlag stops reading the table.
            if (++menuX == ScriptData.sequences[menuY].length) {
                active = false;
                cutsceneActive = false;
                return false;
            }
            return true;
        }
        return false;
    }

    // Draws the two side markers at the given height.
    private static void drawSideSprites(Graphics g, int y) {
        cursorSprite.drawFrameAnimated(g, 8, 85, y, 0, 0, 0, true);
        cursorSprite.drawFrameAnimated(g, 7, 235, y, 0, 0, 0, true);
    }

    private static void drawTeamMenu() {
        drawWorldView();
        Painter.fillTranslucentRect(graphics, 0x7F000000, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 51, 72, 25, 0, 0, 0);
        cursorSprite.drawFrame(graphics, 191, 117, 13, 0, 0, 0);
        if (handleDialog()) return;
        cursorSprite.drawFrameAnimated(graphics, 0, 160, 65 + 32 * (cursor - bagCursor), 0, 0, 0, true);
        // Shows four rows from bagCursor, so inTeam needs at least bagCursor + 4 entries.
        int end = (bagCursor + 4);
        for (int i = bagCursor; i < end; i++) {
            if (inTeam[i]) {
                tempText = GameData.characterNames[i];
            } else {
                tempText = "？？？";
            }
            // The shift binds looser than the subtraction, so this is (i - bagCursor) * 32, the
            // same row spacing the cursor uses above.
            TextRenderer.drawOutlinedText(graphics, tempText, 160, 65 + (i - bagCursor << 5), 16777215, 255, 17);
        }
        cursor = moveCursor(cursor, 4, 4);
        drawSoftKeyLabels(0, 1);
        if (Input.isPressed(327712)) {
            // iconCount keeps the chosen character for the choice, skill and affection screens.
            if (inTeam[cursor]) {
                iconCount = cursor;
                requestState(125);
            } else {
                showDialog("该人物还没有加入到队伍中！", 0);
            }
        } else if (Input.isPressed(131072)) {

            requestState(102);

        }
    }

    private static void drawChoiceMenu() {
        drawWorldView();
        Painter.fillTranslucentRect(graphics, 0x7F000000, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 31, 72, 25, 0, 0, 0);
        TextRenderer.drawOutlinedText(graphics, GameData.characterNames[iconCount], 117, 117, 16777215, 255, 33);
        cursorSprite.drawFrameAnimated(graphics, 0, 160, 80 + 52 * cursor, 0, 0, 0, true);
        for (int i = 0; i < optionLabels.length; i++) {
            if (i == cursor) {
                TextRenderer.drawOutlinedText(graphics, optionLabels[i], 160, 80 + i * 52, 16777215, 16711680, 17);
            } else {
                TextRenderer.drawOutlinedText(graphics, optionLabels[i], 160, 80 + i * 52, 16777215, 255, 17);
            }
        }
        drawSoftKeyLabels(0, 1);
        if (Input.isPressed(8448)) {
            cursor = ++cursor % 2;
            cursorSprite.setAnimation(0);
        } else if (Input.isPressed(4100)) {
            // Adding 2 keeps the value non-negative before %, since Java's % keeps the sign. From
            // 0, --cursor gives -1, and (-1 + 2) % 2 = 1, so it wraps to the last option.
            cursor = (--cursor + 2) % 2;
            cursorSprite.setAnimation(0);
        }
        if (Input.isPressed(327712)) {
            if (cursor == 0) {
                requestState(126);
            } else {
                requestState(114);
            }
        } else if (Input.isPressed(131072)) {
            requestState(104);
        }
    }

    private static void drawSkillPage() {
        drawWorldView();
        Painter.fillTranslucentRect(graphics, 0x7F000000, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 52, 72, 25, 0, 0, 0);
        TextRenderer.drawOutlinedText(graphics, GameData.characterNames[iconCount], 117, 31, 16777215, 255, 33);
        // One mark per level, 14 pixels apart; equipIds holds the zero-based level.
        for (int i = 0; i < equipIds[iconCount] + 1; i++) {
            cursorSprite.drawFrame(graphics, 53, 160 + i * 14, 87, 0, 0, 0);
        }
        int temp = GameData.affectionLevels[equipIds[iconCount]][1];
        int needAffection = equipStats[iconCount];
        // From the fifth level on, the bar is drawn full and shows threshold/threshold.
        if (equipIds[iconCount] + 1 >= 5) {
            needAffection = temp;
        }
        // The bar is scaled to 80 pixels, so 30 of 120 draws 20 pixels. temp must not be zero.
        Painter.fillRect(graphics, 9515533, 153, 104, needAffection * 80 / temp, 14);
        TextRenderer.drawDigits(graphics, new StringBuffer().append(needAffection).append("/").append(temp).toString(), 195, 107, 17, 1, -1);
        tempText = "使用技能[1";
        tempText = new StringBuffer().append(tempText).append(ScriptData.skillNames[10 + iconCount]).toString();
        tempText = new StringBuffer().append(tempText).append("]以及购买[1").append(GameData.giftNames[iconCount]).append("]可以提升").toString();
        tempText = new StringBuffer().append(tempText).append(GameData.characterNames[iconCount]).append("的好感度。").toString();
        drawText(tempText, 0, 0, 320, 25);
        tempText = new StringBuffer().append(GameData.characterNames[iconCount]).append(GameData.nameSuffixes[iconCount]).toString();
        // The line is picked by the current level and by column 2 + iconCount for this character.
        tempText = new StringBuffer().append(tempText).append(GameData.affectionLevels[equipIds[iconCount]][2 + iconCount]).toString();
        TextRenderer.drawTextBox(graphics, tempText, 100, 175, 120, 35, 3);
        drawSoftKeyLabels(0, 1);
        // Back acts only when the confirm keys are not pressed in the same frame.
        if (!Input.isPressed(327712) && Input.isPressed(131072)) {
            requestState(125);
            bagCursor = clampMax(iconCount, 4, 3);
        }
    }

    static void levelUp(int executed) {
        // Raises at most one level per call and carries the remainder. With 130 points against a
        // threshold of 100, the stats become 30 and the level goes up by one.
        if (equipStats[executed] >= GameData.affectionLevels[equipIds[executed]][1]) {
            equipStats[executed] -= GameData.affectionLevels[equipIds[executed]][1];
            equipIds[executed]++;
            // showMessage drops this text if another message is still showing, but the level-up
            // above has already been applied.
            showMessage(-1, new StringBuffer().append(GameData.characterNames[executed]).append("对你的好感度上升！").toString());
            refreshStats(false);
        }
    }

    private static void drawAffectionScreen() {
        drawWorldView();
        Painter.fillTranslucentRect(graphics, 0x7F000000, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 36, 72, 25, 0, 0, 0);
        TextRenderer.drawOutlinedText(graphics, GameData.characterNames[iconCount], 117, 31, 16777215, 255, 33);
        cardSprite.drawFrame(graphics, 38 + iconCount, 102, 70, 0, 0, 0);
        tempText = ScriptData.skillNames[10 + iconCount];
        tempText = new StringBuffer().append(tempText).append(equipIds[iconCount] + 1).append("级").toString();
        TextRenderer.drawOutlinedText(graphics, tempText, 112, 60, 16777215, 9515533, 20);
        if (dialogOpen) {
            if (dialogKind == 0) {
                cursorSprite.drawFrame(graphics, 43, 72, 25, 0, 0, 0);
                for (int i = 0; i < 4; i++) {
                    // Shortcut slots are buffSlots[4..7], and -1 marks an empty one. A stored
                    // value v is a skill index (10 + character) and uses card frame 28 + v.
                    if (buffSlots[i + 4] != -1) {
                        cardSprite.drawFrame(graphics, 28 + buffSlots[i + 4], 123 + i * 25, 97, 0, 0, 0);
                    }
                }
                cursorSprite.drawFrame(graphics, 44, 72, 25, 0, 0, 0);
                cursorSprite.drawFrameAnimated(graphics, 12, 123 + 25 * cursor, 97, 0, 0, 0, true);
                drawSoftKeyLabels(0, 1);
                // Left and right stop at slot 0 and slot 3; they do not wrap.
                if (Input.isPressed(16400)) {
                    if (cursor > 0) {
                        cursor--;
                    }
                    cursorSprite.setAnimation(10);
                } else if (Input.isPressed(32832)) {
                    if (cursor < 3) {
                        cursor++;
                    }
                    cursorSprite.setAnimation(10);
                }
                if (Input.isPressed(327712)) {
                    // Skill indexes for characters start at 10, matching skillNames[10 +
                    // iconCount].
                    buffSlots[cursor + 4] = iconCount + 10;
                    equipPending = 1;
                    columnCount = 3;
                    // a skill sits on one shortcut key only
                    for (int i = 0; i < 4; i++) {
                        if (i != cursor && buffSlots[i + 4] == iconCount + 10) {
                            buffSlots[i + 4] = -1;
                        }
                    }
                    showDialog(new StringBuffer().append("[1").append(ScriptData.skillNames[10 + iconCount]).append("]已装备到").append(equipKeys[cursor]).append("键。").toString(), 1);
                    // Lets a running sequence move on if its current step is marked finished.
                    advanceStep();
                } else if (Input.isPressed(131072)) {
                    dialogOpen = false;
                }
            } else if (dialogKind == 1) {
                handleDialog();
            }
        } else {
            TextRenderer.drawTextBox(graphics, ScriptData.skillDescriptions[10 + iconCount], 102, 125, 106, 75, 3);
            // Visible for 7 of every 10 ticks.
            if (tick % 10 < 7) {
                TextRenderer.drawOutlinedText(graphics, "按5键设置快捷键", 160, 175, 16777215, 9515533, 17);
            }
            drawText("提高此角色好感度可以升级技能，好感度可以在辅助-资料里查看。", 0, 0, 320, 25);
            drawSoftKeyLabels(0, 1);
            if (Input.isPressed(327712)) {
                showDialog("设置快捷键", 0);
                advanceStep();
            } else if (Input.isPressed(131072)) {
                requestState(125);
                bagCursor = clampMax(iconCount, 4, 3);
            }
        }
    }

    private static void drawSubMenu() {
        drawWorldView();
        Painter.fillTranslucentRect(graphics, 0x7F000000, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 31, 72, 25, 0, 0, 0);
        cursorSprite.drawFrame(graphics, 192, 117, 13, 0, 0, 0);
        cursorSprite.drawFrameAnimated(graphics, 0, 160, 80 + 52 * cursor, 0, 0, 0, true);
        for (int i = 0; i < subMenuLabels.length; i++) {
            if (i == cursor) {
                TextRenderer.drawOutlinedText(graphics, subMenuLabels[i], 160, 80 + i * 52, 16777215, 16711680, 17);
            } else {
                TextRenderer.drawOutlinedText(graphics, subMenuLabels[i], 160, 80 + i * 52, 16777215, 255, 17);
            }
        }
        drawSoftKeyLabels(0, 1);
        if (Input.isPressed(8448)) {
            cursor = ++cursor % 2;
            cursorSprite.setAnimation(0);
        } else if (Input.isPressed(4100)) {
            cursor = (--cursor + 2) % 2;
            cursorSprite.setAnimation(0);
        }
        if (Input.isPressed(327712)) {
            if (cursor == 1) {
                requestState(108);
            } else {
                requestState(110);
            }
        } else if (Input.isPressed(131072)) {
            requestState(102);
        }
    }

    private static void drawEquipScreen() {
        drawWorldView();
        Painter.fillTranslucentRect(graphics, 0x7F000000, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 32, 72, 25, 0, 0, 0);
        cursorSprite.drawFrame(graphics, 201, 117, 13, 0, 0, 0);
        cursorSprite.drawFrameAnimated(graphics, 0, 180, 120 + 23 * cursor, 0, 0, 0, true);
        graphics.setColor(16777215);
        for (int i = 0; i < equipSlotLabels.length; i++) {
            tempText = "";
            // cursorCol is the equipped armor id, armorIndex the equipped accessory id, and -1
            // means nothing equipped.
            if (i == 0 && cursorCol != -1) {
                tempText = new StringBuffer().append(tempText).append(GameData.armorNames[cursorCol]).toString();
            } else if (i == 1 && armorIndex != -1) {
                tempText = new StringBuffer().append(tempText).append(GameData.accessoryNames[armorIndex]).toString();
            }
            TextRenderer.drawTextArea(graphics, tempText, 146, 118 + i * 23, 68, 60, 1, 17, true);
        }
        Assets.sprites[0].drawFrameAnimated(graphics, 5, 202, 100, 0, 0, 0, true);
        TextRenderer.drawNumber(graphics, attack, 157, 60, 24, 1, -1);
        TextRenderer.drawNumber(graphics, defense, 157, 96, 24, 1, -1);
        TextRenderer.drawNumber(graphics, itemLimit, 157, 78, 24, 1, -1);
        if (tick % 10 < 7) {
            TextRenderer.drawOutlinedText(graphics, "按5键更换装备", 160, 175, 16777215, 9515533, 17);
        }
        // Falls back to the armor name, so cursorCol must be a valid armor index whenever this
        // screen draws.
        if (cursor == 1 && armorIndex >= 0) {
            tempText = GameData.accessoryNames[armorIndex];
        } else {
            tempText = GameData.armorNames[cursorCol];
        }
        drawText(tempText, 0, 0, 320, 25);
        cursor = moveCursor(cursor, 2, 2);
        drawSoftKeyLabels(0, 1);
        if (Input.isPressed(327712)) {
            // fileSet records the chosen row for state 109, and the list opens at its top.
            refreshStats(false);
            fileSet = cursor;
            bagCursor = 0;
            requestState(109);
        } else if (Input.isPressed(131072)) {
            requestState(105);
        }
    }

    private static void drawText(String text, int width, int height, int wrap, int indent) {
        graphics.setColor(16777215);
        TextRenderer.drawTextArea(graphics, text, 0, height, 320, 25, 3, 17, true);
    }

    static void showMessage(int kind, String text) {
        // The first message wins. Later calls are ignored until drawMessage clears this flag.
        if (hasMessage) {
            return;
        }
        hasMessage = true;
        // Kind -1 shows the text without a color tag.
        if (kind != -1) {
            hintText = new StringBuffer().append(TextRenderer.colorTag(kind)).append(text).toString();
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
            // The text is skipped when the timer is 6, 13 or 20, which gives the flicker.
            if (messageTimer % 7 < 6) {
                GameCanvas.graphics.setColor(16777215);
                TextRenderer.drawFlashText(graphics, hintText, 160, 60, 33, 320, 1, 0);
            }
        } else {
            hasMessage = false;
        }
    }

    private static String describeItem(int slot, int mode) {
        String desc;
        if (mode == 0) {
            String line = new StringBuffer().append(GameData.armorNames[slot]).append("：").toString();
            line = new StringBuffer().append(line).append("防御力").append(GameData.armorStats[slot][4]).toString();
            // Compared with the equipped armor. 12 against 8 adds "+4", and a negative difference
            // carries its own sign, as in "-3". Equal values add nothing.
            int diff = GameData.armorStats[slot][4] - GameData.armorStats[cursorCol][4];
            if (diff > 0) {
                line = new StringBuffer().append(line).append("([5+").append(diff).append("])").toString();
            } else if (diff < 0) {
                line = new StringBuffer().append(line).append("([1").append(diff).append("])").toString();
            }
            line = new StringBuffer().append(line).append("，需求等级").append(GameData.armorStats[slot][3]).append("级。").toString();
            // Buying shows the purchase price and other screens the sale price, except state 109,
            // which shows neither.
            if (buyMode) {
                line = new StringBuffer().append(line).append("购买价格：").append(GameData.armorStats[slot][1]).toString();
            } else if (currentState != 109) {
                line = new StringBuffer().append(line).append("出售价格：").append(GameData.armorStats[slot][2]).toString();
            }
            desc = line;
        } else {
            String line = new StringBuffer().append(GameData.accessoryNames[slot]).append("：").toString();
            // Only non-zero accessory fields 3 to 10 are listed, each as a percentage.
            if (GameData.accessoryStats[slot][3] != 0) {
                line = new StringBuffer().append(line).append("爆击+").append(GameData.accessoryStats[slot][3]).append("%").toString();
            }
            if (GameData.accessoryStats[slot][4] != 0) {
                line = new StringBuffer().append(line).append("精+").append(GameData.accessoryStats[slot][4]).append("%").toString();
            }
            if (GameData.accessoryStats[slot][5] != 0) {
                line = new StringBuffer().append(line).append("神+").append(GameData.accessoryStats[slot][5]).append("%").toString();
            }
            if (GameData.accessoryStats[slot][6] != 0) {
                line = new StringBuffer().append(line).append("装备后使用金属性攻击伤害+").append(GameData.accessoryStats[slot][6]).append("%").toString();
            }
            if (GameData.accessoryStats[slot][7] != 0) {
                line = new StringBuffer().append(line).append("装备后使用木属性攻击伤害+").append(GameData.accessoryStats[slot][7]).append("%").toString();
            }
            if (GameData.accessoryStats[slot][8] != 0) {
                line = new StringBuffer().append(line).append("装备后使用水属性攻击伤害+").append(GameData.accessoryStats[slot][8]).append("%").toString();
            }
            if (GameData.accessoryStats[slot][9] != 0) {
                line = new StringBuffer().append(line).append("装备后使用火属性攻击伤害+").append(GameData.accessoryStats[slot][9]).append("%").toString();
            }
            if (GameData.accessoryStats[slot][10] != 0) {
                line = new StringBuffer().append(line).append("装备后使用土属性攻击伤害+").append(GameData.accessoryStats[slot][10]).append("%").toString();
            }
            if (buyMode) {
                line = new StringBuffer().append(line).append("购买价格：").append(GameData.accessoryStats[slot][1]).toString();
            } else if (currentState != 109) {
                line = new StringBuffer().append(line).append("出售价格：").append(GameData.accessoryStats[slot][2]).toString();
            }
            desc = line;
        }
        return desc;
    }

    private static void drawEquipList(int editMode, byte[][] list) {
        drawWorldView();
        Painter.fillTranslucentRect(graphics, 0x7F000000, 72, 25, 176, 180);
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 33, 72, 25, 0, 0, 0);
        cursorSprite.drawFrame(graphics, 201, 117, 13, 0, 0, 0);
        Assets.sprites[0].drawFrameAnimated(graphics, 5, 202, 100, 0, 0, 0, true);
        TextRenderer.drawNumber(graphics, attack, 157, 60, 24, 1, -1);
        TextRenderer.drawNumber(graphics, defense, 157, 96, 24, 1, -1);
        TextRenderer.drawNumber(graphics, itemLimit, 157, 78, 24, 1, -1);
        graphics.setClip(0, 0, 320, 240);
        if (handleDialog()) {
            return;
        }
        int count = countEntries(list);
        if (count > 0) {
            cursorSprite.drawFrameAnimated(graphics, 0, 145, 120 + 23 * (cursor - bagCursor), 0, 0, 0, true);
            int end = (bagCursor + 3);
            graphics.setColor(16777215);
            // Shows up to three rows from bagCursor; rows whose id is -1 are skipped. The list
            // needs at least bagCursor + 3 rows.
            for (int i = bagCursor; i < end; i++) {
                if (list[i][0] != -1) {
                    if (editMode == 0) {
                        tempText = GameData.armorNames[list[i][0]];
                    } else {
                        tempText = GameData.accessoryNames[list[i][0]];
                    }
                    TextRenderer.drawTextArea(graphics, tempText, 108, 118 + 23 * (i - bagCursor), 68, 60, 1, 17, true);
                }
            }
            if (list[cursor][0] != -1) {
                drawText(describeItem(list[cursor][0], editMode), 0, 0, 320, 25);
            }
            // The already equipped item gets no confirm label.
            if (editMode == 0 && cursorCol == list[cursor][0]) {
                drawSoftKeyLabels(-1, 1);
            } else if (editMode == 1 && armorIndex == list[cursor][0]) {
                drawSoftKeyLabels(-1, 1);
            } else {
                drawSoftKeyLabels(0, 1);
            }
            cursor = moveCursor(cursor, count, 3);
            if (Input.isPressed(327712) && list[cursor][0] != -1) {
                if (editMode == 0) {
                    // Choosing the armor already worn does nothing.
                    if (cursorCol != list[cursor][0]) {
                        // level is zero-based, so the displayed level is level + 1. At level 4
                        // (shown as 5), an item that requires 5 is allowed.
                        if (level + 1 >= GameData.armorStats[list[cursor][0]][3]) {
                            cursorCol = list[cursor][0];
                            refreshStats(false);
                            requestState(108);
                            advanceStep();
                        } else {
                            showDialog(new StringBuffer().append("当前").append(level + 1).append("级，等级不足！").toString(), 0);
                        }
                    }
                } else if (editMode == 1 && armorIndex != list[cursor][0]) {
                    armorIndex = list[cursor][0];
                    refreshStats(false);
                    requestState(108);
                }
            }
        } else {
            graphics.setClip(0, 0, 320, 240);
            drawText("无装备，请去商店购买装备。", 0, 0, 320, 25);
        }
        // Back works even when the list is empty.
        if (Input.isPressed(131072)) {
            requestState(108);
        }
    }
}
