import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shop, reward and gift pages of the game screen. All state lives in static fields, so every
 * instance shares one cursor, one dialog and one set of inventories.
 */
final class GameScreen extends Canvas implements Listener, Callback, Runnable {

	static Menu scene;

	private static Graphics graphics;

	public static int mode;

	private static int[] creditsLineIds;

	public static Panel backSprites;

	/**
	 * Acts as the money balance on these pages: a purchase subtracts the buy price from it and a
	 * sale adds the sell price.
	 */
	public static int camY;

	/**
	 * Count of times each gift pack has been claimed. Each claim raises that pack's spending
	 * threshold by 4.
	 */
	private static int giftClaimedA, giftClaimedB;

	public static boolean isOver;

	public static int[] itemCounts = new int[5];

	public static int bestScore;

	public static int combo;

	static int[] equipStats;

	private static int cursorCol;

	private static int armorIndex;

	static int accessorySlot;

	private static int cursor;

	private static boolean buyMode;

	/**
	 * The inventories hold rows of {item id, count}, maintained by addStock and removeStock.
	 */
	static byte[][] clothesInventory;

	static byte[][] accessoryInventory;

	/**
	 * Holds the potion inventory on these pages; potion trades and gift packs both add to it.
	 */
	static byte[][] equipTable;

	static byte[][] jewelryInventory;

	private static int buyQuantity;

	private static int[] equipIdsB;

	private static int[] giftItems;

	/**
	 * Index of the first of the three visible list rows.
	 */
	private static int bagCursor;

	private static boolean dialogOpen;

	/**
	 * -1 is an info-only dialog that just closes, 0 confirms a buy, and 1 confirms a sell.
	 */
	private static int dialogKind;

	private static String dialogMessage;

	private static Panel cursorSprite;

	private static String tempText;

	private static void drawClothingTrade(byte[][] stock) {
		drawWorldView();

		// The same overlay, clip reset and frame drawing are repeated in all four trade pages.
		DrawUtil.fillAlphaRect(graphics, 2130706432, 72, 25, 176, 180);
		graphics.setClip(0, 0, 320, 240);

		cursorSprite.drawFrame(graphics, 49, 72, 25, 0, 0, 0);

		if (buyMode) {
			TextRenderer.drawOutlined(graphics, "\u8d2d\u4e70\u8863\u670d",
					117, 31, 16777215, 255, 33);
		} else {
			TextRenderer.drawOutlined(graphics, "\u51fa\u552e\u8863\u670d",
					117, 31, 16777215, 255, 33);
		}

		if (dialogOpen) {
			// Dialog input is only read once this call returns true. Until then every key is
			// ignored and the page returns early.
			if (cursorSprite.drawAnimation(graphics, 23, 72, 25, 0, 0, 0, false) == true) {

				TextRenderer.drawWrapped(graphics, dialogMessage, 92, 90, 131, 60, 17);

				drawSoftKeyLabels(0, 1);

				if (KeyInput.isPressed(327712)) {
					if (dialogKind == -1) {
						dialogOpen = false;
						return;
					}

					if (dialogKind == 0) {
						camY -= GameData.clothingData[stock[cursor][0]][1];
						clothesInventory = addStock(clothesInventory,
								stock[cursor][0], 1);

						showDialog("\u8d2d\u4e70\u6210\u529f\uff01", -1);
						return;
					}

					if (dialogKind == 1) {
						camY += GameData.clothingData[stock[cursor][0]][2];
						clothesInventory = removeStock(clothesInventory,
								stock[cursor][0]);

						// If the sold row vanished, the cursor clamps to the last remaining entry,
						// or to 0 when the list is empty.
						if (cursor < countEntries(stock)) {
						} else {
							if ((cursor = (countEntries(stock) - 1)) < 0)
								cursor = 0;
						}

						showDialog("\u51fa\u552e\u6210\u529f\uff01", -1);

						return;
					}

				} else if (KeyInput.isPressed(131072)) {
					dialogOpen = false;
					return;
				}
			}

			return;
		}

		// The highlight sits 24 px per row below 61. For example, bagCursor 2 and cursor 3 give y
		// = 85.
		cursorSprite.drawAnimation(graphics, 0, 160,
				61 + 24 * (cursor - bagCursor), 0, 0, 0, true);

		int i = bagCursor;

		// This assumes stock has at least bagCursor + 3 rows. Rows with id -1 are skipped, not
		// drawn.
		for (int l = bagCursor + 3; i < l; i++)
			if (stock[i][0] != -1) {
				tempText = GameData.clothingNames[stock[i][0]];

				if (!buyMode) {
					tempText = (new StringBuffer()).append(tempText).append(
							" x").append(stock[i][1]).toString();
				}

				TextRenderer.drawOutlined(graphics, tempText, 160,
						61 + (i - bagCursor) * 24, 16777215, 255, 17);
			}

		int total = countEntries(stock);

		// The cursor moves after the list is drawn, so the highlight shows the previous frame's
		// cursor for one frame.
		cursor = moveCursor(cursor, total, 3);

		// An empty list shows only the back label; -1 hides the confirm label.
		if (stock[cursor][0] != -1) {
			tempText = describeItem(stock[cursor][0], 0);

			TextRenderer.drawWrapped(graphics, tempText, 100, 165, 120, 50, 3);

			drawSoftKeyLabels(0, 1);

			if (KeyInput.isPressed(327712)) {
				if (buyMode) {
					// A buy is offered only when the balance covers the buy price in column 1.
					if (camY < GameData.clothingData[stock[cursor][0]][1]) {
						showDialog("\u94f6\u4e24\u4e0d\u8db3\uff01", -1);
					} else {
						showDialog("\u786e\u8ba4\u8d2d\u4e70\uff1f", 0);
					}

				} else {
					// The equipped clothing id (cursorCol) cannot be sold.
					if (cursorCol == stock[cursor][0]) {
						showDialog("\u88c5\u5907\u5728\u8eab\u4e0a\uff0c\u4e0d\u80fd\u51fa\u552e\uff01", -1);
					} else {
						showDialog("\u786e\u8ba4\u51fa\u552e\uff1f", 1);
					}

				}

			}

		} else {
			drawSoftKeyLabels(-1, 1);
		}

		if (KeyInput.isPressed(131072)) {
			requestState(120);
		}
	}

	private static void drawAccessoryTrade(byte[][] stock) {
		drawWorldView();

		DrawUtil.fillAlphaRect(graphics, 2130706432, 72, 25, 176, 180);
		graphics.setClip(0, 0, 320, 240);

		cursorSprite.drawFrame(graphics, 49, 72, 25, 0, 0, 0);

		if (buyMode) {
			TextRenderer.drawOutlined(graphics, "\u8d2d\u4e70\u9970\u54c1",
					117, 31, 16777215, 255, 33);
		} else {
			TextRenderer.drawOutlined(graphics, "\u51fa\u552e\u9970\u54c1",
					117, 31, 16777215, 255, 33);
		}

		if (dialogOpen) {
			if (cursorSprite.drawAnimation(graphics, 23, 72, 25, 0, 0, 0, false) == true) {

				TextRenderer.drawWrapped(graphics, dialogMessage, 92, 90, 131, 60, 17);

				drawSoftKeyLabels(0, 1);

				if (KeyInput.isPressed(327712)) {
					if (dialogKind == -1) {
						dialogOpen = false;
						return;
					}

					if (dialogKind == 0) {
						camY -= GameData.accessoryData[stock[cursor][0]][1];

						accessoryInventory = addStock(accessoryInventory,
								stock[cursor][0], 1);

						showDialog("\u8d2d\u4e70\u6210\u529f\uff01", -1);
						return;
					}

					if (dialogKind == 1) {
						camY += GameData.accessoryData[stock[cursor][0]][2];
						accessoryInventory = removeStock(accessoryInventory,
								stock[cursor][0]);

						if (cursor < countEntries(stock)) {
						} else {
							if ((cursor = (countEntries(stock) - 1)) < 0)
								cursor = 0;
						}

						showDialog("\u51fa\u552e\u6210\u529f\uff01", -1);

						return;
					}

				} else if (KeyInput.isPressed(131072)) {
					dialogOpen = false;
					return;
				}
			}

			return;
		}

		cursorSprite.drawAnimation(graphics, 0, 160,
				61 + 24 * (cursor - bagCursor), 0, 0, 0, true);

		int i = bagCursor;

		graphics.setColor(16777215);
		for (int l = bagCursor + 3; i < l; i++)
			if (stock[i][0] != -1) {
				tempText = GameData.accessoryNames[stock[i][0]];

				if (!buyMode) {
					tempText = (new StringBuffer()).append(tempText).append(
							" x").append(stock[i][1]).toString();

				}

				TextRenderer.drawOutlined(graphics, tempText, 160,
						61 + (i - bagCursor) * 24, 16777215, 255, 17);
			}

		int total = countEntries(stock);

		cursor = moveCursor(cursor, total, 3);

		if (stock[cursor][0] != -1) {
			tempText = describeItem(stock[cursor][0], 1);

			TextRenderer.drawWrapped(graphics, tempText, 100, 165, 120, 50, 3);

			drawSoftKeyLabels(0, 1);

			if (KeyInput.isPressed(327712)) {
				if (buyMode) {
					if (camY < GameData.accessoryData[stock[cursor][0]][1]) {
						showDialog("\u94f6\u4e24\u4e0d\u8db3\uff01", -1);
					} else {
						showDialog("\u786e\u8ba4\u8d2d\u4e70\uff1f", 0);
					}

				} else {

					// The equipped accessory is blocked only when it is the last copy. With two or
					// more, one may be sold.
					if (armorIndex == stock[cursor][0] && stock[cursor][1] < 2) {
						showDialog("\u88c5\u5907\u5728\u8eab\u4e0a\uff0c\u4e0d\u80fd\u51fa\u552e\uff01", -1);
					} else {
						showDialog("\u786e\u8ba4\u51fa\u552e\uff1f", 1);
					}

				}

			}

		} else {
			drawSoftKeyLabels(-1, 1);
		}

		if (KeyInput.isPressed(131072)) {
			requestState(120);
		}
	}

	// Each row holds an item id and its count; rows stay sorted by id and
	// empty rows (id -1) follow the used ones.
	static byte[][] addStock(byte[][] stock, final int itemId, final int amount) {
		// An id of -1 returns null rather than the array.
		if (itemId == -1)
			return null;

		for (int i = 0; i < stock.length; i++)

			if (stock[i][0] == itemId) {
				// An existing id only has its count raised; no new row is made.
				stock[i][0] = (byte) itemId;
				stock[i][1] += amount;
				break;
			} else if (stock[i][0] == -1) {
				stock[i][0] = (byte) itemId;
				stock[i][1] += amount;
				break;
			} else if (stock[i][0] < itemId) {

			} else {
				byte[][] newStock = new byte[stock.length][2];

				DrawUtil.fill(newStock, -1);

				int j = i;

				for (int l = stock.length; j < l; j++)
					if (stock[j][0] == -1) {
						break;
					} else {
						newStock[j - i][0] = stock[j][0];
						newStock[j - i][1] = stock[j][1];
					}

				stock[i][0] = (byte) itemId;
				// The new row's count is set to amount, not added, since the row is fresh.
				stock[i][1] = (byte) amount;

				for (int k = i + 1, i1 = stock.length; k < i1; k++) {
					if (newStock[k - i - 1][0] != -1) {
						stock[k][0] = newStock[k - i - 1][0];
						stock[k][1] = newStock[k - i - 1][1];
					} else {
						break;
					}
				}

				break;
			}

		return stock;
	}

	// Takes one of the item away; an emptied row is closed up by shifting the rest.
	private static byte[][] removeStock(byte[][] stock, final int itemId) {
		if (itemId == -1)
			return null;

		for (int i = 0; i < stock.length; i++) {
			if (stock[i][0] == itemId) {
				stock[i][1]--;
				if (stock[i][1] == 0) {
					stock[i][0] = -1;

					// Shifting stops at the first empty row, which keeps used rows contiguous.
					for (int j = i + 1; j < stock.length; j++)
						if (stock[j][0] == -1) {
							break;
						} else {
							stock[j - 1][0] = stock[j][0];
							stock[j - 1][1] = stock[j][1];
							stock[j][0] = -1;
							stock[j][1] = 0;
						}

				}

				break;
			}
		}

		return stock;
	}

	private static void drawPotionTrade(byte[][] stock) {
		drawWorldView();

		DrawUtil.fillAlphaRect(graphics, 2130706432, 72, 25, 176, 180);
		graphics.setClip(0, 0, 320, 240);

		cursorSprite.drawFrame(graphics, 49, 72, 25, 0, 0, 0);
		cursorSprite.drawFrame(graphics, 203, 117, 13, 0, 0, 0);

		if (dialogOpen) {
			if (cursorSprite.drawAnimation(graphics, 23, 72, 25, 0, 0, 0, false) == true) {

				TextRenderer.drawWrapped(graphics, dialogMessage, 92, 90, 131, 60, 17);

				drawSoftKeyLabels(0, 1);

				if (KeyInput.isPressed(327712)) {
					if (dialogKind == -1) {
						dialogOpen = false;
						return;
					}

					if (dialogKind == 0) {
						// The total cost is price times buyQuantity. buyQuantity is reset to 1
						// each time the buy dialog opens.
						camY -= GameData.potionData[stock[cursor][0]][1]
								* buyQuantity;
						equipTable = addStock(equipTable, stock[cursor][0],
								buyQuantity);

						showDialog("\u8d2d\u4e70\u6210\u529f\uff01", -1);
						return;
					}

					// A sale removes one potion at a time, for the sell price in column 2.
					if (dialogKind == 1) {
						camY += GameData.potionData[stock[cursor][0]][2];
						equipTable = removeStock(equipTable, stock[cursor][0]);

						if (cursor < countEntries(stock)) {
						} else {
							if ((cursor = (countEntries(stock) - 1)) < 0)
								cursor = 0;
						}

						showDialog("\u51fa\u552e\u6210\u529f\uff01", -1);

						return;
					}

				} else if (KeyInput.isPressed(131072)) {
					dialogOpen = false;
					return;
				}
			}

			return;
		}

		cursorSprite.drawAnimation(graphics, 0, 160,
				61 + 24 * (cursor - bagCursor), 0, 0, 0, true);

		int i = bagCursor;

		graphics.setColor(16777215);
		for (int l = bagCursor + 3; i < l; i++)
			if (stock[i][0] != -1) {
				tempText = GameData.potionNames[stock[i][0]];

				if (!buyMode) {
					tempText = (new StringBuffer()).append(tempText).append(
							" x").append(stock[i][1]).toString();
				}

				TextRenderer.drawOutlined(graphics, tempText, 160,
						61 + (i - bagCursor) * 24, 16777215, 255, 17);

				// The potion icon frame comes from column 3 of potionData and is drawn 20 px below
				// the row's text line.
				ImageBank.sprites[46].drawAnimation(graphics,
						GameData.potionData[stock[i][0]][3], 92,
						61 + (i - bagCursor) * 24 + 20, 0, 0, 0, true);

			}

		int total = countEntries(stock);

		cursor = moveCursor(cursor, total, 3);

		if (stock[cursor][0] != -1) {
			tempText = GameData.potionNames[stock[cursor][0]];

			if (buyMode) {
				tempText = (new StringBuffer()).append(tempText).append(
						GameData.potionInfo[stock[cursor][0]]).append("\u8d2d\u4e70\u4ef7\u683c\uff1a").append(
						GameData.potionData[stock[cursor][0]][1]).toString();
			} else {
				tempText = (new StringBuffer()).append(tempText).append(
						GameData.potionInfo[stock[cursor][0]]).append("\u51fa\u624b\u4ef7\u683c\uff1a").append(
						GameData.potionData[stock[cursor][0]][2]).toString();
			}

			TextRenderer.drawWrapped(graphics, tempText, 100, 165, 120, 50, 3);

			drawSoftKeyLabels(0, 1);

			if (KeyInput.isPressed(327712)) {
				if (buyMode) {
					if (camY < GameData.potionData[stock[cursor][0]][1]) {
						showDialog("\u94f6\u4e24\u4e0d\u8db3\uff01", -1);
					} else {
						showDialog("\u786e\u8ba4\u8d2d\u4e70\uff1f", 0);
						buyQuantity = 1;
					}

				} else {
					showDialog("\u786e\u8ba4\u51fa\u552e\uff1f", 1);
				}

			}

		} else {
			drawSoftKeyLabels(-1, 1);
		}

		if (KeyInput.isPressed(12548)) {
			TextRenderer.handleShortcut();
		}

		if (KeyInput.isPressed(131072)) {
			requestState(120);
		}
	}

	private static void drawJewelryTrade(byte[][] stock) {
		drawWorldView();

		DrawUtil.fillAlphaRect(graphics, 2130706432, 72, 25, 176, 180);
		graphics.setClip(0, 0, 320, 240);

		cursorSprite.drawFrame(graphics, 49, 72, 25, 0, 0, 0);
		cursorSprite.drawFrame(graphics, 198, 117, 13, 0, 0, 0);

		if (dialogOpen) {
			if (cursorSprite.drawAnimation(graphics, 23, 72, 25, 0, 0, 0, false) == true) {

				DrawUtil.fillAlphaRect(graphics, -553648128, 87, 88, 146,
						75);
				TextRenderer.drawWrapped(graphics, dialogMessage, 92, 90, 131, 60, 17);

				drawSoftKeyLabels(0, 1);

				if (KeyInput.isPressed(327712)) {
					if (dialogKind == -1) {
						dialogOpen = false;
						return;
					}

					if (dialogKind == 0) {
						camY -= GameData.jewelryData[stock[cursor][0]][1];
						jewelryInventory = addStock(jewelryInventory,
								stock[cursor][0], 1);

						// Buying jewelry adds column 3 to the stat whose index is in column 4,
						// then passes that same index to levelUp.
						equipStats[GameData.jewelryData[stock[cursor][0]][4]] += GameData.jewelryData[stock[cursor][0]][3];

						levelUp(GameData.jewelryData[stock[cursor][0]][4]);

						showDialog("\u8d2d\u4e70\u6210\u529f\uff01", -1);
						return;
					}

					if (dialogKind == 1) {
						camY += GameData.jewelryData[stock[cursor][0]][2];
						jewelryInventory = removeStock(jewelryInventory,
								stock[cursor][0]);

						if (cursor < countEntries(stock)) {
						} else {
							if ((cursor = (countEntries(stock) - 1)) < 0)
								cursor = 0;
						}

						showDialog("\u51fa\u552e\u6210\u529f\uff01", -1);
						return;
					}

				} else if (KeyInput.isPressed(131072)) {
					dialogOpen = false;
					return;
				}
			}

			return;
		}

		cursorSprite.drawAnimation(graphics, 0, 160,
				61 + 24 * (cursor - bagCursor), 0, 0, 0, true);

		int i = bagCursor;

		for (int l = bagCursor + 3; i < l; i++)
			if (stock[i][0] != -1) {
				tempText = GameData.jewelryNames[stock[i][0]];

				if (!buyMode) {
					tempText = (new StringBuffer()).append(tempText).append(
							" x").append(stock[i][1]).toString();

				}

				TextRenderer.drawOutlined(graphics, tempText, 160,
						61 + (i - bagCursor) * 24, 16777215, 255, 17);

			}

		int total = countEntries(stock);

		cursor = moveCursor(cursor, total, 3);

		if (stock[cursor][0] != -1) {
			if (buyMode) {
				tempText = (new StringBuffer()).append(
						GameData.jewelryInfo[stock[cursor][0]]).append("\u8d2d\u4e70\u4ef7\u683c\uff1a").append(
						GameData.jewelryData[stock[cursor][0]][1]).toString();

			} else {
				tempText = (new StringBuffer()).append(
						GameData.jewelryInfo[stock[cursor][0]]).append("\u51fa\u552e\u4ef7\u683c\uff1a").append(
						GameData.jewelryData[stock[cursor][0]][2]).toString();
			}

			TextRenderer.drawWrapped(graphics, tempText, 100, 165, 120, 50, 3);

			drawSoftKeyLabels(0, 1);

			if (KeyInput.isPressed(327712)) {
				if (buyMode) {
					if (camY < GameData.jewelryData[stock[cursor][0]][1]) {
						showDialog("\u94f6\u4e24\u4e0d\u8db3\uff01", -1);
					} else {
						showDialog("\u786e\u8ba4\u8d2d\u4e70\uff1f", 0);
					}

				} else {
					showDialog("\u786e\u8ba4\u51fa\u552e\uff1f", 1);
				}

			}

		} else {
			drawSoftKeyLabels(-1, 1);
		}

		if (KeyInput.isPressed(131072)) {
			requestState(120);
		}
	}

	private static void drawRewardMenu() {
		drawWorldView();

		cursorSprite.drawFrame(graphics, 219, 72, 25, 0, 0, 0);
		cursorSprite.drawFrame(graphics, 216, 117, 13, 0, 0, 0);

		if (handleDialog())
			return;

		for (int i = 0; i < equipIdsB.length; i++) {
			if (i == cursor) {

				TextRenderer.drawOutlined(graphics,
						TextRenderer.getText(equipIdsB[i]), 160, 70 + i * 29,
						16711680, 0, 17);
			} else {

				TextRenderer.drawOutlined(graphics,
						TextRenderer.getText(equipIdsB[i]), 160, 70 + i * 29,
						16777215, 0, 17);
			}
		}

		drawSoftKeyLabels(0, 1);

		// The cursor range is fixed at 4 rows rather than following equipIdsB.length.
		cursor = moveCursor(cursor, 4, 4);

		if (KeyInput.isPressed(327712)) {
			// Entries are matched by text id. 735 saves the current mode on the scene stack before
			// switching to state 97.
			if (equipIdsB[cursor] == 735) {
				scene.pushState(mode);
				requestState(97);

				return;
			}

			if (equipIdsB[cursor] == 732) {
				TaskDispatcher.requestPurchase(2);

				return;
			}

			if (equipIdsB[cursor] == 733) {
				// Purchase 1 is offered only while GameInit.isOwned(1) is false.
				if (GameInit.isOwned(1)) {

					showDialog("\u5df2\u7ecf\u83b7\u5f97\uff01", 0);
				} else {

					TaskDispatcher.requestPurchase(1);

					return;
				}

			} else if (equipIdsB[cursor] == 734) {
				// The purchase tier follows accessorySlot: below 3 gives 3, 3 to 4 gives 4, 5
				// gives 5, 6 gives 6. At 7 or more, an info dialog is shown instead.
				if (accessorySlot < 3) {

					TaskDispatcher.requestPurchase(3);
				} else if (accessorySlot < 5) {

					TaskDispatcher.requestPurchase(4);
				} else if (accessorySlot < 6) {

					TaskDispatcher.requestPurchase(5);
				} else if (accessorySlot < 7) {

					TaskDispatcher.requestPurchase(6);
				} else {

					showDialog("\u5df2\u7ecf\u83b7\u5f97\uff01", 0);
				}

				return;

			}

		} else if (KeyInput.isPressed(131072)) {
			// Back goes to state 99, while the gift page pops the saved state instead.
			requestState(99);
		}
	}

	private static void drawGiftMenu() {
		drawWorldView();

		cursorSprite.drawFrame(graphics, 214, 72, 25, 0, 0, 0);
		cursorSprite.drawFrame(graphics, 215, 117, 13, 0, 0, 0);

		if (handleDialog())
			return;

		for (int i = 0; i < giftItems.length; i++) {
			if (i == cursor) {

				TextRenderer.drawOutlined(graphics,
						TextRenderer.getText(giftItems[i]), 160, 70 + i * 29,
						16711680, 0, 17);
			} else {

				TextRenderer.drawOutlined(graphics,
						TextRenderer.getText(giftItems[i]), 160, 70 + i * 29,
						16777215, 0, 17);
			}
		}

		// The info text is read before moveCursor, so it follows the previous frame's cursor.
		String info = GameData.giftInfo[cursor];

		TextRenderer.drawWrapped(graphics, info, 100, 155, 120, 60, 3);

		drawSoftKeyLabels(0, 1);

		cursor = moveCursor(cursor, 2, 2);

		if (KeyInput.isPressed(327712)) {
			if (cursor == 0) {
				// The threshold rises by 4 per claim: 5, then 9, then 13. Example: with one claim
				// made and totalSpent 6, the shortfall shown is 9 - 6 = 3.
				if (GameInit.totalSpent >= 5 + 4 * giftClaimedA) {
					giftClaimedA++;
					camY += 800;
					combo += 1000;
					// The pack adds five each of potion ids 0 and 1.
					equipTable = addStock(equipTable, 0, 5);
					equipTable = addStock(equipTable, 1, 5);
					showDialog("\u793c\u5305\u5df2\u83B7\u53D6\uff01", 0);
				} else {
					showDialog("\u53ea\u9700\u518d\u6d88\u8d39" + (5 + 4 * giftClaimedA - GameInit.totalSpent) + "\u5143\u5373\u53EF\u9886\u53D6\uff01",
							0);
				}

				return;
			}

			if (cursor == 1) {
				// The second pack starts at 7 and also rises by 4 per claim.
				if (GameInit.totalSpent >= 7 + 4 * giftClaimedB) {
					giftClaimedB++;
					camY += 4000;
					combo += 6000;
					equipTable = addStock(equipTable, 2, 5);
					equipTable = addStock(equipTable, 3, 5);
					showDialog("\u793c\u5305\u5df2\u83B7\u53D6\uff01", 0);
				} else {
					showDialog("\u53ea\u9700\u518d\u6d88\u8d39" + (7 + 4 * giftClaimedB - GameInit.totalSpent) + "\u5143\u5373\u53EF\u9886\u53D6\uff01",
							0);
				}

				return;
			}

		} else if (KeyInput.isPressed(131072)) {
			// Returns to whichever state was pushed before this page opened.
			requestState(scene.popState());
		}
	}

}
