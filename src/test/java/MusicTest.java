import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5: the menu's music entry turns the music on and off and says which.
 */
public class MusicTest {
	@Test
	public void theMenuToggleSwitchesMusicAndItsLabel() throws Exception {
		Phone phone = Phone.menu();
		// 57 is the music entry. Music starts off in Phone.menu(), so confirming it turns music
		// on.
		phone.choose(57);
		assertTrue(phone.bool("musicOn"));
		assertEquals("Music: on", phone.labels()[phone.integer("menuSelection")]);
		assertEquals(2, phone.screen());
		phone.press(Phone.FIRE);
		assertFalse(phone.bool("musicOn"));
		assertEquals("Music: off", phone.labels()[phone.integer("menuSelection")]);
		// Turning music off also stops the track.
		assertEquals(-1, phone.integer("currentTrack"));
	}
}
