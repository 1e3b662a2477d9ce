package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import billing.Billing;

/**
 * The game's own purchase record, kept in its own record store: which paid items were bought and
 * how much was spent. Items: 0 full-game activation, 1 a one-time item, 2 money, 3-6 weapon tiers.
 * An item is owned once a charge for it succeeded; every query answers from that record.
 */
final class GameInit {
	private static final String STORE = "/paid";
	/** Price of one purchase, in yuan. */
	private static final int PRICE = 2;
	/** Silver bought by item 2; enough for the 7000 revive the game-over screen offers it for. */
	private static final int MONEY = 10000;
	/**
	 * Weapon tier given by items 3-6. The mall offers item 3 below tier 3, 4 below 5, 5 below 6
	 * and 6 below 7, so each purchase lifts the weapon to the tier where its offer ends.
	 */
	private static final int[] WEAPON_TIERS = { 3, 5, 6, 7 };

	static int totalSpent;
	/** Bit k set: item k was bought. */
	private static int owned;
	private static GameDoMidlet midlet;

	static void setMidlet(GameDoMidlet m) {
		midlet = m;
	}

	static void load() {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				owned = in.readInt();
				totalSpent = in.readInt();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(owned);
			out.writeInt(totalSpent);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static boolean isOwned(int item) {
		return (owned & (1 << item)) != 0;
	}

	/** Character-menu entries 1-4 and the shop open only once item 0 (activation) is bought. */
	static boolean isUnlocked(int item) {
		return isOwned(item);
	}

	/** Game over offers revive or reload only once item 0 is bought; otherwise back to the menu. */
	static boolean isChargeAvailable(int item) {
		return isOwned(item);
	}

	/**
	 * On a new game: item 0 bought gives the fresh start, otherwise the preset kit of the
	 * unactivated game; item 1 bought sets difficulty 5.
	 */
	static boolean hasFlag(int item) {
		return isOwned(item);
	}

	/**
	 * Runs on the game thread (GameScreen2.run). Returns 0 when paid, -1 when not. Item 0 is
	 * bought once; the run loop itself handles what item 0 does to the story, the other items
	 * take effect here.
	 */
	static int charge(GameDoMidlet midlet, Object appContext, int item) {
		if (item == 0 && isOwned(0)) {
			return 0;
		}
		if (!Billing.send(midlet, appContext, item)) {
			return -1;
		}
		owned |= 1 << item;
		totalSpent += PRICE;
		save();
		if (item == 1) {
			// What hasFlag(1) gives a new game, given to the running one.
			GameScreen2.difficulty = 5;
		} else if (item == 2) {
			GameScreen2.silver += MONEY;
		} else if (item >= 3) {
			// As a weapon upgrade does (state 113), without the silver.
			GameScreen2.bonus = 0;
			GameScreen2.weaponLevel = WEAPON_TIERS[item - 3];
			GameScreen.spriteBank[0].setVariant(GameScreen2.weaponLevel);
			GameScreen2.refreshStats(false);
		}
		return 0;
	}
}
