import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 20: the link entry and the alternative link open the link service's screen and come back.
 */
public class LinkTest {
	@Test
	public void bothLinksOpenAndReturn() throws Exception {
		Phone phone = Phone.menu();
		// 52 is both the link entry's menu id and its screen's id, which open() relies on.
		phone.open(52);
		assertEquals(1, ((Number) phone.get("linkVisited")).intValue());
		assertTrue(!phone.bool("altLink"));
		phone.press(Phone.FIRE);
		phone.waitForScreen(2, 3000);
		// Moves to menu row 3, the row that opens the alternative link in this flow.
		while (phone.integer("menuSelection") != 3) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
		phone.waitForScreen(52, 3000);
		assertTrue(phone.bool("altLink"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForScreen(2, 3000);
	}
}
