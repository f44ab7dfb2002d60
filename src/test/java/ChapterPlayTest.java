/*
 * Plays chapter 1 from a new game through the phone harness. After each step it checks the
 * canvas's dialog text, speaker, portrait frames, choices, variables and scores. It then waits for
 * screen 80 and checks the percent and the first chapter's grade. Putting a seeded Random into the
 * canvas's random field fixes the order of the shuffled options.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * Job 13: chapter 1 played through: lines with speakers, paging, shuffled choices with their
 * preview, the previous line, a choice's effect on the meter and the partner, the score view and
 * the end of the chapter.
 */
public class ChapterPlayTest {
	@Test
	public void playsChapterOneToItsEnd() throws Exception {
		Phone phone = Phone.menu();
		phone.newGame(true);
		assertEquals("The festival posters are up all over the school: music, food stalls, a haunted house and fireworks at night. "
				+ "Everybody is talking about who goes with whom, and you still have not asked anyone.", phone.get("dialogText"));
		assertEquals(-1, phone.integer("speaker"));
		// The opening line wraps to more lines than the dialog box shows, so right pages it and
		// dialogScroll becomes one page of visible lines.
		assertTrue((Integer) phone.get("Sprite", "lineCount") > phone.integer("dialogVisibleLines"));
		phone.press(Phone.RIGHT);
		assertEquals(phone.integer("dialogVisibleLines"), phone.integer("dialogScroll"));
		phone.next();
		assertEquals("Hi Alex! Have you seen the posters for the festival?", phone.get("dialogText"));
		assertEquals(1, phone.integer("speaker"));
		assertEquals(20, phone.integer("rightFrame"));
		phone.next();
		phone.next();
		// this seed shuffles the options to 2, 0, 1; option 2 hides its reaction
		phone.set("random", new Random(1));
		phone.next();
		assertEquals(0, phone.integer("leftFrame"));
		phone.press(Phone.DOWN);
		assertEquals("option 0 previews its item's reaction", 4, phone.integer("leftFrame"));
		phone.press(Phone.UP);
		// Back on option 2, which hides its reaction, the frame from option 0's preview stays.
		assertEquals(4, phone.integer("leftFrame"));
		String[] choices = (String[]) phone.get("choices");
		int[] ids = phone.ints("choiceIds").clone();
		// choiceIds is cloned before sorting, so the canvas's own shuffled order is left as it is.
		Arrays.sort(ids);
		assertArrayEquals(new int[] {0, 1, 2}, ids);
		assertTrue(Arrays.asList(choices).contains("Would you go with me?"));
		phone.press('0');
		// Key 0 turns the previous line on, and a second press turns it off.
		assertTrue(phone.bool("showingPrevious"));
		phone.press('0');
		assertFalse(phone.bool("showingPrevious"));
		phone.option(0);
		assertEquals("Really? I would love to!", phone.get("dialogText"));
		// Option 0 raises var 0 by 512 from 2816 and sets score 2 to 170, the same figures
		// GameDataTest reads straight from GameData.
		assertEquals(2816 + 512, ((int[]) phone.get(phone.get("gameData"), "vars"))[0]);
		assertEquals(170, phone.ints("scores")[2]);
		phone.next();
		phone.next();
		assertTrue("the score view", phone.bool("inCutscene"));
		phone.next();
		assertEquals("So, what shall we do first?", phone.get("dialogText"));
		phone.next();
		assertEquals(3, ((String[]) phone.get("choices")).length);
		phone.option(0);
		phone.next();
		assertEquals("See you tomorrow then, Alex!", phone.get("dialogText"));
		phone.next();
		phone.waitForScreen(80, 3000);
		// The results screen must report 68 percent and record grade 2 for the first chapter.
		assertEquals(68, phone.integer("scorePercent"));
		assertEquals(2, ((byte[]) phone.get("chapterGrades"))[0]);
	}

	private static void assertArrayEquals(int[] expected, int[] actual) {
		assertEquals(Arrays.toString(expected), Arrays.toString(actual));
	}
}
