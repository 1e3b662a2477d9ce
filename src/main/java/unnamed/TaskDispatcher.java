package unnamed;

/**
 * Holds one purchase request until the game loop (GameScreen2.run) hands it to GameInit.charge
 * and clears billingPending.
 */
final class TaskDispatcher {
	static boolean billingPending;
	static int billingItem;

	static void requestPurchase(int item) {
		billingItem = item;
		billingPending = true;
	}
}
