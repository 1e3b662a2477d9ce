import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The Canvas that holds the game's shared state in static fields and handles input, save slots,
 * overlay effects and sound playback.
 */
final class GameScreen extends Canvas implements Listener, Callback, Runnable
{
    static Menu scene;
    public static Random random;
    private static Graphics graphics;

    static boolean isLoaded = false;

    public static int mode;
    public static int state;
    private static int[] valueBuffer;
    public static int level;
    public static int warp;
    public static int camX;
    public static int camY;
    private static int bossPhase;
    private static int bossTimer;
    public static int attack;

    public static int difficulty = 1;
    private static boolean showGiftBar;

    public static boolean isPaused;
    public static boolean isOver;

    public static int[] itemCounts  = new int[5];
    public static byte[] slotUsed = new byte[5];

    static int prevCmd = -1;     // selected element, -1 for none
    static int currentValue;
    public static int hp;
    public static int shownHp;
    public static int hpMax;
    public static int mp;
    private static int mpMax;
    public static int defense;
    public static int magic;
    public static int itemCountC;
    public static int speed = 3;
    public static int combo;
    private static int glow;
    static int cpPercent = 100;
    static int sfxVolume = 100;

    static int targetState = -1;
    static boolean[]        inTeam;
    static int[] equipIds;
    static int[] equipStats;
    private static int cursorCol;
    private static int t_item;

    static int accessorySlot;

    static byte[][] clothesInventory;
    static byte[][] accessoryInventory;
    static byte[][]        skillTable;
    static byte[][] jewelryInventory;

    public static int bgmId;     // overlay effect bits checked in paintOverlay

    private static int[] colorBuf;
    private static long lastActionTime;

    private static Panel cursorSprite;

    static int[] achievements;

    private static int[] buffSlots;

    public static boolean cutsceneActive = false;
    static boolean firstRun;

    private static int[] flyerX;

    private static int[] flyerY;

    private static int[] dropIds;

    private static int[] flyerWidth;

    private static Panel flyerSprite;

    private static int[] flagMasks;
    static byte[] extraData;

    private static int p_playTime;

    private static int currentSlot;

    private static Player bgmPlayer;
    private static boolean musicReady;
    private static boolean playing;
    private static int PLAY_WAV;
    private static InputStream[] sndStreams;
    private static int bgmLevel;
    private static int soundLimit;
    static void setPendingScreen(int screen)
    {
        // Records the screen to switch to and flags a cutscene as active.
        targetState = screen;
        cutsceneActive = true;
    }
    public static void paintOverlay(Graphics g, boolean afterPaint)
    {
        if(!firstRun || mode != 21 || mode != 8 || bgmId == 0)
            return;
        // Bit 0x10 draws the two flyers: frames 0 and 1 on the pass without afterPaint, and frames
        // 2 and 3 when afterPaint is set.
        if((bgmId & 0x10) != 0)
        {
            if(afterPaint)
            {
                if(flyerSprite != null)
                {
                    for(int i = 0; i < 2; i++)
                        flyerSprite.drawFrame(g, i + 2, flyerX[i], flyerY[i], 0, World.viewX, World.viewY, true);

                }
                return;
            }
            if(flyerSprite != null)
            {
                for(int i = 0; i < 2; i++)
                {
                    flyerSprite.drawFrame(GameScreen.graphics, i + 0, flyerX[i], flyerY[i], 0, World.viewX, World.viewY, true);
                    // A flyer moves by its step only when randomInt returns 0, which slows its
                    // drift.
                    if(Resources.randomInt(0, 3) > 0)
                        continue;
                    flyerX[i] += dropIds[i];
                    // A flyer that has left the map by more than 160 pixels on either side is
                    // respawned.
                    if(flyerX[i] <= World.mapWidth + 160 && flyerX[i] + flyerWidth[i] >= -160)
                        continue;
                    // When the player's direction is negative, and usually otherwise too, the
                    // flyer reappears left of the view and steps right. Otherwise it reappears 320
                    // to 640 pixels right of the view and steps left.
                    if(World.player.direction < 0 && Resources.randomInt(0, 2) != 1)
                    {
                        flyerX[i] = Resources.randomInt(World.viewX - 320, World.viewX - flyerWidth[i]);
                        dropIds[i] = 1;
                    } else
                    {
                        flyerX[i] = Resources.randomInt(World.viewX + 320, World.viewX + 640);
                        dropIds[i] = -1;
                    }
                    // Flyer rows always stay between 60 and 120.
                    flyerY[i] = Resources.randomInt(60, 120);
                }

            }
        }
        if((bgmId & 2) != 0 && !afterPaint)
            Effects.drawWaves(g);
        if((bgmId & 4) != 0 && !afterPaint)
            Effects.drawSnow(g, true);
        if((bgmId & 0x80) != 0 && !afterPaint)
            Effects.drawSnow(g, false);
        if((bgmId & 8) != 0 && !afterPaint)
            Effects.drawSparkles(g, 0xffffff, World.viewX, World.viewY);
    }
    /**
     * This needs flyerX, flyerY, dropIds and flyerWidth allocated and World.player set. It places
     * the flyers with the same side rule that paintOverlay uses for respawns.
     */
    static void loadFlyers()
    {
        flyerSprite = Resources.loadSprite("/sy");
        Panel npc2 = Resources.loadSprite("/sy2");
        flyerSprite.attachSheet(0, 0, -1, npc2);
        short[] bbox = new short[4];
        for(int i = 0; i < 2; i++)
        {
            // The bounds query does not depend on i, so both flyers get the same width.
            flyerSprite.getFrameBounds(bbox, 0, -1, 0, 0, 0);
            flyerWidth[i] = bbox[2] - bbox[0];
        }

        for(int i = 0; i < 2; i++)
        {
            if(World.player.direction < 0 && Resources.randomInt(0, 2) != 1)
            {
                flyerX[i] = Resources.randomInt(World.viewX - 320, World.viewX - flyerWidth[i]);
                dropIds[i] = 1;
            } else
            {
                flyerX[i] = Resources.randomInt(World.viewX + 320, World.viewX + 640);
                dropIds[i] = -1;
            }
            flyerY[i] = Resources.randomInt(60, 120);
        }

    }
    private static void paintElementPanel()
    {
        drawWorldView();
        graphics.setClip(0, 0, 320, 240);
        cursorSprite.drawFrame(graphics, 25, 72, 25, 0, 0, 0, true);
        for(int i = 0; i < 5; i++)
            if(slotUsed[i] > 0)
            {
                // slotOffsets holds x,y pairs, so slot i reads entries 2i and 2i+1.
                World.sprites[34].drawModule(graphics, i + 32, 72 + Layout.slotOffsets[i << 1], 25 + Layout.slotOffsets[(i << 1) + 1], 0, 0, 0);
                if(itemCounts[i] > 0)
                {
                    // The fill clip is 27 pixels wide at full value, computed as 27 * itemCounts /
                    // currentValue; for example, 10 of 30 gives 9. currentValue must be non-zero
                    // here.
                    graphics.setClip(72 + Layout.slotOffsets[i << 1] - 13, 25 + Layout.slotOffsets[(i << 1) + 1] + 17, (27 * itemCounts[i]) / currentValue, 4);
                    cursorSprite.drawModule(graphics, 179, 72 + Layout.slotOffsets[i << 1] - 13, 25 + Layout.slotOffsets[(i << 1) + 1] + 17, 0, 0, 0);
                    graphics.setClip(0, 0, 320, 240);
                    Text.drawLabel(graphics, Layout.elementLabels[i], 72 + Layout.slotOffsets[i << 1] + 15, 25 + Layout.slotOffsets[(i << 1) + 1] - 14, 3, 1, 0);
                }
            } else
            {
                cursorSprite.drawModule(graphics, 180, 72 + Layout.slotOffsets[i << 1], 25 + Layout.slotOffsets[(i << 1) + 1], 0, 0, 0);
            }

        Text.drawWrapped(graphics, Text.getString(695), 110, 209, 100, 60, 3);
        drawSoftKeyLabels(-1, 1);
        int pressed = -1;
        // The first slot whose key is pressed and that is both used and non-empty wins.
        for(int i = 0; i < 5; i++)
            if(Input.isPressed(flagMasks[i]) && slotUsed[i] > 0 && itemCounts[i] > 0)
            {
                pressed = i;
                break;
            }

        // This is checked after the slot loop, so clearing the element to -1 takes precedence over
        // a slot pick in the same frame.
        if(Input.isPressed(32))
        {
            prevCmd = -1;
            showMessage(-1, "\u4e94\u884c\u5c5e\u6027\u5207\u6362\u81f3\u65e0\u5c5e\u6027\uff01");
            requestState(8);
            return;
        }
        if(pressed != -1)
        {
            prevCmd = pressed;
            showMessage(-1, "\u4e94\u884c\u5c5e\u6027\u5207\u6362\u81f3" + Listener.elementNames[prevCmd]);
            requestState(8);
            advanceStep();
        }
        // This leaves for state 8 without changing the selection.
        if(Input.isPressed(133120))
            requestState(8);
    }
    static void resetCounter()
    {
        Session.counter = 0;
    }
    protected final void keyPressed(int key)
    {
        Input.keyDown(key);
    }

    protected final void keyReleased(int key)
    {
        Input.keyUp(key);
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
                // Each resetGame(-1) appends one record, so three calls create records 1 to 3 for
                // slots 0 to 2.
                for(int i = 0; i < 3; i++)
                    resetGame(-1);

            }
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
            accessorySlot = 0;
            for(int i = 0; i < 14; i++)
                achievements[i] = 0;

            for(int i = 0; i < 8; i++)
                buffSlots[i] = -1;

            achievements[0] = 1;
        } else
        {
            // buffSlots lists the same eight indices that are set in achievements here.
            accessorySlot = 6;
            achievements[2] = 1;
            achievements[4] = 1;
            achievements[7] = 1;
            achievements[9] = 1;
            achievements[10] = 1;
            achievements[11] = 1;
            achievements[12] = 1;
            achievements[13] = 1;
            buffSlots[0] = 2;
            buffSlots[1] = 4;
            buffSlots[2] = 7;
            buffSlots[3] = 9;
            buffSlots[4] = 10;
            buffSlots[5] = 11;
            buffSlots[6] = 12;
            buffSlots[7] = 13;
        }
        refreshStats(true);
    }

    /** Resets the game state to defaults and saves it (-1 appends a new record). */
    private static void resetGame(int id)
    {
        if(id != -1)
            colorBuf[id] = 0;
        else
            for(int i = 0; i < 3; i++)
                colorBuf[i] = 0;

        p_playTime = 0;
        lastActionTime = System.currentTimeMillis();
        for(int i = 0; i < 4; i++)
        {
            equipIds[i] = 0;
            equipStats[i] = 0;
        }

        accessorySlot = 0;
        cursorCol = 0;
        t_item = 0;
        level = 0;
        level = 0;
        if(GameInit.hasFlag(1))
            difficulty = 5;
        else
            difficulty = 1;
        camY = 1000;
        bossPhase = 0;
        bossTimer = 0;
        // These values derive from level, so level is reset first. currentValue below then reads
        // GameData.levelTable[0][5].
        shownHp = hp = calcMaxHp();
        hpMax = hp;
        mpMax = mp = calcMaxMp();
        attack = 0;
        defense = calcDefense();
        magic = calcMagic();
        speed = calcSpeed();
        currentValue = GameData.levelTable[level][5];
        combo = 0;
        glow = 0;
        for(int i = 0; i < 5; i++)
            slotUsed[i] = 0;

        for(int i = 0; i < 5; i++)
            itemCounts[i] = 0;

        prevCmd = -1;
        for(int i = 0; i < 14; i++)
            achievements[i] = 0;

        for(int i = 0; i < 8; i++)
            buffSlots[i] = -1;

        achievements[0] = 1;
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
        for(int i = 0; i < GameData.skillCount; i++)
        {
            skillTable[i][0] = -1;
            skillTable[i][1] = 0;
        }

        skillTable[0][0] = 0;
        skillTable[0][1] = 5;
        skillTable[1][0] = 1;
        skillTable[1][1] = 5;
        for(int i = 0; i < GameData.jewelryCount; i++)
        {
            jewelryInventory[i][0] = -1;
            jewelryInventory[i][1] = 0;
        }

        World.stageId = findIndex(13);
        World.stageFlag = 0;
        warp = 0;
        camX = 0;
        for(int i = 0; i < extraData.length; i++)
            extraData[i] = -1;

        showGiftBar = false;
        isPaused = false;
        isOver = false;
        // This runs after the clears so that the set chosen by GameInit flag 0 overrides the
        // zeroed achievements and buff slots. The save below then stores that final state.
        initSaveState();
        saveRecord(id);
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
            if(rs.getNumRecords() > 0)
            {
                // Each slot is read into a buffer of the store size divided by the record count,
                // so this relies on all three records having the same length. Record ids start at
                // 1, hence targetSlot + 1.
                int len = rs.getSize() / rs.getNumRecords();
                data = new byte[len];
                rs.getRecord(targetSlot + 1, data, 0);
                rs.closeRecordStore();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // Fields must be read in exactly the order and width that saveRecord writes them.
                // hpMax, mpMax and speed are not stored; they are recomputed from the loaded
                // values instead.
                colorBuf[targetSlot] = dis.readInt();
                p_playTime = colorBuf[targetSlot];
                for(int i = 0; i < 4; i++)
                    equipIds[i] = dis.readByte();

                for(int i = 0; i < 4; i++)
                    equipStats[i] = dis.readShort();

                accessorySlot = dis.readShort();
                cursorCol = dis.readShort();
                t_item = dis.readShort();
                level = dis.readShort();
                camY = dis.readShort();
                bossPhase = dis.readByte();
                bossTimer = dis.readByte();
                shownHp = hp = dis.readShort();
                hpMax = calcMaxHp();
                mp = dis.readShort();
                mpMax = calcMaxMp();
                attack = dis.readShort();
                difficulty = dis.readByte();
                defense = dis.readShort();
                magic = dis.readShort();
                speed = calcSpeed();
                combo = dis.readShort();
                glow = dis.readShort();
                for(int i = 0; i < 5; i++)
                    slotUsed[i] = dis.readByte();

                for(int i = 0; i < 5; i++)
                    itemCounts[i] = dis.readShort();

                prevCmd = dis.readShort();
                // Level must already be read, since it indexes GameData.levelTable.
                currentValue = GameData.levelTable[level][5];
                for(int i = 0; i < 14; i++)
                    achievements[i] = dis.readByte();

                for(int i = 0; i < 8; i++)
                    buffSlots[i] = dis.readByte();

                // Entry 0 is forced on after every load, matching the fresh-state default.
                achievements[0] = 1;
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

                for(int i = 0; i < GameData.skillCount; i++)
                {
                    skillTable[i][0] = dis.readByte();
                    skillTable[i][1] = dis.readByte();
                }

                for(int i = 0; i < GameData.jewelryCount; i++)
                {
                    jewelryInventory[i][0] = dis.readByte();
                    jewelryInventory[i][1] = dis.readByte();
                }

                World.stageId = dis.readShort();
                warp = dis.readShort();
                camX = dis.readShort();
                World.stageFlag = dis.readByte();
                dis.readFully(extraData);
                showGiftBar = dis.readBoolean();
                isPaused = dis.readBoolean();
                isOver = dis.readBoolean();
                bais.close();
                dis.close();
            } else
            {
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
        // Only whole seconds are added, and the remainder is dropped because lastActionTime
        // restarts at now. For example, 2500 ms adds 2 and loses 500 ms.
        int delta = (int)(now - lastActionTime);
        int sec = delta / 1000;
        p_playTime += sec;
        lastActionTime = System.currentTimeMillis();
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
        // This must run first, because saveRecord copies p_playTime into the slot's colorBuf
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
            // slotIndex + 1 and first copies the current play time into colorBuf.
            if(slotIndex != -1)
            {
                colorBuf[slotIndex] = p_playTime;
                dos.writeInt(colorBuf[slotIndex]);
            } else
            {
                dos.writeInt(0);
            }
            // This layout must stay in step with loadRecord field for field. Changing a width or
            // the order here makes existing saves unreadable.
            for(int i = 0; i < 4; i++)
                dos.writeByte(equipIds[i]);

            for(int i = 0; i < 4; i++)
                dos.writeShort(equipStats[i]);

            dos.writeShort(accessorySlot);
            dos.writeShort(cursorCol);
            dos.writeShort(t_item);
            dos.writeShort(level);
            dos.writeShort(camY);
            dos.writeByte(bossPhase);
            dos.writeByte(bossTimer);
            dos.writeShort(hp);
            dos.writeShort(mp);
            dos.writeShort(attack);
            dos.writeByte(difficulty);
            dos.writeShort(defense);
            dos.writeShort(magic);
            dos.writeShort(combo);
            dos.writeShort(glow);
            for(int i = 0; i < 5; i++)
                dos.writeByte(slotUsed[i]);

            for(int i = 0; i < 5; i++)
                dos.writeShort(itemCounts[i]);

            dos.writeShort(prevCmd);
            for(int i = 0; i < 14; i++)
                dos.writeByte(achievements[i]);

            for(int i = 0; i < 8; i++)
                dos.writeByte(buffSlots[i]);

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

            for(int i = 0; i < GameData.skillCount; i++)
            {
                dos.writeByte(skillTable[i][0]);
                dos.writeByte(skillTable[i][1]);
            }

            for(int i = 0; i < GameData.jewelryCount; i++)
            {
                dos.writeByte(jewelryInventory[i][0]);
                dos.writeByte(jewelryInventory[i][1]);
            }

            dos.writeShort(World.stageId);
            dos.writeShort(warp);
            dos.writeShort(camX);
            dos.writeByte(World.stageFlag);
            dos.write(extraData);
            dos.writeBoolean(showGiftBar);
            dos.writeBoolean(isPaused);
            dos.writeBoolean(isOver);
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
            Resources.openPack("/49");
            // Entries that read as null leave their stream slot null. Any exception ends loading
            // silently and keeps the streams already read.
            for(int i = 0; i < 16; i++)
                if((sndData = Resources.readEntry(i)) != null)
                    sndStreams[i] = new ByteArrayInputStream(sndData);

            Resources.closePack();
        }
        catch(Exception _ex)
        {
        }
    }

    public static void vibrate()
    {
        // soundLimit is passed to Display.vibrate as the duration in milliseconds.
        if(playing)
            GameDoMidlet.display.vibrate(soundLimit);
    }
    /** Plays sound entry {@code music}: entries 0-4 as MIDI, the others as WAV. */
    private static void playMusic(int kind, int music, int delay)
    {
        if(music == -1 || !musicReady)
            return;
        // State 400 is Player.STARTED, so a running track is left alone rather than replaced.
        if(bgmPlayer != null && bgmPlayer.getState() == 400)
            return;
        if(bgmPlayer != null)
        {
            stopPlayer();
            // The old player is stopped and closed before a new one is created for the requested
            // entry.
            bgmPlayer.close();
            PLAY_WAV = -1;
            System.gc();
        }
        PLAY_WAV = music;
        int sIndex = PLAY_WAV;
        try
        {
            InputStream is = sndStreams[sIndex];
            // The streams are in-memory ByteArrayInputStreams, so reset rewinds each entry to its
            // start and lets it be played again.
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
            is.close();
        }
        catch(Exception e)
        {
            e.toString();
        }
        Player player = bgmPlayer;
        try
        {
            // bgmLevel on a 0 to 10 scale maps to the 0 to 100 VolumeControl range; for example, 7
            // gives 70.
            int gain = (bgmLevel * 100) / 10;
            VolumeControl vc = null;
            try
            {
                vc = (VolumeControl)player.getControl("VolumeControl");
                if(vc != null)
                    vc.setLevel(gain);
            }
            catch(Exception _ex) { }
            // The delay argument is used as the player's loop count, where -1 loops without end.
            player.setLoopCount(delay);
            player.start();
        }
        catch(Exception e)
        {
            return;
        }
    }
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
            // stop() leaves the player PREFETCHED (300), so the next check also deallocates it in
            // the same call.
            if(bgmPlayer.getState() == 400)
                bgmPlayer.stop();
            if(bgmPlayer.getState() == 300)
                bgmPlayer.deallocate();
            PLAY_WAV = -1;
        }
        catch(Exception _ex)
        {
            return;
        }
    }

}
