import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless 240x320 device, with RMS in memory, inside
 * the test's JVM, and drives it through keyPressed as the player's keys do.
 */
final class GameDriver {
	/**
	 * A condition polled by waitFor. It may throw, for the reflective reads.
	 */
	interface Check {
		boolean holds() throws Exception;
	}

	/**
	 * The map's right side, where play parks the other actors out of reach.
	 */
	static final int FAR = 440;

	static GameCanvas game;

	static void start() throws Exception {
		// Kept so that a later start in the same JVM waits for a new canvas, not the old one.
		final GameCanvas before = MainMidlet.gameScreen;
		// Every run starts unpaid. Tests switch to paid when they need it.
		MediaFactory.setPaid(false);
		new Thread(new Runnable() {
			public void run() {
				// The emulator runs on its own thread. The system class loader makes the game's
				// statics the same ones the tests read.
				Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "MainMidlet" });
			}
		}).start();
		waitFor("the canvas", () -> MainMidlet.gameScreen != null && MainMidlet.gameScreen != before);
		game = MainMidlet.gameScreen;
	}

	/** Starts the MIDlet again in the same device and record stores, as the emulator's launcher does. */
	static void restart() throws Exception {
		// Common.startMidlet is private, so reflection calls it on the running emulator with the
		// current MIDlet's access.
		Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		startMidlet.setAccessible(true);
		startMidlet.invoke(field(Common.class, "instance"), MainMidlet.class, MIDletBridge.getMIDletAccess(MainMidlet.instance));
		game = MainMidlet.gameScreen;
		pastTitle();
	}

	/** Starts the game and presses a key on the title, as a player does, to open the main menu. */
	static void toMainMenu() throws Exception {
		start();
		pastTitle();
	}

	private static void pastTitle() throws Exception {
		// The title prompt (101) needs a key before the main menu (104) appears.
		waitForState(101);
		press(-5);
		waitForState(104);
	}

	/** Presses the right soft key and waits for the screen it returns to. */
	static void back(int state) throws Exception {
		press(-7);
		waitForState(state);
	}

	/** Presses 5 on the current menu line and waits for the screen it opens. */
	static void select(int state) throws Exception {
		press(53);
		waitForState(state);
	}

	/** From the main menu through the paid activation offer to the new/continue menu. */
	static void toGameMenu() throws Exception {
		toMainMenu();
		// Paid, so -6 on the offer (85) goes on to the game menu (51).
		MediaFactory.setPaid(true);
		select(85);
		press(-6);
		waitForState(51);
	}

	/** Starts a new game and waits until play begins. */
	static void newGame() throws Exception {
		toGameMenu();
		select(11);
	}

	/** A new game past the stage's welcome line, with every other actor held still at the map's right side. */
	static Enemy play() throws Exception {
		newGame();
		waitFor("the welcome line to close", () -> GameCanvas.state == 11 && GameCanvas.mode == 5);
		// Starts at 1 because index 0 is the hero.
		for (int i = 1; i < GameCanvas.actors.size(); i++) {
			((Enemy) GameCanvas.actors.elementAt(i)).movable = false;
			((Enemy) GameCanvas.actors.elementAt(i)).x = FAR;
		}
		return GameCanvas.hero;
	}

	static Enemy actor(int kind) {
		for (int i = 0; i < GameCanvas.actors.size(); i++) {
			if (((Enemy) GameCanvas.actors.elementAt(i)).typeId == kind) {
				return (Enemy) GameCanvas.actors.elementAt(i);
			}
		}
		// null when no actor of that kind is present.
		return null;
	}

	static int countKind(int kind) {
		int count = 0;
		for (int i = 0; i < GameCanvas.actors.size(); i++) {
			if (((Enemy) GameCanvas.actors.elementAt(i)).typeId == kind) {
				count++;
			}
		}
		return count;
	}

	static void press(int keyCode) throws Exception {
		hold(keyCode, 0);
	}

	/** Presses a key through the device's event thread, releases it later, then waits until it is handled. */
	static void hold(int keyCode, long millis) throws Exception {
		Display screen = Display.getDisplay(MainMidlet.instance);
		DisplayAccess display = MIDletBridge.getMIDletAccess(MainMidlet.instance).getDisplayAccess();
		// The events go straight to the display. The serial call below queues behind them.
		display.keyPressed(keyCode);
		Thread.sleep(millis);
		display.keyReleased(keyCode);
		final Object handled = new Object();
		synchronized (handled) {
			// handled is locked before queueing, so notify cannot run before wait starts. The wait
			// is capped at 3 s.
			screen.callSerially(new Runnable() {
				public void run() {
					synchronized (handled) {
						handled.notify();
					}
				}
			});
			handled.wait(3000);
		}
	}

	static void waitForState(final int state) throws Exception {
		waitFor("state " + state, () -> GameCanvas.state == state);
	}

	static void waitFor(String what, Check check) throws Exception {
		// Gives up after 20 s, naming the wait and the current state.
		long end = System.currentTimeMillis() + 20000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
			}
			Thread.sleep(20);
		}
	}

	static int intField(Object owner, String name) throws Exception {
		// The field must be an int, which arrives boxed as Integer.
		return ((Integer) field(owner, name)).intValue();
	}

	static Object field(Object owner, String name) throws Exception {
		// A Class reads a static field. Otherwise this reads a field declared on the object's own
		// class; a superclass field needs the three-argument form.
		return owner instanceof Class ? field((Class) owner, null, name) : field(owner.getClass(), owner, name);
	}

	static Object field(Class type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
