import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game running in MicroEmulator inside the test JVM, driven with key presses through the
 * display and read through GameCanvas's static state. Each test class runs in a JVM of its own.
 */
final class Phone {
	/**
	 * Key codes as the canvas receives them: arrows and soft keys are negative, and STAR and POUND
	 * are the codes of '*' and '#'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;
	final MIDlet midlet;
	final Class<?> canvas;

	private Phone(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		// Loaded through the MIDlet's own class loader, so reflection reads the statics of the
		// class the running game uses.
		canvas = midlet.getClass().getClassLoader().loadClass("GameCanvas");
	}

	/**
	 * Starts the MIDlet from the built classes, with the MIDlet properties of the built .jad.
	 */
	static Phone start(String... options) throws Exception {
		String[] args = new String[options.length + 5];
		System.arraycopy(options, 0, args, 0, options.length);
		System.arraycopy(new String[] {"--appclasspath", "target/classes", "--propertiesjad", "target/GloftDOD2.jad", "GloftDOD2"}, 0, args,
				options.length, 5);
		// The MIDlet current before this start is remembered. A second start in the same JVM, as
		// in SavedGameTest, then waits for a new instance.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(args);
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == before || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftDOD2")) {
			assertTrue("the MIDlet starts", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/**
	 * Starts the game and answers the sound prompt, leaving it on the title.
	 */
	static Phone title(boolean music, String... options) throws Exception {
		Phone phone = start(options);
		// 55 is the sound prompt: fire alone answers no, and up before fire answers yes.
		phone.waitForScreen(55, 20000);
		if (music) {
			phone.press(UP);
		}
		phone.press(FIRE);
		phone.waitForScreen(2, 5000);
		return phone;
	}

	/**
	 * Starts the game and goes through the title to the main menu, music off.
	 */
	static Phone menu(String... options) throws Exception {
		Phone phone = title(false, options);
		phone.press(FIRE);
		// Screen 2 also shows the title. The menu counts as shown once introShowing is false and
		// screenData[0] is 1.
		phone.waitFor(() -> !phone.bool("introShowing") && phone.screen() == 2 && phone.ints("screenData")[0] == 1, 5000);
		return phone;
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * A press and release, then a wait of a few frames; fire and 5 wait out the game's 650 ms
	 * debounce.
	 */
	void press(int key) throws InterruptedException {
		display().keyPressed(key);
		display().keyReleased(key);
		// Both key events are sent before any sleep, so the game sees a tap. A held key needs
		// DisplayAccess directly, as MinigameTest does.
		Thread.sleep(key == FIRE || key == '5' ? 750 : 300);
	}

	/**
	 * Moves the main menu's selection down to the item with the given id and confirms it.
	 */
	void choose(int id) throws InterruptedException {
		// Only moves down, relying on the wrap. After 20 downs it confirms whatever row is
		// selected, even if the id never appeared.
		for (int i = 0; i < 20 && ints("menuIds")[integer("menuSelection")] != id; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/**
	 * Chooses the menu item whose id is also its screen's id, and waits for that screen.
	 */
	void open(int screen) throws InterruptedException {
		choose(screen);
		waitForScreen(screen, 3000);
	}

	/**
	 * From the main menu: new game, the first character (left moves to the other), and on into
	 * chapter 1 until its first line shows.
	 */
	void newGame(boolean otherCharacter) throws InterruptedException {
		choose(70);
		waitForScreen(5, 3000);
		if (otherCharacter) {
			press(LEFT);
		}
		press(FIRE);
		waitForLine();
	}

	void waitForLine() throws InterruptedException {
		// A line counts as shown on screen 6 once a dialog is active, playState is 9 and
		// dirtyScreen is false.
		waitFor(() -> screen() == 6 && bool("dialogActive") && integer("playState") == 9 && !bool("dirtyScreen"), 20000);
	}

	/**
	 * Confirms the shown line or choice and waits for the next one.
	 */
	void next() throws InterruptedException {
		press(FIRE);
		// Also returns when the press leaves screen 6, as at a chapter's end.
		waitFor(() -> screen() != 6 || bool("dialogActive") && !bool("dirtyScreen"), 5000);
	}

	/**
	 * Picks the option with the given index from before the shuffle.
	 */
	void option(int option) throws InterruptedException {
		// choiceIds holds the original indices in display order, so the position of the wanted
		// index is the number of downs. With {2, 0, 1}, option 0 takes one down. An index that is
		// absent runs past the array and throws.
		int[] ids = ints("choiceIds");
		int position = 0;
		while (ids[position] != option) {
			position++;
		}
		for (int i = 0; i < position; i++) {
			press(DOWN);
		}
		next();
	}

	/**
	 * In a chapter: the pause menu's item with the given id, and yes when it asks.
	 */
	void pauseMenu(int id) throws InterruptedException {
		press(LEFT_SOFT);
		choose(id);
		// Up then fire selects yes on the question that follows the item.
		press(UP);
		press(FIRE);
	}

	void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			press(code);
		}
	}

	int screen() {
		// The current screen is the entry at the queue's head.
		return ints("screenQueue")[integer("screenQueueHead")];
	}

	void waitForScreen(int screen, long ms) throws InterruptedException {
		waitFor(() -> screen() == screen, ms);
	}

	void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out on screen " + screen(), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * A missing or renamed field fails the test as an AssertionError.
	 */
	static Object field(Class<?> type, Object target, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	Object get(String name) {
		return field(canvas, null, name);
	}

	void set(String name, Object value) throws ReflectiveOperationException {
		Field field = canvas.getDeclaredField(name);
		field.setAccessible(true);
		// Only static fields can be set, since the target is null.
		field.set(null, value);
	}

	Object get(Object target, String name) {
		return field(target.getClass(), target, name);
	}

	/**
	 * A static field of another class of the game.
	 */
	Object get(String type, String name) throws ClassNotFoundException {
		return field(canvas.getClassLoader().loadClass(type), null, name);
	}

	int integer(String name) {
		return ((Number) get(name)).intValue();
	}

	boolean bool(String name) {
		return (Boolean) get(name);
	}

	int[] ints(String name) {
		return (int[]) get(name);
	}

	String text(String array, int index) {
		return (String) Array.get(get(array), index);
	}

	/**
	 * The menu's visible labels, in order.
	 */
	String[] labels() {
		String[] labels = new String[integer("menuCount")];
		// Only the first menuCount labels are rows; entries past that are not returned.
		System.arraycopy((String[]) get("menuLabels"), 0, labels, 0, labels.length);
		return labels;
	}
}
