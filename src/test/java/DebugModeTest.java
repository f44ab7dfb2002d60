import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 21: the key sequence turns debug mode on; key 1 rolls the dialog back, and the cheat screen
 * starts another chapter or loses this one.
 */
public class DebugModeTest {
	@Test
	public void rollsBackAndCheats() throws Exception {
		Phone phone = Phone.menu();
		Debug.enable(phone);
		assertTrue(phone.bool("debugMode"));
		phone.newGame(false);
		phone.next();
		assertTrue(((String) phone.get("dialogText")).startsWith("Hi Mia"));
		// Key 1 rolls back to the previous line, the opening one.
		phone.press('1');
		phone.waitFor(() -> ((String) phone.get("dialogText")).startsWith("The festival"), 3000);
		phone.press(Phone.RIGHT_SOFT);
		// The right soft key opens the cheat screen, game step 3.
		assertEquals(3, phone.integer("gameStep"));
		// Key 3 starts chapter 3, whose level index is 2.
		phone.press('3');
		phone.waitForLine();
		assertEquals(2, phone.integer("level"));
		assertEquals(131, ((Object[]) phone.get("gameText")).length);
		phone.press(Phone.RIGHT_SOFT);
		// Pound loses the current chapter.
		phone.press(Phone.POUND);
		phone.waitForScreen(80, 3000);
		assertTrue(phone.bool("chapterLost"));
	}
}
