import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside link (promotion) service that the game calls. It opens no connection:
 * it answers available once initialised, offers an alternative link, and paints a plain link
 * screen with the text it was opened with, which select or back closes.
 */
public final class Device {
	private static boolean available;
	private static int width;
	private static int height;
	private static String text;

	public static void init(MIDlet midlet, Display display, int screenWidth, int screenHeight) {
		width = screenWidth;
		height = screenHeight;
		available = true;
	}

	public static boolean isAvailable() {
		return available;
	}

	/**
	 * 0 is the plain link, which the menu labels with its default text.
	 */
	public static int getType() {
		return 0;
	}

	public static boolean hasAltLink() {
		return available;
	}

	public static void open(String title, int link) {
		text = title;
	}

	public static void openAltLink() {
		text = "Alternative link";
	}

	/**
	 * Keys: 21 up, 32 down, 23 left, 24 right, 25 select, 26 back, 0 none. True once the link
	 * screen is done.
	 */
	public static boolean handleKey(int key) {
		return key == 25 || key == 26;
	}

	public static void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		g.setColor(0);
		g.setFont(Font.getDefaultFont());
		g.drawString("Link", width / 2, 10, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text == null ? "" : text, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
	}
}
