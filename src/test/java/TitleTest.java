import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: the title blinks its prompt until fire opens the main menu.
 */
public class TitleTest {
	@Test
	public void fireLeavesTheTitleForTheMenu() throws Exception {
		Phone phone = Phone.title(false);
		assertTrue(phone.bool("introShowing"));
		assertEquals("Press 5", phone.text("menuText", 4));
		int tick = phone.integer("tick");
		Thread.sleep(500);
		assertTrue("the title keeps repainting", phone.integer("tick") > tick);
		phone.press(Phone.FIRE);
		// screenData[0] reaching 1 is the signal Phone.menu also waits on for the menu to be
		// ready.
		phone.waitFor(() -> phone.ints("screenData")[0] == 1, 3000);
		assertFalse(phone.bool("introShowing"));
		assertEquals(2, phone.screen());
	}
}
