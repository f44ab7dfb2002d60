import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite, animation and font engine. A sprite is a set of modules (plain rectangles of one palette
 * colour each), frames made of positioned modules, anims made of timed frames, and palettes. It
 * paints from its module data, or from cache images built per palette. The font is sprite 2: one
 * frame per glyph, chosen through fontTable.
 *
 * Data layout, big-endian: a short module count, then per module the unsigned width and height
 * and the colour index, one byte each; a short frame count, then per frame its unsigned width
 * and height, a part count and per part the module and the signed x and y offsets, one byte each;
 * a short anim count, then per anim a frame count and per frame the frame and its duration in
 * updates, one byte each; last a palette count and a colour count, one byte each, and the
 * colours as 0xRRGGBB ints, palette after palette.
 */
public final class Sprite {
	/**
	 * Indexed by character code, giving the glyph frame of the font, or -1 for none.
	 */
	static short[] fontTable;
	/**
	 * Width of the string last measured by updateStringSize.
	 */
	static int textWidth;
	/**
	 * Line count of the last page drawn, measured or split.
	 */
	static int lineCount;
	// per animation slot: anim, frame within the anim, updates spent on that frame, looping
	private static int[] slotAnims = new int[400];
	/**
	 * 400 slots shared by every sprite, each indexed by slot number.
	 */
	private static int[] slotFrames = new int[400];
	private static int[] slotTimes = new int[400];
	private static boolean[] slotLoops = new boolean[400];
	int paletteCount;
	/**
	 * Cache images per palette and module; a palette without a cache is painted from module data.
	 */
	Image[][] images;
	int lineSpacing = 1;
	int charSpacing;
	private int palette;
	private int currentPalette;
	private int[] moduleWidths;
	private int[] moduleHeights;
	private byte[] moduleColors;
	private int[][] palettes;
	private int[] frameWidths;
	private int[] frameHeights;
	private byte[][] frameParts;
	private byte[][] anims;
	private int position;
	private byte[] data;

	void load(byte[] source, int offset) {
		data = source;
		position = offset;
		int count = readShort();
		moduleWidths = new int[count];
		moduleHeights = new int[count];
		moduleColors = new byte[count];
		for (int i = 0; i < count; i++) {
			moduleWidths[i] = readUnsigned();
			moduleHeights[i] = readUnsigned();
			moduleColors[i] = data[position++];
		}
		frameWidths = new int[count = readShort()];
		frameHeights = new int[count];
		frameParts = new byte[count][];
		for (int i = 0; i < count; i++) {
			frameWidths[i] = readUnsigned();
			frameHeights[i] = readUnsigned();
			// Each part is three bytes: the module, then the x and y offsets.
			frameParts[i] = readBytes(readUnsigned() * 3);
		}
		anims = new byte[count = readShort()][];
		for (int i = 0; i < count; i++) {
			// Each anim frame is two bytes: the frame, then its duration.
			anims[i] = readBytes(readUnsigned() * 2);
		}
		// Every palette has the same colour count.
		palettes = new int[paletteCount = readUnsigned()][readUnsigned()];
		for (int p = 0; p < paletteCount; p++) {
			for (int c = 0; c < palettes[p].length; c++) {
				// The colour is two big-endian shorts. The low one is masked so its sign does not
				// spill into the high half; 0x00FF and 0x8000 give 0x00FF8000.
				palettes[p][c] = readShort() << 16 | readShort() & 0xffff;
			}
		}
		images = new Image[paletteCount][];
		// After loading, the sprite keeps only the parsed arrays, not the source bytes.
		data = null;
	}

	private int readUnsigned() {
		return data[position++] & 0xff;
	}

	private int readShort() {
		return (short) (readUnsigned() << 8 | readUnsigned());
	}

	private byte[] readBytes(int length) {
		byte[] bytes = new byte[length];
		System.arraycopy(data, position, bytes, 0, length);
		position += length;
		return bytes;
	}

	/**
	 * One image per module from firstModule to lastModule (-1 for the last one) in the palette's
	 * colour. The last argument is unused; callers pass -1.
	 */
	void buildCacheImages(int cachePalette, int firstModule, int lastModule, int unused) {
		if (images[cachePalette] == null) {
			images[cachePalette] = new Image[moduleWidths.length];
		}
		if (lastModule < 0) {
			lastModule = moduleWidths.length - 1;
		}
		for (int m = firstModule; m <= lastModule; m++) {
			int[] pixels = new int[moduleWidths[m] * moduleHeights[m]];
			for (int i = 0; i < pixels.length; i++) {
				// Palette entries are 0xRRGGBB, so full alpha is added to make the pixels opaque.
				pixels[i] = 0xff000000 | palettes[cachePalette][moduleColors[m]];
			}
			images[cachePalette][m] = Image.createRGBImage(pixels, moduleWidths[m], moduleHeights[m], false);
		}
	}

	/**
	 * Drops the colours; from then on only palettes with caches can be painted.
	 */
	void freeModuleData() {
		moduleColors = null;
		palettes = null;
	}

	void setPalette(int newPalette) {
		palette = newPalette;
	}

	/**
	 * The palette that text starts in; a backslash and a digit inside the text switch it until the
	 * end of that call.
	 */
	void setCurrentPalette(int newPalette) {
		currentPalette = newPalette;
	}

	int getPalette() {
		return palette;
	}

	void paintFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
		paintFrame(g, frame, x - hx, y - hy, flags, palette);
	}

	/**
	 * Flag 1 mirrors the frame around x.
	 */
	private void paintFrame(Graphics g, int frame, int x, int y, int flags, int framePalette) {
		byte[] parts = frameParts[frame];
		Image[] cache = images[framePalette];
		for (int i = 0; i < parts.length; i += 3) {
			int module = parts[i] & 0xff;
			// When mirrored, the offset runs leftwards and the module width is subtracted. With x
			// 50, offset 4 and width 10, the module's left edge is at 36.
			int left = (flags & 1) != 0 ? x - parts[i + 1] - moduleWidths[module] : x + parts[i + 1];
			if (cache != null) {
				g.drawImage(cache[module], left, y + parts[i + 2], Graphics.TOP | Graphics.LEFT);
			} else {
				// This path needs the module colours, which freeModuleData drops.
				g.setColor(palettes[framePalette][moduleColors[module]]);
				g.fillRect(left, y + parts[i + 2], moduleWidths[module], moduleHeights[module]);
			}
		}
	}

	void paintAnimFrame(Graphics g, int anim, int animFrame, int x, int y, int flags, int hx, int hy) {
		// Anim frames are two bytes each, so the frame id sits at the even index.
		paintFrame(g, anims[anim][animFrame << 1], x, y, flags, hx, hy);
	}

	/**
	 * Slots are shared by all sprites; the sprite that paints or updates a slot supplies the anim.
	 */
	static void setAnimation(int slot, int anim, boolean loop) {
		slotAnims[slot] = anim;
		slotFrames[slot] = 0;
		slotTimes[slot] = 0;
		slotLoops[slot] = loop;
	}

	void paintAnim(Graphics g, int slot, int x, int y, int flags, int hx, int hy) {
		paintAnimFrame(g, slotAnims[slot], slotFrames[slot], x, y, flags, hx, hy);
	}

	/**
	 * One update of the slot's anim; hold keeps the frame. An anim that does not loop stops on its
	 * last frame.
	 */
	void updateAnim(int slot, boolean hold) {
		byte[] anim = anims[slotAnims[slot]];
		// The odd byte is the frame's duration in updates. With a duration of 3, the frame is
		// shown for 3 updates before the next one.
		if (hold || ++slotTimes[slot] < anim[(slotFrames[slot] << 1) + 1]) {
			return;
		}
		slotTimes[slot] = 0;
		if (++slotFrames[slot] << 1 >= anim.length) {
			// Past the last frame, a looping anim goes back to frame 0. Otherwise it stays on the
			// last frame, index length/2 - 1.
			slotFrames[slot] = slotLoops[slot] ? 0 : (anim.length >> 1) - 1;
		}
	}

	int getCharHeight(int frame) {
		return frameHeights[frame];
	}

	void updateStringSize(String s) {
		textWidth = stringWidth(s);
	}

	void splitText(String s, int width) {
		lineCount = split(s, width).size();
	}

	/**
	 * One line at the anchor, without wrapping; lineCount stays as it is.
	 */
	void drawString(Graphics g, String s, int x, int y, int anchor) {
		// Frame 0's height serves as the height of every line.
		int height = getCharHeight(0);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= height;
		}
		drawLine(g, s, x, y, anchor, currentPalette);
	}

	/**
	 * Wraps s to width ('|' breaks a line) and draws maxLines lines from firstLine on (-1 for all),
	 * the block placed by the anchor. Returns the height of those lines; with g null it only
	 * measures. The last two arguments are unused.
	 */
	int drawPage(Graphics g, String s, int x, int y, int width, int firstLine, int maxLines, int anchor, int unused, boolean unusedFlag) {
		return drawPageLimited(g, s, x, y, width, firstLine, maxLines, anchor, unused, unusedFlag, Integer.MAX_VALUE);
	}

	/**
	 * drawPage that leaves out the lines starting at or below y limit.
	 */
	int drawPageLimited(Graphics g, String s, int x, int y, int width, int firstLine, int maxLines, int anchor, int unused,
			boolean unusedFlag, int limit) {
		Vector lines = split(s, width);
		lineCount = lines.size();
		int first = firstLine < 0 ? 0 : firstLine;
		int count = lineCount - first;
		// A negative maxLines draws every line from first on.
		if (maxLines >= 0 && maxLines < count) {
			count = maxLines;
		}
		int lineHeight = getCharHeight(0) + lineSpacing;
		int height = count * lineHeight;
		if (g != null) {
			if ((anchor & Graphics.VCENTER) != 0) {
				y -= height >> 1;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= height;
			}
			int linePalette = currentPalette;
			for (int i = 0; i < first + count; i++) {
				int top = y + (i - first) * lineHeight;
				// Lines before first or starting at or below limit get a null Graphics. They are
				// not painted, but their palette switches are still followed.
				linePalette = drawLine(i >= first && top < limit ? g : null, (String) lines.elementAt(i), x, top, anchor, linePalette);
			}
		}
		return height;
	}

	/**
	 * Draws one line from the given palette and returns the palette it ends in. With g null only
	 * the palette switches are followed.
	 */
	private int drawLine(Graphics g, String line, int x, int y, int anchor, int linePalette) {
		if (g != null && (anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(line) >> 1;
		} else if (g != null && (anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(line);
		}
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (isSwitch(line, i)) {
				// The digit selects the palette, and ++i keeps it from being drawn. "\3" switches
				// to palette 3.
				linePalette = line.charAt(++i) - '0';
			} else if (c < fontTable.length && fontTable[c] >= 0) {
				if (g != null) {
					paintFrame(g, fontTable[c], x, y, 0, linePalette);
				}
				x += frameWidths[fontTable[c]] + charSpacing;
			}
		}
		return linePalette;
	}

	private static boolean isSwitch(String s, int i) {
		// A backslash that is not followed by a digit is an ordinary character.
		return s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
	}

	private int stringWidth(String s) {
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Switches take no width, so centring matches what drawLine paints.
			if (isSwitch(s, i)) {
				i++;
			} else if (c < fontTable.length && fontTable[c] >= 0) {
				width += frameWidths[fontTable[c]] + charSpacing;
			}
		}
		return width;
	}

	/**
	 * Lines of s: '|' ends a line, and words move to the next line once they would pass width.
	 */
	private Vector split(String s, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			int end = s.indexOf('|', start);
			String paragraph = s.substring(start, end < 0 ? s.length() : end);
			String line = "";
			int word = 0;
			// Using <= lets the text after the last space be taken as a word; the loop ends when
			// word passes the end.
			while (word <= paragraph.length()) {
				int space = paragraph.indexOf(' ', word);
				if (space < 0) {
					space = paragraph.length();
				}
				String next = paragraph.substring(word, space);
				String joined = line.length() == 0 ? next : line + " " + next;
				// The first word of a line is always kept, even if it is wider than width on its
				// own.
				if (line.length() > 0 && stringWidth(joined) > width) {
					lines.addElement(line);
					line = next;
				} else {
					line = joined;
				}
				word = space + 1;
			}
			// Every paragraph adds a line, so "" gives one empty line and "a|b" gives two.
			lines.addElement(line);
			if (end < 0) {
				return lines;
			}
			start = end + 1;
		}
	}
}
