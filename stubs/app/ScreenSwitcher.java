// Stand-in for the SDK's screen switch (outside code, not part of this tree); does nothing.
package app;

public final class ScreenSwitcher {
	public static void switchScreen() {
	}
}
