import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage goals, the time limit and enemy fire: each plays from the main menu to the end of a game
 * and back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GoalTest extends Harness {

	@Test
	public void a_eachStageGoalWinsAndTheLastReturnsToTheMenu() throws InterruptedException {
		startGame();
		wreck(8);
		await(() -> game.won);
		assertNull(ofType(game.enemies, 8));
		press(FIRE);
		assertEquals(2, game.stage);
		assertTrue(game.showBriefing && !game.won);
		assertEquals(7, game.enemiesLeft);
		press(FIRE);
		wreck(-1);
		await(() -> game.won);
		assertEquals(0, game.enemiesLeft);
		press(FIRE);
		press(FIRE);
		assertEquals(3, game.stage);
		// stage 3: Tank.move finds the tank in the target area
		place(game.player, 64, 24);
		canvas.keyPressed(UP);
		await(() -> game.won);
		canvas.keyReleased(UP);
		assertTrue(game.targetReached);
		press(FIRE);
		press(FIRE);
		assertEquals(4, game.stage);
		wreck(9);
		await(() -> game.won);
		press(FIRE);
		assertTrue(game.inMenu);
		assertEquals(1, game.stage);
		assertFalse(game.running);
	}

	@Test
	public void b_timeRunsOutInStage3() throws InterruptedException {
		game.stage = 3;
		startGame();
		int time = game.timeLeft;
		int frame = game.frameCount;
		Thread.sleep(500);
		press(SOFT_LEFT);
		Thread.sleep(200);
		assertEquals(time - (game.frameCount - frame), game.timeLeft);
		assertTrue(game.timeLeft < time);
		game.timeLeft = 3;
		press(FIRE);
		await(() -> game.gameOver);
		assertEquals(0, game.timeLeft);
		assertFalse(game.won);
		press(FIRE);
		assertTrue(game.inMenu);
		assertEquals(1, game.stage);
	}

	@Test
	public void c_enemyFireEndsTheGame() throws InterruptedException {
		startGame();
		// the type 2 enemy stands in line below the player from the start and fires at it
		await(() -> game.player.life < game.lifeFor(0));
		game.player.life = 0;
		await(() -> game.gameOver);
		assertFalse(game.player.active);
		press(UP);
		assertTrue(game.inMenu);
		assertEquals(1, game.stage);
		assertFalse(game.running);
	}
}
