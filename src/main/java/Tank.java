/*
 * Tank sprite that fires bullets and moves a 4x4 block of cells through the Level's occupancy
 * grid. init reads its stats from the Level, clamps the centre and stamps the block into grid.
 * update runs once per tick: it deactivates the tank when life falls below 0, runs the fire
 * cooldown and, if facing is nonzero, calls move. move asks level.canMove before shifting the
 * block and the centre together. paint picks an image pair by variant and the toggled frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Tank extends Sprite {

	/**
	 * Polled by updateFireCooldown and never cleared there, so while it stays true the tank fires
	 * again each time the cooldown ends.
	 */
	public boolean shooting = false;

	public final void init(int x, int y, int t, Level level) {
		px = x;
		py = y;
		this.type = t;
		this.level = level;
		ready = true;
		shooting = false;
		cd = 0;
		age = 0;
		active = true;
		facing = this.level.startDirection();
		variant = this.level.variantFor(type);
		life = this.level.lifeFor(this.type);
		this.speed = this.level.speedFor(this.type);
		reload = this.level.reloadFor(this.type);
		power = this.level.powerFor(this.type);
		step = this.level.stepFor(this.type);
		// Clamped before the footprint is stamped so px-2 and py-2 below cannot go negative; px=2
		// covers columns 0..3, and px=78 reaches column 79.
		if (px < 2) px = 2;
		if (px > 78) px = 78;
		if (py < 2) py = 2;
		if (py > 78) py = 78;
		// mark the tank's 4x4 footprint as occupied
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++)	{
				// grid is indexed [x][y]; the block spans columns px-2..px+1 and rows py-2..py+1,
				// so the centre sits just right of and below the middle.
				this.level.grid[ (px-2+j) ][ (py-2+i) ] = 1;
			}
		}
		// Palette 0 uses image row 0 and any other value uses row 3; within a row, indices 4-7 and
		// 0-3 are regrouped into the four variant pairs that paint uses.
		if (this.level.palette == 0) {
			imageA = this.level.images[0][4];
			imageB = this.level.images[0][5];
			imageC = this.level.images[0][6];
			imageD = this.level.images[0][7];
			imageE = this.level.images[0][2];
			imageF = this.level.images[0][3];
			imageG = this.level.images[0][0];
			imageH = this.level.images[0][1];
		}
		 else	 {
	        imageA = this.level.images[3][4];
	        imageB = this.level.images[3][5];
	        imageC = this.level.images[3][6];
	        imageD = this.level.images[3][7];
	        imageE = this.level.images[3][2];
	        imageF = this.level.images[3][3];
	        imageG = this.level.images[3][0];
	        imageH = this.level.images[3][1];
		}
	 }
	
	/**
	 * Returns true without consulting any tank state.
	 */
	public static boolean isReady() {
		return true;
	}
	
	/**
	 * While not ready, ++cd runs on every tick, and ready returns once cd reaches reload or
	 * level.bullets is empty. With reload 5, the fifth tick after a shot re-arms the tank unless
	 * the bullet list empties sooner.
	 */
	private void updateFireCooldown() {
		if (ready)	{
			if (shooting) {
				Bullet bullet;
				if ((bullet = this.level.nextFreeBullet()) != null) {
					bullet.launch(px, py, 11, this.level, variant);this.level.bullets.addElement(bullet);
				}
				// Cleared even when nextFreeBullet returned null, so an attempt that launched
				// nothing still costs a full cooldown.
				ready = false;
				cd = 0;
			}

		}
		else if ((++cd >= reload) || (this.level.bullets.size() == 0))
		{
			cd = 0;
			ready = true;
		}
	}
	
	public final void update() {
		if (!this.active) { return; }
		
		// A tank whose life has dropped below 0 is switched off here, on its next update.
		if (life < 0) { this.active = false; return; }
		
		updateFireCooldown();
		
		// facing 0 means stationary; move is skipped, so frame does not toggle either.
		if (facing != 0)
			move();
	}

	private void move() {
		// Toggles 0/1 on every call, even when canMove refuses the step, giving the two-frame
		// animation.
		frame = 1 - frame;
		// Checked against the position before this tick's move; the zone is the open box 60<px<70,
		// 20<py<30.
		if (this.level.stage == 3 && px > 60 && py > 20 && px < 70 && py < 30) {
			this.level.targetReached = true;
		}
		// shift the tank's 4x4 footprint in the occupancy grid
		switch (facing) {
		// Facing 1 moves left, 2 up (py falls), 3 right and 4 down; each case clears the trailing
		// edge of the block and marks the new leading edge before changing the centre.
		case 1:
			if (this.level.canMove(this)) {
				// For step 1, clearing column px+1 and setting px-3 turns columns px-2..px+1 into
				// px-3..px, which is the block around the new centre px-1.
				if (step == 1)
				{
					this.level.grid[px+1][py-2] = 0; this.level.grid[px+1][py-1] = 0; this.level.grid[px+1][py] = 0; this.level.grid[px+1][py+1] = 0;
					this.level.grid[px-3][py-2] = 1; this.level.grid[px-3][py-1] = 1; this.level.grid[px-3][py] = 1; this.level.grid[px-3][py+1] = 1;
				}
				else
				{
					// This branch clears columns px+1 and px and sets px-3 and px-4, which matches
					// a step of 2.
					this.level.grid[px+1][py-2] = 0; this.level.grid[px+1][py-1] = 0; this.level.grid[px+1][py] = 0; this.level.grid[px+1][py+1] = 0;
					this.level.grid[px][py-2] = 0; this.level.grid[px][py-1] = 0; this.level.grid[px][py] = 0; this.level.grid[px][py+1] = 0;
					this.level.grid[px-3][py-2] = 1; this.level.grid[px-3][py-1] = 1; this.level.grid[px-3][py] = 1; this.level.grid[px-3][py+1] = 1;
					this.level.grid[px-4][py-2] = 1; this.level.grid[px-4][py-1] = 1; this.level.grid[px-4][py] = 1; this.level.grid[px-4][py+1] = 1;
				}
				px -= step;
			} break;
		case 2:
			if (this.level.canMove(this)) {
				if (step == 1)
				{
					this.level.grid[px-2][py+1] = 0; this.level.grid[px-1][py+1] = 0; this.level.grid[px][py+1] = 0; this.level.grid[px+1][py+1] = 0;
					this.level.grid[px-2][py-3] = 1; this.level.grid[px-1][py-3] = 1; this.level.grid[px][py-3] = 1; this.level.grid[px+1][py-3] = 1;
				}
				else
				{
					this.level.grid[px-2][py+1] = 0; this.level.grid[px-1][py+1] = 0; this.level.grid[px][py+1] = 0; this.level.grid[px+1][py+1] = 0;
					this.level.grid[px-2][py] = 0; this.level.grid[px-1][py] = 0; this.level.grid[px][py] = 0; this.level.grid[px+1][py] = 0;
					this.level.grid[px-2][py-3] = 1; this.level.grid[px-1][py-3] = 1; this.level.grid[px][py-3] = 1; this.level.grid[px+1][py-3] = 1;
					this.level.grid[px-2][py-4] = 1; this.level.grid[px-1][py-4] = 1; this.level.grid[px][py-4] = 1; this.level.grid[px+1][py-4] = 1;
				}
				py -= step;
			} break;
		case 3:
			if (this.level.canMove(this)) {
				if (step == 1)
				{
					// Same pattern along x: clearing px-2 and setting px+2 yields px-1..px+2, the
					// block around px+1.
					this.level.grid[px-2][py-2] = 0; this.level.grid[px-2][py-1] = 0; this.level.grid[px-2][py] = 0; this.level.grid[px-2][py+1] = 0;
					this.level.grid[px+2][py-2] = 1; this.level.grid[px+2][py-1] = 1; this.level.grid[px+2][py] = 1; this.level.grid[px+2][py+1] = 1;
				}
				else
				{
					this.level.grid[px-2][py-2] = 0; this.level.grid[px-2][py-1] = 0; this.level.grid[px-2][py] = 0; this.level.grid[px-2][py+1] = 0;
					this.level.grid[px-1][py-2] = 0; this.level.grid[px-1][py-1] = 0; this.level.grid[px-1][py] = 0; this.level.grid[px-1][py+1] = 0;
					this.level.grid[px+2][py-2] = 1; this.level.grid[px+2][py-1] = 1; this.level.grid[px+2][py] = 1; this.level.grid[px+2][py+1] = 1;
					this.level.grid[px+3][py-2] = 1; this.level.grid[px+3][py-1] = 1; this.level.grid[px+3][py] = 1; this.level.grid[px+3][py+1] = 1;
				}
				px += step;
			} break;
		case 4:
			if (this.level.canMove(this)) {
				if (step == 1)
				{
					this.level.grid[px-2][py-2] = 0; this.level.grid[px-1][py-2] = 0; this.level.grid[px][py-2] = 0; this.level.grid[px+1][py-2] = 0;
					this.level.grid[px-2][py+2] = 1; this.level.grid[px-1][py+2] = 1; this.level.grid[px][py+2] = 1; this.level.grid[px+1][py+2] = 1;
				}
				else
				{
					this.level.grid[px-2][py-2] = 0; this.level.grid[px-1][py-2] = 0; this.level.grid[px][py-2] = 0; this.level.grid[px+1][py-2] = 0;
					this.level.grid[px-2][py-1] = 0; this.level.grid[px-1][py-1] = 0; this.level.grid[px][py-1] = 0; this.level.grid[px+1][py-1] = 0;
					this.level.grid[px-2][py+2] = 1; this.level.grid[px-1][py+2] = 1; this.level.grid[px][py+2] = 1; this.level.grid[px+1][py+2] = 1;
					this.level.grid[px-2][py+3] = 1; this.level.grid[px-1][py+3] = 1; this.level.grid[px][py+3] = 1; this.level.grid[px+1][py+3] = 1;
				}
				py += step;
			} break;
		}
		
		// Re-clamped against the grid's actual size, so the far edge at px+1 or py+1 stays at most
		// length-1.
		if (px < 2) px = 2;
		if (px > this.level.grid.length - 2) px = this.level.grid.length - 2;
		if (py < 2) py = 2;
		if (py > this.level.grid[0].length - 2) py = this.level.grid[0].length - 2;
	}
	
	public final void paint(Graphics g, int x, int y) {
		// Variants outside 1..4 draw nothing; anchor 3 centres the image on (x, y).
		switch (variant) {
		case 1:
			if (frame == 0)
				g.drawImage(imageA, x, y, 3);
			else
				g.drawImage(imageB, x, y, 3);
			break;
		case 2:
			if (frame == 0)
				g.drawImage(imageC, x, y, 3);
			else
				g.drawImage(imageD, x, y, 3);
			break;
		case 3:
			if (frame == 0)
				g.drawImage(imageE, x, y, 3);
			else
				g.drawImage(imageF, x, y, 3);
			break;
		case 4:
			if (frame == 0)
				g.drawImage(imageG, x, y, 3);
			else
				g.drawImage(imageH, x, y, 3);
			break;
		}
	}
	

	
}
