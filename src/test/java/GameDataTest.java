/*
 * Drives GameData directly on the built dia1 file. Each test loads it, starts dialog 7 and walks
 * its lines through next and startText, asserting text ids, choice counts, variables, scoreMode
 * and chapterLost. line also asserts that next still returns true.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The dialog engine on chapter 1's shipped dialogs, with the canvas's own hooks and variables.
 */
public class GameDataTest {
	private GameData data;

	@Before
	public void startChapterOne() throws Exception {
		data = (GameData) Phone.field(GameCanvas.class, null, "gameData");
		byte[] file = Files.readAllBytes(Paths.get("target/classes/dia1"));
		// The first four bytes are skipped, so load starts at the short dialog count.
		data.load(Arrays.copyOfRange(file, 4, file.length));
		// chapterLost is static and survives between tests, so it is cleared before each one.
		GameCanvas.chapterLost = false;
		data.startChapter(7);
		GameCanvas.initData(7);
	}

	private int line() {
		assertTrue(data.next());
		data.startText();
		return data.getTextId();
	}

	/**
	 * Up to the first choice, whose options come only after its own line.
	 */
	private void toFirstChoice() {
		assertEquals(0, data.getChoiceCount());
		assertEquals(87, line());
		assertEquals(88, line());
		assertEquals(89, line());
		assertEquals(0, data.getChoiceCount());
		assertEquals(90, line());
		assertEquals(3, data.getChoiceCount());
		assertTrue("next waits for the options", data.next());
		// Field 2 is the text id, so these are the three options' texts in option order.
		assertArrayEquals(new int[] {91, 92, 93}, data.getChoiceTexts(2));
	}

	@Test
	public void aChoiceAwardsItsItemAndItsTargetEndsTheChapter() {
		toFirstChoice();
		data.selectChoice(0);
		assertEquals(2816 + 512, data.getVar(0));
		assertEquals(170, data.getVar(39));
		assertEquals(0, data.getChoiceCount());
		assertEquals(94, line());
		assertEquals(97, line());
		assertEquals(1, GameCanvas.scoreMode);
		assertEquals(98, line());
		data.selectChoice(2);
		assertEquals(104, line());
		assertEquals(105, line());
		// After text 105 no dialog follows, so next returns false while the chapter is not lost.
		assertFalse(data.next());
		assertFalse(GameCanvas.chapterLost);
	}

	@Test
	public void aLowMeterBranchesToTheLostEnding() {
		toFirstChoice();
		data.selectChoice(2);
		assertEquals(2816 - 512, data.getVar(0));
		assertEquals(96, line());
		assertEquals(97, line());
		assertEquals(106, line());
		assertTrue(GameCanvas.chapterLost);
		assertFalse(data.next());
	}

	@Test
	public void aRollbackShowsTheDialogItJumpedTo() {
		toFirstChoice();
		// Acts as the debug rollback does: setting current and raising dialogJumped makes
		// getChoiceCount drop the shown state, so the next line is dialog 8's own, 88.
		data.current = data.dialogs[8];
		GameCanvas.dialogJumped = true;
		assertEquals(0, data.getChoiceCount());
		assertEquals(88, line());
		assertEquals(89, line());
	}
}
