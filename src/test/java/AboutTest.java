/*
 * Opens the credits, checks the version in the scroll text, then compares scrollHeight readings
 * over time, alone and with down held, before the right soft key returns to screen 2.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: the credits carry the jar's MIDlet-Version and scroll by themselves, faster with down.
 */
public class AboutTest {
	@Test
	public void creditsShowTheVersionAndScroll() throws Exception {
		Phone phone = Phone.menu();
		phone.open(54);
		String credits = (String) phone.get("scrollText");
		assertTrue(credits, credits.contains("Version 1.0.0|"));
		int height = phone.integer("scrollHeight");
		Thread.sleep(500);
		int after = phone.integer("scrollHeight");
		assertTrue("scrolls on its own", after > height);
		phone.display().keyPressed(Phone.DOWN);
		Thread.sleep(300);
		phone.display().keyReleased(Phone.DOWN);
		// Holding down for 300 ms must add at least 20 to the earlier reading, two steps of ten.
		assertTrue("down scrolls ten at a time", phone.integer("scrollHeight") >= after + 20);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForScreen(2, 3000);
	}
}
