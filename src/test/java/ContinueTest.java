/*
 * Plays into the first stage, sets seventeen hero stats to known values, walks right and saves
 * from the pause menu, then continues from the title. The restored hero must match in position,
 * map scroll, facing, every stat and the first script variable.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 7: 继续游戏 reloads the saved stage with the hero's place, every saved stat and the script variables. */
public class ContinueTest {

	/**
	 * Writes the stats in the same order getStats reads them, so the two arrays compare element by
	 * element: index 0 is hp, 6 rage, 16 grade.
	 */
	private static void setStats(Enemy hero, int[] stats) {
		hero.hp = stats[0];
		hero.level = stats[1];
		hero.experience = stats[2];
		hero.gold = stats[3];
		hero.attack = stats[4];
		hero.defense = stats[5];
		hero.rage = stats[6];
		hero.maxRage = stats[7];
		hero.energy = stats[8];
		hero.maxEnergy = stats[9];
		hero.item1 = stats[10];
		hero.item2 = stats[11];
		hero.item3 = stats[12];
		hero.item4 = stats[13];
		hero.item5 = stats[14];
		hero.item6 = stats[15];
		hero.grade = stats[16];
	}

	private static int[] getStats(Enemy hero) {
		return new int[] { hero.hp, hero.level, hero.experience, hero.gold, hero.attack, hero.defense, hero.rage, hero.maxRage, hero.energy,
				hero.maxEnergy, hero.item1, hero.item2, hero.item3, hero.item4, hero.item5, hero.item6, hero.grade };
	}

	@Test
	public void continueRestoresTheSave() throws Exception {
		Enemy hero = GameDriver.play();
		int[] stats = { 77, 3, 1234, 567, 21, 13, 75, 100, 40, 90, 1, 2, 3, 4, 5, 6, 7 };
		setStats(hero, stats);
		// Walking right for 1.5 s moves the hero past x 80 and scrolls the map below offset 0, so
		// the saved place differs from the stage start.
		GameDriver.hold(-4, 1500);
		GameDriver.back(18);
		int x = hero.x;
		assertTrue(x > 80);
		int y = hero.y;
		int mapX = GameDriver.game.mapOffsetX;
		assertTrue(mapX < 0);
		byte facing = hero.facing;

		// Up from the pause menu's first line reaches 保存退出, which saves and opens the title, state
		// 101.
		GameDriver.press(-1);
		GameDriver.select(101);
		// Progress 2 was stored on the way in, so 开始游戏 opens the new/continue menu, state 51,
		// without the offer.
		GameDriver.press(-5);
		GameDriver.select(51);
		GameDriver.press(-2);
		GameDriver.select(11);

		// The hero is read again from GameCanvas because loading may replace the object held in
		// the local.
		hero = GameCanvas.hero;
		assertEquals(x, hero.x);
		assertEquals(y, hero.y);
		assertEquals(mapX, GameDriver.game.mapOffsetX);
		assertEquals(facing, hero.facing);
		assertArrayEquals(stats, getStats(hero));
		assertEquals(1, ((Variable) ((Vector) GameDriver.field(GameCanvas.class, "varTable")).elementAt(0)).value);
		assertEquals(11, GameCanvas.state);
	}
}
