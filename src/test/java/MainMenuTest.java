import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Job 4: four rows of the menu show at once, the selection wraps both ways, and the link entry
 * scrolls as a marquee. Without a saved game there is no Continue.
 */
public class MainMenuTest {
	@Test
	public void scrollsWrapsAndRunsTheMarquee() throws Exception {
		Phone phone = Phone.menu();
		assertArrayEquals(new String[] {"Quick play", "New game", "More games", "Free games", "Heart beat", "Music: off", "Help", "About",
				"Exit"}, phone.labels());
		assertEquals(4, phone.integer("menuVisible"));
		// Up from row 0 wraps to the last row, 8, and the window scrolls so rows 5 to 8 fill the
		// four visible rows.
		phone.press(Phone.UP);
		assertEquals(8, phone.integer("menuSelection"));
		assertEquals(5, phone.integer("menuFirst"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.integer("menuSelection"));
		assertEquals(0, phone.integer("menuFirst"));
		for (int i = 0; i < 4; i++) {
			phone.press(Phone.DOWN);
		}
		// Four downs from row 0 select row 4, which sits in the window of rows 2 to 5.
		assertEquals(2, phone.integer("menuFirst"));
		// scrollX is read twice, 300 ms apart; any change shows the marquee runs.
		int x = phone.integer("scrollX");
		Thread.sleep(300);
		assertNotEquals("the link label moves", x, phone.integer("scrollX"));
	}
}
