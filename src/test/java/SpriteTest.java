/*
 * Tests Sprite's text layout, palette switching, frame caching and animation timing on a small
 * sprite built by hand for each test, so every expected width, line count and pixel follows from
 * known glyph sizes. Each test paints into a fresh image, then reads single pixels back to check
 * the colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sprite and font engine on a small sprite: glyph 'a' is 3 wide and 'b' 5, the space 2, all
 * 10 high; palette 0 paints red and green, palette 1 blue and white.
 */
public class SpriteTest {
	private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;
	private Sprite sprite;

	@BeforeClass
	public static void device() throws Exception {
		// Starts the emulated phone once for the class, so that the Image and Graphics calls in
		// the tests have a device behind them.
		Phone.start();
	}

	@Before
	public void load() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(2);
		out.write(new byte[] {2, 3, 0, 4, 1, 1});
		out.writeShort(3);
		out.write(new byte[] {3, 10, 1, 0, 0, 1, 5, 10, 1, 1, 1, 0, 2, 10, 0});
		out.writeShort(1);
		out.write(new byte[] {2, 0, 2, 1, 1});
		out.write(new byte[] {2, 2});
		for (int color : new int[] {RED, GREEN, BLUE, 0xffffff}) {
			out.writeInt(color);
		}
		sprite = new Sprite();
		sprite.load(bytes.toByteArray(), 0);
		sprite.lineSpacing = 1;
		// fontTable is static and shared, so each test installs it again: only 'a', 'b' and space
		// map to glyphs, and every other character maps to -1.
		Sprite.fontTable = new short[128];
		java.util.Arrays.fill(Sprite.fontTable, (short) -1);
		Sprite.fontTable['a'] = 0;
		Sprite.fontTable['b'] = 1;
		Sprite.fontTable[' '] = 2;
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off the alpha byte so the result compares equal to the plain 24-bit colour
		// constants.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void wrapsWordsAndBreaksLines() {
		// The text "aa bb" is 3+3+2+5+5 = 18 pixels wide: it fits in 18 but wraps at 17.
		sprite.splitText("aa bb", 18);
		assertEquals(1, Sprite.lineCount);
		sprite.splitText("aa bb", 17);
		assertEquals(2, Sprite.lineCount);
		// At width 12, "aa bb" wraps into two lines, then come "b", an empty line and "a": five
		// lines of 10 + 1 pixels.
		assertEquals("five lines of 11 pixels", 55, sprite.drawPage(null, "aa bb|b||a", 0, 0, 12, -1, -1, 20, 1, true));
		assertEquals(5, Sprite.lineCount);
		assertEquals("lines 1 and 2 only", 22, sprite.drawPage(null, "aa bb|b||a", 0, 0, 12, 1, 2, 20, 1, true));
		sprite.updateStringSize("a\\1b");
		// The width is 3 + 5 = 8, because the palette escape adds no width.
		assertEquals(8, Sprite.textWidth);
	}

	@Test
	public void switchesPalettesInsideATextAndBackForTheNext() {
		Image image = Image.createImage(40, 30);
		Graphics g = image.getGraphics();
		sprite.setPalette(0);
		sprite.setCurrentPalette(0);
		sprite.drawPage(g, "a\\1a|a", 0, 0, 40, -1, -1, 20, 0, true);
		assertEquals(RED, pixel(image, 0, 1));
		// The second 'a' starts at x 3, right after the first one, which is 3 wide.
		assertEquals(BLUE, pixel(image, 3, 1));
		assertEquals("the switch lasts across lines", BLUE, pixel(image, 0, 12));
		// Anchor 20 is Graphics.LEFT | TOP. The red shows that a new string starts again in the
		// current palette.
		sprite.drawString(g, "a", 20, 20, 20);
		assertEquals(RED, pixel(image, 20, 21));
		sprite.drawString(g, "ab", 20, 0, Graphics.HCENTER | Graphics.TOP);
		// "ab" is 8 wide, so centring it on 20 starts it at x 16.
		assertEquals("centred on x", RED, pixel(image, 16, 1));
	}

	@Test
	public void paintsFramesFromCachesAsFromModuleData() {
		Image image = Image.createImage(20, 20);
		Graphics g = image.getGraphics();
		sprite.setPalette(1);
		sprite.paintFrame(g, 0, 0, 0, 0, 0, 0);
		sprite.buildCacheImages(1, 0, -1, -1);
		assertNotNull(sprite.images[1][0]);
		sprite.freeModuleData();
		// Module data is freed by now, so this draw can only come from the cached palette-1
		// images.
		sprite.paintFrame(g, 0, 10, 5, 1, 0, 0);
		assertEquals(BLUE, pixel(image, 0, 1));
		assertEquals("mirrored left of x", BLUE, pixel(image, 8, 6));
		assertEquals(0xffffff, pixel(image, 10, 6));
	}

	@Test
	public void animsAdvanceByTheirDurationsAndLoop() {
		Image image = Image.createImage(10, 10);
		Graphics g = image.getGraphics();
		sprite.setPalette(0);
		Sprite.setAnimation(7, 0, true);
		sprite.updateAnim(7, false);
		sprite.updateAnim(7, true);
		sprite.paintAnim(g, 7, 0, 0, 0, 0, 0);
		// Each later paint goes to a new position, so what an earlier frame drew cannot hide the
		// frame now shown.
		assertEquals("still frame 0 after one of its two updates", RED, pixel(image, 0, 1));
		sprite.updateAnim(7, false);
		sprite.paintAnim(g, 7, 0, 2, 0, 0, 0);
		assertEquals(GREEN, pixel(image, 1, 2));
		sprite.updateAnim(7, false);
		sprite.paintAnim(g, 7, 5, 5, 0, 0, 0);
		assertEquals("looped to frame 0", RED, pixel(image, 5, 6));
	}
}
