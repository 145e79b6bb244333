/*
 * Appends a script to scriptLines, sets scriptPos to 0 and mode to 3, then waits for mode 5 and
 * reads the resulting variables from varTable. Lines starting with 7 declare a name with a value,
 * 8 sets one, 9 tests a condition that skips to its a when false, and ; stops the run before the
 * last line.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** The script interpreter's variables, conditions (<, =, >, !, unknown names read 0), jumps to "a" and ';'. */
public class ScriptRulesTest {
	/**
	 * Returns -1 when no variable has exactly this name, which tells a name never declared apart
	 * from one set to 0.
	 */
	private static int value(String name) throws Exception {
		Vector vars = (Vector) GameDriver.field(GameCanvas.class, "varTable");
		for (int i = 0; i < vars.size(); i++) {
			if (((Variable) vars.elementAt(i)).name.equals(name)) {
				return ((Variable) vars.elementAt(i)).value;
			}
		}
		return -1;
	}

	@Test
	public void conditionsSkipToTheirEnd() throws Exception {
		GameDriver.play();
		// Traced: Gate=2, so gate>1 holds and sets 5; gate<5 fails; GATE=5 holds, so seen=1;
		// missing=0 holds, so zero=1; gate!5 and gate=4 fail, so never is not declared; ; stops
		// before gate,7, leaving Gate at 5.
		String[] script = { "7Gate,2", "9gate>1", "8gate,5", "a", "9gate<5", "8gate,0", "a", "9GATE=5", "7seen,1", "a",
				"9missing=0", "7zero,1", "a", "9gate!5", "8gate,9", "a", "9gate=4", "7never,1", "a", ";", "8gate,7" };
		Vector lines = (Vector) GameDriver.field(GameCanvas.class, "scriptLines");
		for (int i = 0; i < script.length; i++) {
			lines.addElement(script[i]);
		}
		Field pos = GameCanvas.class.getDeclaredField("scriptPos");
		pos.setAccessible(true);
		pos.setInt(null, 0);
		GameCanvas.mode = 3;
		GameDriver.waitFor("the script to end", () -> GameCanvas.mode == 5);
		assertEquals(5, value("Gate"));
		assertEquals(1, value("seen"));
		assertEquals(1, value("zero"));
		assertEquals(-1, value("never"));
	}
}
