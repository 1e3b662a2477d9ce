package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameDoMidlet extends MIDlet {
    private static GameScreen2 gameCanvas = null;
    private ZeroDivisionProbe probe;
    static Display display = null;
    static GameDoMidlet instance;

    public GameDoMidlet() {
        instance = this;
        probe = new ZeroDivisionProbe();
    }

    public void startApp() {
        // The display is fetched once and kept in a static, so a restart after pause reuses it.
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // The canvas and its thread are created only on the first start; later resumes leave the
        // running loop alone and tell the canvas it is shown again.
        if (gameCanvas == null) {
            gameCanvas = new GameScreen2(instance);
            display.setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        } else {
            gameCanvas.showNotify();
        }
    }

    public void pauseApp() {
        this.notifyPaused();
        GameScreen2.onPause();
    }

    public void destroyApp(boolean force) {
        this.notifyDestroyed();
    }
}
