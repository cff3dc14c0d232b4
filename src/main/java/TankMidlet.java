import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the splash while the game canvas loads, then hands over to the canvas thread, which plays
 * the slide-in and opens the main menu.
 */
public class TankMidlet extends MIDlet {
	public static int loadProgress = 0;
	public TankCanvas canvas;

	protected void startApp() {
		SplashCanvas splash = new SplashCanvas();
		Display display = Display.getDisplay(this);
		display.setCurrent(splash);
		Thread splashThread = new Thread(splash);
		splashThread.start();
		canvas = new TankCanvas(this);
		canvas.startGame();
		loadProgress = 100;
		try {
			splashThread.join();
		} catch (InterruptedException e) {
		}
		display.setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
