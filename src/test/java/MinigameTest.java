import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 17: locked until chapter 1 is done; then, from the results, holding fire raises the heart
 * against the clock, and leaving the round goes on to the next chapter.
 */
public class MinigameTest {
	@Test
	public void unlocksAfterChapterOneAndFollowsTheHeldKey() throws Exception {
		Phone phone = Phone.menu();
		phone.open(65);
		assertEquals(0, phone.integer("minigameLevel"));
		// While minigameLevel is 0, fire on screen 65 does not start the round.
		phone.press(Phone.FIRE);
		assertTrue("locked", !phone.bool("minigameStarted"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForScreen(2, 3000);
		Debug.enable(phone);
		phone.newGame(false);
		Debug.win(phone);
		phone.press(Phone.FIRE);
		// Two fires lead from chapter 1's results to the minigame screen, 65.
		phone.press(Phone.FIRE);
		phone.waitForScreen(65, 3000);
		assertEquals(1, phone.integer("minigameLevel"));
		phone.press(Phone.FIRE);
		assertTrue(phone.bool("minigameStarted"));
		phone.press(Phone.FIRE);
		assertTrue(phone.bool("minigameRunning"));
		int fallen = phone.integer("playerY");
		// keyPressed without keyReleased holds fire down for 800 ms; press() would release it at
		// once.
		phone.display().keyPressed(Phone.FIRE);
		Thread.sleep(800);
		assertTrue("the held key raises the heart", phone.integer("playerY") < fallen - 5);
		phone.display().keyReleased(Phone.FIRE);
		Thread.sleep(300);
		assertTrue(((Number) phone.get("timeLeft")).longValue() < 60);
		// Leaving the round goes on to chapter 2, which is level 1, and waits for its first line.
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForLine();
		assertEquals(1, phone.integer("level"));
	}
}
