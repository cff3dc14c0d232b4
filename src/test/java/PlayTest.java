import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Starting a game, firing, driving and pause, in this order, on one game of stage 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Harness {

	@Test
	public void a_startGameShowsTheBriefingThenPlays() throws InterruptedException {
		press(FIRE);
		await(() -> game.showBriefing && game.running);
		assertFalse(game.playing);
		assertEquals(1, game.stage);
		assertNotNull(game.images[0][4]);
		assertTrue(game.player.imageA != null && game.player.active);
		assertEquals(3, game.enemiesLeft);
		press(FIRE);
		assertFalse(game.showBriefing);
		int frame = game.frameCount;
		await(() -> game.frameCount > frame + 2);
	}

	@Test
	public void b_bulletsHitAndDestroyAnEnemy() throws InterruptedException {
		// the type 2 enemy stands in line below the player from the start
		Sprite enemy = ofType(game.enemies, 2);
		press(DOWN);
		assertEquals(4, game.player.variant);
		press(FIRE);
		assertTrue(game.player.shooting);
		await(() -> ofType(game.bullets, 11) != null);
		await(() -> enemy.life < game.lifeFor(2));
		await(() -> !game.enemies.contains(enemy));
		assertFalse(enemy.active);
		assertNotNull(ofType(game.explosions, 15));
		assertEquals(2, game.enemiesLeft);
		assertEquals(0, game.grid[enemy.px][enemy.py]);
		press(FIRE);
		assertFalse(game.player.shooting);
	}

	@Test
	public void c_tankDrivesStopsOnReleaseAndIsBlocked() throws InterruptedException {
		Tank tank = game.player;
		// RIGHT drives px up until the solid object at cell (3, 1) blocks it at px 10
		canvas.keyPressed(RIGHT);
		await(() -> tank.px == 10);
		Thread.sleep(300);
		assertEquals(10, tank.px);
		assertEquals(game.cameraX, (tank.px - tank.py) * 7 + 560 - TankCanvas.halfWidth);
		canvas.keyReleased(RIGHT);
		assertEquals(0, tank.facing);
		// number key 2 drives py down to the map edge
		canvas.keyPressed(TankCanvas.KEY_NUM2);
		assertEquals(2, tank.variant);
		await(() -> tank.py == 2);
		Thread.sleep(300);
		canvas.keyReleased(TankCanvas.KEY_NUM2);
		assertEquals(2, tank.py);
		// the grid holds the footprint where the tank stands, and nothing where it came from
		for (int i = 0; i < 16; i++) {
			assertEquals(1, game.grid[tank.px - 2 + i / 4][tank.py - 2 + i % 4]);
		}
		assertEquals(0, game.grid[6][6]);
	}

	@Test
	public void d_pauseResumesAndQuitsToTheMenu() throws InterruptedException {
		press(SOFT_LEFT);
		assertFalse(game.playing);
		Thread.sleep(300);
		int frame = game.frameCount;
		Thread.sleep(300);
		assertEquals(frame, game.frameCount);
		press(FIRE);
		assertTrue(game.playing);
		await(() -> game.frameCount > frame);
		press(SOFT_LEFT);
		press(DOWN);
		press(FIRE);
		assertTrue(game.inMenu);
		assertEquals(1, game.stage);
		assertFalse(game.running);
		assertNull(game.images[0][4]);
		assertNotNull(game.images[11][2]);
	}

	@Test
	public void e_bulletsStopAtSolidObjectsAndTheMapEdge() {
		Level level = new Level(midlet);
		level.prepareGame();
		level.loadStage();
		// flying right (px up) from the start, the bullet meets the solid object at cell (3, 1)
		Bullet bullet = level.nextFreeBullet();
		bullet.launch(6, 6, 11, level, 3);
		while (bullet.active) {
			bullet.update();
		}
		assertEquals(12, bullet.px);
		assertNotNull(ofType(level.explosions, 16));
		level.explosions.removeAllElements();
		// flying up (py down), it leaves the grid after py 0, with no explosion
		bullet.launch(6, 6, 11, level, 2);
		while (bullet.active) {
			bullet.update();
		}
		assertEquals(-2, bullet.py);
		assertEquals(0, level.explosions.size());
	}
}
