import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the single GameCanvas current and runs its frame loop on a thread of its
 * own; the loop ends the application through destroyApp.
 */
public final class GloftDOD2 extends MIDlet {
	static GloftDOD2 instance;
	static Display display;

	/**
	 * Called again after pauseApp; the game is only created the first time.
	 */
	protected void startApp() {
		// A second startApp would otherwise make a second canvas and start a second frame loop.
		if (instance != null) {
			return;
		}
		instance = this;
		display = Display.getDisplay(this);
		GameCanvas canvas = new GameCanvas();
		display.setCurrent(canvas);
		// The loop runs on its own thread so that startApp can return to the platform.
		new Thread(canvas).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.shutdown();
		notifyDestroyed();
	}
}
