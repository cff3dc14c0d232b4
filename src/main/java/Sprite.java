import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every unit on the map. px and py are map units (4 a cell); cellRow, cellCol, pixelX
 * and pixelY are where the game loop puts the sprite for drawGame.
 */
public abstract class Sprite {
	public int px;
	public int py;
	public int type;
	public Level level;
	public int age;
	public boolean active;
	public int facing;
	public int variant;
	public int life;
	public int speed;
	public int reload;
	public boolean ready;
	public int power;
	public int step;
	public int cd;
	public int frame;
	public Image imageA;
	public Image imageB;
	public Image imageC;
	public Image imageD;
	public Image imageE;
	public Image imageF;
	public Image imageG;
	public Image imageH;
	public int cellRow;
	public int cellCol;
	public int pixelX;
	public int pixelY;

	public abstract void update();

	public abstract void paint(Graphics g, int x, int y);
}
