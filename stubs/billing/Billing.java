// Stand-in for the billing transport that sends a purchase to the carrier (outside code, not part
// of this tree). It reaches no carrier, so every purchase answers unpaid.
package billing;

import javax.microedition.midlet.MIDlet;

public final class Billing {
	// No main code sets this; only a test may (by reflection, through the MIDlet class loader).
	static boolean paid;

	/** Sends one purchase; true when it was paid. */
	public static boolean send(MIDlet midlet, Object context, int item) {
		return paid;
	}
}
