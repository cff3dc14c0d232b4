import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TankMidlet in MicroEmulator's headless runner, once a test class (each runs in a JVM of
 * its own), and drives its canvas with the emulator's key codes.
 */
public abstract class Harness {
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = TankCanvas.KEY_SOFT_LEFT;
	static TankMidlet midlet;
	static TankCanvas canvas;
	static Level game;

	interface Condition {
		boolean holds();
	}

	@BeforeClass
	public static void startMidlet() throws Exception {
		Thread emulator = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "TankMidlet"}));
		emulator.setDaemon(true);
		emulator.start();
		await(() -> MIDletBridge.getCurrentMIDlet() instanceof TankMidlet);
		midlet = (TankMidlet) MIDletBridge.getCurrentMIDlet();
		await(() -> midlet.canvas != null && Display.getDisplay(midlet).getCurrent() == midlet.canvas);
		canvas = midlet.canvas;
		game = canvas.game;
		await(() -> game.inMenu);
	}

	/** Waits up to 10 s for the condition; fails when it does not come. */
	static void await(Condition condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.holds(); i++) {
			Thread.sleep(10);
		}
		if (!condition.holds()) {
			throw new AssertionError("condition not reached");
		}
	}

	static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	/** Item 0 + FIRE on the main menu, then any key past the briefing. */
	static void startGame() throws InterruptedException {
		while (game.menuIndex > 0) {
			press(UP);
		}
		press(FIRE);
		await(() -> game.showBriefing && game.running);
		press(FIRE);
		await(() -> game.playing);
	}

	static Sprite ofType(Vector sprites, int type) {
		for (int i = 0; i < sprites.size(); i++) {
			Sprite sprite = (Sprite) sprites.elementAt(i);
			if (sprite.type == type) {
				return sprite;
			}
		}
		return null;
	}

	/** Moves a standing tank to (x, y), and its footprint in the grid with it. */
	static void place(Sprite tank, int x, int y) {
		mark(tank, 0);
		tank.px = x;
		tank.py = y;
		mark(tank, 1);
	}

	static void mark(Sprite tank, int value) {
		for (int i = 0; i < 16; i++) {
			game.grid[tank.px - 2 + i / 4][tank.py - 2 + i % 4] = value;
		}
	}

	/** Sets every enemy of the type (-1 any) below life 0, for its next update to destroy it. */
	static void wreck(int type) {
		for (int i = 0; i < game.enemies.size(); i++) {
			Sprite enemy = (Sprite) game.enemies.elementAt(i);
			if (type < 0 || enemy.type == type) {
				enemy.life = -1;
			}
		}
	}
}
