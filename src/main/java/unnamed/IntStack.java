package unnamed;

final class IntStack {
	/** Nothing in this tree makes it unavailable, so LoaderTask never switches screens. */
	static boolean isAvailable() {
		return true;
	}
}
