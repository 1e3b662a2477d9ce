/*
 * Tracks key input as bitmasks, one bit per logical key from keyToBit. pressKey and releaseKey
 * gather edge bits and keep currentKeys as the keys now down. update latches these into
 * lastPressedKeys, lastReleasedKeys and previousKeys and clears the accumulators, so queries
 * answer from the last update call rather than from events arriving in between. While enabled is
 * false, events and updates wipe the unlatched state instead.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyState implements Renderable {

	private static int currentKeys;
	private static int pressedKeys;
	private static int releasedKeys;
	private static int previousKeys;
	private static int lastPressedKeys;
	private static int lastReleasedKeys;
	public static boolean enabled;
	static {
		previousKeys = lastPressedKeys = lastReleasedKeys = pressedKeys = releasedKeys = currentKeys = 0;
		enabled = true;
	}
	
	/**
	 * Each logical key accepts a Canvas key code and one or two other codes; unmatched codes give
	 * 0 and so set no bit. For example KEY_NUM5 maps to 32.
	 */
	private static int keyToBit(int code) {
		switch (code) {
		case Canvas.KEY_POUND:
		case 106:
			return 1024;

		case Canvas.KEY_STAR:
		case 117:
			return 2048;

		case Canvas.KEY_NUM0:
		case 109:
			return 1;

		case Canvas.KEY_NUM1:
		case 114:
			return 2;

		case Canvas.KEY_NUM2:
		case 116:
			return 4;

		case Canvas.KEY_NUM3:
		case 121:
			return 8;

		case Canvas.KEY_NUM4:
		case 102:
			return 16;

		case Canvas.KEY_NUM5:
		case 103:
			return 32;

		case Canvas.KEY_NUM6:
		case 104:
			return 64;

		case Canvas.KEY_NUM7:
		case 118:
			return 128;

		case Canvas.KEY_NUM8:
		case 98:
			return 256;

		case Canvas.KEY_NUM9:
		case 110:
			return 512;

		case -1:
		case 1:
			return 4096;

		case -2:
		case 6:
			return 8192;

		case -3:
		case 2:
			return 16384;

		case -4:
		case 5:
			return 32768;

		case -5:
		case -20:
		case 20:
			return 262144;

		case -6:
		case -21:
		case 21:
			return 65536;

		case -7:
		case -22:
		case 22:
			return 131072;
		}
		return 0;
	}

	/**
	 * A nonzero latch from the previous update becomes snapshotKeys and restarts repeatCounter,
	 * which then counts updates for isRepeatedPress.
	 */
	public static final void update() {
		if (enabled) {
			if (lastPressedKeys != 0) {
				snapshotKeys = lastPressedKeys;
				repeatCounter = 0;
			}
			repeatCounter++;
			lastPressedKeys = pressedKeys;
			previousKeys = currentKeys;
			lastReleasedKeys = releasedKeys;
			pressedKeys = 0;
			releasedKeys = 0;
		} else {
			resetPressState();
		}
	}
	
	/**
	 * Keeps the latched values; clearAll clears those too.
	 */
	private static void resetPressState() {
		pressedKeys = releasedKeys = currentKeys = 0;
		repeatDelay = 0;
	}

	public static final void clearAll() {
		resetPressState();
		lastPressedKeys = previousKeys = lastReleasedKeys = 0;
		repeatDelay = 0;
	}

	public static final boolean wasPressed(int mask) {
		if (!GameScreen2.checkFlag(mask))
			return false;
		if ((lastPressedKeys & mask) != 0)
			return true;
		return false;
	}

	/**
	 * A second press of the same key set, latched within four updates after the first, passes: the
	 * second update sets the snapshot and counter 1, and each update in between adds one.
	 */
	public static final boolean isRepeatedPress(int mask) {
		if ((lastPressedKeys & mask) != 0
				&& lastPressedKeys == snapshotKeys && repeatCounter < 5)
			return true;
		return false;
	}

	public static final boolean isFireReleased(int mask) {
		// Tests a fixed mask of the fire key and key 5 bits; the mask argument is ignored.
		if ((lastReleasedKeys & 262176) != 0)
			return true;
		return false;
	}

	/**
	 * Counts calls, not updates: while the key was down at the last update, the first eight calls
	 * only advance repeatDelay and later calls return true; pressKey restarts the wait.
	 */
	public static final boolean shouldRepeat(int mask, int rate) {
		boolean canRepeat = false;
		if ((previousKeys & mask) != 0) {
			if (repeatDelay < 8)
				repeatDelay++;
			else
				canRepeat = true;
		} else
			canRepeat = false;

		return canRepeat;
	}

	public static final boolean isHeld(int mask) {
		if (!GameScreen2.checkFlag(mask))
			return false;
		if ((previousKeys & mask) != 0)
			return true;
		return false;
	}

	/**
	 * Bits are ORed, so several events between updates accumulate, and a release in the same
	 * interval still leaves the press bit set.
	 */
	public static final void pressKey(int keyCode) {
		if (!enabled) {
			resetPressState();
			return;
		}
		repeatDelay = 0;
		int bit = keyToBit(keyCode);
		pressedKeys |= bit;
		currentKeys |= bit;
	}

	public static final void releaseKey(int keyCode) {
		if (!enabled) {
			resetPressState();
			return;
		}
		int bit = keyToBit(keyCode);
		releasedKeys |= bit;
		currentKeys &= ~bit;
	}
	private static int snapshotKeys;
	private static int repeatCounter;
	private static int repeatDelay;
}
