/*
 * Runs in a fresh JVM, where the cursor starts on item 0, so three DOWN presses reach item 3.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The last menu item ends the MIDlet. */
public class ExitTest extends Harness {

	@Test
	public void exitDestroysTheMidlet() {
		// The emulator holds a context for the running MIDlet.
		assertNotNull(MIDletBridge.getMIDletContext(midlet));
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
