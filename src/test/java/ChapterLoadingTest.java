/*
 * Two checks on chapter loading. The first goes from the menu into a chapter and reads the
 * canvas's fields once screen 0 reports loadProgress above 40. The second sets GameCanvas's
 * private dataStream by reflection to a stream that gives at most 100 bytes per read, and calls
 * readAt on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Job 12: the chapter's loading screen reads the chapter's text and dialogs and swaps the sprites
 * that start-up loaded for the chapter's own.
 */
public class ChapterLoadingTest {
	@Test
	public void loadsTheChapterBehindItsTitle() throws Exception {
		Phone phone = Phone.menu();
		phone.choose(70);
		phone.waitForScreen(5, 3000);
		phone.press(Phone.FIRE);
		// Polls until screen 0 and loadProgress above 40; the assertions below read the state in
		// place by then.
		phone.waitFor(() -> phone.screen() == 0 && phone.integer("loadProgress") > 40, 10000);
		assertEquals(5, phone.integer("loadingScreen"));
		assertEquals(80, phone.integer("titleTextId"));
		assertEquals(100, ((Object[]) phone.get("gameText")).length);
		assertEquals(24, ((Object[]) phone.get("commonText")).length);
		assertNotNull(phone.get(phone.get("gameData"), "dialogs"));
		Object sprites = phone.get("sprites");
		// Slots 0 and 1 must have been emptied by the swap, while slots 9 and 11 hold the
		// chapter's sprites.
		assertNull(Array.get(sprites, 0));
		assertNull(Array.get(sprites, 1));
		assertNotNull(Array.get(sprites, 9));
		assertNotNull(Array.get(sprites, 11));
		phone.waitForLine();
	}

	/**
	 * A resource stream may return fewer bytes than asked for in one read.
	 */
	@Test
	public void readsWholeBuffersFromAStreamThatTrickles() throws Exception {
		byte[] file = new byte[7000];
		for (int i = 0; i < file.length; i++) {
			// Each byte is its own index cast to byte, so a read can be checked by position:
			// (byte) 6000 is 112 and (byte) 6299 is -101.
			file[i] = (byte) i;
		}
		InputStream trickle = new ByteArrayInputStream(file) {
			@Override
			public synchronized int read(byte[] buffer, int offset, int length) {
				// Caps every read at 100 bytes, so a 300-byte request needs at least three reads
				// to fill.
				return super.read(buffer, offset, Math.min(length, 100));
			}
		};
		Field stream = GameCanvas.class.getDeclaredField("dataStream");
		stream.setAccessible(true);
		stream.set(null, new DataInputStream(trickle));
		Method readAt = GameCanvas.class.getDeclaredMethod("readAt", int.class, int.class);
		readAt.setAccessible(true);
		// Asks for 300 bytes starting at offset 6000; the two asserts check both the first and the
		// last of them.
		byte[] data = (byte[]) readAt.invoke(null, 6000, 300);
		assertEquals((byte) 6000, data[0]);
		assertEquals((byte) 6299, data[299]);
	}
}
