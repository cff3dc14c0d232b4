import javax.microedition.lcdui.Graphics;

/**
 * An enemy tank (types 1..7), the MKIV (8) or the HQ (9). It acts every speed ticks, never at
 * speed 0: in line with the player it turns to it and fires, else it drives on, and it turns to a
 * random direction when it stands or is blocked.
 */
public final class EnemyTank extends Sprite {
	// image column of the first walk frame of variants 1..4, the columns Tank uses
	private static final int[] COLUMNS = {0, 4, 6, 2, 0};

	public final void init(int x, int y, int t, Level level) {
		px = x;
		py = y;
		type = t;
		this.level = level;
		ready = true;
		cd = 0;
		age = 0;
		active = true;
		facing = level.startDirection();
		variant = level.variantFor(type);
		life = level.lifeFor(type);
		speed = level.speedFor(type);
		reload = level.reloadFor(type);
		power = level.powerFor(type);
		step = level.stepFor(type);
		mark(1);
	}

	/** Sets the tank's 4x4 footprint in the occupancy grid. */
	private void mark(int value) {
		for (int i = 0; i < 16; i++) {
			level.grid[px - 2 + i / 4][py - 2 + i % 4] = value;
		}
	}

	public final void update() {
		if (life < 0) {
			active = false;
			mark(0);
			level.enemiesLeft--;
			level.explode(px, py, 15);
			return;
		}
		if (speed == 0 || ++age % speed != 0) {
			return;
		}
		if (!ready && ++cd >= reload) {
			cd = 0;
			ready = true;
		}
		Tank player = level.player;
		int look = 0;
		if (Math.abs(px - player.px) <= 2) {
			look = player.py < py ? 2 : 4;
		} else if (Math.abs(py - player.py) <= 2) {
			look = player.px < px ? 1 : 3;
		}
		if (look != 0) {
			variant = look;
			Bullet bullet;
			if (ready && (bullet = level.nextFreeBullet()) != null) {
				bullet.launch(px, py, 12, level, variant);
				level.bullets.addElement(bullet);
				ready = false;
			}
		} else if (facing != 0 && level.canMove(this)) {
			mark(0);
			px += Level.dx(facing) * step;
			py += Level.dy(facing) * step;
			mark(1);
			frame = 1 - frame;
		} else {
			facing = 1 + level.random.nextInt(4);
			variant = facing;
		}
	}

	public final void paint(Graphics g, int x, int y) {
		int row = type == 8 ? 2 : type == 9 ? 4 : 1;
		g.drawImage(level.images[row][COLUMNS[variant] + frame], x, y, 3);
	}
}
