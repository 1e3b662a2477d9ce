/*
 * Calls ScreenSwitcher.connect when run, so drawNetworkPrompt can connect on another thread.
 */
package unnamed;

import platform.ScreenSwitcher;

final class UnlockTask implements Runnable {
    public final void run() {
        ScreenSwitcher.connect();
    }
}
