/*
 * Wins chapter 1 in debug mode after option 0, which saves score 2 as 170. It then starts chapter
 * 2, leaves through pause entry 6 for the menu, continues through choose(76), and checks that the
 * level, the name, the score and the text size come back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 11: continue starts the saved chapter with the saved player and scores.
 */
public class ContinueTest {
	@Test
	public void continuesTheSavedChapter() throws Exception {
		Phone phone = Phone.menu();
		Debug.enable(phone);
		phone.newGame(false);
		phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		phone.option(0);
		Debug.win(phone);
		assertEquals(170, phone.ints("savedScores")[2]);
		Debug.nextChapter(phone);
		phone.pauseMenu(6);
		phone.waitFor(() -> phone.screen() == 2 && phone.labels().length > 0, 20000);
		phone.choose(76);
		phone.waitForLine();
		assertEquals(1, phone.integer("level"));
		assertEquals("Mia", phone.get("playerName"));
		assertEquals(170, phone.ints("scores")[2]);
		assertEquals(113, ((Object[]) phone.get("gameText")).length);
	}
}
