/*
 * Draws full-screen overlay effects for a 240x320 screen and keeps their progress in static fields
 * between frames. loadImages builds six alpha-ramp images that drawAnimatedFrames places by
 * GameScreen2.tick. drawSnow and drawSparkles move particle and spark arrays that they share,
 * along with timer. startTransition arms a wipe that drawTransition advances one step per call
 * until state returns to 0. captureScreen snapshots GameScreen into a back buffer that drawRipple
 * redraws with a per-row cosine shift; each effect needs its setup call first (loadImages,
 * setGraphics for states 3 and 4, captureScreen).
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TransitionScreen implements Renderable, DataTables {
    private static Graphics graphics;
    /**
     * One y-offset table per layer, indexed like frames; the tables hold 16, 20, 18 and 26
     * entries, so each layer repeats at its own period.
     */
    private static short[][] frameOffsets =
            {
                    {84, 85, -1, 87, 88, 89, -1, 91, -1, 91, 90, 89, -1, 87, 86, -1},
                    {42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45},
                    {45, 44, 43, 42, 41, 40, 39, 38, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46},
                    {40, 44, 48, 52, 56, 60, 56, 52, 52, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 12, 16, 20, 24, 28, 32, 36}
            };
    /**
     * Filled by loadImages with six images, slot 3 sharing slot 1's image; drawAnimatedFrames uses
     * slots 0 to 3.
     */
    private static Image[] frames;
    /**
     * Particle state for drawSnow, 60 entries each, allocated by drawSnow on its first call or by
     * drawSparkles if that runs first.
     */
    private static int[] particleX, particleY;
    private static byte[] particleFrame;
    private static byte[] particleSpeedY, particleSpeedX;
    private static boolean particlesInit = false;
    /**
     * How many of the 60 particles drawSnow moves and draws; rerolled each time timer runs out.
     */
    private static int particleCount = 20;
    private static Sprite sprite;
    private static int flashTimer;
    /**
     * 120 entries each; drawSparkles uses them as spark positions and motion, while drawSnow
     * overwrites sparkDX and sparkTargetY for its first particleCount entries as random draw
     * points, so the two methods change each other's data.
     */
    private static int[] sparkX, sparkY, sparkTargetY, sparkDX;
    private static byte[] sparkType;
    /**
     * Wind added to every spark's x in drawSparkles.
     */
    private static int drift;
    /**
     * Countdown shared by drawSnow and drawSparkles; each decrements it, so calling both in one
     * frame makes it run twice as fast.
     */
    private static int timer;
    private static boolean sparksInit = false;
    private static int wipeColor;
    private static int patternArg;
    /**
     * Progress of the current wipe, raised by drawTransition each frame and reset by
     * startTransition.
     */
    private static int stepCounter;
    /**
     * Square side for a grid cell active 0 to 9 steps; index 9, 20 px, fills a whole 20x20 cell.
     */
    private static int[] wipeSizes = {2, 4, 6, 8, 10, 12, 14, 16, 18, 20};
    private static int wipeDirection = 0;

    /**
     * Stores the target drawWipe draws to; states 3 and 4 of drawTransition draw there, not to
     * their own argument.
     */
    static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Needs loadImages to have filled frames first; every layer is drawn at x 0.
     */
    static void drawAnimatedFrames(Graphics g) {
        for (int i = 0; i < frameOffsets.length; i++) {
            // Each layer cycles through its own table by GameScreen2.tick; a negative
            // entry means the layer is skipped that frame.
            int idx = GameScreen2.tick % frameOffsets[i].length;
            short y;
            if ((y = frameOffsets[i][idx]) >= 0) g.drawImage(frames[i], 0, y, 0);
        }

        // Only layer 3's first entry moves: from 40 it climbs one per call, and past 90 it
        // restarts at -50, so while negative that slot skips drawing.
        frameOffsets[3][0]++;

        if (frameOffsets[3][0] > 90) frameOffsets[3][0] = -50;
    }

    /**
     * Each image comes from drawGradient writing into a fresh ARGB array, created with alpha
     * processing.
     */
    static void loadImages() {
        frames = new Image[6];

        int[] dat = new int[44 * 34];
        // The band falls 24 rows and is 10 deep, so it needs 34 rows: 44 x (24 + 10).
        drawGradient(0, 0, 44, 24, 180, 0, 10, dat, 44);
        frames[0] = Image.createRGBImage(dat, 44, 34, true);

        dat = new int[107 * 93];
        // A 53-row descent plus a 40-row run needs 93 rows; alpha falls from 85 to 0 across 107
        // columns.
        drawGradient(0, 0, 107, 53, 85, 0, 40, dat, 107);
        frames[1] = Image.createRGBImage(dat, 107, 93, true);

        dat = new int[68 * 52];
        drawGradient(0, 0, 68, 32, 120, 0, 20, dat, 68);
        frames[2] = Image.createRGBImage(dat, 68, 52, true);

        // Layer 3 reuses layer 1's image with its own offset table.
        frames[3] = frames[1];

        dat = new int[26 * 26];
        // Height equals width, so the error test passes every column and the line is a one-pixel
        // diagonal from (0, 0) to (25, 25), alpha rising from 0 to 240 at the last column.
        drawGradient(0, 0, 26, 26, 0, 250, 1, dat, 26);
        frames[4] = Image.createRGBImage(dat, 26, 26, true);

        dat = new int[16 * 72];
        // Width 0 selects banded mode: 71 rows of 16 pixels whose alpha climbs from 0; the last of
        // the 72 rows stays fully transparent.
        drawGradient(0, 0, 0, 71, 0, 250, 16, dat, 16);
        frames[5] = Image.createRGBImage(dat, 16, 72, true);
    }

    // Writes an alpha ramp into arr: horizontal bands when width is 0, otherwise a stepped line of the given thickness
    private static void drawGradient(int x, int y, int width, int height, int alphaStart, int alphaEnd, int thickness, int[] rgb, int scanline) {
        // Banded mode: each row fades in over 4 pixels, holds, then fades out over 4, with row
        // alpha stepping from alphaStart to alphaEnd in 8.8 fixed point.
        if (width == 0) {
            int idx = scanline * 0;
            int p = alphaStart << 8;
            int step = (alphaEnd << 8) - p;
            // height must be nonzero. For frames[5], (250 << 8) / 71 = 901 per row, so row 70 gets
            // p = 63070, alpha 246.
            step /= height;

            for (int i = 0; i < height; i++) {
                int j = idx;
                int l = 0;

                while (l < 4) {
                    // p / 5 * (l + 1) gives about 20%, 40%, 60% and 80% of the row alpha at the
                    // edge pixels.
                    rgb[j] = (p / 5 * (l + 1) & 0xff00) << 16 | 0xffffff;
                    j++;
                    l++;
                }

                // The mask keeps p's integer part, so the shift puts the row alpha in the top byte
                // over white.
                int fill = (p & 0xff00) << 16;
                fill |= 0xffffff;

                // With a thickness below 8 the edge ramps overlap and this middle run is empty.
                for (; l < thickness - 4; l++) {
                    rgb[j] = fill;
                    j++;
                }

                // Mirrors the ramp-in: thickness - l runs 4, 3, 2, 1, so the last pixel gets about
                // a fifth of the row alpha.
                while (l < thickness) {
                    rgb[j] = (p / 5 * (thickness - l) & 0xff00) << 16 | 0xffffff;
                    j++;
                    l++;
                }

                p += step;
                idx += scanline;
            }
        } else {
            // Bresenham-style stepping: err starts at -width and gains 2*height per column, and
            // each time it reaches 0 the run moves down a row and loses 2*width. For 44x24: 4
            // (down, -84), -36, 12 (down, -76) and so on, 24 rows over 44 columns.
            int err = width > 0 ? -width : width;
            int sx = width > 0 ? 1 : -1;
            int idx = scanline * 0;
            int p = alphaStart << 8;
            int alphaStep = (alphaEnd << 8) - p;
            // For 180 to 0 over 44 columns this is -1047, since division truncates toward zero.
            alphaStep = alphaStep / width;

            for (int col = 0; col < width; col++) {
                int pos = idx;
                // Unlike banded mode, p is shifted without masking, so its fractional bits land
                // in the red byte.
                int fill = (p << 16) | 0xdbdab2;

                // Each column gets a vertical run of thickness pixels.
                for (int k = 0; k < thickness; k++) {
                    rgb[pos] = fill;
                    pos += scanline;
                }

                p += alphaStep;
                idx += sx;
                err += (height << 1);

                if (err >= 0) {
                    idx += scanline;
                    err -= (width << 1);
                }
            }
        }
    }

    /**
     * Draws one frame of particles, or with showFlash streaks, sprite sparks and white flashes;
     * the sprite is loaded once.
     */
    public static void drawSnow(Graphics g, boolean showFlash) {
        if (sprite == null) {
            sprite = TrigResourceUtil.loadData("/sr");
            sprite.loadImages(0, 0, -1, -1);
            sprite.prepare();
        }

        // Update particle count / randomize when appropriate
        if (timer > 1) {
            timer--;
        } else {
            timer = 200 + TrigResourceUtil.randomInRange(0, 300);
            particleCount = TrigResourceUtil.randomInRange(5, 60);
        }

        // Optional full-screen flash on some frames
        if (showFlash && particleCount > 20 && timer % 2 == 0 && timer % 100 < 6) {
            TrigResourceUtil.fillRectColor(g,0x00FFFFFF, 0, 0, 240, 320);
        }

        // Initialize particle arrays once
        if (!particlesInit) {
            particleX = new int[60];
            particleY = new int[60];
            particleFrame = new byte[60];
            for (int i = 0; i < 60; i++) {
                particleFrame[i] = (byte) TrigResourceUtil.randomInRange(1, 3);
            }

            particleSpeedY = new byte[60];
            particleSpeedX = new byte[60];
            sparkX = new int[120];
            sparkY = new int[120];
            sparkTargetY = new int[120];
            sparkDX = new int[120];
            sparkType = new byte[120];

            for (int i = 0; i < 60; i++) {
                // x starts at 8*i, 0 to 472, so particles past i = 30 lie beyond the right edge
                // until the first wrap brings them into 0..240.
                particleX[i] = i << 3;
                particleY[i] = (320 * TrigResourceUtil.randomInRange(0, 100)) / 100;

                // Speeds are set only on this first call, so its showFlash decides fast streak
                // speeds or slow drift speeds for all later calls.
                if (showFlash) {
                    particleSpeedY[i] = (byte) (10 + TrigResourceUtil.randomInRange(0, 8));
                    particleSpeedX[i] = (byte) (7 + TrigResourceUtil.randomInRange(0, 6));
                } else {
                    particleSpeedY[i] = (byte) (1 + TrigResourceUtil.randomInRange(0, 5));
                    particleSpeedX[i] = (byte) (1 + TrigResourceUtil.randomInRange(0, 3));
                }
            }

            particlesInit = true;
        }

        g.setColor(0xFFDBDADB);
        int third = GameScreen2.tick % 3;

        for (int i = 0; i < particleCount; i++) {
            // Move particle and wrap in 0..320 / 0..240 range
            particleY[i] += particleSpeedY[i];
            particleX[i] -= particleSpeedX[i];

            while (particleY[i] < 0) particleY[i] += 320;
            while (particleY[i] > 320) particleY[i] -= 320;
            while (particleX[i] > 240) particleX[i] -= 240;
            while (particleX[i] < 0) particleX[i] += 240;

            if (showFlash) {
                // Simple streak when flash mode active
                g.drawLine(particleX[i], particleY[i],
                        particleX[i] - 7, particleY[i] + 13);
            } else {
                sprite.drawAnim(g, particleFrame[i], particleX[i], particleY[i], 0, 0, 0, true);
            }

            // Spark targets are refreshed for one third of the particles each frame, rotating by
            // GameScreen2.tick.
            if (third == i % 3) {
                // A percentage of the screen size: randomInRange returning 50 gives x 120.
                sparkDX[i] = (240 * TrigResourceUtil.randomInRange(0, 100)) / 100;
                sparkTargetY[i] = (320 * TrigResourceUtil.randomInRange(0, 100)) / 100;
            }

            if (showFlash && i % 2 == 0) {
                // Drawn at the stored target point, not at the particle, and only for even
                // indices.
                sprite.drawFrameOffset(g, 0, GameScreen2.tick % 3, sparkDX[i], sparkTargetY[i], 0, 0, 0);
            }
        }

        if (showFlash && particleCount > 30) {
            // Once started, the flash lasts one frame at alpha 0x6F (randomInRange(2, 3) is always
            // 2, so the 0xCF frame never comes); then a 2 in 200 chance per frame restarts it.
            if (flashTimer > 0) {
                int color = 0;

                if (flashTimer == 1) {
                    color = 0x6FFFFFFF;
                } else if (flashTimer == 2) {
                    color = 0xCFFFFFFF;
                }

                TrigResourceUtil.fillRectRows(g,color, 0, 0, 240, 320);

                if (++flashTimer >= TrigResourceUtil.randomInRange(2, 3)) {
                    flashTimer = 0;
                }
            } else if (TrigResourceUtil.randomInRange(0, 200) < 2) {
                flashTimer = 1;
            }
        }
    }

    /**
     * Sparks are stored offset by x and y and drawn after subtracting them, so they keep their
     * world positions while the 240x320 window follows x and y.
     */
    static void drawSparkles(Graphics g, int step, int x, int y) {
        // A new Random each call; nextInt() % n can be negative, so the spreads below are signed.
        Random random = new Random();

        if (!sparksInit) {
            // Allocates the arrays drawSnow uses when neither method has done so yet.
            if (sparkX == null) {
                particleX = new int[60];
                particleY = new int[60];
                particleFrame = new byte[60];

                for (int i = 0; i < 60; i++) {
                    particleFrame[i] = (byte) TrigResourceUtil.randomInRange(1, 3);
                }

                particleSpeedY = new byte[60];
                particleSpeedX = new byte[60];
                sparkX = new int[120];
                sparkY = new int[120];
                sparkTargetY = new int[120];
                sparkDX = new int[120];
                sparkType = new byte[120];
            }

            for (int i = 0; i < 120; i++) {
                // nextInt() % 100 lies in -99..99, so sparks start up to 237 px either side of x
                // (-99 * 240 / 100 = -237).
                sparkX[i] = (random.nextInt() % 100) * 240 / 100 + x;
                sparkY[i] = (random.nextInt() % 100) * 320 / 100 + y;
                // Both lie in -1..1: sparkDX is a per-spark x drift, and sparkType 0 picks the
                // faster 2x2 square while 1 or -1 picks a single pixel.
                sparkDX[i] = (random.nextInt() % 2);
                sparkType[i] = (byte) (random.nextInt() % 2);
            }

            sparksInit = true;
        }

        g.setColor(0xFFFFFF);

        // Cycle: a new drift is held for 51 to 109 frames (80 + nextInt() % 30), then steps 1
        // toward 0 every 3 frames, then 0 holds another 51 to 109 frames before a new drift; drift
        // 6 calms in 18 frames.
        if (timer > 1) {
            timer--;
        } else {
            if (drift != 0) {
                drift -= drift > 0 ? 1 : -1;
                timer = 3;
                if (drift == 0) timer = 80 + random.nextInt() % 30;
            } else {
                timer = 80 + random.nextInt() % 30;
                drift = TrigResourceUtil.randomInRange(-7, 7);
            }
        }

        for (int i = 0; i < 120; i++) {
            // Simple drift + jitter based on global drift value
            sparkX[i] = sparkX[i] + sparkDX[i] + drift;
            sparkY[i]++;

            if (sparkType[i] == 0) {
                sparkY[i]++;
            }

            // Maps the offset back into 0..239 and 0..319; Java's % keeps the sign, so this holds
            // for offsets down to -240 and -320.
            sparkX[i] = ((sparkX[i] - x) + 240) % 240 + x;
            sparkY[i] = ((sparkY[i] - y) + 320) % 320 + y;

            if (sparkType[i] != 0) {
                g.drawLine(sparkX[i] - x, sparkY[i] - y, sparkX[i] - x, sparkY[i] - y);
            } else {
                g.drawRect(sparkX[i] - x, sparkY[i] - y, 1, 1);
            }
        }
    }

    public static int state;

    /**
     * Always arms the grid wipe, state 6; param becomes both the grid direction for states 5 and 6
     * and the edge used by drawWipe.
     */
    public static void startTransition(int fx, int param, int invalidate) {
        state = 6;
        patternArg = param;
        wipeColor = Renderable.wipeColors[TrigResourceUtil.randomInRange(0, Renderable.wipeColors.length)];
        stepCounter = 0;
        wipeDirection = param;
        GameScreen2.cutsceneActive = true;
    }

    /**
     * Each case returns state to 0 when done, after which calls draw nothing; states 5 and 6 fill
     * in g's current colour, which is not set here.
     */
    public static void drawTransition(Graphics g) {
        switch (state) {
            case 0:
                break;
            case 5:
            case 6:
            {
                // Adding 2 per frame, the wipe runs 19 frames: 2, 4, up to 38.
                stepCounter += 2;
                int size;
                int w = stepCounter;

                g.setClip(0, 0, 240, 320);

                for (int x = 0; x < 12; x++)
                    for (int y = 0; y < 16; y++) {
                        int v = 0;

                        // Directions 0 and 1 both sweep from the top-left (v = x + y), 2 from the
                        // bottom-left (v = x + 16 - y); any other value leaves v at 0, so every
                        // cell grows at once.
                        if (wipeDirection == 0) {
                            v = x + y;
                        } else if (wipeDirection == 1) {
                            v = x + y;
                        } else if (wipeDirection == 2) {
                            v = x + 16 - y;
                        }

                        // Cell (3, 4) with v = 7: at w = 8 it is a 4x4 square centred on (70, 90);
                        // from w = 17 it fills the cell at (60, 80).
                        if (w >= v) {
                            if (w >= v + 10) {
                                size = wipeSizes[9];
                                g.fillRect(x * 20 + 10 - size / 2, y * 20 + 10 - size / 2, size, size);
                            } else {
                                size = wipeSizes[w - v];
                                g.fillRect(x * 20 + 10 - size / 2, y * 20 + 10 - size / 2, size, size);
                            }
                        }
                    }

                // At 38 even the last cell, with v up to 27, has reached full size, so the effect
                // ends.
                if (stepCounter >= 38) state = 0;
            }
            break;

            case 3:
            {
                g.setClip(0, 0, 240, 320);
                // stepCounter rises before the call, so drawWipe sees 3, 6 up to 21 over 7 frames;
                // it draws through the Graphics from setGraphics while the clip is set on g.
                drawWipe(stepCounter += 3, wipeColor, patternArg, false);
                if (stepCounter > 20) state = 0;
            }
            break;

            case 4:
            {
                g.setClip(0, 0, 240, 320);
                // Reversed: the colour covers the screen except the growing shape, so the screen
                // opens up.
                drawWipe(stepCounter += 3, wipeColor, patternArg, true);

                if (stepCounter > 20) state = 0;
            }
            break;
        }
    }

    /**
     * Fills 16-pixel strips in the given colour from the edge chosen by direction: 0 bottom, 1 top,
     * 2 left, 3 right; reverse leaves a widening gap instead of a widening bar.
     */
    private static void drawWipe(int size, int color, int direction, boolean reverse) {
        // size - y << 4 means (size - y) * 16, since << binds looser than -, and (y << 4 << 1) +
        // 16 is 32y + 16, the strip length; reverse draws the pieces flanking each strip plus the
        // block beyond the last one, the complement of the plain shape.
        if (direction == 1) {
            if (reverse) {
                for (int y = 0; y <= size; y++) {
                    // Each side piece is 112 - 16y wide, leaving a centred gap of 32y + 16; from y
                    // = 7 the pieces have no width.
                    TrigResourceUtil.fillRectColor(graphics, color, 0, (size - y << 4), 120 - ((y << 4 << 1) + 16) / 2, 16);
                    TrigResourceUtil.fillRectColor(graphics, color, 120 + ((y << 4 << 1) + 16) / 2, (size - y << 4), 120 - ((y << 4 << 1) + 16) / 2, 16);
                }
                TrigResourceUtil.fillRectColor(graphics, color, 0, size + 1 << 4, 240, 320 - (size + 1 << 4));
            } else {
                for (int y = 0; y <= size; y++) {
                    // Size 3 gives strips 16, 48, 80 and 112 px wide at rows 48, 32, 16 and 0, a
                    // wedge widest at the top edge; at size 21 the top strip is 688 wide and the
                    // rows reach 352, covering the screen.
                    TrigResourceUtil.fillRectColor(graphics, color, (240 - (y << 4 << 1) - 16) / 2, (size - y << 4), (y << 4 << 1) + 16, 16);
                }
            }
        } else if (direction == 0) {
            if (reverse) {
                for (int y = 0; y <= size; y++) {
                    // Strips sit 16(size - y) above the bottom edge; the y = size strip starts at
                    // 320, just below the screen.
                    TrigResourceUtil.fillRectColor(graphics, color, 0, 320 - (size - y << 4), 120 - ((y << 4 << 1) + 16) / 2, 16);
                    TrigResourceUtil.fillRectColor(graphics, color, 120 + ((y << 4 << 1) + 16) / 2, 320 - (size - y << 4), 120 - ((y << 4 << 1) + 16) / 2, 16);
                }

                TrigResourceUtil.fillRectColor(graphics, color, 0, 0, 240, 320 - (size << 4));
            } else {
                for (int y = 0; y <= size; y++) {
                    TrigResourceUtil.fillRectColor(graphics, color, (240 - (y << 4 << 1) - 16) / 2, 320 - 16 * (size - y), (y << 4 << 1) + 16, 16);
                }
            }
        } else if (direction == 3) {
            if (reverse) {
                for (int x = 0; x <= size; x++) {
                    // Columns mirror the row cases: x = 240 - 16(size - x), with the gap or bar of
                    // 32x + 16 centred on row 160.
                    TrigResourceUtil.fillRectColor(graphics, color, 240 - (size - x << 4), 0, 16, 160 - ((x << 4 << 1) + 16) / 2);
                    TrigResourceUtil.fillRectColor(graphics, color, 240 - (size - x << 4), 160 + ((x << 4 << 1) + 16) / 2, 16, 160 - ((x << 4 << 1) + 16) / 2);
                }
                TrigResourceUtil.fillRectColor(graphics, color, 0, 0, 240 - (size << 4), 320);
            } else {
                for (int x = 0; x <= size; x++) {
                    TrigResourceUtil.fillRectColor(graphics, color, 240 - (size - x << 4), (320 - ((x << 4 << 1) + 16)) / 2, 16, (x << 4 << 1) + 16);
                }
            }
        } else if (direction == 2) {
            if (reverse) {
                for (int x = 0; x <= size; x++) {
                    // Same as direction 3 measured from the left edge; the block right of column
                    // (size + 1) * 16 completes the complement.
                    TrigResourceUtil.fillRectColor(graphics, color, size - x << 4, 0, 16, 160 - ((x << 4 << 1) + 16) / 2);
                    TrigResourceUtil.fillRectColor(graphics, color, size - x << 4, 160 + ((x << 4 << 1) + 16) / 2, 16, 160 - ((x << 4 << 1) + 16) / 2);
                }

                TrigResourceUtil.fillRectColor(graphics, color, size + 1 << 4, 0, 240 - (size + 1 << 4), 320);
            } else {
                for (int x = 0; x <= size; x++) {
                    TrigResourceUtil.fillRectColor(graphics, color, size - x << 4, (320 - ((x << 4 << 1) + 16)) / 2, 16, (x << 4 << 1) + 16);
                }
            }
        }
    }

    static void stop() {
        state = 0;
    }

    /**
     * scrollOffset is the phase fed to cos, fadingIn the way fadeLevel moves, backBuffer the
     * captured frame; pendingFade picks which way the next capture starts.
     */
    private static int scrollOffset;
    private static boolean fadingIn;
    private static int frameCounter;
    private static Image backBuffer;
    private static boolean pendingFade;

    /**
     * endFade makes the same state request with pendingFade cleared, so the next capture fades out
     * instead.
     */
    static void prepareFade() {
        GameScreen2.requestState(25);
        pendingFade = true;
    }

    /**
     * Starts the ripple from calm (fadeLevel 0, growing) when pendingFade is set, or from full
     * strength (256, shrinking) otherwise; the buffer is created on first use.
     */
    static void captureScreen() {
        if (pendingFade) {
            if (backBuffer == null) {
                backBuffer = Image.createImage(240, 320);
            }

            GameScreen.render(backBuffer.getGraphics());
            fadeLevel = 0;
            scrollOffset = 0;

            fadingIn = true;
            frameCounter = 0;
        } else {
            if (backBuffer == null) {
                backBuffer = Image.createImage(240, 320);
            }

            GameScreen.render(backBuffer.getGraphics());
            fadeLevel = 256;
            scrollOffset = 256;
            fadingIn = false;
            frameCounter = 0;
        }
    }

    /**
     * Ripple amplitude, 0 for none to 256 for full, moved 8 per frame, so a full fade takes 32
     * frames.
     */
    private static int fadeLevel;

    static void endFade() {
        pendingFade = false;
        GameScreen2.requestState(25);
    }

    static void drawRipple(Graphics g) {
        // The phase moves 10 per frame, up while fading in and down while fading out, so the waves
        // travel.
        if (fadingIn) scrollOffset += 10;
        else scrollOffset -= 10;

        if (fadingIn && fadeLevel < 256) fadeLevel += 8;
        else if (!fadingIn && fadeLevel > 0) fadeLevel -= 8;

        Image img = backBuffer;

        // Each row is drawn through a one-row clip shifted by x; t adds 8 per row, so neighbouring
        // rows are phase-shifted.
        for (int y = 0; y < 320; y++) {
            int t = scrollOffset + (y << 3);
            // The product is formed before >> 16; at fadeLevel 0 every row has x 0, and the shift
            // grows linearly with fadeLevel.
            int x = fadeLevel * (30 * TrigResourceUtil.cos(t)) >> 16;
            g.setClip(0, y, 240, 1);
            g.drawImage(img, x, 0, Graphics.TOP | Graphics.LEFT);

            // Columns pushed off one side reappear on the other: for x = 12 the strip 0..11 shows
            // image columns 228..239; at x = 0 the else clip has width 0.
            if (x > 0) {
                g.setClip(0, y, x, 1);
                g.drawImage(img, x - 240, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(x + 240, y, -x, 1);
                g.drawImage(img, x + 240, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        frameCounter++;
    }
}
