import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: the attacks and the damage each deals (chop 5, raise 8, sweep 10, +10 in the special),
 * the rage charge, the special with darker tiles, the minimap and the refill.
 */
public class AttackTest {
	/**
	 * Shared with strike, so they are set in the test before the first strike.
	 */
	private static Enemy hero;
	private static Enemy target;

	/** Presses a key and waits for the target to take the given damage. */
	private static void strike(int keyCode, final int damage) throws Exception {
		GameDriver.waitFor("the hero to be idle", () -> hero.state == 0);
		// Reset so the wait sees only this strike's damage. The high hp keeps the target alive
		// through the series.
		target.damageTaken = 0;
		target.hp = 1000;
		GameDriver.press(keyCode);
		GameDriver.waitFor(damage + " damage", () -> target.damageTaken == damage);
	}

	@Test
	public void attacksDealTheirDamage() throws Exception {
		hero = GameDriver.play();
		target = GameDriver.actor(1);
		// Placed within reach of the hero's strikes.
		target.x = hero.x + 24;
		target.y = hero.y - 14;
		target.facing = 4;
		GameDriver.hold(-4, 100);
		int before = target.x;

		strike(53, 5);
		assertTrue(target.x > before);
		strike(51, 8);
		// The sweep needs repeated presses: up to 12 tries, 450 ms apart, until the hero reaches
		// state 3.
		for (int i = 0; i < 12 && hero.state != 3; i++) {
			GameDriver.press(53);
			Thread.sleep(450);
		}
		GameDriver.waitFor("the sweep", () -> target.damageTaken == 10);
		GameDriver.waitFor("the hero to be idle", () -> hero.state == 0);

		// Two seconds of holding 53 charges some rage but stays under 50.
		GameDriver.hold(53, 2000);
		int charged = hero.rage;
		assertTrue(charged > 0 && charged < 50);
		GameDriver.press(35);
		assertEquals(11, GameCanvas.state);

		GameDriver.press(42);
		// Key 42 adds exactly 50 rage and refills hp.
		assertEquals(charged + 50, hero.rage);
		assertEquals(hero.maxHp, hero.hp);
		target.damageTaken = 0;
		target.hp = 100000;
		GameDriver.press(35);
		// During the special the darker tile set is drawn. plainTiles is back once it ends.
		assertSame(GameDriver.field(GameDriver.game, "tintedTiles"), GameDriver.game.tiles);
		GameDriver.waitFor("the special", () -> hero.state == 6 && target.damageTaken >= 15);
		GameDriver.waitFor("the special to end", () -> hero.state == 0);
		assertEquals(0, hero.rage);
		assertSame(GameDriver.game.plainTiles, GameDriver.game.tiles);

		GameDriver.press(48);
		assertTrue(((Boolean) GameDriver.field(GameDriver.game, "showMinimap")).booleanValue());
	}
}
