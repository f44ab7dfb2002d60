/*
 * Checks that covering a running chapter with another screen and then showing it again leaves the
 * game in play state 17, paused, with no track playing. Both waits poll the hidden flag because
 * the game sees each screen change only some time later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Job 15: a chapter hidden by another screen comes back paused.
 */
public class InterruptionTest {
	@Test
	public void hidingTheGameOpensThePauseMenu() throws Exception {
		Phone phone = Phone.menu();
		phone.newGame(false);
		Display display = Display.getDisplay(phone.midlet);
		// Kept so the same game screen can be shown again after the interruption.
		Displayable game = display.getCurrent();
		display.setCurrent(new Form("Incoming call"));
		phone.waitFor(() -> phone.bool("hidden"), 3000);
		display.setCurrent(game);
		phone.waitFor(() -> !phone.bool("hidden"), 3000);
		assertEquals(17, phone.integer("playState"));
		assertTrue(phone.bool("paused"));
		assertEquals(-1, phone.integer("currentTrack"));
	}
}
