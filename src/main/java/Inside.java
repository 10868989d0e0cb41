/*
 * MIDlet that builds the display and a GameCanvas on construction and shows the canvas when
 * started. Destroying it clears running and stops music before dropping the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Inside extends MIDlet {
	public Display display;
	public GameCanvas canvas;
	public boolean running    = true;

	public Inside() {
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
	}
	public final void startApp() {
		display.setCurrent(canvas);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		running = false;
		canvas.stopMusic();
		canvas = null;
	}

	public final void exit() {
		// destroyApp is called directly because notifyDestroyed does not invoke it.
		destroyApp(true);
		notifyDestroyed();
	}	

}
