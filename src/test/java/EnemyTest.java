import org.junit.Test;

/** Job 8: walkers chase and hurt on contact, kind 3 flees and shoots arrows, kinds 4, 5 and 15 fire. */
public class EnemyTest {
	private static Enemy hero;

	/** Brings an enemy of the kind within reach of the hero and lets it act. */
	private static Enemy wake(int kind, int dx) {
		Enemy enemy = GameDriver.actor(kind);
		enemy.x = hero.x + dx;
		enemy.y = hero.y;
		// play froze every actor; this lets the chosen one act again.
		enemy.movable = true;
		return enemy;
	}

	private static boolean fired(Enemy enemy) {
		for (int i = 0; i < GameCanvas.projectiles.size(); i++) {
			// A shot counts when any projectile is owned by the enemy.
			if (((BulletSpawner) GameCanvas.projectiles.elementAt(i)).owner == enemy) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void enemiesChaseShootAndHurt() throws Exception {
		hero = GameDriver.play();
		hero.hp = 10000;
		Enemy walker = wake(1, 32);
		GameDriver.waitFor("contact damage", () -> hero.hp < 10000);
		// Frozen and parked at FAR, so it cannot hurt the hero in the later checks.
		walker.movable = false;
		walker.x = GameDriver.FAR;

		final Enemy archer = wake(3, 20);
		final int start = archer.x;
		GameDriver.waitFor("the archer to flee", () -> archer.x > start + 8);
		// Brought back in range after fleeing, so its arrow can reach the hero.
		archer.x = hero.x + 40;
		int hp = hero.hp;
		GameDriver.waitFor("an arrow", () -> archer.charging);
		GameDriver.waitFor("an arrow to land", () -> hero.hp < hp);
		archer.movable = false;
		archer.x = GameDriver.FAR;

		int[] shooters = { 4, 5, 15 };
		for (int i = 0; i < shooters.length; i++) {
			final Enemy shooter = wake(shooters[i], 40);
			GameDriver.waitFor("kind " + shooters[i] + " to fire", () -> fired(shooter));
			shooter.movable = false;
			shooter.x = GameDriver.FAR;
		}
	}
}
