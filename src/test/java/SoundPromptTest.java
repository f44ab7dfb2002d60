import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 2: yes turns the music on, and the menu then asks for its track.
 */
public class SoundPromptTest {
	@Test
	public void yesTurnsMusicOn() throws Exception {
		Phone phone = Phone.title(true);
		assertTrue(phone.bool("musicOn"));
		// This checks the track the menu requests, not that playback began.
		assertEquals(0, phone.integer("requestedTrack"));
	}
}
