/*
 * Calls ScreenSwitcher.switchScreen when run, unless IntStack.isAvailable returns true.
 */
package unnamed;

import app.ScreenSwitcher;

final class LoaderTask implements Runnable {
    public final void run() {
        if (!IntStack.isAvailable()) {
            ScreenSwitcher.switchScreen();
        }
    }
}
