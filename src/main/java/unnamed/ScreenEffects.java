/*
 * Draws full-screen visual effects for a 320x240 display: wave and light-band images built from
 * generated ARGB gradients, falling snow or rain with glints and flashes, drifting sparkles, tile
 * and wipe transitions, and a rippling fade of a captured frame. All state is static and shared
 * across calls, and most routines advance their animation by one step per call, so they are meant
 * to run once per frame. loadImages must run before drawWaves, setGraphics before the wipe phases
 * of drawTransition, and prepareBuffer before drawRipple. drawSnow and drawSparkles share the
 * particle arrays and the countdown in timer.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScreenEffects implements Renderable, Constants {

    /**
     * Target of the strip drawing in drawWipe; it is set through setGraphics and is separate from
     * the Graphics passed to drawTransition.
     */
    private static Graphics screenGraphics;

    static void setGraphics(Graphics g) {
        screenGraphics = g;
    }
    /**
     * Holds vertical offsets, one row per entry of images, chosen by GameScreen2.tick modulo the
     * row length; a negative entry hides that image for the frame. The rows have different lengths
     * (16, 20, 18, 26), so the four images drift out of step with each other.
     */
    private static short[][] waveOffsets = {
        {
            84,
            85,
            -1,
            87,
            88,
            89,
            -1,
            91,
            -1,
            91,
            90,
            89,
            -1,
            87,
            86,
            -1
        },
        {
            42,
            39,
            36,
            33,
            30,
            27,
            24,
            21,
            18,
            21,
            24,
            27,
            30,
            33,
            36,
            39,
            42,
            45,
            48,
            45
        },
        {
            45,
            44,
            43,
            42,
            41,
            40,
            39,
            38,
            37,
            38,
            39,
            40,
            41,
            42,
            43,
            44,
            45,
            46
        },
        {
            40,
            44,
            48,
            52,
            56,
            60,
            56,
            52,
            48,
            44,
            40,
            36,
            32,
            28,
            24,
            20,
            16,
            12,
            8,
            12,
            16,
            20,
            24,
            28,
            32,
            36
        }
    };
    static void drawWaves(Graphics g) {
        for (int i = 0; i < waveOffsets.length; i++) {
            // For example, with tick 37, row 0 uses index 5 and offset 89, while row 1 uses index
            // 17 and offset 45.
            int idx = GameScreen2.tick % waveOffsets[i].length;
            short off;
            if ((off = waveOffsets[i][idx]) >= 0) {
                g.drawImage(images[i], 0, off, 0);
            }
        }
        // Entry 0 of row 3 doubles as a counter: it climbs by one each call and, once past 90,
        // restarts at -50, so the frame that reads it either hides the image or places it at a
        // creeping height.
        waveOffsets[3][0]++;
        if (waveOffsets[3][0] > 90) {
            waveOffsets[3][0] = -50;
        }
    }
    /**
     * Filled by loadImages; indices 0 to 3 line up with the rows of waveOffsets.
     */
    private static Image[] images;

    static void loadImages() {
        // For the band images, the buffer height is h + thickness, because the band descends h
        // rows and each column is thickness pixels tall: 24 + 10 = 34 rows of 44 gives 1496 ints.
        images = new Image[6];
        int[] rgb = new int[1496];
        drawGradient(0, 0, 44, 24, 180, 0, 10, rgb, 44);
        images[0] = Image.createRGBImage(rgb, 44, 34, true);
        rgb = new int[9951];
        drawGradient(0, 0, 107, 53, 85, 0, 40, rgb, 107);
        images[1] = Image.createRGBImage(rgb, 107, 93, true);
        rgb = new int[3536];
        drawGradient(0, 0, 68, 32, 120, 0, 20, rgb, 68);
        images[2] = Image.createRGBImage(rgb, 68, 52, true);
        images[3] = images[1];
        rgb = new int[676];
        drawGradient(0, 0, 26, 26, 0, 250, 1, rgb, 26);
        images[4] = Image.createRGBImage(rgb, 26, 26, true);
        rgb = new int[1152];
        drawGradient(0, 0, 0, 71, 0, 250, 16, rgb, 16);
        images[5] = Image.createRGBImage(rgb, 16, 72, true);
    }

    // With w == 0, fills rows of white with an alpha ramp and soft edges;
    // otherwise draws a stepped diagonal band whose alpha changes along w.
    private static void drawGradient(int x, int y, int w, int h,
            int alphaStart, int alphaEnd, int thickness,
            int[] rgb, int scanline) {
        // Alphas are kept in 8.8 fixed point so the per-step increment keeps a fraction; (a &
        // 0xff00) << 16 then moves the integer part into the top byte of an ARGB pixel.
        int startAlpha = alphaStart << 8;
        int endAlpha = alphaEnd << 8;
        if (w == 0) {
            int idx = scanline * 0;
            // Alpha changes once per row. For images[5], going from 0 to 250 over 71 rows gives a
            // step of 64000 / 71 = 901, about 3.5 alpha levels per row; row 71 of the 72-row image
            // is never written.
            int step = (endAlpha - startAlpha) / h;

            for (int row = 0; row < h; row++) {
                int pos = idx;
                int col;
                // The first four and last four pixels of each row use 1/5, 2/5, 3/5 and 4/5 of the
                // row alpha, which softens the band's left and right edges.
                for (col = 0; col < 4; col++) {
                    rgb[pos] = (startAlpha / 5 * (col + 1) & 0xff00) << 16 | 0xffffff;
                    pos++;
                }

                int alphaCenter = (startAlpha & 0xff00) << 16 | 0xffffff;

                for (; col < thickness - 4; col++) {
                    rgb[pos] = alphaCenter;
                    pos++;
                }

                for (; col < thickness; col++) {
                    rgb[pos] = (startAlpha / 5 * (thickness - col) & 0xff00) << 16 | 0xffffff;
                    pos++;
                }

                startAlpha += step;
                idx += scanline;
            }

        } else {
            // This is Bresenham stepping: err starts at -w and gains 2h per column, and when it
            // reaches zero the band drops one row and err loses 2w, so over w columns the band
            // descends about h rows. For images[0] (w 44, h 24) the band drops a row roughly every
            // 1.8 columns while alpha falls from 180 by 1047/256 per column.
            int err = w > 0 ? -w : w;
            int dir = w > 0 ? 1 : -1;
            int columnTop = scanline * 0;
            int alpha = startAlpha;
            int step = (endAlpha - startAlpha) / w;
            for (int i = 0; i < w; i++) {
                int pos = columnTop;
                // Each column is a vertical run of thickness pixels that starts at the current
                // band row, written scanline ints apart.
                for (int j = 0; j < thickness; j++) {
                    rgb[pos] = (alpha & 0xff00) << 16 | 0xdbdab2;
                    pos += scanline;
                }
                alpha += step;
                columnTop += dir;
                err += h << 1;
                if (err >= 0) {
                    columnTop += scanline;
                    err -= w << 1;
                }
            }

        }
    }

    private static Sprite sprite;
    private static int flashTimer;
    private static int[] snowX;
    private static int[] snowY;
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] glintY;
    private static int[] glintX;
    private static byte[] snowType;
    private static byte[] snowSpeedY;
    private static byte[] snowSpeedX;
    private static byte[] sparkMode;
    private static boolean snowInitialized;
    private static int snowCount = 20;
    private static int wind;
    private static boolean sparksInitialized;

    public static void drawSnow(Graphics g, boolean fancy) {
        // The sprite sheet is loaded on the first call and kept.
        if (sprite == null) {
            sprite = TrigResourceUtil.loadData("/sr");
            sprite.loadImages(0, 0, -1, -1);
            sprite.prepare();
        }
        // timer is shared with drawSparkles. When it expires it restarts at 200 plus a random
        // amount and the flake count is rerolled, which changes how dense the snow is.
        if (timer > 1) {
            timer--;
        } else {
            timer = 200 + TrigResourceUtil.randomInRange(0, 300);
            snowCount = TrigResourceUtil.randomInRange(5, 60);
        }
        // In fancy mode with dense snow, this paints the whole screen white on even timer values
        // whose remainder mod 100 is below 6, e.g. 104, 102 and 100, giving short white flickers.
        if (fancy && snowCount > 20 && timer % 2 == 0 && timer % 100 < 6) {
            TrigResourceUtil.fillRectColor(g, 0xffffff, 0, 0, 320, 240);
        }
        // The arrays are sized for 60 flakes (120 for spark and glint data) and filled once, so
        // the speeds keep the fancy setting of the first call: fancy flakes fall from 10 px and
        // slide from 7 px per frame, plain ones from 1 px.
        if (!snowInitialized) {
            snowX = new int[60];
            snowY = new int[60];
            snowType = new byte[60];
            for (int i = 0; i < 60; i++) {
                snowType[i] = (byte) TrigResourceUtil.randomInRange(1, 3);
            }

            snowSpeedY = new byte[60];
            snowSpeedX = new byte[60];
            sparkX = new int[120];
            sparkY = new int[120];
            glintY = new int[120];
            glintX = new int[120];
            sparkMode = new byte[120];
            for (int i = 0; i < 60; i++) {
                // Flakes start 8 px apart across the width, at random heights.
                snowX[i] = i << 3;
                snowY[i] = TrigResourceUtil.randomInRange(0, 100) * 240 / 100;
                if (fancy) {
                    snowSpeedY[i] = (byte) (10 + TrigResourceUtil.randomInRange(0, 8));
                    snowSpeedX[i] = (byte) (7 + TrigResourceUtil.randomInRange(0, 6));
                } else {
                    snowSpeedY[i] = (byte) (1 + TrigResourceUtil.randomInRange(0, 5));
                    snowSpeedX[i] = (byte) (1 + TrigResourceUtil.randomInRange(0, 3));
                }
            }

            snowInitialized = true;
        }
        g.setColor(0xdbdbdb);
        int idx = GameScreen2.tick % 3;
        // Only the first snowCount flakes move and draw; the rest stay frozen until the count
        // grows.
        for (int j = 0; j < snowCount; j++) {
            snowY[j] += snowSpeedY[j];
            snowX[j] -= snowSpeedX[j];
            // The four loops wrap each flake back onto the 320x240 screen from any side, e.g. x =
            // -5 becomes 315.
            for (; snowY[j] < 0; snowY[j] += 240) {
            }
            for (; snowY[j] > 240; snowY[j] -= 240) {
            }
            for (; snowX[j] > 320; snowX[j] -= 320) {
            }
            for (; snowX[j] < 0; snowX[j] += 320) {
            }
            if (fancy) {
                // The streak points 7 px left and 13 px down, roughly along the flake's own
                // motion, so fancy mode looks like slanted rain.
                g.drawLine(snowX[j], snowY[j], snowX[j] - 7, snowY[j] + 13);
            } else {
                sprite.drawAnim(g, snowType[j], snowX[j], snowY[j], 0, 0, 0, true);
            }
            // One flake in three gets new glint coordinates each frame.
            if (idx == j % 3) {
                glintX[j] = TrigResourceUtil.randomInRange(0, 100) * 320 / 100;
                glintY[j] = TrigResourceUtil.randomInRange(0, 100) * 240 / 100;
            }
            // Only even-numbered flakes draw a glint, animated over three frames by tick.
            if (fancy && j % 2 == 0) {
                sprite.drawFrameOffset(g, 0, GameScreen2.tick % 3, glintX[j], glintY[j], 0, 0, 0);
            }
        }
        // While flashTimer is nonzero it advances each frame and tints the screen with translucent
        // white; a new flash starts on a small random chance per frame.
        if (fancy && snowCount > 30) {
            if (flashTimer > 0) {
                int color = 0;
                if (flashTimer == 1) {
                    // White at alpha 0x6F. randomInRange(2, 3) is always 2, so the flash ends after
                    // this frame and the 0xCF colour below is never drawn.
                    color = 1879048191;
                } else if (flashTimer == 2) {
                    color = -805306369;
                }
                TrigResourceUtil.fillRectRows(g, color, 0, 0, 320, 240);
                flashTimer++;
                if (flashTimer >= TrigResourceUtil.randomInRange(2, 3)) {
                    flashTimer = 0;
                }
            } else if (TrigResourceUtil.randomInRange(0, 200) < 2) {
                flashTimer = 1;
            }
        }
    }

    static void drawSparkles(Graphics g, int color, int x, int y) {
        // A fresh Random is created on each call; nextInt() % n can be negative, so the values
        // derived from it below span both signs.
        Random random = new Random();
        if (!sparksInitialized) {
            // If drawSnow has not yet allocated the shared arrays, they are created here;
            // snowInitialized stays false, so drawSnow will later allocate and fill its own set.
            if (sparkX == null) {
                snowX = new int[60];
                snowY = new int[60];
                snowType = new byte[60];
                for (int i = 0; i < 60; i++) {
                    snowType[i] = (byte) TrigResourceUtil.randomInRange(1, 3);
                }

                snowSpeedY = new byte[60];
                snowSpeedX = new byte[60];
                sparkX = new int[120];
                sparkY = new int[120];
                glintY = new int[120];
                glintX = new int[120];
                sparkMode = new byte[120];
            }
            for (int i = 0; i < 120; i++) {
                // Positions are stored with the x, y origin added, so sparks live in the caller's
                // space and are drawn after subtracting it again; before wrapping, the offset lies
                // between -316 and 316 px.
                sparkX[i] = random.nextInt() % 100 * 320 / 100 + x;
                sparkY[i] = random.nextInt() % 100 * 240 / 100 + y;
                glintX[i] = random.nextInt() % 2;
                sparkMode[i] = (byte) (random.nextInt() % 2);
            }

            sparksInitialized = true;
        }
        g.setColor(0xffffff);
        // This is the wind cycle. While timer runs, it counts down. When it expires with wind
        // nonzero, wind moves one step toward zero every 3 frames. On reaching zero, a calm of 80
        // + nextInt() % 30 (51 to 109) frames follows before randomInRange(-7, 7) picks a new
        // wind.
        if (timer > 1) {
            timer--;
        } else if (wind != 0) {
            wind -= wind <= 0 ? -1 : 1;
            timer = 3;
            if (wind == 0) {
                timer = 80 + random.nextInt() % 30;
            }
        } else {
            timer = 80 + random.nextInt() % 30;
            wind = TrigResourceUtil.randomInRange(-7, 7);
        }
        for (int i = 0; i < 120; i++) {
            // glintX is each spark's drift here (-1, 0 or 1 from nextInt() % 2); drawSnow writes
            // glint positions into the same array.
            sparkX[i] += glintX[i] + wind;
            // Every spark falls 1 px per frame; mode-0 sparks fall 2 px.
            sparkY[i]++;
            if (sparkMode[i] == 0) {
                sparkY[i]++;
            }
            // Wraps each spark, relative to the origin, back into a 320x240 window while keeping
            // the stored coordinates origin-based.
            sparkX[i] = (sparkX[i] - x + 320) % 320 + x;
            sparkY[i] = (sparkY[i] - y + 240) % 240 + y;
            // Sparks with a nonzero mode are single pixels drawn as a zero-length line; mode 0
            // draws a 2x2 outline, since drawRect with size 1 spans two pixels.
            if (sparkMode[i] != 0) {
                g.drawLine(sparkX[i] - x, sparkY[i] - y, sparkX[i] - x, sparkY[i] - y);
            } else {
                g.drawRect(sparkX[i] - x, sparkY[i] - y, 1, 1);
            }
        }
    }
    /**
     * Selects what drawTransition draws: 3 and 4 are wipes, 5 and 6 the growing-square tile
     * effect, and 0 or any other value draws nothing.
     */
    public static int phase;
    private static int wipeColor;
    private static int transitionArg;
    private static int transitionStep;
    private static int transitionDirection = 0;
    private static int timer;
    private static int fadeLevel;
    private static int scrollOffset;
    private static boolean fadeIn;
    private static int frameCount;

    public static void startTransition(int style, int direction, int delay) {
        // Always starts the tile effect (phase 6), which lasts 19 frames at 2 steps per frame; it
        // picks the wipe colour at random from Renderable.wipeColors and sets
        // GameScreen2.cutsceneActive.
        phase = 6;
        transitionArg = direction;
        wipeColor = Renderable.wipeColors[TrigResourceUtil.randomInRange(0, Renderable.wipeColors.length)];
        transitionStep = 0;
        transitionDirection = direction;
        GameScreen2.cutsceneActive = true;
    }

    public static void drawTransition(Graphics g) {
        switch (phase) {
            case 0:
            default:
                break;

            case 3:
                g.setClip(0, 0, 320, 240);
                // transitionStep grows by 3 before each draw, so starting from 0 the wipe draws
                // radii 3, 6, 9, 12, 15 and 18, then ends after the frame at 18.
                drawWipe(transitionStep += 3, wipeColor, transitionArg, false);
                if (transitionStep > 15) {
					phase = 0;
				}
                break;

            case 4:
                g.setClip(0, 0, 320, 240);
                drawWipe(transitionStep += 3, wipeColor, transitionArg, true);
                if (transitionStep > 15) {
					phase = 0;
				}
                break;
            case 5:
            case 6:
                // The screen is split into a 16 by 12 grid of 20 px cells. Each cell waits delay
                // steps, then its centred square grows through wipeSizes from 2 to 20 px over 10
                // steps and stays full. Directions 0 and 1 sweep diagonally from the top-left, 2
                // from the bottom-left, and other values fill every cell at once. The largest
                // delay is 27, which is full at 37, so stopping at 38 leaves every cell covered.
                // The fill uses whatever colour g already has.
                transitionStep += 2;
                int step = transitionStep;
                g.setClip(0, 0, 320, 240);
                for (int col = 0; col < 16; ++col) {
                    for (int row = 0; row < 12; ++row) {
                        int rowCount = 12;
                        int delay = 0;
                        if (transitionDirection == 0) {
                            delay = col + row;
                        } else if (transitionDirection == 1) {
                            delay = col + row;
                        } else if (transitionDirection == 2) {
                            delay = col + rowCount - row;
                        }
                        if (step >= delay) {
                            if (step >= delay + 10) {
                                int fullSize = wipeSizes[9];
                                g.fillRect(col * 20 + 10 - fullSize / 2, row * 20 + 10 - fullSize / 2, fullSize, fullSize);
                                continue;
                            }
                            // For example, in direction 0 the cell at col 3, row 2 has delay 5,
                            // and at step 8 it draws wipeSizes[3] = 8 px.
                            int size = wipeSizes[step - delay];
                            g.fillRect(col * 20 + 10 - size / 2, row * 20 + 10 - size / 2, size, size);
                        }
                    }
                }
                if (transitionStep >= 38) {
					phase = 0;
				}
                break;
        }
    }

    /**
     * Draws on screenGraphics in 16 px strips; radius - k << 4 parses as (radius - k) * 16 because
     * shift binds looser than minus. Forward mode draws a triangle whose strips widen by 32 px per
     * step toward a screen edge: direction 1 grows from the top, 0 from the bottom, 2 from the
     * left and 3 from the right. Reverse mode draws the complement instead: the pieces beside each
     * strip plus the whole area beyond the triangle.
     */
    private static void drawWipe(int radius, int color, int direction, boolean reverse) {
        if (direction == 1) {
            if (reverse) {
                for (int k = 0; k <= radius; k++) {
                    TrigResourceUtil.fillRectColor(screenGraphics, color, 0, radius - k << 4, 160 - ((k << 4 << 1) + 16) / 2, 16);
                    TrigResourceUtil.fillRectColor(screenGraphics, color, 160 + ((k << 4 << 1) + 16) / 2, radius - k << 4, 160 - ((k << 4 << 1) + 16) / 2, 16);
                }
                TrigResourceUtil.fillRectColor(screenGraphics, color, 0, radius + 1 << 4, 320, 240 - (radius + 1 << 4));
            } else {
                for (int k = 0; k <= radius; k++) {
                    // For example, with radius 3 this draws strips at y 48, 32, 16 and 0 with
                    // widths 16, 48, 80 and 112, each centred on x 160.
                    TrigResourceUtil.fillRectColor(screenGraphics, color, (320 - (k << 4 << 1) - 16) / 2, radius - k << 4, (k << 4 << 1) + 16, 16);
                }
            }
        } else if (direction == 0) {
            if (reverse) {
                for (int k = 0; k <= radius; k++) {
                    TrigResourceUtil.fillRectColor(screenGraphics, color, 0, 240 - (radius - k << 4), 160 - ((k << 4 << 1) + 16) / 2, 16);
                    TrigResourceUtil.fillRectColor(screenGraphics, color, 160 + ((k << 4 << 1) + 16) / 2, 240 - (radius - k << 4), 160 - ((k << 4 << 1) + 16) / 2, 16);
                }
                TrigResourceUtil.fillRectColor(screenGraphics, color, 0, 0, 320, 240 - (radius << 4));
            } else {
                for (int k = 0; k <= radius; k++) {
                    TrigResourceUtil.fillRectColor(screenGraphics, color, (320 - (k << 4 << 1) - 16) / 2, 240 - 16 * (radius - k), (k << 4 << 1) + 16, 16);
                }
            }
        } else if (direction == 3) {
            if (reverse) {
                for (int k = 0; k <= radius; k++) {
                    TrigResourceUtil.fillRectColor(screenGraphics, color, 320 - (radius - k << 4), 0, 16, 120 - ((k << 4 << 1) + 16) / 2);
                    TrigResourceUtil.fillRectColor(screenGraphics, color, 320 - (radius - k << 4), 120 + ((k << 4 << 1) + 16) / 2, 16, 120 - ((k << 4 << 1) + 16) / 2);
                }
                TrigResourceUtil.fillRectColor(screenGraphics, color, 0, 0, 320 - (radius << 4), 240);
            } else {
                for (int k = 0; k <= radius; k++) {
                    TrigResourceUtil.fillRectColor(screenGraphics, color, 320 - (radius - k << 4), (240 - ((k << 4 << 1) + 16)) / 2, 16, (k << 4 << 1) + 16);
                }
            }
        } else if (direction == 2) {
            if (reverse) {
                for (int k = 0; k <= radius; k++) {
                    TrigResourceUtil.fillRectColor(screenGraphics, color, radius - k << 4, 0, 16, 120 - ((k << 4 << 1) + 16) / 2);
                    TrigResourceUtil.fillRectColor(screenGraphics, color, radius - k << 4, 120 + ((k << 4 << 1) + 16) / 2, 16, 120 - ((k << 4 << 1) + 16) / 2);
                }
                TrigResourceUtil.fillRectColor(screenGraphics, color, radius + 1 << 4, 0, 320 - (radius + 1 << 4), 240);
            } else {
                for (int k = 0; k <= radius; k++) {
                    TrigResourceUtil.fillRectColor(screenGraphics, color, radius - k << 4, (240 - ((k << 4 << 1) + 16)) / 2, 16, (k << 4 << 1) + 16);
                }
            }
        }
    }

    /**
     * Stops any transition at once by putting drawTransition back in its idle phase.
     */
    static void reset() {
        phase = 0;
    }
    private static int[] wipeSizes = {2, 4, 6, 8, 10, 12, 14, 16, 18, 20};
    private static Image buffer;
    private static boolean pendingFade;

    /**
     * Marks the next prepareBuffer as a ripple-in; endFade clears the mark so the next one ripples
     * out. Both request game state 25.
     */
    static void startFade() {
        GameScreen2.requestState(25);
        pendingFade = true;
    }

    /**
     * Takes a snapshot of the current screen into a 320x240 offscreen image created on first use.
     * It then sets the ripple direction: in from amplitude 0 with phase 0, or out from amplitude
     * 256 with phase 256.
     */
    static void prepareBuffer() {
        if (pendingFade) {
            if (buffer == null) {
                buffer = Image.createImage(320, 240);
            }
            GameScreen.render(buffer.getGraphics());
            fadeLevel = 0;
            scrollOffset = 0;
            fadeIn = true;
            frameCount = 0;
            return;
        } else {
            if (buffer == null) {
                buffer = Image.createImage(320, 240);
            }
            GameScreen.render(buffer.getGraphics());
            fadeLevel = 256;
            scrollOffset = 256;
            fadeIn = false;
            frameCount = 0;
            return;
        }
    }

    static void endFade() {
        pendingFade = false;
        GameScreen2.requestState(25);
    }

    // Draws the buffered screen line by line, shifting each line sideways along a sine wave.
    static void drawRipple(Graphics g) {
        if (fadeIn) {
            // The wave phase scrolls by 10 per frame and the amplitude moves by 8 per frame, so
            // going from 0 to 256 or back takes 32 frames, after which it holds.
            scrollOffset += 10;
        } else {
            scrollOffset -= 10;
        }
        if (fadeIn && fadeLevel < 256) {
            fadeLevel += 8;
        } else if (!fadeIn && fadeLevel > 0) {
            fadeLevel -= 8;
        }
        Image img = buffer;
        for (int y = 0; y < 240; y++) {
            // Each row's sine phase is 8 more than the row above, and the sideways shift scales
            // with fadeLevel, so at fadeLevel 0 every row is drawn unshifted.
            int offset = (y << 3) + scrollOffset;
            int xOff = TrigResourceUtil.sin(offset) * fadeLevel * 40 >> 16;
            // A one-row clip draws just this line of the snapshot, shifted by xOff. The second
            // draw fills the gap left at the opposite edge with the part that slid off, wrapped by
            // 320 px; when xOff is 0, its clip has zero width.
            g.setClip(0, y, 320, 1);
            g.drawImage(img, xOff, 0, Graphics.TOP | Graphics.LEFT);
            if (xOff > 0) {
                g.setClip(0, y, xOff, 1);
                g.drawImage(img, xOff - 320, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(xOff + 320, y, -xOff, 1);
                g.drawImage(img, xOff + 320, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        // frameCount is reset by prepareBuffer and counted here once per frame.
        frameCount++;
    }
}
