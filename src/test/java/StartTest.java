/*
 * Starts the MIDlet and follows it from the title, state 100 with titleImage loaded, to the
 * prompt, state 101, whose blinkTick must change with no input. Key 7 opens main menu 104 with its
 * four lines and the first one selected. Down and up move the selection one line at a time. A lone
 * Menu is then drawn off-screen before 帮助信息 opens state 41.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: title, the blinking prompt, then the main menu. */
public class StartTest {
	@Test
	public void titleThenPromptThenMainMenu() throws Exception {
		GameDriver.start();
		assertEquals(100, GameCanvas.state);
		assertNotNull(GameDriver.field(GameCanvas.class, "titleImage"));
		GameDriver.waitForState(101);
		assertNotNull(GameDriver.field(GameCanvas.class, "backgroundImage"));
		assertNotNull(GameCanvas.frameTiles);
		final int blink = GameDriver.intField(GameDriver.game, "blinkTick");
		GameDriver.waitFor("the prompt to blink", () -> GameDriver.intField(GameDriver.game, "blinkTick") != blink);

		// Key code 55 is the 7 key; the test only needs some key on the prompt to reach the menu.
		GameDriver.press(55);
		GameDriver.waitForState(104);
		Menu menu = (Menu) GameDriver.field(GameDriver.game, "mainMenu");
		assertArrayEquals(new String[] { "开始游戏", "帮助信息", "游戏设置", "退出游戏" }, menu.items);
		assertEquals(0, menu.getSelectedIndex());
		// Two downs from index 0 give 2 and one up gives 1, so the 5 at the end selects 帮助信息.
		GameDriver.press(-2);
		GameDriver.press(-2);
		assertEquals(2, menu.getSelectedIndex());
		GameDriver.press(-1);
		assertEquals(1, menu.getSelectedIndex());
		// A centred menu with more rows than items paints its items and stops.
		Menu tall = new Menu(null, new String[] { "开始游戏" }, 23, 101, 2, 1, 60);
		tall.align = 1;
		tall.draw(Image.createImage(240, 320).getGraphics());
		GameDriver.select(41);
	}
}
