import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 14: the left soft key pauses a chapter; the pause menu's help, music and exit views, the
 * right soft key closing a view and then resuming.
 */
public class PauseMenuTest {
	@Test
	public void pausesOpensItsViewsAndResumes() throws Exception {
		Phone phone = Phone.menu();
		phone.newGame(false);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(17, phone.integer("playState"));
		assertArrayEquals(new String[] {"Resume", "Music: off", "Help", "Main menu", "Exit"}, phone.labels());
		// Pause menu ids, as the asserts after each show: 5 help, 2 music, 9 exit.
		phone.choose(5);
		assertTrue(phone.bool("showingHelp"));
		// Right turns the help text to the page that starts with the keys.
		phone.press(Phone.RIGHT);
		assertTrue(((String) phone.get("scrollText")).startsWith("Keys:"));
		phone.press(Phone.RIGHT_SOFT);
		assertFalse(phone.bool("showingHelp"));
		phone.choose(2);
		assertEquals("Music: on", phone.labels()[1]);
		phone.choose(9);
		assertTrue(phone.bool("confirmingExit"));
		// The first right soft press only closes the exit question. A second one resumes the
		// chapter.
		phone.press(Phone.RIGHT_SOFT);
		assertFalse(phone.bool("confirmingExit"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(9, phone.integer("playState"));
		assertFalse(phone.bool("paused"));
	}
}
