import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Job 4: 退出游戏 ends the MIDlet, then asks for the portal page, without an exception. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		GameDriver.toMainMenu();
		MainMidlet midlet = MainMidlet.instance;
		// -2 moves down, so three steps reach 退出游戏, the fourth item.
		GameDriver.press(-2);
		GameDriver.press(-2);
		GameDriver.press(-2);
		GameDriver.press(53);
		// State -1 follows the exit.
		assertEquals(-1, GameCanvas.state);
		assertTrue(((Boolean) GameDriver.field(MIDlet.class, midlet, "destroyed")).booleanValue());
	}
}
