/*
 * Full-screen splash that steps through logo stages while loading runs elsewhere. run repaints
 * about every 200 ms until TankMidlet.loadProgress reaches 100, and counter advances stage from 0
 * to 1 to 2. paint draws the images for the current stage. The constructor ignores load failures,
 * so any logo may stay null.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends FullCanvas implements Runnable {

	private Image logo1;
	private Image logo2;
	private Image logo3;
	private Image logo4;
	public int counter = 0;
	public int stage;
		
	public final void run() {
		while (TankMidlet.loadProgress < 100) {
			repaint();serviceRepaints();
			counter += 1;
			// counter 4 (about 0.8 s) moves to stage 1 and counter 9 moves to stage 2; each drops
			// images the new stage no longer draws.
			switch (counter) {
				case 4:
				stage = 1;
				logo1 = null;
				break;				
				case 9:
				stage = 2;
				logo2 = null;
				logo3 = null;
				break;
			}
			try {Thread.sleep(200L);} catch (Exception ignored) {}
		}
		releaseImages();
	}
	
	public SplashCanvas() {
		try {
			logo1 = Image.createImage("/logo1.png");
			logo2 = Image.createImage("/logo2.png");
			logo3 = Image.createImage("/logo3.png");
			logo4 = Image.createImage("/logo4.png");
		} catch (Exception ignored) {}
	}
	
	public final void paint(Graphics graphics)	{
		// Anchor 3 is HCENTER|VCENTER, so those logos are centred on (90, 90); anchor 20 is
		// TOP|LEFT.
		graphics.setColor(255, 255, 255);graphics.fillRect(0, 0, 200, 220);
		switch (stage) {
			case 0:
			graphics.drawImage(logo1, 90, 90, 3);
			break;
			case 1:
			graphics.drawImage(logo2, 10, 10, 20);
			graphics.drawImage(logo3, 90, 90, 3);
			break;
			case 2:
			graphics.drawImage(logo4, 90, 90, 3);
			break; 
		}
	}
		
	/**
	 * logo4 is kept because stage 2 still paints it.
	 */
	private void releaseImages()
	{
		logo1 = null;
		logo2 = null;
		logo3 = null;
	}
}
