import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 10: quick play starts chapter 1 at once with a random player.
 */
public class QuickPlayTest {
	@Test
	public void startsChapterOneWithARandomPlayer() throws Exception {
		Phone phone = Phone.menu();
		// 69 is quick play. It reaches the first line with no character screen.
		phone.choose(69);
		phone.waitForLine();
		int gender = ((Number) phone.get("gender")).intValue();
		assertTrue(gender == 0 || gender == 1);
		assertEquals(gender == 0 ? "Mia" : "Alex", phone.get("playerName"));
		assertEquals(0, phone.integer("level"));
	}
}
