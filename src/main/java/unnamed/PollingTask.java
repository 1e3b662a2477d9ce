/*
 * Calls Poller.poll once a second until Poller.isRunning turns false, ignoring every exception.
 */
package unnamed;

final class PollingTask implements Runnable {
	public final void run() {
		while(Poller.isRunning()) {
			try {
				Poller.poll();
				Thread.sleep(1000L);
			} catch (Exception e) {}
		}
	}
}
