import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 10: at 0 hp the revive offer; unpaid it stays, paid the hero is refilled and later deaths refill at once. */
public class DeathTest {
	@Test
	public void reviveOfferRefillsOncePaid() throws Exception {
		final Enemy hero = GameDriver.play();
		MediaFactory.setPaid(false);
		hero.hp = 0;
		GameDriver.waitForState(86);
		GameDriver.press(-6);
		// Unpaid, the answer leaves the offer up and revived false.
		Thread.sleep(500);
		assertEquals(86, GameCanvas.state);
		assertFalse(GameDriver.game.revived);

		MediaFactory.setPaid(true);
		GameDriver.press(-6);
		GameDriver.waitForState(11);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(hero.maxRage, hero.rage);

		// Once revived, any hp at or below 0, here -5, is refilled at once with no offer.
		hero.rage = 0;
		hero.hp = -5;
		GameDriver.waitFor("the refill", () -> hero.hp == hero.maxHp);
		assertEquals(11, GameCanvas.state);
	}
}
