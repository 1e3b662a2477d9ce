/*
 * Plays cutscene scripts. parseScript unpacks an event file into three kinds of section: a camera
 * section, a command section, and one keyframe section per actor. Each update call runs the
 * entries whose frame number equals position, then advances position. Camera and actor entries set
 * keyframe ranges, and seekFrame interpolates these into camera and actor positions. Command
 * entries trigger shakes, transitions, dialogue, rewards and chained events, and some of them halt
 * the frame with subIndex recording where to resume. All state is static, so one script plays at a
 * time, and update runs no script until loadEvent or triggerEvent has parsed one.
 */
package unnamed;

public final class EventPlayer implements Renderable, DataTables {
    /**
     * Absolute offset in scriptData where each section begins: 0 is the camera, 1 the commands,
     * and 2 upward one per actor, so 32 entries fit 30 actors plus the two fixed sections.
     */
    private static int[] sectionOffsets = new int[32];
    private static int[] sectionLengths = new int[32];
    /**
     * Maps each actor index of the script to its index in slots, or -1 when no actor could be
     * created, found or stored for it.
     */
    private static int[] slotIndex = new int[30];
    /**
     * Raw per-actor header shorts, masked to unsigned; the low 12 bits are an object id and bits
     * 14 and 15 choose how the actor is bound.
     */
    private static int[] slotFlags = new int[30];
    /**
     * Last y that seekFrame gave each actor outside camera-follow mode.
     */
    private static int[] lastY = new int[30];
    /**
     * Per section, the offset inside that section of the keyframe entry being interpolated from,
     * or -1 when none is set.
     */
    private static int[] rangeStart = new int[32];
    /**
     * Per section, the offset of the next entry holding a move op, or -1 when none follows, in
     * which case seekFrame only snaps to the start keyframe on its exact frame.
     */
    private static int[] rangeEnd = new int[32];
    /**
     * X and y offsets added to the followed actor's position when mode is 1.
     */
    private static int[] offsetPair = new int[2];
    /**
     * True from a successful parseScript until stop.
     */
    private static boolean active;
    /**
     * Set by command kind 2 with arg 101 and cleared only by resume; while set, update does
     * nothing.
     */
    private static boolean paused;
    /**
     * Frame that seekFrame last applied; parseScript sets it to -1 so frame 0 is always applied.
     */
    private static int lastPosition;
    /**
     * Current frame, compared with the frame field of each entry.
     */
    private static int position;
    /**
     * Op index to resume from inside the current command entry; 0 means the frame is processed
     * from its start.
     */
    private static int subIndex;
    /**
     * Section index, 2 plus the actor index, that the camera follows in mode 1.
     */
    private static int targetSection;
    private static int actorCount;
    private static byte[] scriptData;
    /**
     * 0 means the camera moves along its own keyframes, 1 means it follows targetSection.
     */
    private static int mode;
    private static int eventId;
    static String eventName;
    private static byte[] eventData;
    /**
     * Param of the command that set paused, kept for other code to read.
     */
    static int pauseKeyIndex;
    /**
     * Actors bound to the running script; reset empties it, and allocateSlot reuses an actor's
     * existing entry.
     */
    private static Actor[] slots = new Actor[30];

    EventPlayer() {
        // Every actor mapping starts empty (-1), the value update treats as having no actor.
        TrigResourceUtil.fillWithNegOne(slotIndex, 0, slotIndex.length, -1);
    }

    // 加载事件文件 返回是否成功
    static boolean loadEvent(String path) {
        if (path == "") {
            return false;
        }
        // Any script already playing is stopped first, so a failed read leaves nothing playing.
        reset();
        eventData = TrigResourceUtil.readAllBytes(path);
        eventName = path;
        // eventName is already set when the read fails, so it names the file even though nothing
        // plays.
        if (eventData == null) return false;
        // parseScript fails only on null input, which the check above rules out, so its result is
        // not checked.
        parseScript(eventData);
        // A loaded event consumes one story-flow step.
        GameScreen.levelIndex++;
        System.out.println("level flow关卡流程:" + GameScreen.levelIndex);
        return true;
    }

    static String eventPath(int level, int event) {
        // Joins the stage's map id, padded to width 2, and the event number, padded to width 3,
        // into a resource path of the form /evt_<map>_<event>.evt.
        return "/evt_" + TextRenderer.padNumber(Renderable.stageMapIds[level], 2) + "_" + TextRenderer.padNumber(event, 3) + ".evt";
    }

    // 根据触发类型触发事件
    static boolean triggerEvent(int triggerType) {
        // Each storyFlow row holds a stage id, an event id (-1 for none) and the trigger type that
        // fires it.
        int levelIdx = GameScreen.levelIndex;
        // A row for the current stage with no event is consumed without playing anything, whatever
        // trigger type was asked for.
        if (GameScreen.stageIndex == GameScreen2.findIndex(ItemData.storyFlow[levelIdx][0]) && ItemData.storyFlow[levelIdx][1] == -1) {
            GameScreen.levelIndex++;
            System.out.println("level flow关卡流程:" + GameScreen.levelIndex);
            return false;
        } else if (ItemData.storyFlow[levelIdx][2] != triggerType) {
            return false;
        } else {
            // The running event is stopped here even when the checks below go on to return false
            // without loading a new one.
            reset();
            eventId = ItemData.storyFlow[levelIdx][1];
            // The stage is checked again because a row with an event for a different stage reaches
            // this point.
            if (eventId != -1 && GameScreen.stageIndex == GameScreen2.findIndex(ItemData.storyFlow[levelIdx][0])) {
                // Builds the same path that eventPath(GameScreen.stageIndex, eventId) would.
                String path = "/evt_" + TextRenderer.padNumber(Renderable.stageMapIds[GameScreen.stageIndex], 2) + "_" + TextRenderer.padNumber(eventId, 3) + ".evt";
                eventData = TrigResourceUtil.readAllBytes(path);
                eventName = path;
                System.out.println("event_name=" + path);
                // A missing file leaves levelIndex unchanged, so the same row is tried again on
                // the next matching trigger.
                if (!parseScript(eventData)) {
                    return false;
                }
                GameScreen.levelIndex++;
                System.out.println("level flow关卡流程:" + GameScreen.levelIndex);
                // From flow step 16 onward the saved isPaused flag is set.
                if (levelIdx >= 16) {
                    GameScreen2.isPaused = true;
                }

                return true;
            } else {
                return false;
            }
        }
    }

    // 重置事件状态
    static void reset() {
        // stop drops scriptData and clears active; paused is left as it is.
        stop();

        // Emptying slots makes allocateSlot fill from index 0 for the next script, so no actor
        // from an earlier script is reused.
        for (int slot = 0; slot < 30; ++slot) {
            slots[slot] = null;
        }

        eventData = null;
        eventName = "";
        eventId = -1;
    }

    // 解析事件脚本
    private static boolean parseScript(byte[] data) {
        if (data == null) {
            return false;
        } else {
            // The script length is the short at byte 8, and the script bytes start at byte 10;
            // earlier header bytes are not read.
            int offset = 8;
            int size = TrigResourceUtil.readShort(data, offset);
            scriptData = new byte[size];
            System.arraycopy(data, 10, scriptData, 0, size);
            offset = 0;
            // Script layout: one byte of actorCount, one short of flags per actor, one short of
            // length per section (actorCount + 2 of them), then the sections back to back.
            actorCount = TrigResourceUtil.readByte(scriptData, offset++);

            int slot;
            for (slot = 0; slot < actorCount; ++slot) {
                slotFlags[slot] = TrigResourceUtil.readShort(scriptData, offset) & '\uffff';
                offset += 2;
            }

            // Cleared here so that actors whose flag is 0, or has neither bit set, stay at -1.
            TrigResourceUtil.fillWithNegOne(slotIndex, 0, slotIndex.length, -1);

            for (slot = 0; slot < actorCount; ++slot) {
                int flag = slotFlags[slot];
                // -61441 is ~0xF000, so the id is the low 12 bits; for example, flag 0x4012 gives
                // id 0x12 and creates a new actor.
                int objectId = flag & -61441 & '\uffff';
                if (flag != 0) {
                    // Bit 14 creates a fresh actor, and the char constant (bit 15) binds an
                    // existing object by id; allocateSlot gives -1 when the lookup finds nothing
                    // or all 30 slots are taken.
                    if ((flag & 16384) != 0) {
                        Actor obj = new Actor(objectId);
                        slotIndex[slot] = allocateSlot(obj);
                    } else if ((flag & '耀') != 0) {
                        Actor obj = GameScreen.findObjectById(objectId);
                        slotIndex[slot] = allocateSlot(obj);
                    }
                }
            }

            for (slot = 0; slot < actorCount + 2; ++slot) {
                sectionLengths[slot] = TrigResourceUtil.readShort(scriptData, offset);
                offset += 2;
            }

            for (slot = 0; slot < actorCount + 2; ++slot) {
                // Every offset starts at the first section's start, and each later one then gains
                // the lengths before it; for example, one actor gives a 9-byte header, and lengths
                // 10, 20 and 30 give offsets 9, 19 and 39.
                sectionOffsets[slot] = offset;
            }

            slot = sectionLengths[0];

            for (int i = 1; i < actorCount + 2; ++i) {
                sectionOffsets[i] += slot;
                slot += sectionLengths[i];
            }

            // Playback restarts at frame 0, with no resume index, no keyframe ranges and the
            // camera on its own keyframes.
            lastPosition = -1;
            position = 0;
            subIndex = 0;
            TrigResourceUtil.fillWithNegOne(rangeStart, 0, rangeStart.length, -1);
            TrigResourceUtil.fillWithNegOne(rangeEnd, 0, rangeEnd.length, -1);
            mode = 0;
            paused = false;
            active = true;
            // Before the script moves anyone, the player is halted and set to stand, or to action
            // 65 on the stage that findIndex(40) returns.
            GameScreen.player.stopAction();
            if (GameScreen.stageIndex == GameScreen2.findIndex(40)) {
                GameScreen.player.setAction(65);
            } else {
                GameScreen.player.setAction(Actor.STAND);
            }

            return true;
        }
    }

    // 更新事件状态
    static void update() {
        if (!paused) {
            // This check runs even when no script is active: on the stage that findIndex(13)
            // returns, at frame 50 and while levelIndex is at most 1, effects are reset.
            if (GameScreen.stageIndex == GameScreen2.findIndex(13) && position == 50 && GameScreen.levelIndex <= 1) {
                GameScreen.resetEffects();
            }

            if (active) {
                // Counts sections that have run past their last entry; reaching actorCount + 2
                // means every section is done.
                int finishedCount = 0;
                // Camera and actor sections are read only when a frame starts fresh; while a
                // halted command entry resumes they are skipped and not counted, so the script
                // cannot end on that call.
                if (subIndex == 0) {
                    // 相机区段 (Section 0)
                    int cameraBase = sectionOffsets[0];
                    int cameraLength = sectionLengths[0];
                    // findEntry gives -2 once the section is past its last frame and -1 when this
                    // frame simply has no entry.
                    int cameraEntry = findEntry(scriptData, cameraBase, cameraLength, position);
                    if (cameraEntry == -2) {
                        ++finishedCount;
                    } else if (cameraEntry >= 0) {
                        // An entry is a short frame, a byte op count, then 6-byte ops (an opcode
                        // and five argument bytes) starting 3 bytes into the entry.
                        byte opCount = scriptData[cameraBase + cameraEntry + 2];

                        for (int i = 0; i < opCount; ++i) {
                            int opOffset = cameraEntry + 3 + i * 6;
                            switch (scriptData[cameraBase + opOffset]) {
                                // Ops 1 and 5 make this entry the camera's start keyframe and the
                                // next move entry its end, and they turn off actor following.
                                case 1:
                                case 5: {
                                    mode = 0;
                                    rangeStart[0] = cameraEntry;
                                    int result = findTrigger(scriptData, cameraBase, cameraLength, cameraEntry);
                                    if (result >= 0) {
                                        rangeEnd[0] = result;
                                    } else {
                                        rangeEnd[0] = -1;
                                    }
                                    break;
                                }
                                case 6:
                                    // Op 6 makes the camera follow the section named in byte 5,
                                    // shifted by the two shorts.
                                    mode = 1;
                                    offsetPair[0] = TrigResourceUtil.readShort(scriptData, cameraBase + opOffset + 1);
                                    offsetPair[1] = TrigResourceUtil.readShort(scriptData, cameraBase + opOffset + 3);
                                    targetSection = TrigResourceUtil.readByte(scriptData, cameraBase + opOffset + 5);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // 更新角色区段 (Section 2 起)
                    for (int actorIndex = 0; actorIndex < actorCount; ++actorIndex) {
                        int actorBase = sectionOffsets[actorIndex + 2];
                        int actorLength = sectionLengths[actorIndex + 2];
                        int slotIdx = slotIndex[actorIndex];
                        int live;
                        // An actor without a slot counts as finished at once.
                        if (slotIdx == -1) {
                            live = 0;
                        } else {
                            int actorEntry = findEntry(scriptData, actorBase, actorLength, position);
                            if (actorEntry == -2) {
                                live = 0;
                            } else {
                                if (actorEntry >= 0) {
                                    byte actorOpCount = scriptData[actorBase + actorEntry + 2];
                                    for (int op = 0; op < actorOpCount; ++op) {
                                        int opOffset = actorEntry + 3 + op * 6;
                                        switch (scriptData[actorBase + opOffset]) {
                                            case 1: {
                                                rangeStart[actorIndex + 2] = actorEntry;
                                                int nextKeyframe = findTrigger(scriptData, actorBase, actorLength, actorEntry);
                                                if (nextKeyframe >= 0) {
                                                    rangeEnd[actorIndex + 2] = nextKeyframe;
                                                } else {
                                                    rangeEnd[actorIndex + 2] = -1;
                                                }
                                                break;
                                            }
                                            case 2: {
                                                // Ops 2 to 4 apply their short argument to the bound
                                                // actor on the frame where they appear.
                                                short state = TrigResourceUtil.readShort(scriptData, actorBase + opOffset + 1);
                                                slots[slotIdx].setState(state);
                                                break;
                                            }
                                            case 3: {
                                                short flags = TrigResourceUtil.readShort(scriptData, actorBase + opOffset + 1);
                                                slots[slotIdx].addFlag(flags);
                                                break;
                                            }
                                            case 4: {
                                                short flags = TrigResourceUtil.readShort(scriptData, actorBase + opOffset + 1);
                                                slots[slotIdx].clearFlag(flags);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                }
                                // An actor with an entry on this frame, or one still ahead, stays
                                // live.
                                live = 1;
                            }
                        }

                        if (live == 0) {
                            ++finishedCount;
                        }
                    }
                }

                // 处理事件区段 (Section 1)
                int base = sectionOffsets[1];
                int length = sectionLengths[1];
                // 下一条要执行的指令序号；0 表示本帧结束，-1 表示区段结束，-2 表示已切换事件
                int next;
                findEvent:
                {
                    int entry = findEntry(scriptData, base, length, position);
                    if (entry == -2) {
                        next = -1;
                    } else {
                        if (entry >= 0) {
                            boolean stop = false;
                            byte opCount = scriptData[base + entry + 2];

                            // Starting at subIndex keeps ops that already ran before a halt from
                            // running again.
                            for (int op = subIndex; op < opCount; ++op) {
                                int opOffset = entry + 3 + op * 6;
                                switch (scriptData[base + opOffset]) {
                                    case 7: {
                                        short kind = TrigResourceUtil.readShort(scriptData, base + opOffset + 1);
                                        short param = TrigResourceUtil.readShort(scriptData, base + opOffset + 3);
                                        byte arg = TrigResourceUtil.readByte(scriptData, base + opOffset + 5);
                                        switch (kind) {
                                            case 0:
                                                if (arg == 0) {
                                                    // An arg of 0 means the default of 12.
                                                    arg = 12;
                                                }

                                                GameScreen.startShake(param, arg, true);
                                                GameScreen2.vibrate();
                                                break;
                                            case 1: {
                                                Actor obj = GameScreen.findObjectById(param);
                                                obj.showEffect(102, 46, arg + 16, 101, 0, -50);
                                                break;
                                            }
                                            case 2:
                                                if (arg == 100) {
                                                    GameScreen2.returnStates.push(GameScreen2.mode);
                                                    GameScreen2.requestState(74);
                                                } else if (arg == 101) {
                                                    // Pausing stops all later update calls until
                                                    // resume(); the remaining ops of this entry still
                                                    // run now.
                                                    paused = true;
                                                    System.out.println("[DebugPause]");
                                                    pauseKeyIndex = param;
                                                } else if (arg == 102) {
                                                    if (param == 0) {
                                                        ScreenEffects.startFade();
                                                    } else {
                                                        ScreenEffects.endFade();
                                                    }
                                                } else {
                                                    GameScreen.startTransition(1, 0);
                                                }
                                                break;
                                            case 3:
                                                GameScreen.startTransition(3, param);
                                                GameScreen.pendingMessageId = param;
                                                break;
                                            case 4:
                                                GameScreen.startTransition(2, 35);
                                                break;
                                            case 5:
                                                GameScreen.startTransition(4, param);
                                                break;
                                            case 6:
                                                GameScreen.startTransition(6, param);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 8: {
                                        short msgId = TrigResourceUtil.readShort(scriptData, base + opOffset + 1);
                                        byte extraLines = TrigResourceUtil.readByte(scriptData, base + opOffset + 3);
                                        byte commandType = TrigResourceUtil.readByte(scriptData, base + opOffset + 4);
                                        // Read as unsigned, so the value runs from 0 to 255.
                                        int duration = TrigResourceUtil.readByte(scriptData, base + opOffset + 5) & 255;
                                        // The dialogue covers string ids from msgId to msgId plus
                                        // extraLines.
                                        int endIndex = msgId + extraLines;
                                        if (commandType == 1) {
                                            GameScreen2.startMessage(0, TextRenderer.getString(msgId));
                                        } else {
                                            GameScreen2.prepareTextLines(2, duration, msgId, endIndex);
                                        }
                                        // Dialogue halts the entry so the next op waits for a
                                        // later update call on the same frame.
                                        stop = true;
                                        break;
                                    }
                                    case 9:
                                        stop = true;
                                        break;
                                    case 11:
                                        // The two shorts are the level and event numbers passed to
                                        // eventPath; loadEvent replaces scriptData, actorCount and
                                        // position.
                                        loadEvent(eventPath(TrigResourceUtil.readShort(scriptData, base + opOffset + 1),
                                                TrigResourceUtil.readShort(scriptData, base + opOffset + 3)));
                                        // -2 tells the code below that the state now belongs to
                                        // the new script, so ending, seeking and advancing are all
                                        // skipped for it.
                                        next = -2;
                                        break findEvent;
                                    case 12: {
                                        short spawnId = TrigResourceUtil.readShort(scriptData, base + opOffset + 1);
                                        // -1 keeps the previous spawnLevelId, and any other value
                                        // is stored; state 10 is requested in both cases.
                                        if (spawnId != -1) {
                                            if (spawnId == 999) {
                                                GameScreen.spawnLevelId = 999;
                                            } else if (spawnId == 998) {
                                                GameScreen.spawnLevelId = 998;
                                            } else {
                                                GameScreen.spawnLevelId = spawnId;
                                            }
                                        }
                                        GameScreen2.requestState(10);
                                        ScreenEffects.startTransition(6, GameScreen.player.direction, -1);
                                        break;
                                    }
                                    case 22:
                                        System.out.println("INFOMSG");
                                        // The activation step: the game thread charges item 0
                                        // and goes on, or back, as GameScreen2.run says.
                                        TaskDispatcher.requestPurchase(0);
                                        stop = true;
                                        break;
                                    case 19:
                                    case 23:
                                        // runCommand is shared with dialogue lines; the two shorts
                                        // are its arguments.
                                        runCommand(scriptData[base + opOffset], TrigResourceUtil.readShort(scriptData, base + opOffset + 1),
                                                TrigResourceUtil.readShort(scriptData, base + opOffset + 3));
                                        break;
                                    case 24:
                                        System.out.println("INFOMSG2");
                                        break;
                                    default:
                                        break;
                                }

                                if (stop) {
                                    // For example, a halt at op 1 of 3 stores 2, so op 2 resumes
                                    // next call; a halt at the last op stores 0, and the frame
                                    // advances normally.
                                    next = op + 1 < opCount ? op + 1 : 0;
                                    break findEvent;
                                }
                            }
                        }
                        // Reached when no op halts, or when this frame has no command entry (-1).
                        next = 0;
                    }
                }

                // A positive value resumes at that op, 0 starts the next frame fresh, and -1
                // (section finished) and -2 (chained load) both count toward finishedCount.
                if (next > 0) {
                    subIndex = next;
                } else if (next == 0) {
                    subIndex = 0;
                } else {
                    subIndex = 0;
                    ++finishedCount;
                }

                // Ending needs all sections past their end: the camera, the commands and every
                // actor.
                if (finishedCount >= actorCount + 2) {
                    if (next != -2) {
                        stop();
                        // For this one event file, playback ending also moves to the stage of the
                        // next story-flow row, saves, and requests state 9.
                        if (eventName.equals("/evt_65_005.evt")) {
                            GameScreen.setStageIndex(GameScreen2.findIndex(ItemData.storyFlow[GameScreen.levelIndex][0]));
                            GameScreen2.pauseAndSave();
                            GameScreen2.loading = false;
                            GameScreen2.requestState(9);
                        }
                    }
                } else if (next != -2) {
                    // seekFrame also runs while a halted entry is being resumed; its lastPosition
                    // check makes a repeat call for the same frame do nothing.
                    seekFrame(position);
                }

                // The frame advances only when no command is waiting to resume, and not after a
                // chained load, whose script starts at its own frame 0.
                if (subIndex == 0 && next != -2) {
                    ++position;
                }
            }
        }
    }

    public static int getPosition() {
        return position;
    }

    public static void resume() {
        paused = false;
        System.out.println("[DebugContinue]");
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isPaused() {
        return paused;
    }

    private static void stop() {
        active = false;
        scriptData = null;
    }

    private static int allocateSlot(Actor actor) {
        if (actor == null) {
            return -1;
        } else {
            int slot;
            for (slot = 0; slot < 30; ++slot) {
                if (slots[slot] == actor) {
                    return slot;
                }
            }

            for (slot = 0; slot < 30; ++slot) {
                if (slots[slot] == null) {
                    slots[slot] = actor;
                    return slot;
                }
            }

            return -1;
        }
    }

    // 查找指定帧的条目偏移，-2 表示已越过最后一帧，-1 表示未找到
    private static int findEntry(byte[] data, int offset, int length, int target) {
        short frame = 0;

        int index;
        // Each entry is skipped by its 3-byte head plus 6 bytes per op; frames must rise, because
        // only the last frame read decides between -2 and -1. With frames 0, 10 and 20, target 15
        // gives -1 and target 25 gives -2.
        for (index = 0; index < length; index += 3 + TrigResourceUtil.readByte(data, offset + index + 2) * 6) {
            frame = TrigResourceUtil.readShort(data, offset + index);
            if (frame == target) {
                return index;
            }
        }

        // An empty section leaves frame at 0, so any target above 0 returns -2.
        if (target > frame) {
            return -2;
        } else {
            return -1;
        }
    }

    // 从给定条目之后查找下一个含移动指令(1 或 5)的条目
    private static int findTrigger(byte[] data, int offset, int length, int startEntry) {
        int index = startEntry;
        // first makes the scan skip the start entry, so the result is always a later entry; with
        // frames 0 (op 1), 10 (op 2) and 20 (op 5), starting from frame 0 returns the frame-20
        // entry.
        boolean first = true;

        while (index < length) {
            int opCount = TrigResourceUtil.readByte(data, offset + index + 2);
            if (!first) {
                for (int j = 0; j < opCount; ++j) {
                    byte op = TrigResourceUtil.readByte(data, offset + index + 3 + j * 6);
                    if (op == 1 || op == 5) {
                        return index;
                    }
                }
            }

            first = false;
            index += 3 + opCount * 6;
        }

        // -1 means no later entry moves this section.
        return -1;
    }

    // 按当前帧在起止关键帧之间插值，设置相机与角色位置
    private static void seekFrame(int position) {
        // A repeat call for a frame already applied returns at once.
        if (lastPosition != position) {
            lastPosition = position;
            int endY = 0;
            int endX = 0;
            int startY = 0;
            int startX = 0;
            // All 32 sections are walked; unused ones keep rangeStart and rangeEnd at -1 from
            // parseScript and are skipped.
            int arrayLen = rangeStart.length;

            for (int i = 0; i < arrayLen; ++i) {
                short positioned = 0;
                int timeEnd = -1;
                short timeStart = -1;
                int offStart = rangeStart[i];
                int offEnd = rangeEnd[i];
                if (offStart >= 0) {
                    timeStart = TrigResourceUtil.readShort(scriptData, sectionOffsets[i] + offStart);
                }

                if (offEnd >= 0) {
                    timeEnd = TrigResourceUtil.readShort(scriptData, sectionOffsets[i] + offEnd);
                }

                int opOffset;
                int opCount;
                int op;
                byte opcode;
                short centerY;
                // With both keyframes known, any frame between them is interpolated.
                if (timeStart >= 0 && timeEnd >= 0) {
                    if (timeStart <= position && position <= timeEnd) {
                        positioned = 1;
                        opCount = TrigResourceUtil.readByte(scriptData, sectionOffsets[i] + offStart + 2);

                        for (op = 0; op < opCount; ++op) {
                            opOffset = offStart + 3 + op * 6;
                            if ((opcode = scriptData[sectionOffsets[i] + opOffset]) == 1) {
                                startX = TrigResourceUtil.readShort(scriptData, sectionOffsets[i] + opOffset + 1);
                                startY = TrigResourceUtil.readShort(scriptData, sectionOffsets[i] + opOffset + 3);
                            } else if (opcode == 5) {
                                startX = TrigResourceUtil.readShort(scriptData, sectionOffsets[i] + opOffset + 1);
                                centerY = TrigResourceUtil.readShort(scriptData, sectionOffsets[i] + opOffset + 3);
                                // Op 5 gives a centre point; subtracting 160 and 120 (half of the
                                // 320x240 screen) turns it into a top-left corner.
                                startX -= 160;
                                startY = centerY - 120;
                            }
                        }

                        opCount = TrigResourceUtil.readByte(scriptData, sectionOffsets[i] + offEnd + 2);

                        for (op = 0; op < opCount; ++op) {
                            opOffset = offEnd + 3 + op * 6;
                            if ((opcode = scriptData[sectionOffsets[i] + opOffset]) == 1) {
                                endX = TrigResourceUtil.readShort(scriptData, sectionOffsets[i] + opOffset + 1);
                                endY = TrigResourceUtil.readShort(scriptData, sectionOffsets[i] + opOffset + 3);
                            } else if (opcode == 5) {
                                endX = TrigResourceUtil.readShort(scriptData, sectionOffsets[i] + opOffset + 1);
                                centerY = TrigResourceUtil.readShort(scriptData, sectionOffsets[i] + opOffset + 3);
                                endX -= 160;
                                endY = centerY - 120;
                            }
                        }

                        // Progress is in thousandths; for example, keyframes at frames 10 and 30
                        // at position 15 give 250, and an x going from 0 to 400 lands at 100.
                        int progress = (position - timeStart) * 1000 / (timeEnd - timeStart);
                        startX += (endX - startX) * progress / 1000;
                        startY += (endY - startY) * progress / 1000;
                    }
                } else if (timeStart >= 0 && position == timeStart) {
                    opCount = TrigResourceUtil.readByte(scriptData, sectionOffsets[i] + offStart + 2);

                    for (int j = 0; j < opCount; ++j) {
                        opOffset = offStart + 3 + j * 6;
                        if ((opcode = scriptData[sectionOffsets[i] + opOffset]) == 1) {
                            startX = TrigResourceUtil.readShort(scriptData, sectionOffsets[i] + opOffset + 1);
                            startY = TrigResourceUtil.readShort(scriptData, sectionOffsets[i] + opOffset + 3);
                            positioned = 1;
                        } else if (opcode == 5) {
                            startX = TrigResourceUtil.readShort(scriptData, sectionOffsets[i] + opOffset + 1);
                            centerY = TrigResourceUtil.readShort(scriptData, sectionOffsets[i] + opOffset + 3);
                            startX -= 160;
                            startY = centerY - 120;
                            positioned = 1;
                        }
                    }
                }

                if (positioned != 0) {
                    switch (i) {
                        case 0:
                            // The camera case falls through into the empty case for the command
                            // section, which places nothing.
                            GameScreen.setCameraPos(startX, startY);
                        case 1:
                            break;
                        default:
                            int slot;
                            // targetSection counts sections, so actor sections start at 2.
                            if (mode == 1 && i == targetSection) {
                                slot = slotIndex[i - 2];
                                // The camera corner sits so the actor plus offsetPair is centred;
                                // for example, an actor at 500, 300 with zero offsets puts the
                                // corner at 340, 180.
                                GameScreen.setCameraPos(startX + offsetPair[0] - 160, startY + offsetPair[1] - 120);
                                slots[slot].setPos(startX, startY);
                            } else {
                                slot = slotIndex[i - 2];
                                slots[slot].setPos(startX, startY);
                                lastY[i - 2] = startY;
                            }
                    }
                }
            }

        }
    }

    /**
     * Command ops that a script and a dialogue line can both run: 19 gives clothes (0), an
     * accessory (1), money (2) or points (3); 23 grants an element, a companion or a tutorial.
     */
    static void runCommand(int op, short arg1, short arg2) {
        // Ops other than 19 and 23 do nothing.
        switch (op) {
            case 19: {
                if (arg1 == 0) {
                    // The array that addStock returns replaces the inventory, with one more of
                    // item arg2.
                    GameScreen2.clothesInventory = GameScreen2.addStock(GameScreen2.clothesInventory, arg2, 1);
                } else if (arg1 == 1) {
                    GameScreen2.accessoryInventory = GameScreen2.addStock(GameScreen2.accessoryInventory, arg2, 1);
                } else if (arg1 == 2) {
                    // Money and points are raised by arg2; score is the value that MainCanvas
                    // later shows and submits.
                    GameScreen2.silver += arg2;
                } else if (arg1 == 3) {
                    MainCanvas.score += arg2;
                }
                break;
            }
            case 23: {
                System.out.println("SETMAGIC");
                // Values 0 to 4 grant an element, 10 to 19 add companion 0 to 9
                // to the team, and 20 to 29 start tutorial 0 to 9.
                if (arg1 >= 0 && arg1 <= 4) {
                    // Granting only once keeps the message and elementGauge
                    // stamp from repeating; currentElement updates either way.
                    if (GameScreen2.slotUsed[arg1] <= 0) {
                        GameScreen2.slotUsed[arg1] = 1;
                        GameScreen2.elementGauge[arg1] = GameScreen2.elementGaugeMax;
                        GameScreen2.startMessage(0, Renderable.attributeNames[arg1] + "属性已获得。");
                    }

                    GameScreen2.currentElement = arg1;
                } else if (arg1 >= 10 && arg1 < 20) {
                    GameScreen2.inTeam[arg1 - 10] = true;
                } else if (arg1 >= 20 && arg1 < 30) {
                    GameScreen2.startTutorial(arg1 - 20);
                }
                break;
            }
        }
    }
}
