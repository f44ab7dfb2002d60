import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 18: after chapter 5 the results show the grade table, then the link prompt, whose link
 * returns to the menu.
 */
public class EndOfGameTest {
	@Test
	public void theLastChapterEndsWithGradesAndTheLink() throws Exception {
		Phone phone = Phone.menu();
		Debug.enable(phone);
		phone.newGame(false);
		phone.press(Phone.RIGHT_SOFT);
		// Key 5 starts the last chapter, level index 4.
		phone.press('5');
		phone.waitForLine();
		assertEquals(4, phone.integer("level"));
		Debug.win(phone);
		assertTrue(phone.bool("gameCompleted"));
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		assertEquals(2, phone.integer("resultStep"));
		// Once the grade table has been shown, the level is back at 0.
		assertEquals(0, phone.integer("level"));
		phone.press(Phone.FIRE);
		assertEquals(4, phone.integer("resultStep"));
		phone.press(Phone.FIRE);
		// Screen 52 is the link prompt. Following its link leads back to the menu.
		phone.waitForScreen(52, 3000);
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.screen() == 2 && phone.labels().length > 0, 20000);
	}
}
