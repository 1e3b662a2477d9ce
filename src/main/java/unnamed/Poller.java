package unnamed;

final class Poller {
	/** Nothing in this tree starts polling, so PollingTask's loop ends at once. */
	static boolean isRunning() {
		return false;
	}

	static void poll() {
	}
}
