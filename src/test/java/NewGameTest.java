import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 9: character select switches between the two players and starts chapter 1; with a saved
 * game, new game asks first and yes clears the save.
 */
public class NewGameTest {
	@Test
	public void selectsACharacterAndAsksOnceASaveExists() throws Exception {
		Phone phone = Phone.menu();
		phone.choose(70);
		phone.waitForScreen(5, 3000);
		assertEquals("Mia", phone.get("playerName"));
		phone.press(Phone.RIGHT);
		assertEquals("Alex", phone.get("playerName"));
		// The theme colour follows the selected player; this is the value for Alex.
		assertEquals(1443321, phone.integer("themeColor"));
		phone.press(Phone.FIRE);
		phone.waitForLine();
		assertEquals(1, ((Number) phone.get("gender")).intValue());
		assertEquals(0, phone.integer("level"));
		// back to the menu through the pause menu: the save now exists
		phone.pauseMenu(6);
		// Continue heads the menu only once a save exists.
		phone.waitFor(() -> phone.screen() == 2 && phone.labels().length > 0 && phone.labels()[0].equals("Continue"), 20000);
		phone.choose(70);
		phone.waitForScreen(64, 3000);
		// With a save, new game first asks on screen 64. Up then fire answers yes, which clears
		// the save, so gender is -1 again.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitForScreen(5, 3000);
		assertEquals(-1, ((Number) phone.get("gender")).intValue());
	}
}
