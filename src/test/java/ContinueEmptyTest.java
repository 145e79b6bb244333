import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: 继续游戏 with no saved game says so for two seconds and stays in the menu. */
public class ContinueEmptyTest {
	@Test
	public void continueWithoutASaveShowsTheNotice() throws Exception {
		GameDriver.toGameMenu();
		GameDriver.press(-2);
		GameDriver.press(53);
		assertEquals(14, GameCanvas.state);
		Menu dialog = (Menu) GameDriver.field(GameDriver.game, "dialogMenu");
		assertEquals("没有保存数据！", dialog.items[0]);
		long shown = System.currentTimeMillis();
		GameDriver.waitForState(51);
		// The notice lasts two seconds; 1800 ms leaves room for timer slack.
		assertTrue(System.currentTimeMillis() - shown >= 1800);
		// Index 3 is still 0, since no game was started.
		assertEquals(0, GameCanvas.saveFlags[3]);
	}
}
