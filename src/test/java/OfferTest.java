/*
 * Opens the activation offer, state 85, from the main menu, waits for its banner to change colour
 * and scrolls its text. An unpaid answer must leave state 85 and progress 0. After a restart a
 * paid answer opens state 51 and stores progress 2 in store dycxj. A later unpaid restart must
 * still reach 51.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 5: 开始游戏 shows the activation offer. The billing stand-in answers unpaid, so 是 keeps the
 * offer; once it answers paid, progress 2 is stored and the new/continue menu opens,
 * also after a restart.
 */
public class OfferTest {
	private static void openOffer() throws Exception {
		GameDriver.select(85);
	}

	/**
	 * Reads the top-left pixel of adImage as ARGB, which is enough to tell the two banners apart.
	 */
	private static int bannerColour() throws Exception {
		int[] pixel = new int[1];
		((Image) GameDriver.field(GameDriver.game, "adImage")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		return pixel[0];
	}

	@Test
	public void offerStaysUnpaidAndOpensTheGameMenuOncePaid() throws Exception {
		GameDriver.toMainMenu();
		openOffer();
		GameDriver.waitFor("a banner", () -> GameDriver.field(GameDriver.game, "adImage") != null);
		final int colour = bannerColour();
		GameDriver.waitFor("the other banner", () -> bannerColour() != colour);
		// Two steps down and one up leave scrollOffset above 0, so the offer text moves with the
		// keys.
		GameDriver.press(-2);
		GameDriver.press(-2);
		GameDriver.press(-1);
		assertTrue(GameDriver.intField(GameDriver.game, "scrollOffset") > 0);

		GameDriver.press(-6);
		// Half a second gives TaskRunner time to answer; while unpaid, the offer must stay open
		// with progress 0.
		Thread.sleep(500);
		assertEquals(85, GameCanvas.state);
		assertEquals(0, GameDriver.game.progress);

		GameDriver.restart();
		openOffer();
		MediaFactory.setPaid(true);
		GameDriver.press(-6);
		GameDriver.waitForState(51);
		RecordStore store = RecordStore.openRecordStore("dycxj", false);
		// The first int of record 1 holds the stored progress, 2 once the answer is paid.
		assertEquals(2, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
		store.closeRecordStore();

		// With unpaid answers again, 开始游戏 still reaches 51, so the stored progress alone unlocks
		// the game after a restart.
		MediaFactory.setPaid(false);
		GameDriver.restart();
		GameDriver.select(51);
	}
}
