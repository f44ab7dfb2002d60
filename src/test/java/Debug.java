/**
 * Debug-mode shortcuts through the game's own cheat keys.
 */
final class Debug {
	/**
	 * On the main menu: keys 1, 3, 7, 9 and * toggle debug mode.
	 */
	static void enable(Phone phone) throws InterruptedException {
		// The sequence toggles debug mode, so entering it twice turns it off again.
		phone.keys('1', '3', '7', '9', Phone.STAR);
	}

	/**
	 * In a chapter: the cheat screen's * wins it, and the results show.
	 */
	static void win(Phone phone) throws InterruptedException {
		phone.press(Phone.RIGHT_SOFT);
		phone.press(Phone.STAR);
		phone.waitForScreen(80, 3000);
	}

	/**
	 * From the results of a won chapter: the grade, the minigame's intro, and the right soft key
	 * goes on to the next chapter.
	 */
	static void nextChapter(Phone phone) throws InterruptedException {
		// The two presses pass the grade and lead to the minigame's intro, screen 65.
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.waitForScreen(65, 3000);
		phone.press(Phone.FIRE);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForLine();
	}
}
