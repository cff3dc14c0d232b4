import javax.microedition.lcdui.Graphics;

/**
 * A shell in flight: type 11 is the player's, 12 an enemy's. It flies step map units a tick the
 * way it was fired and stops at the map edge, at a solid object or at a tank of the other side.
 */
public final class Bullet extends Sprite {

	public final void launch(int x, int y, int t, Level level, int direction) {
		px = x;
		py = y;
		type = t;
		this.level = level;
		variant = direction;
		power = level.powerFor(type);
		step = level.stepFor(type);
		imageA = level.images[7][type - 11];
		active = true;
	}

	public final void update() {
		px += Level.dx(variant) * step;
		py += Level.dy(variant) * step;
		if (px < 0 || py < 0 || px >= level.grid.length || py >= level.grid[0].length) {
			active = false;
			return;
		}
		if (type == 11) {
			for (int i = 0; i < level.enemies.size(); i++) {
				hit((Sprite) level.enemies.elementAt(i));
			}
		} else {
			hit(level.player);
		}
		if (active && Level.isSolid(level.objectMap[px / 4][py / 4])) {
			active = false;
			level.explode(px, py, 16);
		}
	}

	private void hit(Sprite tank) {
		if (active && tank.active && Math.abs(tank.px - px) <= 2 && Math.abs(tank.py - py) <= 2) {
			tank.life -= power;
			active = false;
			level.explode(px, py, 16);
		}
	}

	public final void paint(Graphics g, int x, int y) {
		g.drawImage(imageA, x, y, 3);
	}
}
