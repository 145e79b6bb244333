import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: walking scrolls the map, tiles and actors block, and a chopped enemy dies for rage and its death script. */
public class PlayTest {
	@Test
	public void walkBlockAndChopAnEnemyDown() throws Exception {
		Enemy hero = GameDriver.play();
		GameDriver.hold(-4, 1500);
		assertTrue(hero.x > 100);
		assertTrue(GameDriver.game.mapOffsetX < 0);

		// A long hold the other way stops at the left edge, x 16.
		GameDriver.hold(-3, 5000);
		assertEquals(16, hero.x);

		Enemy crate = GameDriver.actor(12);
		// The crate is placed in the hero's path, so x stays 16.
		crate.x = hero.x + 22;
		crate.y = hero.y + 26;
		GameDriver.hold(-4, 500);
		assertEquals(16, hero.x);
		crate.x = GameDriver.FAR;

		final Enemy walker = GameDriver.actor(1);
		walker.x = hero.x + 24;
		walker.y = hero.y;
		hero.hp = 50;
		for (int i = 0; i < 20 && walker.state != 7; i++) {
			GameDriver.press(53);
			Thread.sleep(450);
		}
		GameDriver.waitFor("the walker to fall", () -> !GameCanvas.actors.contains(walker) && hero.rage > 0 && hero.hp != 50);
		// The kill gives 10 rage and 5 hp (50 to 55).
		assertEquals(10, hero.rage);
		assertEquals(55, hero.hp);
	}
}
