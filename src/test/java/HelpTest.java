/*
 * Presses keys on the help screen and reads the canvas's scrollText, currentY and menuSelection
 * after each, then waits for screen 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: two pages turned with left and right, scrolled with up and down, closed with the right
 * soft key.
 */
public class HelpTest {
	@Test
	public void turnsAndScrollsPagesThenGoesBack() throws Exception {
		Phone phone = Phone.menu();
		phone.open(50);
		assertTrue(((String) phone.get("scrollText")).startsWith("Win a heart"));
		assertTrue("page 1 is longer than the screen", (Integer) phone.get("Sprite", "lineCount") > phone.integer("scrollVisibleLines"));
		phone.press(Phone.DOWN);
		assertEquals(1, phone.integer("currentY"));
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		assertEquals(0, phone.integer("currentY"));
		phone.press(Phone.RIGHT);
		assertTrue(((String) phone.get("scrollText")).startsWith("Keys:"));
		// Right on the second page wraps back to the first page.
		phone.press(Phone.RIGHT);
		assertTrue(((String) phone.get("scrollText")).startsWith("Win a heart"));
		phone.press(Phone.LEFT);
		assertEquals(1, phone.integer("menuSelection"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForScreen(2, 3000);
	}
}
