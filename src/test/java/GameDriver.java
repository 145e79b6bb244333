import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless 240x320 device, with RMS in memory, inside
 * the test's JVM, and drives it through keyPressed as the player's keys do.
 */
final class GameDriver {
	interface Check {
		boolean holds() throws Exception;
	}

	static GameCanvas game;

	static void start() throws Exception {
		new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "MainMidlet" });
			}
		}).start();
		waitFor("the canvas", new Check() {
			public boolean holds() {
				return MainMidlet.gameScreen != null;
			}
		});
		game = MainMidlet.gameScreen;
	}

	/** Starts the game and presses a key on the title, as a player does, to open the main menu. */
	static void toMainMenu() throws Exception {
		start();
		waitForState(101);
		press(-5);
		waitForState(104);
	}

	static void press(int keyCode) throws Exception {
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		Thread.sleep(120);
	}

	static void waitForState(final int state) throws Exception {
		waitFor("state " + state, new Check() {
			public boolean holds() {
				return GameCanvas.state == state;
			}
		});
	}

	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
			}
			Thread.sleep(20);
		}
	}

	static Object field(Object owner, String name) throws Exception {
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}
}
