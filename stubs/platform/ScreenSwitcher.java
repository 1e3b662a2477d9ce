// Stand-in for the carrier portal / score SDK (outside code, not part of this tree). It connects
// to nothing: every call returns at once, and a score upload reports failure.
package platform;

import javax.microedition.midlet.MIDlet;

import service.api.listener.ScreenListener;

public final class ScreenSwitcher {
	public static boolean enabled;

	public static void init(int gameId, String consumerCode, String cpKey) {
	}

	public static void setSoftKeys(int leftKey, int rightKey) {
	}

	public static void openPortal(MIDlet midlet, ScreenListener listener) {
	}

	public static void openHome(MIDlet midlet) {
	}

	/** First field "0": not uploaded (the caller's failure value). */
	public static String[] submitScore(int score, String arg) {
		return new String[] { "0" };
	}

	public static void connect() {
	}
}
