/*
 * Checks the start-up and the main menu on one MIDlet, each test from the menu the previous one
 * left: item 1 opens about (screen 3), item 2 opens help (screen 5), and FIRE leaves either.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start and the main menu with about and help. */
public class MenuTest extends Harness {

	@Test
	public void startPlaysTheSlideInAndLandsInTheMenu() {
		assertEquals(3, canvas.loadState);
		assertEquals(105, canvas.slideOffset);
		assertFalse(canvas.loading);
		assertTrue(game.inMenu);
		assertEquals(100, TankMidlet.loadProgress);
	}

	@Test
	public void cursorIsHeldBetweenTheFirstAndLastItem() {
		press(UP);
		assertEquals(0, game.menuIndex);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		assertEquals(3, game.menuIndex);
		press(DOWN);
		assertEquals(3, game.menuIndex);
		for (int i = 0; i < 4; i++) {
			press(UP);
		}
		assertEquals(0, game.menuIndex);
	}

	@Test
	public void aboutIsShownAndLeft() {
		press(DOWN);
		press(FIRE);
		assertEquals(3, game.menuScreen);
		press(DOWN);
		assertEquals(3, game.menuScreen);
		press(FIRE);
		assertEquals(0, game.menuScreen);
		// Puts the cursor back on item 0, since the other tests count their presses from there.
		press(UP);
	}

	@Test
	public void helpScrollsWithinItsBoundsAndIsLeft() {
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(5, game.menuScreen);
		assertEquals(-10, canvas.helpScroll);
		// DOWN moves from -10 to 130, and the scroll stops at 410 however many presses follow; one
		// UP from 410 gives 250, and two more stop at -10.
		press(DOWN);
		assertEquals(130, canvas.helpScroll);
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		assertEquals(410, canvas.helpScroll);
		press(UP);
		assertEquals(250, canvas.helpScroll);
		press(UP);
		press(UP);
		assertEquals(-10, canvas.helpScroll);
		press(FIRE);
		assertEquals(0, game.menuScreen);
		assertEquals(0, game.menuIndex);
	}
}
