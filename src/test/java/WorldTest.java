/*
 * Places the crate, the NPC and the hero by hand in the first stage. Chopping the crate removes it
 * and leaves a pickup of kind 6, 7 or 8, and walking onto the pickup uses it up for hp or rage.
 * Walking into the NPC, kind 9, opens dialog state 14 and then a full refill. Stepping onto the
 * cell at 80,160 shows a line, then hazards whose stones hurt a walker of kind 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: a crate breaks into a pickup that a touch uses up, the NPC speaks, and a trap cell's hazards hurt enemies. */
public class WorldTest {
	/**
	 * Searches kinds 6, 7 and 8 in that order and returns the first actor found, or null while
	 * none exists.
	 */
	private static Enemy pickup() {
		for (int kind = 6; kind <= 8; kind++) {
			if (GameDriver.actor(kind) != null) {
				return GameDriver.actor(kind);
			}
		}
		return null;
	}

	private static String dialogLine() throws Exception {
		return ((Menu) GameDriver.field(GameDriver.game, "dialogMenu")).items[0];
	}

	@Test
	public void crateNpcAndTrap() throws Exception {
		final Enemy hero = GameDriver.play();
		final Enemy crate = GameDriver.actor(12);
		crate.x = 64;
		crate.y = 144;
		hero.x = crate.x;
		// Standing 44 pixels above the crate and turning down with a short press points the chops
		// at it.
		hero.y = crate.y - 44;
		hero.hp = 20;
		GameDriver.hold(-2, 100);
		// Up to ten chops, 450 ms apart. State 7 ends the loop, as it does for the walker in
		// PlayTest.
		for (int i = 0; i < 10 && crate.state != 7; i++) {
			GameDriver.press(53);
			Thread.sleep(450);
		}
		GameDriver.waitFor("a pickup", () -> !GameCanvas.actors.contains(crate) && pickup() != null);
		final Enemy pickup = pickup();
		hero.x = pickup.x;
		// Walking down for 800 ms from 40 pixels above reaches the pickup. hp above 20 or any rage
		// shows that its effect was applied.
		hero.y = pickup.y - 40;
		GameDriver.hold(-2, 800);
		GameDriver.waitFor("the pickup to be used", () -> !GameCanvas.actors.contains(pickup) && (hero.hp > 20 || hero.rage > 0));

		Enemy npc = GameDriver.actor(9);
		npc.x = 128;
		npc.y = 64;
		// hp is lowered again so that the NPC's refill to maxHp can be seen.
		hero.hp = 20;
		hero.x = npc.x - 24;
		hero.y = npc.y;
		GameDriver.hold(-4, 300);
		GameDriver.waitForState(14);
		assertTrue(dialogLine().startsWith("将军"));
		GameDriver.waitFor("the NPC's refill", () -> GameCanvas.state == 11 && GameCanvas.mode == 5 && hero.hp == hero.maxHp);

		hero.x = 80;
		hero.y = 160;
		GameDriver.hold(-2, 300);
		GameDriver.waitForState(14);
		assertEquals("伏兵四起！", dialogLine());
		GameDriver.waitFor("the hazards", () -> GameCanvas.mode == 5);
		// stonesX and stonesY hold cell indices; multiplying by 16 turns them into the pixel units
		// of actor positions, which puts the walker on the first stone's cell.
		int[] stonesX = (int[]) GameDriver.field(GameCanvas.class, "stonesX");
		int[] stonesY = (int[]) GameDriver.field(GameCanvas.class, "stonesY");
		final Enemy walker = GameDriver.actor(2);
		walker.x = stonesX[0] * 16;
		walker.y = stonesY[0] * 16;
		final int hp = walker.hp;
		GameDriver.waitFor("a stone to hurt the walker", () -> walker.hp < hp);
		assertTrue(((Boolean) GameDriver.field(GameCanvas.class, "arrowsActive")).booleanValue());
		assertTrue(((Boolean) GameDriver.field(GameCanvas.class, "fallingActive")).booleanValue());
	}
}
