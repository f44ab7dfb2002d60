import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 8: no and the right soft key return to the menu; yes ends the application.
 */
public class ExitTest {
	@Test
	public void yesClosesTheApplication() throws Exception {
		Phone phone = Phone.menu();
		phone.open(56);
		// Fire on the default answer, no, returns to the menu.
		phone.press(Phone.FIRE);
		phone.waitForScreen(2, 3000);
		phone.open(56);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForScreen(2, 3000);
		phone.open(56);
		// Up selects yes.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 5000);
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
		// Bit 0 of runFlags is cleared once the application has ended.
		assertEquals(0, phone.integer("runFlags") & 1);
	}
}
