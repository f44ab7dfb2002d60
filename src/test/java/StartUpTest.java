import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * Job 1: the loading screen shows the splash and its bar while it reads the configuration, the
 * pack files, the font table, the menu text and the saved game; then the sound prompt asks.
 */
public class StartUpTest {
	@Test
	public void loadsTheResourcesBehindTheSplashThenAsksForSound() throws Exception {
		Phone phone = Phone.start();
		// Screen 0 with loadingScreen 1 and sprite 0 present means the splash shows while loading
		// goes on.
		phone.waitFor(() -> phone.screen() == 0 && phone.integer("loadingScreen") == 1 && Array.get(phone.get("sprites"), 0) != null, 10000);
		phone.waitForScreen(55, 20000);
		// Resources.pack writes 26 entries: 3 sprites, 4 palettes, indicators, a sound, 4
		// backgrounds, 4 portraits, dialog parts and 8 sounds.
		assertEquals(26, phone.integer("resCount"));
		assertNotNull(phone.get("Sprite", "fontTable"));
		assertEquals("Enable sound?", phone.text("menuText", 3));
		assertNotNull(phone.get("savedRecord"));
		// what start-up loads: the splash, title, font, indicators, two portraits, dialog parts
		Object sprites = phone.get("sprites");
		for (int i : new int[] {0, 1, 2, 3, 8, 10, 12}) {
			assertNotNull("sprite " + i, Array.get(sprites, i));
		}
		// Sprite 9 is an odd portrait, marked for chapters only, so start-up skips it.
		assertNull(Array.get(sprites, 9));
		assertNotNull(Array.get(phone.get("sounds"), 0));
		// Sound 5 is also chapters-only.
		assertNull(Array.get(phone.get("sounds"), 5));
	}
}
