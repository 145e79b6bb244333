import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 7: 继续游戏 reloads the saved stage with the hero's place, stats and script variables. */
public class ContinueTest {

	@Test
	public void continueRestoresTheSave() throws Exception {
		GameDriver.newGame();
		GameDriver.waitFor("the welcome line", new GameDriver.Check() {
			public boolean holds() throws Exception {
				return GameCanvas.state == 11 && GameCanvas.mode == 5;
			}
		});
		Enemy hero = GameCanvas.hero;
		hero.hp = 77;
		GameDriver.hold(-4, 400);
		GameDriver.press(-7);
		GameDriver.waitForState(18);
		int x = hero.x;
		assertTrue(x > 80);
		int y = hero.y;
		int hp = hero.hp;
		int mapX = GameDriver.game.mapOffsetX;

		GameDriver.press(-1);
		GameDriver.press(53);
		GameDriver.waitForState(101);
		GameDriver.press(-5);
		GameDriver.press(53);
		GameDriver.waitForState(51);
		GameDriver.press(-2);
		GameDriver.press(53);
		GameDriver.waitForState(11);

		hero = GameCanvas.hero;
		assertEquals(x, hero.x);
		assertEquals(y, hero.y);
		assertEquals(mapX, GameDriver.game.mapOffsetX);
		assertEquals(hp, hero.hp);
		assertEquals(1, ((Variable) ((Vector) GameDriver.field(GameCanvas.class, "varTable")).elementAt(0)).value);
		assertEquals(11, GameCanvas.state);
	}
}
