import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Job 5: 否 on the activation offer ends the MIDlet without unlocking anything. */
public class OfferDeclineTest {
	@Test
	public void declineExits() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.select(85);
		MainMidlet midlet = MainMidlet.instance;
		GameDriver.press(-7);
		assertTrue(((Boolean) GameDriver.field(MIDlet.class, midlet, "destroyed")).booleanValue());
		// Declining stores nothing; progress stays 0.
		assertEquals(0, midlet.gameScreen.progress);
	}
}
