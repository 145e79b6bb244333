/*
 * Selects 新的游戏 and checks the way into play: loading state 13 appears while the script is read,
 * then play state 11 begins with the hero first among the actors, 100 hp, a 30-column map and the
 * first stage's count of actors of each kind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: 新的游戏 shows the loading screen, runs the start and stage scripts and enters play. */
public class NewGameTest {
	@Test
	public void newGameLoadsTheFirstStage() throws Exception {
		GameDriver.toGameMenu();
		GameDriver.press(53);
		// A scriptSize above 5 while state 13 still shows means script lines are loaded during the
		// loading screen.
		GameDriver.waitFor("the loading bar", () -> GameCanvas.state == 13 && GameDriver.intField(GameDriver.game, "scriptSize") > 5);
		GameDriver.waitForState(11);

		assertSame(GameCanvas.hero, GameCanvas.actors.elementAt(0));
		assertEquals(100, GameCanvas.hero.hp);
		assertEquals(30, GameDriver.game.mapCols);
		assertEquals(1, GameDriver.countKind(9));
		assertEquals(1, GameDriver.countKind(12));
		assertEquals(3, GameDriver.countKind(2));
		int[] shooters = { 1, 3, 4, 5, 15 };
		for (int i = 0; i < shooters.length; i++) {
			assertEquals(1, GameDriver.countKind(shooters[i]));
		}
		// A change of blinkFrame shows the hint line animating during play.
		final int hint = GameDriver.intField(GameDriver.game, "blinkFrame");
		GameDriver.waitFor("the hint line", () -> GameDriver.intField(GameDriver.game, "blinkFrame") != hint);
		assertTrue(GameCanvas.saveFlags[3] == 1);
	}
}
