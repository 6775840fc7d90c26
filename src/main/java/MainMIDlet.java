import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the one BubbleCanvas, whose game loop calls quit() when it
 * ends.
 */
public class MainMIDlet extends MIDlet {
	public static MainMIDlet instance;
	private BubbleCanvas canvas = null;

	public MainMIDlet() {
		instance = this;
	}

	protected void startApp() {
		// startApp runs again after a pause; the canvas and its thread are made once.
		if (canvas == null) {
			canvas = new BubbleCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
