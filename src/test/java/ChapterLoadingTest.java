import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Array;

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
		phone.waitFor(() -> phone.screen() == 0 && phone.integer("loadProgress") > 40, 10000);
		assertEquals(5, phone.integer("loadingScreen"));
		assertEquals(80, phone.integer("titleTextId"));
		assertEquals(100, ((Object[]) phone.get("gameText")).length);
		assertEquals(24, ((Object[]) phone.get("commonText")).length);
		assertNotNull(phone.get(phone.get("gameData"), "dialogs"));
		Object sprites = phone.get("sprites");
		assertNull(Array.get(sprites, 0));
		assertNull(Array.get(sprites, 1));
		assertNotNull(Array.get(sprites, 9));
		assertNotNull(Array.get(sprites, 11));
		phone.waitForLine();
	}
}
