/*
 * Drives the pause menu, state 18, during play. The right soft key opens it with four lines and
 * 返回游戏 resumes. Showing another Displayable also pauses the game. 操作说明 opens 103, 游戏设置 opens 49,
 * where the second line clears saveFlags[1], and 保存退出 opens the title after writing one record to
 * store S1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 9: the pause menu from the right soft key or a hidden game: resume, controls, settings, save and quit. */
public class PauseTest {
	@Test
	public void pauseMenuResumesShowsHelpSettingsAndSaves() throws Exception {
		GameDriver.play();
		GameDriver.press(-7);
		assertEquals(18, GameCanvas.state);
		Menu pause = (Menu) GameDriver.field(GameDriver.game, "menuCurrent");
		assertArrayEquals(new String[] { "返回游戏", "操作说明", "游戏设置", "保存退出" }, pause.items);
		GameDriver.press(53);
		assertEquals(11, GameCanvas.state);

		Display display = Display.getDisplay(MainMidlet.instance);
		// Showing a Form hides the canvas, and that alone must move play to pause state 18.
		display.setCurrent(new Form("call"));
		GameDriver.waitForState(18);
		display.setCurrent(GameDriver.game);
		// Waits until the canvas is current again before sending more keys.
		GameDriver.waitFor("the game shown again", () -> GameDriver.game.isShown());
		GameDriver.press(-2);
		GameDriver.press(53);
		assertEquals(103, GameCanvas.state);
		GameDriver.press(-7);
		assertEquals(18, GameCanvas.state);

		// The pause menu keeps its selection, so each single step down reaches the next line: 游戏设置
		// here and 保存退出 below.
		GameDriver.press(-2);
		GameDriver.press(53);
		assertEquals(49, GameCanvas.state);
		GameDriver.press(-2);
		GameDriver.press(53);
		assertEquals(0, GameCanvas.saveFlags[1]);
		GameDriver.press(-7);
		assertEquals(18, GameCanvas.state);

		// Deleting S1 first means the one record counted below can only come from this save.
		RecordStore.deleteRecordStore("S1");
		GameDriver.press(-2);
		GameDriver.select(101);
		RecordStore store = RecordStore.openRecordStore("S1", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}
}
