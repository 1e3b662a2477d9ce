/*
 * Draws the online screens: a prompt to connect, a question asking whether to submit the score, an
 * upload wait screen, and success and failure screens. Each one draws white text and reads soft
 * keys to request the next game state. The canvas's own paint and run are empty, so only the
 * static methods do work. score, raised by EventPlayer.runCommand, is shown by drawScoreSubmit and
 * sent by drawUploading, and startTime connects those two screens.
 */
package unnamed;

import platform.ScreenSwitcher;
import service.api.listener.ScreenListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Renderable, Runnable, PaymentPromptTexts {
    private static long startTime;
    static boolean ready = true;
    static int score;
    static boolean uploading;
    /**
     * The listener passed to openPortal.
     */
    static ScreenListener callback = new EmptyMarker();

    protected final void paint(Graphics g) {
    }

    public final void run() {
    }

    public static void initNetwork() {
        String cpid = "CP_KEY_PLACEHOLDER";
        String consumercode = "CONSUMER_CODE_PLACEHOLDER";
        // Initialises ScreenSwitcher with an id and two codes, maps soft keys -6 (left) and -7
        // (right), then leaves it disabled.
        ScreenSwitcher.init(10338, consumercode, cpid);
        int rightKey = -7;
        int leftKey = -6;
        ScreenSwitcher.setSoftKeys(leftKey, rightKey);
        ScreenSwitcher.enabled = false;

    }

    public static void drawNetworkPrompt(Graphics g, int game) {
        TrigResourceUtil.fillRectColor(g, 0, 0, 0, 240, 320);
        TextRenderer.setFontAndColor(g, TextRenderer.defaultFont, 16777215);
        TextRenderer.drawCyclingText(g, "需要联网才能使用互动功能，是否立刻联网?", 2, 178, 236, 280, Graphics.VCENTER | Graphics.HCENTER);
        GameScreen2.drawSoftKeyLabels(3, 4);
        // The first key mask accepts and the second declines.
        if (KeyState.wasPressed(327712)) {
            uploading = true;
            // Connecting runs on its own thread, so this draw call returns without waiting.
            new Thread(new UnlockTask()).start();
            // game picks the destination: 0 goes to state 18, 1 opens the portal and any other
            // value opens the home page, both then going to state 2; declining goes to the same
            // states without connecting.
            if (game == 0) {
                GameScreen2.changeState(18);
            } else {
                if (game == 1) {
                    ScreenSwitcher.openPortal(GameDoMidlet.instance, callback);
                } else {
                    ScreenSwitcher.openHome(GameDoMidlet.instance);
                }
                GameScreen2.changeState(2);
            }
        } else if (KeyState.wasPressed(131072)) {
            if (game == 0) {
                GameScreen2.changeState(18);
            } else {
                GameScreen2.changeState(2);
            }
        }
    }

    public static void drawScoreSubmit(Graphics g) {
        TrigResourceUtil.fillRectColor(g, 0, 0, 0, 240, 320);
        TextRenderer.setFontAndColor(g, TextRenderer.defaultFont, 16777215);
        String str = TextRenderer.replaceFirst("你当前积分为：x。[n]是否提交成绩？[n]选择 是 提交成绩[n]选择 否 进入下一关", "x", score + "");
        TextRenderer.drawMarkupText(g, str, 60, 80, Graphics.VCENTER | Graphics.LEFT, 120, 100, 0);
        GameScreen2.drawSoftKeyLabels(3, 4);
        if (KeyState.wasPressed(327712)) {
            // startTime lets drawUploading hold the wait screen for a second before submitting.
            startTime = System.currentTimeMillis();
            GameScreen2.requestState(214);
        } else if (KeyState.wasPressed(131072)) {
            GameScreen2.requestState(24);
        }

    }

    public static void drawUploading(Graphics g) {
        TrigResourceUtil.fillRectColor(g, 0, 0, 0, 240, 320);
        TextRenderer.setFontAndColor(g, TextRenderer.defaultFont, 16777215);
        TextRenderer.drawCyclingText(g, "正在上传...", 2, 178, 236, 280, Graphics.VCENTER | Graphics.HCENTER);
        // Until 1000 ms have passed each call only redraws; after that a LoaderTask thread starts
        // and submitScore runs on this thread, with "0" in the first result leading to state 215
        // and anything else to 216.
        if (System.currentTimeMillis() - startTime > 1000L) {
            new Thread(new LoaderTask()).start();
            String[] result = ScreenSwitcher.submitScore(score, "0");
            System.out.println("score====" + score);
            if (!"0".equals(result[0])) {
                GameScreen2.requestState(216);
            } else {
                GameScreen2.requestState(215);
            }
        }

    }

    public static void drawUploadSuccess(Graphics g) {
        TrigResourceUtil.fillRectColor(g, 0, 0, 0, 240, 320);
        TextRenderer.setFontAndColor(g, TextRenderer.defaultFont, 16777215);
        TextRenderer.drawCyclingText(g, "上传成功！", 2, 178, 236, 280, Graphics.VCENTER | Graphics.HCENTER);
        GameScreen2.drawSoftKeyLabels(-1, 1);
        if (KeyState.wasPressed(131072)) {
            GameScreen2.requestState(24);
        }

    }

    public static void drawUploadFailed(Graphics g) {
        TrigResourceUtil.fillRectColor(g, 0, 0, 0, 240, 320);
        TextRenderer.setFontAndColor(g, TextRenderer.defaultFont, 16777215);
        TextRenderer.drawCyclingText(g, "上传失败，请重新上传", 2, 178, 236, 280, Graphics.VCENTER | Graphics.HCENTER);
        GameScreen2.drawSoftKeyLabels(0, 1);
        // Accepting requests state 213 to try again; declining requests state 24.
        if (KeyState.wasPressed(327712)) {
            GameScreen2.requestState(213);
        } else if (KeyState.wasPressed(131072)) {
            GameScreen2.requestState(24);
        }

    }
}
