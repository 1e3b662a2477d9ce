/*
 * Runs the in-level screen: it loads a stage in numbered steps, keeps the live actors, tile layers
 * and collision grid in static arrays, and each frame updates and then draws them in a 320x240
 * view. The loadStage steps depend on earlier ones; for example, steps 11 and 14 read the level
 * bytes that step 8 stores. Once loading is done, enterLevel places the player and snaps the
 * camera, and releaseLevel tears the level down again, keeping only the shared bank sprites.
 * updateFrame takes either the cutscene path (screen transitions and EventPlayer) or the normal
 * path (player and object updates, then keys), and always finishes with updateCamera. render draws
 * the parallax background, layer-61 actors, the foreground tiles and the remaining actors sorted
 * by depth and y, then floating messages, the HUD and transition overlays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Renderable {
    /**
     * Index into the per-stage tables of Renderable (files, tilesets, flags, title frames); it
     * must be set before loadStage reads a stage.
     */
    public static int stageIndex;
    /**
     * Id of the tileset now held in tileSprite. It starts at -1 so the first load always reads
     * one, and an unchanged id skips reloading.
     */
    private static int loadedTilesetId;
    private static int loadedBackgroundId;
    static int levelIndex;
    private static boolean stageTitleShown;
    private static int stageTitleTimer;
    private static int stageTitleY;
    /**
     * State of the drawEffects animation; effectTimer -1 switches it off until resetEffects sets
     * it to 0.
     */
    private static Sprite effectSprite;
    private static int effectFrame;
    private static int effectTimer;
    private static int effectCount;
    public static int flashCounter;
    /**
     * Its meaning depends on transitionType: bar height for types 1 and 2, duration for types 4
     * and 6, and fade table index for type 5.
     */
    private static int transitionParam;
    private static int transitionTimer;
    static int transitionType;
    /**
     * Keeps the last type given to startTransition after clearTransition resets transitionType to
     * -1; render uses it to keep drawing the bars of a finished type 1 transition.
     */
    private static int lastTransitionType;
    static int pendingMessageId;
    private static int mapWidthTiles;
    private static int mapHeightTiles;
    public static int worldWidth;
    private static int worldHeight;
    /**
     * One byte per cell, row-major with mapWidthTiles columns, where 255 marks an empty cell; each
     * flip array packs two bits per cell, four cells per byte.
     */
    private static byte[] foregroundTiles;
    private static byte[] foregroundFlips;
    /**
     * Same layout as foregroundTiles. It is read through getCollision and cleared and restored
     * cell by cell through savedCells.
     */
    private static byte[] collisionData;
    private static byte[] backgroundTiles;
    private static byte[] backgroundFlips;
    private static int backgroundWidthTiles;
    private static int backgroundHeightTiles;
    /**
     * 300 triples of (old collision value, cell index, owner), where owner -1 marks a free slot.
     */
    private static short[] savedCells;
    private static int savedCellCount;
    private static Image backgroundImage;
    private static Sprite tileSprite;
    private static Sprite backgroundSprite;
    public static Sprite[] spriteBank;
    public static Actor player;
    /**
     * Up to 450 actors. A removed actor leaves a null hole whose index goes onto the freeSlots
     * stack, so objectCount doesn't shrink until releaseLevel and every loop must skip nulls.
     */
    public static Actor[] objects;
    public static int objectCount;
    /**
     * Scratch list filled by addToDrawList, sorted by depth then y, and reused by both render
     * passes.
     */
    private static Actor[] drawList;
    private static int drawCount;
    private static int[] freeSlots;
    private static int freeSlotCount;
    private static int messageCount;
    /**
     * Parallel arrays for up to 20 floating messages; entry i holds type, value, world position,
     * rise offset and text prefix.
     */
    private static int[] messageValues;
    private static int[] messageXs;
    private static int[] messageYs;
    private static int[] messageOffsets;
    private static int[] messageTypes;
    private static String[] messageTexts;
    /**
     * Layer drawn in the first render pass, behind the foreground tiles.
     */
    private static int drawLayer;
    /**
     * Id of an actor that render leaves out of the sorted pass and, during a cutscene, draws alone
     * on black; -1 means none.
     */
    private static int focusObjectId;
    public static Actor targetObject;
    private static byte[] levelBytes;
    /**
     * Rows of shared sprites; only columns 0 (sprite index) and 3 (companion index or -1) are
     * read. Sprites in column 0 survive releaseLevel.
     */
    private static int[][] spriteTable;
    /**
     * One flag per spriteBank entry, set in loadStage step 11 for the sprites the level's objects
     * use.
     */
    private static int[] spriteNeeded;
    private static int[] flagsA;
    private static int[] flagsB;
    /**
     * When spawnLevelId is neither -1 nor -2, enterLevel places the player beside the actor whose
     * id is spawnDoorId, then resets both to -1.
     */
    public static int spawnLevelId;
    public static int spawnDoorId;
    /**
     * Horizontal range between the nearest bound markers around the player, set in enterLevel;
     * only the background parallax reads it.
     */
    private static int minCameraX;
    private static int maxCameraX;
    public static int cameraX;
    public static int cameraY;
    /**
     * Where updateCamera wants the view's top-left corner; cameraX and cameraY move toward it by
     * at most cameraSpeedLimit pixels per frame.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    private static int cameraVelX;
    private static int cameraVelY;
    private static int lastTargetX;
    private static int lastTargetY;
    /**
     * Extra limits on the view in world pixels. A value of 0 or less disables that edge, and snap
     * mode (bit 2) clears all four.
     */
    public static int viewClipLeft;
    public static int viewClipRight;
    public static int viewClipTop;
    public static int viewClipBottom;
    private static int cameraSpeedLimit;
    private static int lastFocusSubX;
    private static boolean cameraLocked;
    /**
     * The view rectangle as {left, top, right, bottom}, rewritten at the end of every
     * updateCamera.
     */
    public static short[] cameraRect;
    private static int stallCounter;
    /**
     * shakeTicks -1 selects a decaying shake whose magnitude drops by one per frame; any other
     * value counts frames down at a fixed magnitude.
     */
    private static int shakeMagnitude;
    private static int shakeTicks;
    private static boolean shakeVertical;
    /**
     * Settle sequence for camera mode 4: 0 waiting, 1 focus released from its waiting state, 2
     * returning to the player.
     */
    static int cutsceneState;
    private static boolean reservedFlag;
    public static Actor focusObject;
    public static Actor secondaryFocus;
    /**
     * Offset the decaying shake added this frame; render subtracts it from the background's
     * vertical scroll.
     */
    private static int shakeOffset;
    /**
     * Bit field passed to updateCamera every frame: bit 2 snaps to the player, and bit 4 centres
     * on focusObject for a cutscene pan.
     */
    public static int cameraMode;
    static int frameCounter;

    /**
     * Only resets stageIndex; all other state is static and set by loadStage and enterLevel.
     */
    GameScreen(int id) {
        stageIndex = 0;
    }

    static void setStageIndex(int index) {
        stageIndex = index;
    }

    static boolean hasStageFlag() {
        return Renderable.stageFlags[stageIndex];
    }

    /**
     * Restarts the drawEffects animation from frame 0, which also turns it back on after
     * effectTimer was set to -1, as releaseLevel does.
     */
    static void resetEffects() {
        effectTimer = 0;
        effectFrame = 0;
        effectCount = 0;
    }

    /**
     * Plays a screen effect in phases keyed by effectFrame: frames 0 to 29 count without drawing,
     * frames 30 to 34 draw in timed cycles, and from 35 on the frames count again without drawing.
     * render calls it only in the branch that draws the letterbox bars.
     */
    private static void drawEffects(Graphics graphics) {
        if(effectTimer == -1) {
            return;
        }
        // The sprite is loaded on first use and bound to its overlay images, because releaseLevel
        // drops it.
        if(effectSprite == null) {
            effectSprite = TrigResourceUtil.loadData("/so");
            Sprite overlay = TrigResourceUtil.loadData("/so2");
            effectSprite.bindImages(0, 0, -1, overlay);
        }

        // Frames 0-29 only count up. The first three advance on every other GameScreen2.tick, then
        // one per call.
        if(effectFrame < 30) {
            if(effectFrame >= 3 || GameScreen2.tick % 2 == 0) {
                ++effectFrame;
            }
        } else if(effectFrame >= 35) {
            if(50 - effectFrame < 0 || 50 - effectFrame >= 3) {
                ++effectFrame;
                return;
            }

            if(GameScreen2.tick % 2 == 0) {
                ++effectFrame;
                return;
            }
        } else {
            // effectTimer rises twice per call, here and in the phase branch below, so each
            // 12-step phase lasts 6 calls and a full cycle lasts 25 calls before effectFrame moves
            // on.
            ++effectTimer;
            if(effectCount > 0) {
                // effectFrame 30 to 34 selects base frames 0 to 4, and the overlay frame five
                // further on is drawn once for each unit of effectCount.
                effectSprite.drawFrame(graphics, effectFrame - 30, 160, 160, 0, 0, 0);

                for(int i = 0; i < effectCount; ++i) {
                    effectSprite.drawFrame(graphics, 5 + effectFrame - 30, 160, 160, 0, 0, 0);
                }
            }

            // effectCount grows by one on every third GameScreen2.tick up to 6, holds at 6, shrinks
            // back to 0, then holds at 0 until the cycle ends.
            if(effectTimer < 12) {
                ++effectTimer;
                if(GameScreen2.tick % 3 == 0 && effectCount < 6) {
                    ++effectCount;
                }
            } else if(effectTimer < 24) {
                ++effectTimer;
                effectCount = 6;
            } else if(effectTimer < 36) {
                ++effectTimer;
                if(GameScreen2.tick % 3 == 0 && effectCount > 0) {
                    --effectCount;
                }
            } else if(effectTimer < 48) {
                ++effectTimer;
                effectCount = 0;
            } else {
                effectTimer = 0;
                ++effectFrame;
                effectCount = 0;
                if(effectFrame > 50) {
                    effectFrame = 0;
                    effectSprite = null;
                    effectTimer = -1;
                }
            }
        }
    }

    /**
     * Ends any screen transition: no type, no focus actor, and the screen marked ready.
     * lastTransitionType keeps its value.
     */
    static void clearTransition() {
        transitionTimer = 0;
        transitionType = -1;
        focusObjectId = -1;
        GameScreen2.screenReady = true;
    }

    /**
     * True when the story-flow row for levelIndex resolves, through findIndex of its column 0, to
     * the current stage and its column 3 is not -1.
     */
    static boolean isLevelEntryReady() {
        if(GameScreen2.findIndex(ItemData.storyFlow[levelIndex][0]) == stageIndex && ItemData.storyFlow[levelIndex][3] != -1) {
            return true;
        }

        return false;
    }

    /**
     * Starts a transition with its timer at 0. For types 1 and 2, param is the starting bar
     * height, which updateFrame then grows or shrinks by 2 per frame.
     */
    static void startTransition(int type, int param) {
        transitionTimer = 0;
        transitionParam = param;
        transitionType = type;
        lastTransitionType = type;
    }

    /**
     * Draws one frame in a fixed order. While a cutscene runs transition 6 or GameScreen2.busy is
     * set, the world (background, layer-61 actors, foreground) is replaced by a black fill, but
     * the actors and overlays are still drawn over it.
     */
    static void render(Graphics graphics) {
        if(EventPlayer.isActive() && transitionType == 6) {
            TrigResourceUtil.fillRectColor(graphics, 0, 0, 0, 320, 240);
        } else if(GameScreen2.busy) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
        } else {
            // A stage whose background tileset id is -1 has no parallax layer.
            if(Renderable.stageTilesets[(stageIndex << 1) + 1] != -1) {
                // the background layer scrolls proportionally to the camera
                int scrollX = (cameraX - minCameraX) * (backgroundWidthTiles - 16) / ((maxCameraX - minCameraX) / 16 - 16);
                // Example for scrollX: with minCameraX 0, maxCameraX 1280 (80 tiles) and a
                // 36-tile-wide background, cameraX 640 gives 640 * 20 / 64 = 200. Vertically, a
                // 30-row map and a 24-row background turn cameraY 144 into 144 * 3 / 9 = 48.
                int scrollY = cameraY * (backgroundHeightTiles - 21) / (mapHeightTiles - 21);
                if(shakeOffset != 0) {
                    scrollY -= shakeOffset;
                }

                // A negative scroll is moved down by 16 before the divisions so that firstRow
                // becomes the row above the view, since Java division truncates toward zero; the
                // 16 is added back before drawY is computed. Example: scrollY -5 becomes -21,
                // firstRow is -1, scrollY returns to -5, and that row is drawn at y -11.
                if(scrollY < 0) {
                    scrollY -= 16;
                }

                // A negative horizontal scroll is clamped to 0 instead.
                int firstCol = scrollX / 16;
                if(scrollX < 0) {
                    scrollX = 0;
                    firstCol = 0;
                }

                int firstRow = scrollY / 16;
                int lastCol = (scrollX + 320 - 1) / 16;
                int lastRow = (scrollY + 240 - 1) / 16;
                graphics.setClip(0, 0, 320, 240);
                if(scrollY < 0) {
                    scrollY += 16;
                }

                int drawX = (firstCol << 4) - scrollX;

                for(int col = firstCol; col <= lastCol; ++col) {
                    int drawY = (firstRow << 4) - scrollY;

                    for(int row = firstRow; row <= lastRow; ++row) {
                        int cell = col + row * backgroundWidthTiles;
                        // Cells outside the array, such as rows above the background, and the
                        // empty tile 255 are skipped.
                        if(backgroundTiles != null && cell >= 0 && cell < backgroundTiles.length && (backgroundTiles[cell] & 255) != 255) {
                            int transform = 0;
                            int tile = backgroundTiles[cell] & 255;
                            int flip;
                            // two flip bits per cell, four cells per byte
                            if((flip = (backgroundFlips[cell >> 2] & 255) >> (3 - (cell & 3) << 1) & 3) != 0) {
                                // The first cell of each byte takes the top two bits: cell 5 uses
                                // byte 1 shifted by (3 - 1) * 2 = 4. Flip bit 1 maps to the lcdui
                                // mirror transform 2 and bit 2 to transform 1, a vertical flip;
                                // both together give 3, a half turn.
                                if((flip & 1) != 0) {
                                    transform = 2;
                                }

                                if((flip & 2) != 0) {
                                    transform |= 1;
                                }
                            }

                            // The tileset image holds 16-pixel tiles row by row. In a
                            // 128-pixel-wide image, tile 10 starts at x 160 % 128 = 32 and y (160
                            // / 128) * 16 = 16.
                            int srcX = (tile << 4) % backgroundImage.getWidth();
                            int srcY = (tile << 4) / backgroundImage.getWidth() << 4;
                            // drawX and drawY are the tile's top-left corner.
                            graphics.drawRegion(backgroundImage, srcX, srcY, 16, 16, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }

                        drawY += 16;
                    }

                    drawX += 16;
                }
            }

            // First pass: only actors on layer 61 are collected and drawn, before the foreground
            // tiles, so the tiles cover them.
            drawLayer = 61;
            graphics.setClip(0, 0, 320, 240);
            drawCount = 0;

            for(int i = 0; i < objectCount; ++i) {
                Actor actor;
                // An actor is drawn when it is near the camera or has flag 16 or 256, unless it
                // has flag 128 or sits on layer 2, the layer of the bound markers. Its attachment
                // is drawn only together with it, and only when the attachment is near the camera
                // and lacks flag 128.
                if(objects[i] != null && (actor = objects[i]).layer == drawLayer && (actor.isNearCamera() || (actor.flags & 16) != 0 || (actor.flags & 256) != 0) && actor.layer != 2 && (actor.flags & 128) == 0) {
                    addToDrawList(actor);
                    if(actor.attachment != null && actor.attachment.isNearCamera() && (actor.attachment.flags & 128) == 0) {
                        addToDrawList(actor.attachment);
                    }
                }
            }

            for(int i = 0; i < drawCount; ++i) {
                drawList[i].draw(graphics);
            }

            // Foreground tiles are drawn for the view, with the top clamped to 0 and rows outside
            // the map skipped.
            int left = cameraX;
            int top = cameraY;
            if(top < 0) {
                top = 0;
            }

            int firstCol = left / 16;
            int firstRow = top / 16;
            int lastCol = (left + 320 - 1) / 16;
            int lastRow = (top + 240 - 1) / 16;
            graphics.setClip(0, 0, 320, 240);
            int drawX = (firstCol << 4) - left;

            for(int col = firstCol; col <= lastCol; ++col) {
                int drawY = (firstRow << 4) - top;

                for(int row = firstRow; row <= lastRow; ++row) {
                    if(row < mapHeightTiles && row >= 0) {
                        int cell = col + row * mapWidthTiles;
                        if(cell >= 0 && cell < foregroundTiles.length && (foregroundTiles[cell] & 255) != 255) {
                            int transform = 0;
                            int tile = foregroundTiles[cell] & 255;
                            int flip;
                            if((flip = (foregroundFlips[cell >> 2] & 255) >> (3 - (cell & 3) << 1) & 3) != 0) {
                                if((flip & 1) != 0) {
                                    transform = 2;
                                }

                                if((flip & 2) != 0) {
                                    transform |= 1;
                                }
                            }

                            // Tiles come from the first image of the tileset's current set.
                            Image image = tileSprite.images[tileSprite.currentSet][0];
                            graphics.drawRegion(image, (tile << 4) % image.getWidth(), (tile << 4) / image.getWidth() << 4, 16, 16, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }

                        drawY += 16;
                    }
                }

                drawX += 16;
            }
        }

        // From here on, drawing happens whichever branch ran above.
        GameScreen2.paintOverlay(graphics, true);
        graphics.setClip(0, 0, 320, 240);
        // Second pass: actors on every other layer go into one list sorted by addToDrawList,
        // leaving out the actor whose id is focusObjectId.
        drawCount = 0;

        for(int i = 0; i < objectCount; ++i) {
            if(objects[i] != null) {
                Actor actor = objects[i];
                if(drawLayer != actor.layer && (focusObjectId < 0 || focusObjectId != actor.id) && (actor.isNearCamera() || (actor.flags & 16) != 0 || (actor.flags & 256) != 0) && actor.layer != 2 && (actor.flags & 128) == 0) {
                    addToDrawList(actor);
                    if(actor.attachment != null && actor.attachment.isNearCamera() && (actor.attachment.flags & 128) == 0) {
                        addToDrawList(actor.attachment);
                    }
                }
            }
        }

        // During a cutscene the player is added only if no actor with its id is already in the
        // list, so it isn't added twice; outside a cutscene it is always added. Flag 128 hides it
        // in both cases.
        if((player.flags & 128) == 0) {
            if(EventPlayer.isActive()) {
                int index;
                search:
                {
                    int playerId;
                    if((playerId = player.id) != -1) {
                        for(int i = 0; i < drawCount; ++i) {
                            if(drawList[i] != null && drawList[i].id == playerId) {
                                index = i;
                                break search;
                            }
                        }
                    }

                    index = -1;
                }

                if(index == -1) {
                    addToDrawList(player);
                }
            } else {
                addToDrawList(player);
            }
        }

        if(player.attachment != null && player.attachment.isNearCamera() && (player.attachment.flags & 128) == 0) {
            addToDrawList(player.attachment);
        }

        for(int i = 0; i < drawCount; ++i) {
            drawList[i].draw(graphics);
        }

        // Stage 0 draws two animations of sprite 16 when that sprite is loaded.
        if(stageIndex == 0 && spriteBank[16] != null) {
            spriteBank[16].drawAnim(graphics, 22, 0, 0, 0, 0, 0, true);
            spriteBank[16].drawAnim(graphics, 38, 120, 0, 0, 0, 0, true);
        }

        // While the level-up effect plays, its two animations are drawn at the player. Once the
        // second drawAnim call returns true, the effect stops and state 37 is requested.
        if(GameScreen2.levelUpPlaying) {
            GameScreen2.heroEffectSprite.drawAnim(graphics, 0, player.x, player.y, 0, cameraX, cameraY, true);
            if(GameScreen2.heroEffectSprite.drawAnim(graphics, 1, player.x, player.y, 0, cameraX, cameraY, true)) {
                GameScreen2.levelUpPlaying = false;
                GameScreen2.requestState(37);
            }

            if(3 == stageIndex || 4 == stageIndex) {
                TrigResourceUtil.fillRectRows(graphics, 2130706432, 0, 0, 320, 240);
            }
        } else {
            // A cutscene focus actor is drawn alone over a black fill at the view's centre, camera
            // plus (160, 120). setPos moves its world position, not just where it is drawn.
            if(EventPlayer.isActive() && focusObjectId >= 0) {
                TrigResourceUtil.fillRectColor(graphics, 0, 0, 0, 320, 240);
                graphics.setClip(0, 0, 320, 240);
                Actor focus;
                if((focus = findObjectById(focusObjectId)) != null) {
                    focus.setPos(cameraX + 160, cameraY + 120);
                    focus.draw(graphics);
                }
            }

            // Each message rises 6 pixels per frame from its starting offset. Only the oldest is
            // checked: when its offset reaches 120 (20 frames from offset 0), the rest shift down
            // one place, so at most one message leaves per frame.
            if(messageCount > 0) {
                for(int i = 0; i < messageCount; ++i) {
                    // Type 8 is right-aligned at x 230 and rises from the bottom edge. Types 1 to
                    // 3 rise from their world position with a '-' or '+' sign, and type 2 adds a
                    // badge frame. Any other type rises above the player.
                    if(messageTypes[i] == 8) {
                        TextRenderer.drawOutlinedText(graphics, messageTexts[i] + messageValues[i], 230, 240 - messageOffsets[i], 16777215, 9515533, Graphics.TOP | Graphics.RIGHT);
                    } else if(messageTypes[i] == 1) {
                        TextRenderer.drawGlyphString(graphics, "-" + messageValues[i], messageXs[i] - cameraX, messageYs[i] - messageOffsets[i] - cameraY, Graphics.TOP | Graphics.HCENTER, 0, 0);
                    } else if(messageTypes[i] == 2) {
                        GameScreen2.critBadgeSprite.drawFrame(graphics, 111, messageXs[i] - cameraX, messageYs[i] - messageOffsets[i] - cameraY, 0, 0, 0);
                        TextRenderer.drawGlyphString(graphics, "-" + messageValues[i], messageXs[i] - cameraX, messageYs[i] - messageOffsets[i] - cameraY, Graphics.TOP | Graphics.HCENTER, 0, 0);
                    } else if(messageTypes[i] == 3) {
                        TextRenderer.drawGlyphString(graphics, "+" + messageValues[i], messageXs[i] - cameraX, messageYs[i] - messageOffsets[i] - cameraY, Graphics.TOP | Graphics.HCENTER, 2, 0);
                    } else {
                        TextRenderer.drawOutlinedText(graphics, messageTexts[i] + messageValues[i], player.x - cameraX, player.y - cameraY - messageOffsets[i], 16777215, 9515533, Graphics.TOP | Graphics.HCENTER);
                    }

                    messageOffsets[i] += 6;
                }

                if(messageOffsets[0] >= 120) {
                    messageOffsets[0] = 0;
                    messageValues[0] = 0;

                    for(int i = 0; i < messageCount - 1; ++i) {
                        messageValues[i] = messageValues[i + 1];
                        messageXs[i] = messageXs[i + 1];
                        messageYs[i] = messageYs[i + 1];
                        messageOffsets[i] = messageOffsets[i + 1];
                        messageTypes[i] = messageTypes[i + 1];
                        messageTexts[i] = messageTexts[i + 1];
                    }

                    --messageCount;
                }
            }

            GameScreen2.drawEffect(graphics);
            GameScreen2.drawCombo(graphics);
            // flashCounter counts down the frames for which frame 0 of sprite 26 is drawn over the
            // view.
            if(flashCounter > 0) {
                --flashCounter;
                spriteBank[26].drawFrameOffset(graphics, 0, 0, 160, 120, 0, 0, 0);
            }

            GameScreen2.drawMessage(graphics);
            GameScreen2.paintOverlay(graphics, false);
            // Actor.stunTimer counts down once per rendered frame, but only in frames where no
            // level-up effect is playing.
            --Actor.stunTimer;
            if(EventPlayer.isActive()) {
                // Overlays by transition: types 1 and 2, and a finished type 1, draw the letterbox
                // bars and the drawEffects animation, while types 3 to 5 cover the whole view.
                if(transitionType != 1 && transitionType != 2 && lastTransitionType != 1) {
                    if(transitionType == 5) {
                        TrigResourceUtil.fillRectRows(graphics, TrigResourceUtil.ALPHA_FADE_OUT[transitionParam], 0, 0, 320, 240);
                    } else if(transitionType == 4) {
                        if(transitionTimer % 2 == 0) {
                            TrigResourceUtil.fillRectColor(graphics, 0, 0, 0, 320, 240);
                        } else {
                            TrigResourceUtil.fillRectColor(graphics, 16711680, 0, 0, 320, 240);
                        }
                    } else if(transitionType == 3) {
                        // Type 3 lasts 41 frames: black for timer 0 to 10, black with the pending
                        // message for 11 to 25, then a fade whose table index (40 - timer) / 3
                        // runs from 4 at timer 26 down to 0 at timer 40.
                        if(transitionTimer <= 10) {
                            TrigResourceUtil.fillRectColor(graphics, 0, 0, 0, 320, 240);
                        } else if(transitionTimer <= 25) {
                            TrigResourceUtil.fillRectColor(graphics, 0, 0, 0, 320, 240);
                            if(pendingMessageId != -1) {
                                graphics.setColor(16777215);
                                TextRenderer.drawMarkupText(graphics, TextRenderer.getString(pendingMessageId), 30, 120, Graphics.VCENTER | Graphics.LEFT, 180, 100, 0);
                            }
                        } else {
                            TrigResourceUtil.fillRectRows(graphics, TrigResourceUtil.ALPHA_FADE_OUT[(40 - transitionTimer) / 3], 0, 0, 320, 240);
                        }
                    }
                } else {
                    // Bars of transitionParam pixels are drawn at the top and bottom, and a value
                    // of 0 or less draws none. A type 1 run from 0 ends with 36-pixel bars, which
                    // stay while lastTransitionType is 1.
                    if(transitionParam > 0) {
                        TrigResourceUtil.fillRectColor(graphics, 0, 0, 0, 320, transitionParam);
                        TrigResourceUtil.fillRectColor(graphics, 0, 0, 240 - transitionParam, 320, transitionParam);
                    }

                    drawEffects(graphics);
                }

                if(EventPlayer.isPaused()) {
                    TrigResourceUtil.fillRectColor(graphics, 0, 0, 53, 320, 50);
                    // The pause text blinks: it shows on 6 of every 7 ticks.
                    if(GameScreen2.tick % 7 < 6) {
                        graphics.setColor(16777215);
                        TextRenderer.drawOutlinedText(graphics, TextRenderer.getString(698 + EventPlayer.pauseKeyIndex), 160, 78, 16777215, 0, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            } else {
                // Outside cutscenes the HUD is drawn unless the mode is 10 or 21 or a screen
                // effect phase is running.
                if(GameScreen2.mode != 10 && ScreenEffects.phase == 0) {
                    if(GameScreen2.mode != 21) {
                        GameScreen2.drawHud(graphics);
                    }

                    // The warning shows in state 8 when health falls below 30 percent of
                    // heroMaxHp, for example below 60 out of 200, or when forceWarning is set.
                    if(GameScreen2.mode == 8 && (GameScreen2.heroHp < GameScreen2.heroMaxHp * 30 / 100 || GameScreen2.forceWarning)) {
                        spriteBank[26].drawAnim(graphics, 1, 160, 120, 0, 0, 0, true);
                    }
                }

                // The stage title shows during the 72-frame slide that updateFrame drives, for
                // stages whose title frame is not -1.
                if(stageTitleShown && ScreenEffects.phase == 0 && stageTitleTimer < 72 && Renderable.stageTitleFrames[stageIndex] != -1) {
                    GameScreen2.mapPlayerSprite.drawFrame(graphics, Renderable.stageTitleFrames[stageIndex], 160, stageTitleY, 0, 0, 0);
                }
            }

            if(ScreenEffects.phase != 0) {
                ScreenEffects.drawTransition(graphics);
            }
        }
    }

    /**
     * Runs one logic tick. In a cutscene only pre-updates and the transition timer advance.
     * Otherwise the player and objects update. The camera is always updated last, using
     * cameraMode as its mode bits.
     */
    static void updateFrame() {
        if(EventPlayer.isActive()) {
            // Cutscene path: pre-updates run first, then the transition timers, then the event
            // script.
            prepareObjects();
            if(transitionType != -1 && transitionType != 6) {
                // Type 3 clears after 41 frames and type 4 after transitionParam + 1 frames. Type
                // 1 clears once the bars pass 35 and type 2 once they drop below 0. Type 5 has no
                // timer here and stays until it is replaced or cleared.
                if(transitionType == 3) {
                    ++transitionTimer;
                    if(transitionTimer > 40) {
                        clearTransition();
                    }
                } else if(transitionType == 4) {
                    ++transitionTimer;
                    if(transitionTimer > transitionParam) {
                        clearTransition();
                    }
                } else if(transitionType == 1) {
                    if(transitionParam <= 35) {
                        transitionParam += 2;
                    } else {
                        clearTransition();
                    }
                } else if(transitionType == 2) {
                    if(transitionParam >= 0) {
                        transitionParam -= 2;
                    } else {
                        clearTransition();
                    }
                }
            } else if(transitionType == 6) {
                // Type 6 sets screenReady to false every frame until clearTransition sets it back,
                // after transitionParam + 1 frames.
                GameScreen2.screenReady = false;
                ++transitionTimer;
                if(transitionTimer > transitionParam) {
                    clearTransition();
                }
            }

            EventPlayer.update();
        } else {
            // Normal path: the player and its attachment update first, then each object.
            player.update();
            if(player.attachment != null) {
                player.attachment.update();
            }

            for(int i = 0; i < objectCount; ++i) {
                if(objects[i] != null) {
                    if(objects[i].id == 34) {
                        objects[i].id = 34;
                    }

                    // Objects with flag 256 never update here. Others update when their
                    // updateLevel is below 2 and flag 32 is clear, or whenever flag 16 is set.
                    if((objects[i].flags & 256) == 0 && (objects[i].updateLevel < 2 && (objects[i].flags & 32) == 0 || (objects[i].flags & 16) != 0)) {
                        objects[i].update();
                        // An update can remove the object and leave its slot null, so the slot is
                        // checked again before the attachment updates.
                        if(objects[i] != null && objects[i].attachment != null) {
                            objects[i].attachment.update();
                        }
                    }
                }
            }

            // In normal play the pre-updates run after this frame's updates, the reverse of the
            // cutscene path's order.
            prepareObjects();
            // Title slide: y moves down 3 pixels per frame until it is at least 53 (from 0 it
            // stops at 54), holds from frame 24 to 47, moves up 9 pixels per frame for 24 frames,
            // and hides at frame 72.
            if(stageTitleShown && ScreenEffects.phase == 0) {
                ++stageTitleTimer;
                if(stageTitleTimer < 72) {
                    if(stageTitleTimer < 24) {
                        if(stageTitleY < 53) {
                            stageTitleY += 3;
                        }
                    } else if(stageTitleTimer >= 48 && stageTitleTimer < 72) {
                        stageTitleY -= 9;
                    }
                } else {
                    stageTitleShown = false;
                }
            }
        }

        if(EventPlayer.isActive()) {
            // A paused event script resumes only on the key that pauseKeyIndex selects.
            if(EventPlayer.isPaused() && KeyState.wasPressed(Renderable.pauseKeys[EventPlayer.pauseKeyIndex])) {
                EventPlayer.resume();
            }
        } else {
            GameScreen2.refreshSoftKeys();
            // In one frame, only the first of these three keys found pressed requests its state.
            if(KeyState.wasPressed(65536)) {
                GameScreen2.requestState(99);
            } else if(KeyState.wasPressed(131072)) {
                GameScreen2.requestState(102);
            } else if(KeyState.wasPressed(2048)) {
                GameScreen2.requestState(128);
            }
        }

        // The camera runs last so it follows the positions from this frame's updates.
        updateCamera(cameraMode);
    }

    /**
     * Returns the layer bytes of entry and also sets mapWidthTiles and mapHeightTiles from the two
     * unsigned shorts at the start of entry + 1, so the layer loaded last decides the map size.
     */
    private static byte[] loadTileLayer(int entry) {
        byte[] data = TrigResourceUtil.readEntry(entry);
        TrigResourceUtil.openEntry(entry + 1);
        mapWidthTiles = TrigResourceUtil.readUnsignedShort();
        mapHeightTiles = TrigResourceUtil.readUnsignedShort();
        return data;
    }

    /**
     * Returns the raw collision byte at a tile. Columns outside the map, rows at or past its
     * height and rows above it all give 0, and bytes above 127 come back negative.
     */
    public static int getCollision(int col, int row) {
        if(col >= 0 && col < mapWidthTiles && row < mapHeightTiles) {
            return row < 0 ? 0 : collisionData[col + row * mapWidthTiles];
        } else {
            return 0;
        }
    }

    // clears the collision cells under the region and remembers their old values for the owner
    public static void clearCollisionRegion(short[] region, int owner) {
        // region is {left, top, right, bottom} in pixels; a zero width or height clears nothing.
        if(region[0] == region[2]) {
            return;
        }
        if(region[1] == region[3]) {
            return;
        }
        // Columns run from startCol to endCol inclusive, but rows stop before endRow, and each
        // range covers at least one tile. Example: {40, 32, 72, 64} clears columns 2 to 4 in rows
        // 2 and 3.
        int startCol = region[0] / 16;
        int startRow = region[1] / 16;
        int endCol = region[2] / 16;
        int endRow;
        if((endRow = region[3] / 16) <= startRow) {
            endRow = startRow + 1;
        }

        if(endCol <= startCol) {
            endCol = startCol + 1;
        }

        for(int col = startCol; col <= endCol; ++col) {
            for(int row = startRow; row < endRow; ++row) {
                int cell;
                if((cell = col + row * mapWidthTiles) < collisionData.length) {
                    // Each saved cell uses a triple in savedCells: old value, cell index and owner,
                    // with owner -1 meaning the slot is free. If all 300 slots are in use, the
                    // cell is still cleared but its old value is not recorded.
                    for(int slot = 0; slot < 300; ++slot) {
                        if(savedCells[slot * 3 + 2] == -1) {
                            savedCells[slot * 3] = collisionData[cell];
                            savedCells[slot * 3 + 1] = (short)cell;
                            savedCells[slot * 3 + 2] = (short)owner;
                            ++savedCellCount;
                            break;
                        }
                    }

                    collisionData[cell] = 0;
                }
            }
        }
    }

    /**
     * Marks all 300 slots free without touching collisionData, so any cells cleared earlier stay
     * cleared.
     */
    static void clearSavedCells() {
        for(int i = 0; i < 300; ++i) {
            savedCells[i * 3] = -1;
            savedCells[i * 3 + 1] = -1;
            savedCells[i * 3 + 2] = -1;
        }

        savedCellCount = 0;
    }

    // restores the saved collision cells of one owner, or of all owners for -1
    static void restoreSavedCells(int owner) {
        // Slots are freed as they are restored, and the scan stops once savedCellCount reaches 0.
        if(savedCellCount <= 0) {
            return;
        }
        // With owner -1 every used slot is restored; otherwise only the slots with that owner are.
        // A restore writes the saved byte back to its cell and frees the slot.
        if(owner == -1) {
            for(int i = 0; i < 300; ++i) {
                if(savedCells[i * 3 + 2] != -1) {
                    short cell = savedCells[i * 3 + 1];
                    collisionData[cell] = (byte)savedCells[i * 3];
                    savedCells[i * 3] = -1;
                    savedCells[i * 3 + 1] = -1;
                    savedCells[i * 3 + 2] = -1;
                    --savedCellCount;
                    if(savedCellCount == 0) {
                        return;
                    }
                }
            }
        } else {
            for(int i = 0; i < 300; ++i) {
                if(savedCells[i * 3 + 2] == owner) {
                    short cell = savedCells[i * 3 + 1];
                    collisionData[cell] = (byte)savedCells[i * 3];
                    savedCells[i * 3] = -1;
                    savedCells[i * 3 + 1] = -1;
                    savedCells[i * 3 + 2] = -1;
                    --savedCellCount;
                    if(savedCellCount == 0) {
                        return;
                    }
                }
            }
        }
    }

    public static Sprite getSprite(int index) {
        return spriteBank[index];
    }

    /**
     * Drops every message by allocating fresh arrays of 20.
     */
    private static void clearMessages() {
        messageCount = 0;
        messageValues = new int[20];
        messageXs = new int[20];
        messageYs = new int[20];
        messageOffsets = new int[20];
        messageTypes = new int[20];
        messageTexts = new String[20];
    }

    /**
     * Adds a message with no world position, for the types drawn at a fixed place or above the
     * player.
     */
    static void addMessage(int type, int value, int offset, String text) {
        addMessageAt(type, value, 0, 0, offset, text);
    }

    /**
     * Appends a message, or ignores it when 20 are queued. If it has the same type as the last one
     * and their heights y - offset are within 25 pixels, it is pushed 25 further: up when it is at
     * or above the other, down otherwise. Example: last at y 100, new at y 110, both offset 0; 10
     * < 25, so the offset becomes -25 and the new one sits at 135.
     */
    static void addMessageAt(int type, int value, int x, int y, int offset, String text) {
        if(messageCount < 20) {
            messageTypes[messageCount] = type;
            messageValues[messageCount] = value;
            messageXs[messageCount] = x;
            messageYs[messageCount] = y;
            messageOffsets[messageCount] = offset;
            messageTexts[messageCount] = text;
            if(messageCount > 0 && messageTypes[messageCount - 1] == messageTypes[messageCount]) {
                int currentY = messageYs[messageCount] - messageOffsets[messageCount];
                int previousY = messageYs[messageCount - 1] - messageOffsets[messageCount - 1];
                if(Math.abs(currentY - previousY) < 25) {
                    if(currentY <= previousY) {
                        messageOffsets[messageCount] += 25;
                    } else {
                        messageOffsets[messageCount] -= 25;
                    }
                }
            }

            ++messageCount;
        }
    }

    /**
     * Insertion sort into drawList: the actor goes before the first entry with a greater depth, or
     * with equal depth and a y at least its own. Entries are drawn in order, so higher depth, then
     * larger y, ends up on top. Example: depths [1, 3] plus an actor of depth 2 gives [1, 2, 3].
     */
    private static void addToDrawList(Actor actor) {
        int index;
        for(index = 0; index < drawCount; ++index) {
            if(drawList[index].depth < actor.depth || drawList[index].depth == actor.depth && drawList[index].y < actor.y) {
                continue;
            }
            break;
        }

        for(int i = drawCount; i > index; --i) {
            drawList[i] = drawList[i - 1];
        }

        drawList[index] = actor;
        ++drawCount;
    }

    /**
     * Calls preUpdate on the player, its attachment, and each non-null object and its attachment.
     * A preUpdate can null the object's slot, so the slot is checked again before the attachment
     * runs.
     */
    static void prepareObjects() {
        player.preUpdate();
        if(player.attachment != null) {
            player.attachment.preUpdate();
        }

        for(int i = 0; i < objectCount; ++i) {
            if(objects[i] != null) {
                if(objects[i].id == 34) {
                    objects[i].id = 34;
                }

                objects[i].preUpdate();
                if(objects[i] != null && objects[i].attachment != null) {
                    objects[i].attachment.preUpdate();
                }
            }
        }
    }

    /**
     * Reuses the most recently freed slot first and otherwise appends. When 450 objects are stored
     * and no slot is free, the actor is dropped. slot is set to -98 in every case.
     */
    public static void addObject(Actor actor) {
        actor.slot = -98;
        if(freeSlotCount > 0) {
            objects[freeSlots[--freeSlotCount]] = actor;
        } else {
            if(objectCount >= 450) {
                return;
            }

            objects[objectCount++] = actor;
        }
    }

    /**
     * Clears the actor's references, nulls its slot and pushes the index onto freeSlots;
     * objectCount doesn't shrink. A null actor, or one not found, is ignored.
     */
    public static void removeObject(Actor actor) {
        if(actor == null) {
            return;
        }
        for(int i = 0; i < objectCount; ++i) {
            if(objects[i] == actor) {
                objects[i].clearRefs();
                objects[i] = null;
                freeSlots[freeSlotCount++] = i;
                return;
            }
        }
    }

    /**
     * Checks the player first, then returns the first object with that id; -1 never matches.
     */
    public static Actor findObjectById(int id) {
        if(id == -1) {
            return null;
        } else if(player != null && player.id == id) {
            return player;
        } else {
            for(int i = 0; i < objectCount; ++i) {
                if(objects[i] != null && objects[i].id == id) {
                    return objects[i];
                }
            }

            return null;
        }
    }

    // runs one loading step; returns true once every step is done
    static boolean loadStage(int step) {
        // Steps: 3 reads the map layers, 4 and 5 the tile and background sprites (5 closes the
        // resource that 4 opens), 8 the object records, 10 the shared sprites, 11 and 12 the
        // sprites those records need, and 14 the actors. Steps 2, 6, 7 and 9 do nothing. Any step
        // above 14 returns true, and an exception makes a step return false.
        try {
            if(step == 1) {
                GameScreen2.loadSprites();
                return false;
            } else if(step == 2) {
                return false;
            } else if(step == 3) {
                // The background layer is loaded first and its size copied, because each later
                // loadTileLayer call overwrites mapWidthTiles and mapHeightTiles; the foreground
                // load leaves the main map's size in place.
                TrigResourceUtil.openResource(Renderable.stageFiles[stageIndex]);
                backgroundTiles = loadTileLayer(6);
                backgroundFlips = TrigResourceUtil.readEntry(8);
                backgroundWidthTiles = mapWidthTiles;
                backgroundHeightTiles = mapHeightTiles;
                collisionData = loadTileLayer(1);
                foregroundTiles = loadTileLayer(3);
                foregroundFlips = TrigResourceUtil.readEntry(5);
                TrigResourceUtil.closeResource();
                // Example: a 40 by 15 tile map gives a world of 640 by 240 pixels.
                worldWidth = mapWidthTiles << 4;
                worldHeight = mapHeightTiles << 4;
                return false;
            } else if(step < 8) {
                int part = step - 4;
                if(part == 0) {
                    TrigResourceUtil.openResource("/47");
                    // The tileset is reloaded only when this stage's id differs from the last one
                    // loaded, so consecutive stages can share it.
                    if(loadedTilesetId != Renderable.stageTilesets[stageIndex << 1]) {
                        loadedTilesetId = Renderable.stageTilesets[stageIndex << 1];
                        if((tileSprite = TrigResourceUtil.loadDataById(Renderable.stageTilesets[stageIndex << 1])) != null) {
                            tileSprite.setVariant(0);
                            tileSprite.loadImages(0, 0, -1, -1);
                            tileSprite.prepare();
                        }
                    }
                } else if(part == 1) {
                    // The background sprite follows the same rule, and backgroundImage keeps the
                    // first image of its first set for render.
                    if(Renderable.stageTilesets[(stageIndex << 1) + 1] != -1 && loadedBackgroundId != Renderable.stageTilesets[(stageIndex << 1) + 1]) {
                        loadedBackgroundId = Renderable.stageTilesets[(stageIndex << 1) + 1];
                        if((backgroundSprite = TrigResourceUtil.loadDataById(Renderable.stageTilesets[(stageIndex << 1) + 1])) != null) {
                            backgroundSprite.setVariant(0);
                            backgroundSprite.loadImages(0, 0, -1, -1);
                            backgroundSprite.prepare();
                            backgroundImage = backgroundSprite.images[0][0];
                        }
                    }

                    TrigResourceUtil.closeResource();
                }

                return false;
            } else if(step == 8) {
                TrigResourceUtil.openResource(Renderable.stageFiles[stageIndex]);
                byte[] data = TrigResourceUtil.readEntry(0);
                // Entry 9 is read and its data discarded.
                TrigResourceUtil.readEntry(9);
                TrigResourceUtil.closeResource();
                levelBytes = data;
                return false;
            } else if(step == 10) {
                // Walks the shared sprite table plus five extra steps: at spriteTable.length the
                // base frame data and weapon level go to sprite 0, and at length + 3 the heap is
                // collected. Each step catches and prints its own exception, so one bad sprite
                // doesn't stop the rest.
                for(int i = 0; i < spriteTable.length + 5; ++i) {
                    try {
                        if(i != -1) {
                            if(i >= 0 && i < spriteTable.length) {
                                // A sprite with a companion in column 3 takes the companion's
                                // images through bindImages, and the companion's own bank slot is
                                // then cleared.
                                if(spriteTable[i][0] != -1 && spriteBank[spriteTable[i][0]] == null) {
                                    spriteBank[spriteTable[i][0]] = GameScreen2.loadSprite(1, spriteTable[i][0]);
                                    if(spriteTable[i][3] != -1) {
                                        if(spriteBank[spriteTable[i][3]] == null) {
                                            spriteBank[spriteTable[i][3]] = GameScreen2.loadSprite(1, spriteTable[i][3]);
                                        }

                                        spriteBank[spriteTable[i][0]].bindImages(0, 0, -1, spriteBank[spriteTable[i][3]]);
                                        spriteBank[spriteTable[i][3]] = null;
                                        spriteBank[spriteTable[i][0]].prepare();
                                    } else {
                                        spriteBank[spriteTable[i][0]].loadImages(0, 0, -1, -1);
                                        spriteBank[spriteTable[i][0]].prepare();
                                    }
                                }
                            } else if(i == spriteTable.length) {
                                for(int part = 0; part < Renderable.baseFrameData.length; ++part) {
                                    spriteBank[0].setFrameData(part, Renderable.baseFrameData[part]);
                                }

                                spriteBank[0].setLevel(GameScreen2.weaponLevel);
                            } else if(i != spriteTable.length + 1) {
                                if(i != spriteTable.length + 2) {
                                    if(i == spriteTable.length + 3) {
                                        System.gc();
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                return false;
            } else if(step == 11) {
                // Clears the marks from the last level, then reads each object record to mark the
                // sprites it needs.
                for(int i = 0; i < 48; ++i) {
                    spriteNeeded[i] = 0;
                }

                for(int i = 0; i < flagsA.length; ++i) {
                    flagsA[i] = 0;
                }

                for(int i = 0; i < flagsB.length; ++i) {
                    flagsB[i] = 0;
                }

                short[] values = new short[24];
                int pos = 0;

                // Each record is a count byte followed by that many 16-bit little-endian values.
                // The high byte is signed, so the bytes 0x34 0xFF give 52 - 256 = -204. values[0]
                // picks the entry in objectSpriteIndex.
                while(pos < levelBytes.length) {
                    byte count = levelBytes[pos++];

                    for(int i = 0; i < count; ++i) {
                        values[i] = (short)((levelBytes[pos++] & 255) + (levelBytes[pos++] << 8));
                    }

                    if(values[0] < Renderable.objectSpriteIndex.length && Renderable.objectSpriteIndex[values[0]] != -1) {
                        spriteNeeded[Renderable.objectSpriteIndex[values[0]]] = 1;
                    }
                }

                return false;
            } else if(step == 12) {
                // Loads each marked sprite except sprite 0. Sprites 14, 35 and 44 bind the images
                // of the next index and then clear that slot, and sprite 4 also loads sprite 5
                // with the images of sprite 6.
                for(int i = 0; i < 48; ++i) {
                    if(spriteNeeded[i] == 1 && spriteBank[i] == null && i != 0) {
                        spriteBank[i] = GameScreen2.loadSprite(1, i);
                        if(spriteBank[i] != null) {
                            if(i == 35) {
                                spriteBank[36] = GameScreen2.loadSprite(1, 36);
                                spriteBank[35].bindImages(0, 0, -1, spriteBank[36]);
                                spriteBank[36] = null;
                                spriteBank[35].prepare();
                            } else if(i == 44) {
                                spriteBank[45] = GameScreen2.loadSprite(1, 45);
                                spriteBank[44].bindImages(0, 0, -1, spriteBank[45]);
                                spriteBank[45] = null;
                                spriteBank[44].prepare();
                            } else if(i == 14) {
                                spriteBank[15] = GameScreen2.loadSprite(1, 15);
                                spriteBank[14].bindImages(0, 0, -1, spriteBank[15]);
                                spriteBank[15] = null;
                                spriteBank[14].prepare();
                            } else if(i == 4) {
                                spriteBank[4].loadImages(0, 0, -1, -1);
                                spriteBank[4].prepare();
                                spriteBank[5] = GameScreen2.loadSprite(1, 5);
                                spriteBank[6] = GameScreen2.loadSprite(1, 6);
                                spriteBank[5].bindImages(0, 0, -1, spriteBank[6]);
                                spriteBank[6] = null;
                                spriteBank[5].prepare();
                            } else {
                                spriteBank[i].loadImages(0, 0, -1, -1);
                            }

                            spriteBank[i].prepare();
                        }
                    }
                }

                return false;
            } else if(step == 13) {
                TrigResourceUtil.closeResource();
                System.gc();
                return false;
            } else if(step == 14) {
                // Builds the actors from the same records that step 11 scanned.
                short[] values = new short[24];
                int pos = 0;
                Actor.resetStatics();
                int index = 0;

                while(pos < levelBytes.length) {
                    byte count = levelBytes[pos++];

                    for(int i = 0; i < count; ++i) {
                        values[i] = (short)((levelBytes[pos++] & 255) + (levelBytes[pos++] << 8));
                    }

                    Actor actor;
                    // A slot of -99 after construction means the record made no object. The first
                    // layer-0 actor becomes the player and any later layer-0 actor is dropped. A
                    // loaded game puts the player back at the position its save holds.
                    if((actor = new Actor(values)).slot != -99) {
                        // Each created actor gets the next slot number in record order; a record
                        // that made no object doesn't use one.
                        actor.slot = index++;
                        if(actor.layer == 0) {
                            if(player == null) {
                                player = actor;
                                if(GameScreen2.loading) {
                                    player.x = GameScreen2.savedPlayerX;
                                    player.y = GameScreen2.savedPlayerY;
                                    GameScreen2.loading = false;
                                }
                            }
                            continue;
                        }

                        // addObject resets slot to -98, so it is set again here. While no freed
                        // slots are waiting, addObject appends, which makes objects[objectCount -
                        // 1] the actor just added.
                        addObject(actor);
                        objects[objectCount - 1].slot = index - 1;
                    }
                }

                return false;
            } else {
                return step > 14;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Tears down the current level: objects and their references, saved collision cells, the event
     * script, map layers, bank sprites not in the shared table, the draw list and messages. The
     * Actor statics that point at actors are cleared too.
     */
    public static void releaseLevel() {
        Actor.altar = null;

        for(int i = 0; i < objectCount; ++i) {
            if(objects[i] != null) {
                objects[i].clearRefs();
                objects[i] = null;
            }
        }

        objectCount = 0;
        freeSlotCount = 0;
        player = null;
        targetObject = null;
        // This must run before collisionData is dropped below, because restoring writes into it.
        restoreSavedCells(-1);
        EventPlayer.reset();
        levelBytes = null;
        Actor.resetStatics();
        System.gc();
        foregroundTiles = null;
        foregroundFlips = null;
        collisionData = null;
        backgroundTiles = null;
        backgroundFlips = null;

        for(int i = 0; i < 48; ++i) {
            if(spriteBank[i] != null) {
                boolean shared;
                search:
                {
                    if(i != -1) {
                        for(int j = 0; j < spriteTable.length; ++j) {
                            if(i == spriteTable[j][0]) {
                                shared = true;
                                break search;
                            }
                        }
                    }

                    shared = false;
                }

                // sprites listed in the shared table stay loaded between levels
                if(!shared) {
                    spriteBank[i] = null;
                }
            }
        }

        effectSprite = null;
        // -1 switches drawEffects off until resetEffects is called.
        effectTimer = -1;
        effectCount = 0;

        for(int i = 0; i < 450; ++i) {
            if(drawList[i] != null) {
                drawList[i].link = null;
                drawList[i] = null;
            }
        }

        if(focusObject != null) {
            focusObject.link = null;
        }

        focusObject = null;
        Actor.lastHitEnemy = null;
        Actor.currentBoss = null;
        System.gc();
        Actor.queuedEvent = null;
        Actor.pendingTarget = null;
        Actor.pet = null;
        Actor.pendingSpawn = null;
        Actor.doorTransition = false;
        clearMessages();
    }

    /**
     * Starts play on a loaded level: places the player at the spawn door, snaps the camera onto
     * it, resets session, score and combat state, and starts the stage title.
     */
    public static void enterLevel() {
        ScreenEffects.reset();
        if(spawnLevelId != -1 && spawnLevelId != -2) {
            Actor door;
            if((door = findObjectById(spawnDoorId)) != null) {
                player.x = (door.bounds[0] + door.bounds[2]) / 2;
                player.y = (door.bounds[1] + door.bounds[3]) / 2;
                // The player goes to the door's centre, then 32 pixels out on the side that
                // direction 1 to 4 gives, with facing set to match. Any other direction leaves it
                // at the centre.
                if(door.direction == 1) {
                    player.x -= 32;
                    player.facing = 3;
                } else if(door.direction == 2) {
                    player.x += 32;
                    player.facing = 2;
                } else if(door.direction == 3) {
                    player.y += 32;
                    player.facing = 1;
                } else if(door.direction == 4) {
                    player.y -= 32;
                    player.facing = 0;
                }
            }

            spawnLevelId = -1;
            spawnDoorId = -1;
        }

        cameraY = 0;
        cameraX = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraVelY = 0;
        cameraVelX = 0;
        cameraLocked = false;
        cameraSpeedLimit = 0;
        // Mode 2 puts the camera on the player at once; mode 1 then follows normally from the next
        // frame.
        updateCamera(2);
        setCameraMode(1);
        GameScreen2.resetSession();
        Actor.hitCounter = 0;
        GameScreen2.screenFlag = false;
        GameScreen2.eventFlag = false;
        GameScreen2.levelUpPlaying = false;
        GameScreen2.pendingAction = -1;
        GameScreen2.busy = false;
        GameScreen2.forceWarning = false;
        // minCameraX and maxCameraX are set 16 pixels outside the nearest left and right markers
        // around the player, or to the map's edges when a side has no marker.
        Actor leftBound = findNearestBoundMarker(true);
        Actor rightBound = findNearestBoundMarker(false);
        if(leftBound == null) {
            minCameraX = 0;
        } else {
            minCameraX = leftBound.x - 16;
        }

        if(rightBound == null) {
            maxCameraX = mapWidthTiles << 4;
        } else {
            maxCameraX = rightBound.x + 16;
        }

        messageCount = 0;
        GameScreen2.resetScore();
        GameScreen2.comboActive = false;
        GameScreen2.attackPercent = 100;
        GameScreen2.defensePercent = 100;
        Actor.attackStep = 0;
        Actor.attackTimer = 0;
        // Bit 16 of the stage effect flags loads the flyers.
        if(((GameScreen2.stageEffects = Renderable.stageEffectFlags[stageIndex]) & 16) != 0) {
            GameScreen2.loadFlyers();
        }

        Actor.queuedEvent = null;
        Actor.pendingTarget = null;
        Actor.pet = null;
        Actor.pendingSpawn = null;
        Actor.lastHitEnemy = null;
        Actor.killCount = 0;
        Actor.currentBoss = null;
        Actor.doorTransition = false;
        Actor.pillarIndex = 0;
        GameScreen2.cutsceneActive = false;
        clearMessages();
        stageTitleShown = true;
        stageTitleTimer = 0;
        stageTitleY = 0;
    }

    /**
     * Finds the layer-2 marker nearest the player on one side: kind 10 markers left of it or kind
     * 11 markers right of it, or null if there is none.
     */
    private static Actor findNearestBoundMarker(boolean leftSide) {
        Actor nearest = null;
        // the far side of the map, so any marker on the searched side is nearer
        int nearestX = leftSide ? -(mapWidthTiles << 4) : mapWidthTiles << 4;

        for(int i = 0; i < objectCount; ++i) {
            if(objects[i] != null && objects[i].layer == 2) {
                if(leftSide && objects[i].kind == 10 && objects[i].x < player.x) {
                    if(Math.abs(objects[i].x - player.x) < Math.abs(nearestX - player.x)) {
                        nearestX = objects[i].x;
                        nearest = objects[i];
                    }
                } else if(!leftSide && objects[i].kind == 11 && objects[i].x > player.x) {
                    if(Math.abs(objects[i].x - player.x) < Math.abs(nearestX - player.x)) {
                        nearestX = objects[i].x;
                        nearest = objects[i];
                    }
                }
            }
        }

        return nearest;
    }

    static void setCameraPos(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public static void setFocusObject(Actor actor) {
        focusObject = actor;
    }

    /**
     * Changing the mode restarts the mode 4 settle sequence by zeroing cutsceneState and
     * stallCounter.
     */
    public static void setCameraMode(int mode) {
        cameraMode = mode;
        cutsceneState = 0;
        stallCounter = 0;
    }

    /**
     * Computes a target for the view's top-left corner from focusObject and adjusts it for
     * targetObject. It then moves the camera toward that target, clamps it to the world and the
     * view clips, adds any shake and writes cameraRect. Bit 2 of mode snaps at once; bit 4 centres
     * on the focus and runs the settle sequence.
     */
    private static void updateCamera(int mode) {
        if((mode & 2) != 0) {
            player.resetMotion();
            focusObject = player;
            // Mode 3 snaps but keeps secondaryFocus and targetObject.
            if(mode != 3) {
                secondaryFocus = null;
                targetObject = null;
            }

            lastTargetY = 0;
            lastTargetX = 0;
        }

        boolean lockX = false;
        boolean lockY = false;
        boolean followX = false;
        // A target with a camera anchor offsets the view by the anchor's distance from the
        // target's position. Kind 0 locks both axes and keeps the camera moving horizontally even
        // while the focus stands still. Kind 2 works per axis: an offset of 1 keeps that axis's
        // current target, more than 1 applies the offset, and 0 or less leaves normal following.
        if(targetObject != null && targetObject.cameraAnchor != null) {
            switch(targetObject.kind) {
                case 0:
                    cameraTargetX = focusObject.x - (targetObject.cameraAnchor[2] - targetObject.x);
                    cameraTargetY = focusObject.y - (targetObject.cameraAnchor[3] - targetObject.y);
                    followX = true;
                    lockY = true;
                    lockX = true;
                    break;
                case 2: {
                    int offsetX = targetObject.cameraAnchor[2] - targetObject.x;
                    int offsetY = targetObject.cameraAnchor[3] - targetObject.y;
                    if(offsetX == 1) {
                        lockX = true;
                    } else if(offsetX > 1) {
                        cameraTargetX = focusObject.x - offsetX;
                        lockX = true;
                    }

                    if(offsetY == 1) {
                        lockY = true;
                    } else if(offsetY > 1) {
                        cameraTargetY = focusObject.y - offsetY;
                        lockY = true;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // In mode 4 the target centres on the focus, using the middle of its bounds when it has
        // them, and Actor.skipTick is set in each such frame.
        if((mode & 4) != 0) {
            Actor.skipTick = true;
            if(focusObject.bounds != null) {
                cameraTargetX = (focusObject.bounds[0] + focusObject.bounds[2]) / 2 - 160;
            } else {
                cameraTargetX = focusObject.x - 160;
            }
        } else if(!lockX) {
            if(focusObject.layer == 0 && focusObject.isStateInRange(74)) {
                if(focusObject.vx > 0) {
                    // In state range 74 the camera trails horizontal motion by 48 pixels.
                    // With no horizontal speed the previous target is kept.
                    cameraTargetX = focusObject.x - 160 - 48;
                } else if(focusObject.vx < 0) {
                    cameraTargetX = focusObject.x - 160 + 48;
                }
            } else {
                // Normal following centres the focus horizontally; for example, focus x 400 gives
                // a target of 240.
                cameraTargetX = focusObject.x - 160;
            }
        }

        if(cameraTargetX < 0) {
            cameraTargetX = 0;
        }

        if((mode & 4) != 0) {
            if(focusObject.bounds != null) {
                cameraTargetY = (focusObject.bounds[1] + focusObject.bounds[3]) / 2 - 120;
            } else {
                cameraTargetY = focusObject.y - 120;
            }
        } else if(!lockY) {
            cameraTargetY = focusObject.y - 120;
            // Keeps the hitbox at least 32 pixels inside the top and bottom edges of the 240-pixel
            // view.
            if(focusObject.hitBox[1] < cameraTargetY + 32) {
                // Example: focus y 300 gives a target of 180; a hitbox top of 200 is above 180 +
                // 32 = 212, so the target moves up to 168.
                cameraTargetY = focusObject.hitBox[1] - 32;
            } else if(focusObject.hitBox[3] > cameraTargetY + 240 - 32) {
                cameraTargetY = focusObject.hitBox[3] + 32 - 240;
            }
        }

        // A kind 1 target limits the 320x240 view to its bounds rectangle.
        if(targetObject != null && targetObject.bounds != null && targetObject.kind == 1) {
            short minX = targetObject.bounds[0];
            short minY = targetObject.bounds[1];
            short maxX = targetObject.bounds[2];
            short maxY = targetObject.bounds[3];
            if(cameraTargetX < minX) {
                cameraTargetX = minX;
            } else if(cameraTargetX + 320 > maxX) {
                cameraTargetX = maxX - 320;
            }

            if(cameraTargetY < minY) {
                cameraTargetY = minY;
            } else if(cameraTargetY + 240 > maxY) {
                cameraTargetY = maxY - 240;
            }
        }

        // The speed limit is 40 while the player is in state range 15. While the focus's subX
        // keeps changing, it rises by 1 per frame up to 40, and it returns to 20 once subX stops
        // changing. From 20, it takes 20 moving frames to reach 40.
        if(player.isStateInRange(15)) {
            cameraSpeedLimit = 40;
        } else if(Math.abs(lastFocusSubX - focusObject.subX) != 0) {
            if(cameraSpeedLimit < 40) {
                ++cameraSpeedLimit;
            }
        } else {
            cameraSpeedLimit = 20;
        }

        lastFocusSubX = focusObject.subX;
        if(cameraTargetX < 0) {
            cameraTargetX = 0;
        }

        if(cameraTargetY < 0) {
            cameraTargetY = 0;
        }

        // Snap mode puts the camera on the target and clears the view clips. Otherwise each axis
        // steps toward the target by at most the limit; for example, 100 pixels away with limit 20
        // moves 20 this frame. An axis stays still while the focus has no speed on it, except in
        // mode 4 or, horizontally, under a kind 0 anchor.
        if((mode & 2) != 0) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            cameraVelX = 0;
            cameraVelY = 0;
            viewClipBottom = 0;
            viewClipRight = 0;
            viewClipTop = 0;
            viewClipLeft = 0;
        } else {
            if(focusObject.vx == 0 && (mode & 4) == 0 && !followX) {
                cameraVelX = 0;
            } else {
                cameraVelX = clampSpeed(cameraTargetX - cameraX, cameraSpeedLimit);
            }

            if(focusObject.vy == 0 && (mode & 4) == 0) {
                cameraVelY = 0;
            } else {
                cameraVelY = clampSpeed(cameraTargetY - cameraY, cameraSpeedLimit);
            }

            cameraX += cameraVelX;
            cameraY += cameraVelY;
        }

        // An axis counts as settled when it didn't move or was clamped to the world; a world
        // smaller than the view pins that axis to 0.
        boolean settledX = cameraVelX == 0;
        boolean settledY = cameraVelY == 0;
        if(cameraX < 0) {
            cameraX = 0;
            settledX = true;
        } else if(cameraX > worldWidth - 320) {
            if(worldWidth < 320) {
                cameraX = 0;
            } else {
                cameraX = worldWidth - 320;
            }

            settledX = true;
        }

        if(cameraY < 0) {
            cameraY = 0;
            settledY = true;
        } else if(cameraY > worldHeight - 240) {
            if(worldHeight < 240) {
                cameraY = 0;
            } else {
                cameraY = worldHeight - 240;
            }

            settledY = true;
        }

        // After the camera has settled in mode 4 for 2 frames, the focus leaves its waiting states
        // and cutsceneState becomes 1. If cutsceneState is still 0 after more than 4 frames and
        // lastHitEnemy is dead, the focus goes back to the player.
        if((mode & 4) != 0 && settledX && settledY) {
            ++stallCounter;
            if(cutsceneState == 0) {
                if(stallCounter == 2) {
                    focusObject.clearFlag(32);
                    focusObject.clearFlag(128);
                    if(focusObject.state == 13) {
                        focusObject.setState(15);
                    } else if(focusObject.state == 16) {
                        focusObject.setState(14);
                    } else if(focusObject.state == 17) {
                        focusObject.setState(19);
                    } else if(focusObject.state == 20) {
                        focusObject.setState(18);
                    } else if(focusObject.state == 4) {
                        focusObject.setState(3);
                    }

                    cutsceneState = 1;
                } else if(stallCounter > 4 && !Actor.isAlive(Actor.lastHitEnemy)) {
                    focusObject = player;
                    stallCounter = 0;
                    cutsceneState = 2;
                }
            } else if(cutsceneState == 2) {
                setCameraMode(1);
                GameScreen2.cutsceneActive = false;
                stallCounter = 0;
            }
        }

        // Each positive clip value bounds one edge of the view, applied after the world clamp.
        if(viewClipLeft > 0 && cameraX < viewClipLeft) {
            cameraX = viewClipLeft;
        } else if(viewClipRight > 0 && cameraX > viewClipRight - 320) {
            cameraX = viewClipRight - 320;
        }

        if(viewClipTop > 0 && cameraY < viewClipTop) {
            cameraY = viewClipTop;
        } else if(viewClipBottom > 0 && cameraY > viewClipBottom - 240) {
            cameraY = viewClipBottom - 240;
        }

        if(shakeMagnitude > 0) {
            if(shakeTicks == -1) {
                // decaying shake that alternates direction every frame
                int offset = shakeMagnitude;
                // Decaying example: magnitude 4 gives offsets +4, -4, +2, -2 over four frames,
                // which sum to 0.
                if(shakeMagnitude % 2 != 0) {
                    offset = -(offset + 1);
                }

                if(shakeVertical) {
                    cameraY += offset;
                } else {
                    cameraX += offset;
                }

                shakeOffset = offset;
                --shakeMagnitude;
            } else {
                // Timed shake: an odd shakeTicks adds the magnitude and an even one subtracts it,
                // until shakeTicks reaches 0.
                if(shakeVertical) {
                    if(shakeTicks % 2 == 1) {
                        cameraY += shakeMagnitude;
                    } else {
                        cameraY -= shakeMagnitude;
                    }
                } else if(shakeTicks % 2 == 1) {
                    cameraX += shakeMagnitude;
                } else {
                    cameraX -= shakeMagnitude;
                }

                --shakeTicks;
                if(shakeTicks == 0) {
                    shakeMagnitude = 0;
                }
            }

            if(shakeVertical) {
                System.out.println("cameraY:" + cameraY);
            } else {
                System.out.println("cameraX:" + cameraX);
            }
        } else {
            shakeOffset = 0;
        }

        // cameraRect is written after the shake, so it matches the cameraX and cameraY that render
        // uses.
        cameraRect[0] = (short)cameraX;
        cameraRect[1] = (short)cameraY;
        cameraRect[2] = (short)(cameraX + 320);
        cameraRect[3] = (short)(cameraY + 240);
        frameCounter++;
    }

    /**
     * Limits delta to the range from -limit to limit; for example, clampSpeed(-55, 20) returns
     * -20.
     */
    private static int clampSpeed(int delta, int limit) {
        if(delta > limit) {
            delta = limit;
        } else if(delta < -limit) {
            delta = -limit;
        }

        return delta;
    }

    /**
     * Ignored while a shake is running, and a negative magnitude is made positive. ticks -1
     * selects the decaying shake.
     */
    static void startShake(int magnitude, int ticks, boolean vertical) {
        if(shakeMagnitude == 0) {
            if(magnitude > 0) {
                shakeMagnitude = magnitude;
            } else {
                shakeMagnitude = -magnitude;
            }

            shakeVertical = vertical;
            shakeTicks = ticks;
        }
    }

    static {
        // The -1 ids force the first tileset and background loads, and effectTimer -1 keeps
        // drawEffects off until resetEffects is called.
        loadedTilesetId = -1;
        loadedBackgroundId = -1;
        effectTimer = -1;
        // The slots start at 0 rather than -1, so clearCollisionRegion can record old values only
        // after clearSavedCells has marked the slots free.
        savedCells = new short[900];
        savedCellCount = 0;
        objects = new Actor[450];
        drawList = new Actor[450];
        drawCount = 0;
        freeSlots = new int[450];
        freeSlotCount = 0;
        messageValues = new int[20];
        messageXs = new int[20];
        messageYs = new int[20];
        messageOffsets = new int[20];
        messageTypes = new int[20];
        messageTexts = new String[20];
        focusObjectId = -1;
        spriteTable = new int[][]{{0, 0, -1, -1}, {14, 0, -1, 15}, {24, 0, -1, 25}, {26, 0, -1, 27}, {28, 0, -1, -1}, {29, 0, -1, 30}, {34, 0, -1, -1}, {38, 0, -1, -1}, {32, 0, -1, 33}, {31, 0, -1, -1}, {46, 0, -1, -1}, {43, 0, -1, -1}, {39, 0, -1, -1}, {44, 0, -1, 45}, {47, 0, -1, -1}};
        spriteNeeded = new int[48];
        flagsA = new int[]{0, 0};
        flagsB = new int[]{0, 0};
        spawnLevelId = -1;
        spawnDoorId = -1;
        cameraRect = new short[4];
        reservedFlag = false;
    }
}
