import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 16: a low meter loses chapter 1 through its branch; the results offer to play it again,
 * and yes does.
 */
public class ResultsTest {
	@Test
	public void aLostChapterCanBePlayedAgain() throws Exception {
		Phone phone = Phone.menu();
		phone.newGame(false);
		// Four fires pass the opening lines. Option 2 is counted before the shuffle.
		phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		phone.option(2);
		phone.next();
		phone.next();
		phone.next();
		assertTrue(phone.bool("chapterLost"));
		phone.next();
		phone.waitForScreen(80, 3000);
		assertArrayEquals(new String[] {"Yes", "No"}, phone.labels());
		assertEquals(0, phone.integer("level"));
		assertEquals("40 % is grade B", 1, ((byte[]) phone.get("chapterGrades"))[0]);
		// Fire takes the selected Yes and replays chapter 1 from its first line; level stays 0.
		phone.press(Phone.FIRE);
		phone.waitForLine();
		assertEquals(0, phone.integer("level"));
		assertTrue(((String) phone.get("dialogText")).startsWith("The festival"));
	}
}
