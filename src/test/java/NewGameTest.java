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
		GameDriver.waitFor("the loading bar", new GameDriver.Check() {
			public boolean holds() throws Exception {
				return GameCanvas.state == 13 && ((Integer) GameDriver.field(GameDriver.game, "scriptSize")).intValue() > 5;
			}
		});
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
		final int hint = ((Integer) GameDriver.field(GameDriver.game, "blinkFrame")).intValue();
		GameDriver.waitFor("the hint line", new GameDriver.Check() {
			public boolean holds() throws Exception {
				return ((Integer) GameDriver.field(GameDriver.game, "blinkFrame")).intValue() != hint;
			}
		});
		assertTrue(GameCanvas.saveFlags[3] == 1);
	}
}
