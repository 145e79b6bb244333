/*
 * Walks the help menu from the main menu. Its first line must read 游戏信息, each of two text screens
 * must hold more than eight lines and scroll with no key pressed, and the right soft key steps
 * back to the help menu and then to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the help menu, its three text screens that scroll by themselves, and the way back. */
public class HelpTest {
	/**
	 * Passes once the Menu's private firstRow leaves 0; no key is pressed meanwhile, so the
	 * scrolling comes from the game itself.
	 */
	private static void scrolls(final String menu) throws Exception {
		final Menu text = (Menu) GameDriver.field(GameDriver.game, menu);
		assertTrue(text.items.length > 8);
		GameDriver.waitFor(menu + " to scroll", () -> GameDriver.intField(text, "firstRow") > 0);
	}

	@Test
	public void helpScreensOpenScrollAndStepBack() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.press(-2);
		GameDriver.select(41);
		Menu info = (Menu) GameDriver.field(GameDriver.game, "infoMenu");
		assertEquals("游戏信息", info.items[0]);

		GameDriver.select(102);
		scrolls("textMenuA");
		GameDriver.back(41);

		GameDriver.press(-2);
		GameDriver.select(103);
		scrolls("textMenuB");
		GameDriver.back(41);

		// The selection kept from before moves down once more, and this line opens state 102
		// again.
		GameDriver.press(-2);
		GameDriver.select(102);
		GameDriver.back(41);
		GameDriver.back(104);
	}
}
