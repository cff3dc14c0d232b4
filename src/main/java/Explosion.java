/*
 * Short-lived sprite that plays a fixed frame sequence and then switches itself off. init takes
 * its stats from the Level and picks up to three images by type, update counts life down, and
 * paint chooses an image from the life that remains.
 */
import javax.microedition.lcdui.Graphics;

public final class Explosion extends Sprite {

	public final void init(int x, int y, int t, Level level) {
		px = x;
		py = y;
		type = t;
		this.level = level;
		age = 0;
		active = true;
		level.onExplosion();
		facing = level.startDirection();
		variant = level.variantFor(type);
		// Life starts at 2 for every type, so the third update (2, 1, 0, then -1) deactivates it.
		life = 2;
		speed = level.speedFor(type);
		reload = level.reloadFor(type);
		ready = true;
		power = level.powerFor(type);
		step = level.stepFor(type);
		// Clamped to 2..78, the same range Tank uses for its centre.
		if (px < 2) px = 2;
		if (px > 78) px = 78;
		if (py < 2) py = 2;
		if (py > 78) py = 78;
		switch (type) {
		case 15:
			imageA = this.level.images[8][0];
			imageB = this.level.images[8][2];
			imageC = this.level.images[8][4];
			break;
		case 16:
			imageA = this.level.images[8][7];
			imageB = this.level.images[8][8];
			break;
		}
		
	}

	public final void update() {
		countDown();
	}
	
	private void countDown() {
		life -= 1;
		if (life < 0)
			active = false;
	}

	public final void paint(Graphics g, int x, int y) {
		switch (type) {
		case 15:
			switch (life) {
			case 0:
				g.drawImage(imageA, x, y, 3);
				break;
			case 1:
				g.drawImage(imageB, x, y, 3);
				break;
			default:
				g.drawImage(imageC, x, y, 3);
			}break;
		case 16:
			// Type 16 has only two frames, so nothing is drawn while life is still 2.
			switch (life) {
			case 0:
				g.drawImage(imageA, x, y, 3);
				break;
			case 1:
				g.drawImage(imageB, x, y, 3);
			}
			break;
		}
	}
	

	
}
