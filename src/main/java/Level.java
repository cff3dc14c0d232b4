import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game state and rules: the menu state, the stage's maps and units, and the game loop, which
 * ticks 8 times a second while a stage is played.
 */
public final class Level implements Runnable {
	// life, speed, reload, power, step and variant of each type: 0 the player, 1..7 enemy tanks,
	// 8 the MKIV, 9 the HQ, 11 and 12 the player's and the enemies' bullets, 15 and 16 explosions
	private static final int[][] UNITS = {
		{10, 1, 4, 0, 1, 2},
		{1, 4, 6, 0, 1, 4},
		{1, 4, 6, 0, 1, 4},
		{2, 3, 6, 0, 1, 4},
		{2, 3, 5, 0, 1, 4},
		{3, 3, 5, 0, 1, 4},
		{3, 2, 4, 0, 1, 4},
		{4, 2, 4, 0, 1, 4},
		{6, 2, 4, 0, 1, 4},
		{10, 0, 0, 0, 0, 1},
		{0, 0, 0, 0, 0, 0},
		{0, 1, 0, 1, 2, 0},
		{0, 1, 0, 1, 2, 0},
		{0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0},
		{0, 1, 0, 0, 0, 0},
		{0, 1, 0, 0, 0, 0},
	};
	// Object maps of stages 1..4, a string a row (px / 4) and a character a cell (py / 4): '.' is
	// empty, 'a' is object type 10, 'b' type 11 and so on.
	private static final String[][] MAPS = {
		{
			"..................",
			"....a......b......",
			"..................",
			".d.....dd.....a...",
			"..................",
			"..........e.......",
			"...c..............",
			"......qq.....f....",
			"......qq..........",
			"..............m...",
			"....g.............",
			"..........hh......",
			"..b.......hh......",
			"..................",
			".....n.......r....",
			"..................",
			"...s......a.......",
			"..................",
		},
		{
			"..................",
			"......a.....b.....",
			"...dd.............",
			"...dd.......e.....",
			"..........c.......",
			"..................",
			"..i......jj.......",
			".........jj...m...",
			"....k.............",
			"..................",
			"..............l...",
			"...o..............",
			"......p......a....",
			"..........w.......",
			"....t.............",
			"..........uu......",
			"..v.......uu......",
			"..................",
		},
		{
			"....................",
			"....a.........b.....",
			"...dd...............",
			"...dd.......e.......",
			"..........c.........",
			"........x...........",
			"..i.................",
			".......jj.....m.....",
			"....k..jj...........",
			"..................q.",
			"..............l.....",
			"...o................",
			"......p.............",
			"...........w..s.....",
			"....t...............",
			"...........uu.......",
			"..v........uu.......",
			".........h..........",
			"....f...........g...",
			"....................",
		},
		{
			"....................",
			"....a.........b.....",
			"...dd...............",
			"...dd.......e.......",
			"..........c.........",
			"........x...........",
			"..i.................",
			"..............m.....",
			"....k...........j...",
			"...........p......q.",
			"...r..........l.....",
			"...o................",
			"......p.............",
			"...........w..s.....",
			"....t...............",
			"...........uu.......",
			"..v........uu.......",
			".........h..........",
			"....f...........g...",
			"....................",
		},
	};
	private static final int[][] STARTS = {{6, 6}, {6, 66}, {10, 70}, {6, 6}};
	// type, px and py of each enemy of stages 1..4
	private static final int[][] ENEMIES = {
		{8, 62, 62, 2, 6, 30, 1, 38, 14},
		{1, 30, 10, 2, 50, 10, 3, 66, 30, 4, 66, 50, 5, 40, 40, 6, 22, 30, 7, 50, 62},
		{1, 30, 50, 3, 50, 30, 5, 70, 70, 6, 38, 14, 2, 62, 42},
		{9, 46, 30, 7, 38, 30, 6, 54, 30, 5, 46, 46, 4, 70, 10, 3, 22, 66},
	};
	// ticks for stages 3 and 4, 8 a second
	private static final int[] TIMES = {0, 0, 1440, 1920};
	private static final int[] PALETTES = {0, 1, 0, 1};

	public Image[][] images = new Image[17][24];
	public int[][] grid;
	public int[][] objectMap;
	public int[][] tileMap = new int[20][35];
	public int palette;
	public int stage = 1;
	public Vector bullets = new Vector();
	public Vector enemies = new Vector();
	public Vector explosions = new Vector();
	public Vector coveredLayer = new Vector();
	public Vector firstLayer = new Vector();
	public Vector secondLayer = new Vector();
	public Vector topLayer = new Vector();
	public Tank player;
	public int enemiesLeft;
	public int timeLeft;
	public int frameCount;
	public int cameraX;
	public int cameraY;
	public int refreshFlag;
	public int menuScreen;
	public int menuIndex;
	public boolean inMenu;
	public boolean playing;
	public boolean showBriefing;
	public boolean won;
	public boolean gameOver;
	public boolean running;
	public boolean targetReached;
	public Random random = new Random();
	private TankMidlet midlet;
	private Bullet[] bulletPool;
	private Explosion[] explosionPool;
	private Thread loop;

	public Level(TankMidlet midlet) {
		this.midlet = midlet;
	}

	public int startDirection() {
		return 0;
	}

	public int lifeFor(int type) {
		return UNITS[type][0];
	}

	public int speedFor(int type) {
		return UNITS[type][1];
	}

	public int reloadFor(int type) {
		return UNITS[type][2];
	}

	public int powerFor(int type) {
		return UNITS[type][3];
	}

	public int stepFor(int type) {
		return UNITS[type][4];
	}

	public int variantFor(int type) {
		return UNITS[type][5];
	}

	/** Map units a move in the direction takes along px (1 left, 3 right) and py (2 up, 4 down). */
	public static int dx(int direction) {
		return direction == 1 ? -1 : direction == 3 ? 1 : 0;
	}

	public static int dy(int direction) {
		return direction == 2 ? -1 : direction == 4 ? 1 : 0;
	}

	/** Objects that tanks are hidden behind are solid: they block tanks and stop bullets. */
	public static boolean isSolid(int type) {
		return type > 12 && type != 22 && type != 23 && type != 24 && type != 32 && type != 40;
	}

	/**
	 * True when every cell the 4x4 footprint enters on a move of s.step in direction s.facing is
	 * inside the grid and free. Cells of its own footprint are taken by itself.
	 */
	public boolean canMove(Sprite s) {
		int left = s.px - 2 + dx(s.facing) * s.step;
		int top = s.py - 2 + dy(s.facing) * s.step;
		for (int x = left; x < left + 4; x++) {
			for (int y = top; y < top + 4; y++) {
				if (x < 0 || y < 0 || x >= grid.length || y >= grid[0].length) {
					return false;
				}
				boolean own = x >= s.px - 2 && x < s.px + 2 && y >= s.py - 2 && y < s.py + 2;
				if (!own && grid[x][y] != 0) {
					return false;
				}
			}
		}
		return true;
	}

	public Bullet nextFreeBullet() {
		for (int i = 0; i < bulletPool.length; i++) {
			if (!bulletPool[i].active) {
				return bulletPool[i];
			}
		}
		return null;
	}

	/** Starts an explosion from the pool; none when all are in use. */
	public void explode(int x, int y, int type) {
		for (int i = 0; i < explosionPool.length; i++) {
			if (!explosionPool[i].active) {
				explosionPool[i].init(x, y, type, this);
				explosions.addElement(explosionPool[i]);
				return;
			}
		}
	}

	public void onExplosion() {
		if (TankCanvas.soundOn) {
			try {
				Manager.playTone(48, 120, 60);
			} catch (Exception e) {
			}
		}
	}

	/** Loads each empty slot of the rows from /img/row_column.png; a slot without a file stays null. */
	private void loadRows(int first, int last) {
		for (int r = first; r <= last; r++) {
			for (int c = 0; c < 24; c++) {
				if (images[r][c] == null) {
					try {
						images[r][c] = Image.createImage("/img/" + r + "_" + c + ".png");
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public void loadMenuImages() {
		loadRows(11, 11);
	}

	public void loadMapImages() {
		loadRows(9, 10);
	}

	/** Tanks (rows 0..4), bullets (7), explosions (8) and the HUD (16). */
	public void loadUnitImages() {
		loadRows(0, 8);
		loadRows(16, 16);
	}

	/**
	 * Makes the player and the pools for a new game. Tank.init takes its images from the slots, so
	 * they load here, before the first stage.
	 */
	public void prepareGame() {
		player = new Tank();
		bulletPool = new Bullet[20];
		for (int i = 0; i < bulletPool.length; i++) {
			bulletPool[i] = new Bullet();
		}
		explosionPool = new Explosion[10];
		for (int i = 0; i < explosionPool.length; i++) {
			explosionPool[i] = new Explosion();
		}
		loadUnitImages();
	}

	public void loadStage() {
		playing = false;
		showBriefing = true;
		won = false;
		gameOver = false;
		targetReached = false;
		String[] map = MAPS[stage - 1];
		objectMap = new int[map.length][map.length];
		grid = new int[map.length * 4][map.length * 4];
		for (int r = 0; r < map.length; r++) {
			for (int c = 0; c < map.length; c++) {
				char ch = map[r].charAt(c);
				objectMap[r][c] = ch == '.' ? 0 : ch - 'a' + 10;
				for (int i = 0; i < 16 && isSolid(objectMap[r][c]); i++) {
					grid[r * 4 + i / 4][c * 4 + i % 4] = 1;
				}
			}
		}
		palette = PALETTES[stage - 1];
		timeLeft = TIMES[stage - 1];
		for (int i = 0; i < bulletPool.length; i++) {
			bulletPool[i].active = false;
		}
		for (int i = 0; i < explosionPool.length; i++) {
			explosionPool[i].active = false;
		}
		bullets.removeAllElements();
		explosions.removeAllElements();
		enemies.removeAllElements();
		player.init(STARTS[stage - 1][0], STARTS[stage - 1][1], 0, this);
		int[] units = ENEMIES[stage - 1];
		for (int i = 0; i < units.length; i += 3) {
			EnemyTank enemy = new EnemyTank();
			enemy.init(units[i + 1], units[i + 2], units[i], this);
			enemies.addElement(enemy);
		}
		enemiesLeft = enemies.size();
	}

	public void startStage() {
		inMenu = false;
		running = true;
		loop = new Thread(this);
		loop.start();
	}

	/** Stops the loop and drops every image but the menu's, and the stage's units. */
	public void releaseStage() {
		running = false;
		for (int r = 0; r < images.length; r++) {
			if (r != 11) {
				images[r] = new Image[24];
			}
		}
		enemies.removeAllElements();
		bullets.removeAllElements();
		explosions.removeAllElements();
	}

	public void resetStage() {
		stage = 1;
		playing = false;
		showBriefing = false;
		won = false;
		gameOver = false;
		targetReached = false;
	}

	/** Ends when running is cleared, or when a newer loop has started in the meantime. */
	public void run() {
		while (running && loop == Thread.currentThread()) {
			if (playing && !won && !gameOver) {
				tick();
			}
			midlet.canvas.repaint();
			midlet.canvas.serviceRepaints();
			try {
				Thread.sleep(125L);
			} catch (InterruptedException e) {
			}
		}
	}

	private void tick() {
		frameCount++;
		updateAll(explosions);
		player.update();
		updateAll(enemies);
		updateAll(bullets);
		if (stage >= 3 && --timeLeft <= 0) {
			gameOver = true;
		}
		if (!player.active) {
			gameOver = true;
		}
		if (stage == 1 && !hasEnemy(8) || stage == 2 && enemiesLeft <= 0 || stage == 3 && targetReached
				|| stage == 4 && !hasEnemy(9)) {
			won = true;
		}
		// the camera centres the player in the 1120x640 map picture
		cameraX = (player.px - player.py) * 7 + 560 - TankCanvas.halfWidth;
		cameraY = (player.px + player.py) * 4 - TankCanvas.halfHeight;
		cameraX = Math.max(0, Math.min(cameraX, 1120 - TankCanvas.screenWidth));
		cameraY = Math.max(0, Math.min(cameraY, 640 - TankCanvas.screenHeight));
		place(enemies, -1, coveredLayer);
		place(bullets, 11, firstLayer);
		place(bullets, 12, secondLayer);
		place(explosions, -1, topLayer);
	}

	/** Updates every sprite and drops those that became inactive. */
	private void updateAll(Vector sprites) {
		for (int i = sprites.size() - 1; i >= 0; i--) {
			Sprite s = (Sprite) sprites.elementAt(i);
			s.update();
			if (!s.active) {
				sprites.removeElementAt(i);
			}
		}
	}

	private boolean hasEnemy(int type) {
		for (int i = 0; i < enemies.size(); i++) {
			if (((Sprite) enemies.elementAt(i)).type == type) {
				return true;
			}
		}
		return false;
	}

	/** Adds the sprites of the type (-1 any) to the layer, with the cell and pixel drawGame uses. */
	private void place(Vector sprites, int type, Vector layer) {
		for (int i = 0; i < sprites.size(); i++) {
			Sprite s = (Sprite) sprites.elementAt(i);
			if (type < 0 || s.type == type) {
				s.cellRow = s.px / 4;
				s.cellCol = s.py / 4;
				s.pixelX = (s.px - s.py) * 7 + 560;
				s.pixelY = (s.px + s.py) * 4;
				layer.addElement(s);
			}
		}
	}
}
