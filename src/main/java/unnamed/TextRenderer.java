/*
 * Draws the game's text on a 320x240 screen: a string table read from a packed resource, outlined
 * strings, colour markup with wrapping and paging, auto-scrolling boxes and labels, and numbers
 * built from a glyph sprite. initFonts must run first, since chunk widths and line spacing come
 * from the charWidth and lineHeight it caches. Markup paging keeps its place in static fields:
 * startParse first, then drawMarkupLines each frame and continueParse to turn the page. Scroll
 * counters are static too, so texts scrolled in the same frame share them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextRenderer implements Renderable {
	/**
	 * Filled by loadStrings; stays null if loading fails before the array is allocated.
	 */
	private static String[] strings;
	/**
	 * Nominal character width cached by initFonts; drawWrappedLines divides by it, so it must be
	 * set first.
	 */
	private static int charWidth;
	public static int lineHeight;
	public static Font defaultFont;
	// MIDP treats a null font as the default one; MicroEmulator does not, so start from it.
	public static Font currentFont = Font.getDefaultFont();
	/**
	 * RGB values chosen by the digit after '[' in markup, so "[3" picks the fourth entry.
	 */
	static final int[] colorPalette = { 0, 16711680, 6526717, 16742957, 9515533, 196128, 16777215, 16776960, 8421496, 4260094 };
	static int lastColor;
	/**
	 * Colour of the last tag drawMarkupLines applied, or -1 after ']' or resetParseState;
	 * continueParse copies it into lastColor.
	 */
	private static int parsedColor;
	/**
	 * Start of the page drawMarkupLines draws; scanEnd holds the next page's start, or -1 when
	 * this page is the last.
	 */
	private static int scanStart;
	static int scanEnd;
	private static int scrollTick;
	static int frame;
	private static int tick;
	/**
	 * Leftward shift of the drawScrollingLabel text; holdTicks counts the calls it stays still
	 * before moving.
	 */
	private static int scrollOffset;
	private static int holdTicks;
	private static int glyphStringWidth;
	private static int glyphHeight;
	
	/**
	 * Reads entry 0 of resource "/46": a 6-byte header is skipped, then a short count and that
	 * many readUTF strings follow. An exception leaves the table null or partly filled;
	 * closeResource runs after the try either way.
	 */
	public static void loadStrings() { try {
		TrigResourceUtil.openResource("/" + 46);
		byte[] data = TrigResourceUtil.readEntry(0);
		InputStream input = new ByteArrayInputStream(data);
		DataInputStream dataInput;
		(dataInput = new DataInputStream(input)).skip(6L);
		strings = new String[dataInput.readShort()];

		for(int i = 0; i < strings.length; ++i) {
			strings[i] = dataInput.readUTF();
		}

		dataInput.close();
		input.close();
	} catch (Exception e) {}
   
		TrigResourceUtil.closeResource();
	}

	private static int measureCharWidth() {
		return currentFont.charWidth('\u65e5');
	}
   
	static void setColorWithFont(Graphics graphics, int color) {
		graphics.setFont(currentFont);
		graphics.setColor(color);
	}

	static void setFontAndColor(Graphics graphics, Font font, int color) {
		graphics.setFont(font);
		graphics.setColor(color);
	}

	static void restoreFont() {
		currentFont = defaultFont;
	}

	public static void initFonts() {
		// charWidth and lineHeight are cached from this font, so call this before any drawing.
		currentFont = defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		charWidth = measureCharWidth();
		lineHeight = currentFont.getHeight();
	}
   
	/**
	 * Replaces only the first match, and with no match the text comes back unchanged:
	 * replaceFirst("hp %d", "%d", "12") gives "hp 12".
	 */
	static String replaceFirst(String text, String target, String replacement) {
		int index;
		if((index = text.indexOf(target)) >= 0) {
			text = new StringBuffer().append(text.substring(0, index)).append("").append(replacement).append(text.substring(index + target.length())).toString();
		}
		
		return text;
	}

	static void drawAlignedString(Graphics graphics, String text, int x, int y, int anchor) {
		// Graphics.drawString rejects VCENTER, so it is swapped for TOP and y is moved up half a
		// line by hand.
		if((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			y -= lineHeight >> 1;
		}

		graphics.drawString(text, x, y, anchor);
	}

	static int drawWrappedText(Graphics graphics, String text, int x, int y, int anchor, int width) {
		// The x argument is ignored and the screen centre, 160, is always used. The line cap is always 100.
		return drawWrappedLines(graphics, text, 160, y, anchor, width, 100);
	}

	/**
	 * Cuts text into chunks of width / charWidth characters, ignoring real glyph widths, and draws
	 * each white on a black outline, one lineHeight apart; returns the line count, at most 100.
	 * For VCENTER a first pass counts lines and raises y by half their height: width 120 and
	 * charWidth 12 give 10 characters a line, so 25 characters make 3 lines and y rises 1.5 lines.
	 */
	static int drawWrappedLines(Graphics graphics, String text, int x, int y, int anchor, int width, int maxLines) {
		int length = text.length();
		int consumed = 0;
		int charsPerLine = width / charWidth;
		int chunk = charsPerLine;
		if((anchor & Graphics.VCENTER) != 0) {
			int lineCount = 0;
			
			for(int line = 0; line < 100; ++line) {
				if(consumed >= length) {
					lineCount = line;
					break;
				}

				if(consumed + charsPerLine >= length) {
					chunk = length - consumed;
				}

				consumed += chunk;
			}

			// lineCount is only set on the break, so a pass that runs all 100 lines counts as 100.
			if(lineCount == 0) {
				lineCount = 100;
			}

			y -= lineHeight * lineCount / 2;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}

		chunk = charsPerLine;
		int line = 0;
		int start = 0;

		while(line < 100 && start < length) {
			if(start + charsPerLine >= length) {
				chunk = length - start;
			}

			drawOutlinedText(graphics, text.substring(start, start + chunk), x, y + line * lineHeight, 16777215, 0, anchor);
			start += chunk;
			++line;
		}

		return line;
	}

	// Markup: "[n" breaks the line, "[d" switches to palette colour d, "]" ends the coloured run.
	static int drawMarkupText(Graphics graphics, String text, int x, int y, int anchor, int maxWidth, int maxLines, int start) {
		// Returns -1 once all text is drawn, else the index where it stopped: after maxLines lines
		// or at a '[' too near the end. Each pass gathers plain characters until a tag or the
		// width limit, draws them at lineX in the current colour, then applies the tag.
		// "ab[1cd]ef" draws "ab", then "cd" in palette 1, then "ef" in the caller's colour, all on
		// one line.
		if(text == null || text.equals("")) {
			return -1;
		}

		int originalColor = graphics.getColor();
		if(start < 0) {
			start = 0;
		}

		int pos = start;
		int length = text.length();
		int usedWidth = 0;
		
		int line = 0;
		int lineX = x;
		
		while(line < maxLines) {
			boolean wrapped = false;
			
			while(pos < length && text.charAt(pos) != '[' && text.charAt(pos) != ']') {
				if(usedWidth >= maxWidth - currentFont.charWidth(text.charAt(pos))) {
					wrapped = true;
					break;
				}

				usedWidth += currentFont.charWidth(text.charAt(pos));
				++pos;
			}

			drawOutlinedText(graphics, text.substring(start, pos), lineX, y + line * lineHeight, graphics.getColor(), 0, anchor);
			lineX += measureMarkupWidth(text.substring(start, pos));
			if(pos >= length) {
				return -1;
			}

			if(text.charAt(pos) == '[') {
				int tagStart = pos;
				if(pos >= text.length() - 2) {
					return pos;
				}

				// tagStart + 3 skips '[', 'n' and the character after them, normally ']'; continue
				// skips the wrap step because the line has already moved down.
				if(text.charAt(pos + 1) == 'n') {
					usedWidth = 0;
					++line;
					lineX = x;
					pos = tagStart + 3;
					start = pos;
					continue;
				}

				graphics.setColor(colorPalette[text.charAt(pos + 1) - '0']);
				pos = tagStart + 2;
			} else if(text.charAt(pos) == ']') {
				graphics.setColor(originalColor);
				++pos;
			}

			if(wrapped) {
				usedWidth = 0;
				++line;
				lineX = x;
			}

			start = pos;
		}

		return pos;
	}

	/**
	 * Same walk as drawMarkupLines without drawing: returns where the page after maxLines lines
	 * begins, or -1 when the text, or a cut-off tag at its end, finishes within them.
	 */
	private static int measureMarkupLines(String text, int maxWidth, int maxLines, int start) {
		int pos = start;
		int length = text.length();
		int usedWidth = 0;
		
		int line = 0;
		
		while(line < maxLines) {
			boolean wrapped = false;
			
			while(pos < length && text.charAt(pos) != '[' && text.charAt(pos) != ']') {
				if(usedWidth >= maxWidth - currentFont.charWidth(text.charAt(pos))) {
					wrapped = true;
					break;
				}

				usedWidth += currentFont.charWidth(text.charAt(pos));
				++pos;
			}

			if(pos >= length) {
				return -1;
			}

			if(text.charAt(pos) == '[') {
				int tagStart = pos;
				if(pos >= text.length() - 2) {
					return -1;
				}

				if(text.charAt(pos + 1) == 'n') {
					usedWidth = 0;
					++line;
					start = pos = tagStart + 3;
					continue;
				}

				pos = tagStart + 2;
			} else if(text.charAt(pos) == ']') {
				++pos;
			}

			if(wrapped) {
				usedWidth = 0;
				++line;
			}

			start = pos;
		}

		return start;
	}

	// Draws one page of markup text, starting at the position prepared by startParse/continueParse.
	static int drawMarkupLines(Graphics graphics, String text, int x, int y, int anchor, int width, int height, int lineWidth, int maxLines) {
		// Unlike drawMarkupText, segments are filled white and the markup colour goes to the
		// outline, and ']' resets it to 0 rather than to the caller's colour. Returns -1 at the
		// end of the text, the index before a cut-off tag, or the next page's start.
		if(text == null || text.equals("")) {
			return -1;
		}

		int segmentStart;
		int pos = segmentStart = scanStart;
		int length = text.length();
		int usedWidth = 0;
		
		int line = 0;
		int lineX = x;
		
		while(line < maxLines) {
			boolean wrapped = false;
			
			while(pos < length && text.charAt(pos) != '[' && text.charAt(pos) != ']') {
				if(usedWidth >= lineWidth - currentFont.charWidth(text.charAt(pos))) {
					wrapped = true;
					break;
				}

				usedWidth += currentFont.charWidth(text.charAt(pos));
				++pos;
			}

			if(pos > segmentStart) {
				drawOutlinedText(graphics, text.substring(segmentStart, pos), lineX, y + line * lineHeight, 16777215, graphics.getColor(), Graphics.TOP | Graphics.LEFT);
			}

			lineX += measureMarkupWidth(text.substring(segmentStart, pos));
			if(pos >= length) {
				return -1;
			}

			if(text.charAt(pos) == '[') {
				int tagStart = pos;
				if(pos >= text.length() - 2) {
					return tagStart - 1;
				}

				if(text.charAt(pos + 1) == 'n') {
					pos = tagStart + 3;
					usedWidth = 0;
					++line;
					lineX = x;
				} else {
					int colorIndex;
					// An index past the end of the palette is reported and the colour is left as
					// it was.
					if((colorIndex = text.charAt(pos + 1) - 48) >= colorPalette.length) {
						System.out.println(new StringBuffer().append("String error!!!").append(text).toString());
					} else {
						int color = colorPalette[colorIndex];
						parsedColor = color;
						graphics.setColor(color);
					}

					pos = tagStart + 2;
				}
			} else if(text.charAt(pos) == ']') {
				graphics.setColor(0);
				parsedColor = -1;
				++pos;
			}

			if(wrapped) {
				usedWidth = 0;
				++line;
				lineX = x;
			}

			segmentStart = pos;
		}

		return pos;
	}

	static void startParse(String text, int maxWidth, int maxLines) {
		scanStart = 0;
		scanEnd = measureMarkupLines(text, maxWidth, maxLines, scanStart);
	}

	/**
	 * Returns true and changes nothing once the last page is shown; otherwise steps to the next
	 * page and returns false. Pages starting at 0, 40 and 85 give scanStart 40, then 85, and the
	 * third call returns true.
	 */
	static boolean continueParse(String text, int maxWidth, int maxLines) {
		if(scanEnd == -1) {
			return true;
		}

		scanStart = scanEnd;
		scanEnd = measureMarkupLines(text, maxWidth, maxLines, scanStart);
		if(parsedColor != -1) {
			lastColor = parsedColor;
		}

		return false;
	}

	static void resetParseState(int mode) {
		lastColor = 0;
		parsedColor = -1;
	}

	private static int measureMarkupWidth(String text) {
		int width = 0;

		for(int i = 0; i < text.length(); ++i) {
			// Skips '[' and the character after it; ']' is not counted either, so a "[n]" break
			// adds no width.
			if(text.charAt(i) == '[') {
				++i;
			} else if(text.charAt(i) != ']') {
				width += currentFont.charWidth(text.charAt(i));
			}
		}

		return width;
	}

	private static boolean isAlphanumeric(char c) {
		return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
	}

	// Returns where the text has to break to fit maxWidth, moving back to the start of a word.
	private static int findWrapIndex(String text, int start, int maxWidth) {
		if(text == null) {
			return -1;
		}

		int width = 0;

		// Returns -1 for null text or text that fits. If "hello world" reaches maxWidth at the 'r'
		// at index 8, the walk back stops at the space at 5 and returns 6, the start of "world"; a
		// word at the very start of the text gives 0.
		for(int i = 0; i < text.length(); ++i) {
			width += currentFont.charWidth(text.charAt(i));
			if(width >= maxWidth) {
				int index = i;
				if(isAlphanumeric(text.charAt(index))) {
					for(index--; index >= 0 && isAlphanumeric(text.charAt(index)); index--) {
						;
					}

					return index + 1;
				}

				return index;
			}
		}

		return -1;
	}

	static void resetScroll() {
		scrollTick = 0;
	}

	/**
	 * Measures the text height from findWrapIndex line breaks and draws the markup white in a clip
	 * widened 10 pixels on each side. Taller text holds for 15 calls, then rises a pixel per call
	 * and jumps back every textHeight calls: with textHeight 60 it sits 15 pixels up at tick 30
	 * and is back at the top at tick 60.
	 */
	static void drawCyclingText(Graphics graphics, String text, int x, int y, int width, int height, int anchor) {
		int elapsed = scrollTick;
		int align = anchor;
		int top = y;
		
		String remaining;
		int wrapIndex;
		int lineCount = 0;
		// Each inner pass counts a break and the outer pass adds one for the rest, so n breaks
		// give n + 1 lines.
		for(remaining = text; remaining.length() > 0; lineCount++) {
			for(wrapIndex = 0; (wrapIndex = findWrapIndex(remaining, 0, width)) > 0; lineCount++) {
				remaining = remaining.substring(wrapIndex, remaining.length());
			}

			remaining = "";
		}

		int textHeight = lineCount * currentFont.getHeight();
		if((align & Graphics.VCENTER) != 0) {
			top -= height / 2;
			align = align & ~Graphics.VCENTER | Graphics.TOP;
		}

		graphics.setClip(x - 10, top, width + 20, height);
		if((align & Graphics.HCENTER) != 0) {
			align = align & ~Graphics.HCENTER | Graphics.LEFT;
		}
      
		graphics.setColor(16777215);
		if(textHeight >= height) {
			if(elapsed % textHeight < 15) {
				drawMarkupText(graphics, text, x, top, align, width, 100, -1);
			} else {
				drawMarkupText(graphics, text, x, top - elapsed % textHeight + 15, align, width, 100, -1);
			}
		} else {
			drawMarkupText(graphics, text, x, top, align, width, 100, -1);
		}

		// Resets to the full 320x240 screen, not to the caller's previous clip.
		graphics.setClip(0, 0, 320, 240);
		scrollTick++;
	}

	/**
	 * Draws three copies in outlineColor, one pixel down, right and down-right, then the text in
	 * color on top, and restores the caller's colour so markup colour state survives.
	 */
	static void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int outlineColor, int anchor) {
		int previousColor = graphics.getColor();
		graphics.setColor(outlineColor);
		drawAlignedString(graphics, text, x, y + 1, anchor);
		drawAlignedString(graphics, text, x + 1, y, anchor);
		drawAlignedString(graphics, text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		drawAlignedString(graphics, text, x, y, anchor);
		graphics.setColor(previousColor);
	}

	static String getString(int index) {
		return strings[index];
	}

	/**
	 * Every counted character adds the same measureCharWidth, so the result is the count of
	 * non-tag characters times it; "[2ab]" counts two.
	 */
	private static int measureTextWidth(String text) {
		int width = 0;

		for(int i = 0; i < text.length(); ++i) {
			char c;
			if((c = text.charAt(i)) == '[') {
				++i;
			} else if(c != ']') {
				width += measureCharWidth();
			}
		}

		return width;
	}

	static void resetCounter(int count) {
		frame = 1;
		tick = 0;
	}

	static void advanceCounter(int maxFrame, int speed) {
		// frame goes up every second call and stops at maxFrame. speed is not used.
		if(tick == 1) {
			tick = 0;
			if(frame < maxFrame) {
				++frame;
			}
		} else {
			++tick;
		}
	}

	static void resetScrollOffset() {
		scrollOffset = 0;
		holdTicks = 0;
	}

	/**
	 * Text wider than the box holds for 20 calls, then moves left by speed per call until it has
	 * travelled its width plus 20, and then restarts: width 100 and speed 2 give 60 moving calls.
	 * Narrower text is centred for HCENTER, else left-aligned; the 10000 wrap width keeps it on
	 * one line.
	 */
	static void drawScrollingLabel(Graphics graphics, String text, int x, int y, int width, int height, int speed, int align, boolean flag) {
		graphics.setClip(x, y, width, height);
		int textWidth = measureTextWidth(text);
		if(width < textWidth) {
			if(holdTicks < 20) {
				drawMarkupText(graphics, text, x, y, Graphics.TOP | Graphics.LEFT, 10000, 100, -1);
				++holdTicks;
			} else {
				if(-scrollOffset < measureTextWidth(text) + 20) {
					scrollOffset -= speed;
				} else {
					scrollOffset = 0;
					holdTicks = 0;
				}

				drawMarkupText(graphics, text, x + scrollOffset, y, Graphics.TOP | Graphics.LEFT, 10000, 100, -1);
			}
		} else if((align & Graphics.HCENTER) != 0) {
			drawMarkupText(graphics, text, x + width / 2 - textWidth / 2, y, Graphics.TOP | Graphics.LEFT, 10000, 100, -1);
		} else {
			drawMarkupText(graphics, text, x, y, Graphics.TOP | Graphics.LEFT, 10000, 100, -1);
		}

      graphics.setClip(0, 0, 320, 240);
	}
	
	public static void drawNumber(Graphics graphics, int value, int x, int y, int anchor, int style, int minDigits) {
		drawGlyphString(graphics, new StringBuffer().append(value).append("").toString(), x, y, anchor, style, minDigits);
	}

	static String padNumber(int value, int minDigits) {
		String text;
		for(text = String.valueOf(value); text.length() < minDigits; text = new StringBuffer().append("0").append(text).toString()) {
			;
		}

		return text;
	}

	/**
	 * Draws each character as a frame of GameScreen2.glyphSprite, advancing by its first module's
	 * width plus metrics[3]. Digits map to base + digit, and '+', '-', '/', ':' and '%' map to
	 * base + 10 to 14; an unknown style leaves all metrics at 0. Style 1 draws "12" as frames 11
	 * and 12.
	 */
	public static void drawGlyphString(Graphics graphics, String text, int x, int y, int anchor, int style, int minDigits) {
		while(text.length() < minDigits) {
			text = new StringBuffer().append("0").append(text).toString();
		}
		
		// glyph base index, (unused), glyph height, extra spacing
		int[] metrics = new int[4];
		if(style == 0) {
			metrics[0] = 24;
			metrics[1] = 16;
			metrics[2] = 16;
			metrics[3] = 0;
		} else if(style == 1) {
			metrics[0] = 10;
			metrics[1] = 8;
			metrics[2] = 8;
			metrics[3] = -1;
		} else if(style == 2) {
			metrics[0] = 38;
			metrics[1] = 8;
			metrics[2] = 8;
			metrics[3] = 0;
		} else if(style == 3) {
			metrics[0] = 0;
			metrics[1] = 22;
			metrics[2] = 27;
			metrics[3] = 0;
		}

		// Only these anchors need the measured size first.
		if((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BASELINE)) != 0) {
			measureGlyphString(text, metrics);
			if((anchor & Graphics.RIGHT) != 0) {
				x -= glyphStringWidth;
			} else if((anchor & Graphics.HCENTER) != 0) {
				x -= glyphStringWidth >> 1;
			}

			if((anchor & Graphics.BASELINE) != 0) {
				y -= glyphHeight;
			} else if((anchor & Graphics.VCENTER) != 0) {
				y -= glyphHeight >> 1;
			}
		}

		int drawX = x;
		
		for(int i = 0; i < text.length(); i++) {
			int glyph;
			char c;
			glyph = (c = text.charAt(i)) - 48 + metrics[0];
			if(c == '/') {
				glyph = metrics[0] + 12;
			} else if(c == '+') {
				glyph = metrics[0] + 10;
			} else if(c == '-') {
				glyph = metrics[0] + 11;
			} else if(c == ':') {
				glyph = metrics[0] + 13;
			} else if(c == '%') {
				glyph = metrics[0] + 14;
			}
		   
			// Advance width is taken from the frame's first module. Each module entry is 4 shorts
			// wide, hence the shift by 2.
			int module = GameScreen2.glyphSprite.frameModuleData[GameScreen2.glyphSprite.frameFirstModule[glyph] << 2] & 255;
			GameScreen2.glyphSprite.drawFrame(graphics, glyph, drawX, y, 0, 0, 0);
			drawX += (GameScreen2.glyphSprite.moduleWidths[module] & 255) + metrics[3];
		}
	}

	/**
	 * Sums the same advances as drawGlyphString, so that anchors can be applied before anything is
	 * drawn.
	 */
	private static void measureGlyphString(String text, int[] metrics) {
		glyphStringWidth = 0;
		glyphHeight = metrics[2];
		int width = 0;

		for(int i = 0; i < text.length(); ++i) {
			char c;
			int glyph = (c = text.charAt(i)) - 48 + metrics[0];
			if(c == '/') {
				glyph = metrics[0] + 12;
			} else if(c == '+') {
				glyph = metrics[0] + 10;
			} else if(c == '-') {
				glyph = metrics[0] + 11;
			} else if(c == ':') {
				glyph = metrics[0] + 13;
			} else if(c == '%') {
				glyph = metrics[0] + 14;
			}

			int module = GameScreen2.glyphSprite.frameModuleData[GameScreen2.glyphSprite.frameFirstModule[glyph] << 2] & 255;
			width += (GameScreen2.glyphSprite.moduleWidths[module] & 255) + metrics[3];
		}

		if(width > glyphStringWidth) {
			glyphStringWidth = width;
		}
	}
   
	static {
		int[] offsets = { 0, -3, -2, -5, 2, -3, 8, 3, 8, -3, 8, -6, 8, -8, 8, -9, 8, -10 };
	}
}
