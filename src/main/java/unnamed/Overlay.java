package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The stage clock on the HUD: the play time of the current stage, which the run loop counts in
 * milliseconds while the game is in play (mode 8). A new session starts it from zero.
 */
final class Overlay {

    Overlay() {
        GameScreen2.playTime = 0;
    }

    /**
     * Draws the time as minutes and seconds, e.g. 83000 ms as 1:23, with x, y at its left centre.
     */
    static void draw(Graphics g, int x, int y) {
        int seconds = GameScreen2.playTime / 1000;
        TextRenderer.drawGlyphString(g, seconds / 60 + ":" + TextRenderer.padNumber(seconds % 60, 2), x, y, Graphics.VCENTER | Graphics.LEFT, 2, -1);
    }
}
