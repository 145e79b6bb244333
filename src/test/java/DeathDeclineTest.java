import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Job 10: 否 on the revive offer ends the MIDlet. */
public class DeathDeclineTest {
	@Test
	public void declineExits() throws Exception {
		GameDriver.play().hp = 0;
		GameDriver.waitForState(86);
		MainMidlet midlet = MainMidlet.instance;
		// The right soft key answers 否 and ends the MIDlet.
		GameDriver.press(-7);
		assertTrue(((Boolean) GameDriver.field(MIDlet.class, midlet, "destroyed")).booleanValue());
	}
}
