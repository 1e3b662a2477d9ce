package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: images built at run time from coloured rectangles, modules (rectangles of an
 * image), frames (modules placed around an anchor) and animations (one frame per tick).
 *
 * Data, little-endian (tools/gen_sprites.py writes it):
 *   u8 colourCount, u8 setCount, setCount*colourCount i32 ARGB (one palette per set)
 *   u8 imageCount, per image: u16 w, u16 h, u8 rectCount, rects of u16 x, y, w, h + u8 colour
 *   u8 moduleCount, per module: u8 image, u16 x, y, w, h
 *   u16 frameCount, then records until that many frames: u8 repeat, u8 pieceCount,
 *       pieces of u8 module, i16 dx, i16 dy, u8 transform (0-3 as in Graphics.drawRegion)
 *   u16 animCount, then records until that many anims: u8 repeat, u8 stepCount,
 *       steps of u16 frame, u8 ticks
 * A record with repeat n stands for n equal frames or anims in a row.
 */
public final class Sprite {
    Image[][] images;
    int currentSet;
    // 4 values per placed module: module id, dx, dy, transform
    short[] frameModuleData;
    // per frame, its first placed module (in units of 4 values) and how many it has
    short[] frameFirstModule;
    short[] frameModuleCount;
    short[] moduleWidths;
    private short[] moduleHeights;
    private short[] moduleX;
    private short[] moduleY;
    private byte[] moduleImages;
    private int[][] palettes;
    private short[] imageWidths;
    private short[] imageHeights;
    private short[][] imageRects;
    // per animation, the frame shown on each tick, and the tick each one is at
    private short[][] anims;
    private int[] animPos;
    private int variant;
    private int pos;
    private byte[] data;

    Sprite() {
    }

    void load(byte[] bytes, int off) {
        data = bytes;
        pos = off;
        int colours = readByte();
        palettes = new int[readByte()][colours];
        for (int set = 0; set < palettes.length; set++) {
            for (int i = 0; i < colours; i++) {
                palettes[set][i] = readShort() & 0xffff | readShort() << 16;
            }
        }

        int count = readByte();
        imageWidths = new short[count];
        imageHeights = new short[count];
        imageRects = new short[count][];
        for (int i = 0; i < count; i++) {
            imageWidths[i] = (short) readShort();
            imageHeights[i] = (short) readShort();
            short[] rects = imageRects[i] = new short[readByte() * 5];
            for (int r = 0; r < rects.length; r += 5) {
                rects[r] = (short) readShort();
                rects[r + 1] = (short) readShort();
                rects[r + 2] = (short) readShort();
                rects[r + 3] = (short) readShort();
                rects[r + 4] = (short) readByte();
            }
        }

        count = readByte();
        moduleImages = new byte[count];
        moduleX = new short[count];
        moduleY = new short[count];
        moduleWidths = new short[count];
        moduleHeights = new short[count];
        for (int i = 0; i < count; i++) {
            moduleImages[i] = (byte) readByte();
            moduleX[i] = (short) readShort();
            moduleY[i] = (short) readShort();
            moduleWidths[i] = (short) readShort();
            moduleHeights[i] = (short) readShort();
        }

        // Pieces of a repeated record are stored once and shared by its frames, so the piece data
        // is at most as long as the file part that holds it.
        count = readShort();
        frameFirstModule = new short[count];
        frameModuleCount = new short[count];
        short[] pieces = new short[data.length];
        int pieceCount = 0;
        for (int frame = 0; frame < count; ) {
            int repeat = readByte();
            int n = readByte();
            for (int i = 0; i < n; i++) {
                int at = pieceCount + i << 2;
                pieces[at] = (short) readByte();
                pieces[at + 1] = (short) readShort();
                pieces[at + 2] = (short) readShort();
                pieces[at + 3] = (short) readByte();
            }
            for (; repeat > 0; repeat--, frame++) {
                frameFirstModule[frame] = (short) pieceCount;
                frameModuleCount[frame] = (short) n;
            }
            pieceCount += n;
        }
        frameModuleData = new short[pieceCount << 2];
        System.arraycopy(pieces, 0, frameModuleData, 0, frameModuleData.length);

        count = readShort();
        anims = new short[count][];
        animPos = new int[count];
        for (int anim = 0; anim < count; ) {
            int repeat = readByte();
            int steps = readByte();
            int start = pos;
            int ticks = 0;
            for (int i = 0; i < steps; i++, pos += 3) {
                ticks += data[pos + 2] & 255;
            }
            short[] seq = new short[ticks];
            pos = start;
            ticks = 0;
            for (int i = 0; i < steps; i++) {
                int frame = readShort();
                for (int t = readByte(); t > 0; t--) {
                    seq[ticks++] = (short) frame;
                }
            }
            for (; repeat > 0; repeat--) {
                anims[anim++] = seq;
            }
        }
        data = null;
    }

    private int readByte() {
        return data[pos++] & 255;
    }

    // signed, so offsets may be negative; callers mask with 0xffff for unsigned values
    private int readShort() {
        return (short) (data[pos++] & 255 | data[pos++] << 8);
    }

    /**
     * Builds every palette set of this sprite's images: each image starts transparent and its
     * rectangles are filled in order, so a later rectangle replaces an earlier one.
     */
    void loadImages(int unused1, int unused2, int unused3, int unused4) {
        images = new Image[palettes.length][imageWidths.length];
        for (int set = 0; set < images.length; set++) {
            for (int i = 0; i < imageWidths.length; i++) {
                int w = imageWidths[i];
                int[] rgb = new int[w * imageHeights[i]];
                short[] rects = imageRects[i];
                for (int r = 0; r < rects.length; r += 5) {
                    int colour = palettes[set][rects[r + 4]];
                    for (int y = rects[r + 1]; y < rects[r + 1] + rects[r + 3]; y++) {
                        for (int x = rects[r]; x < rects[r] + rects[r + 2]; x++) {
                            rgb[y * w + x] = colour;
                        }
                    }
                }
                images[set][i] = Image.createRGBImage(rgb, w, imageHeights[i], true);
            }
        }
        setVariant(variant);
    }

    /**
     * Draws with the other sprite's images; they are built first if that sprite has none yet.
     */
    void bindImages(int unused1, int unused2, int unused3, Sprite other) {
        if (other.images == null) {
            other.loadImages(0, 0, -1, -1);
        }
        images = other.images;
        setVariant(variant);
    }

    // restarts every animation
    void prepare() {
        for (int i = 0; i < animPos.length; i++) {
            animPos[i] = 0;
        }
    }

    /**
     * Picks the palette set; a sheet with fewer sets keeps its last one.
     */
    void setVariant(int set) {
        variant = set;
        if (images != null) {
            currentSet = set < images.length ? set : images.length - 1;
        }
    }

    // the hero's look follows the weapon tier, as setVariant does
    void setLevel(int level) {
        setVariant(level);
    }

    // The placeholder art has no exchangeable parts, so the stage loader's part data is not used.
    void setFrameData(int part, int value) {
    }

    void drawFrame(Graphics g, int frame, int x, int y, int transform, int camX, int camY) {
        x -= camX;
        y -= camY;
        Image[] set = images[currentSet];
        int end = frameFirstModule[frame] + frameModuleCount[frame] << 2;
        for (int i = frameFirstModule[frame] << 2; i < end; i += 4) {
            int module = frameModuleData[i];
            int w = moduleWidths[module];
            int h = moduleHeights[module];
            int dx = frameModuleData[i + 1];
            int dy = frameModuleData[i + 2];
            // 2 mirrors left-right and 1 top-bottom, around the anchor
            if ((transform & 2) != 0) {
                dx = -dx - w;
            }
            if ((transform & 1) != 0) {
                dy = -dy - h;
            }
            g.drawRegion(set[moduleImages[module]], moduleX[module], moduleY[module], w, h,
                    (frameModuleData[i + 3] ^ transform) & 3, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the current tick of animation anim and moves it one tick on. Returns true on the call
     * that shows its last tick; a looping animation then starts over, any other one stays on its
     * last frame and keeps returning true until setAction restarts it. Every animation keeps its
     * own position.
     */
    boolean drawAnim(Graphics g, int anim, int x, int y, int transform, int camX, int camY, boolean loop) {
        short[] seq = anims[anim];
        int tick = animPos[anim];
        drawFrame(g, seq[tick], x, y, transform, camX, camY);
        if (++tick < seq.length) {
            animPos[anim] = tick;
            return false;
        }
        animPos[anim] = loop ? 0 : seq.length - 1;
        return true;
    }

    // draws tick frame of animation anim, without moving the animation
    void drawFrameOffset(Graphics g, int anim, int tick, int x, int y, int transform, int camX, int camY) {
        drawFrame(g, anims[anim][tick], x, y, transform, camX, camY);
    }

    void setAction(int anim) {
        // Starting an action starts the sheet over, so an animation played after it (the message
        // box after setAction(14), say) opens again from its first tick.
        prepare();
    }

    // ticks in animation anim
    int frameCount(int anim) {
        return anims[anim].length;
    }

    /**
     * Writes left, top, right, bottom of the frame drawn at x, y into out.
     */
    void getFrameBounds(short[] out, int frame, int unused, int x, int y, int transform) {
        int first = frameFirstModule[frame] << 2;
        int end = first + (frameModuleCount[frame] << 2);
        out[0] = out[1] = out[2] = out[3] = 0;
        for (int i = first; i < end; i += 4) {
            int module = frameModuleData[i];
            int dx = frameModuleData[i + 1];
            int dy = frameModuleData[i + 2];
            if ((transform & 2) != 0) {
                dx = -dx - moduleWidths[module];
            }
            if ((transform & 1) != 0) {
                dy = -dy - moduleHeights[module];
            }
            if (i == first || dx < out[0]) {
                out[0] = (short) dx;
            }
            if (i == first || dy < out[1]) {
                out[1] = (short) dy;
            }
            if (i == first || dx + moduleWidths[module] > out[2]) {
                out[2] = (short) (dx + moduleWidths[module]);
            }
            if (i == first || dy + moduleHeights[module] > out[3]) {
                out[3] = (short) (dy + moduleHeights[module]);
            }
        }
        out[0] += x;
        out[1] += y;
        out[2] += x;
        out[3] += y;
    }
}
