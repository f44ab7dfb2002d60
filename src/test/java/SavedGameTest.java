import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 19: the record store keeps the player, scores, chapter, grades, minigame level and link
 * visit across a restart of the game.
 */
public class SavedGameTest {
	@Test
	public void theSaveSurvivesARestart() throws Exception {
		// A new temporary user.home, so the file record store of --rms file starts with no save.
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		Phone phone = Phone.menu("--rms", "file");
		phone.choose(52);
		phone.press(Phone.FIRE);
		phone.waitForScreen(2, 3000);
		Debug.enable(phone);
		phone.newGame(true);
		phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		phone.option(0);
		// a partner score whose low byte is not the level
		phone.ints("scores")[1] = 300;
		Debug.win(phone);
		Debug.nextChapter(phone);
		// 9 is the pause menu's exit. The wait ends once the emulator's current MIDlet is no
		// longer this one.
		phone.pauseMenu(9);
		phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 5000);

		// A second start in the same JVM. Phone.start waits for a MIDlet other than the one that
		// exited.
		Phone again = Phone.menu("--rms", "file");
		assertEquals("Continue", again.labels()[0]);
		assertEquals(1, again.integer("level"));
		assertEquals("Alex", again.get("playerName"));
		assertEquals(300, again.ints("savedScores")[1]);
		assertEquals(170, again.ints("savedScores")[2]);
		assertEquals(1, ((byte[]) again.get("chapterGrades"))[0]);
		assertEquals(1, again.integer("minigameLevel"));
		assertEquals(1, ((Number) again.get("linkVisited")).intValue());
	}
}
