/*
 * Opens 游戏设置, state 48, from the main menu and flips each of its three lines with 5. Each flip is
 * checked in the menu text, saveFlags, record 1 of store SG1 and the background music player's
 * state. Music off leaves the player prefetched and music on starts it. After a restart the stored
 * flags return in saveFlags and in the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 3: each setting flips when selected, is kept in "SG1", holds after a restart, and music follows its switch. */
public class SettingsTest {
	private static byte[] stored() throws Exception {
		RecordStore store = RecordStore.openRecordStore("SG1", false);
		byte[] flags = store.getRecord(1);
		store.closeRecordStore();
		return flags;
	}

	/**
	 * Reads the private player field of BaseCanvas.bgMusic for its MMAPI state, which is STARTED
	 * while the music plays.
	 */
	private static int musicState() throws Exception {
		return ((Player) GameDriver.field(BaseCanvas.bgMusic, "player")).getState();
	}

	/**
	 * Two steps down from the main menu's first line reach 游戏设置.
	 */
	private static Menu openSettings() throws Exception {
		GameDriver.press(-2);
		GameDriver.press(-2);
		GameDriver.select(48);
		return (Menu) GameDriver.field(GameDriver.game, "optionsMenu");
	}

	@Test
	public void settingsFlipPersistAndDriveMusic() throws Exception {
		GameDriver.toMainMenu();
		assertEquals(Player.STARTED, musicState());
		Menu options = openSettings();
		assertArrayEquals(new String[] { "音乐音效：开", "透明效果：开", "帮助提示：开" }, options.items);

		GameDriver.press(53);
		assertEquals("音乐音效：关", options.items[0]);
		assertEquals(0, GameCanvas.saveFlags[0]);
		assertEquals(0, stored()[0]);
		// Stopping a started MMAPI player moves it back to PREFETCHED, so this shows that turning
		// the switch off stopped the music.
		assertEquals(Player.PREFETCHED, musicState());

		// Down then 5, done twice, turns the other two lines off, so all four stored bytes read 0.
		GameDriver.press(-2);
		GameDriver.press(53);
		GameDriver.press(-2);
		GameDriver.press(53);
		assertArrayEquals(new String[] { "音乐音效：关", "透明效果：关", "帮助提示：关" }, options.items);
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, stored());

		// One more step down wraps the selection from the last line back to the first, which turns
		// music on again.
		GameDriver.press(-2);
		GameDriver.press(53);
		assertEquals("音乐音效：开", options.items[0]);
		assertEquals(Player.STARTED, musicState());
		GameDriver.back(104);

		GameDriver.restart();
		// The restart reads SG1 back: music on, the other two off, and saveFlags[3] still 0.
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, GameCanvas.saveFlags);
		assertArrayEquals(new String[] { "音乐音效：开", "透明效果：关", "帮助提示：关" }, openSettings().items);
	}
}
