/*
 * Reaches levels 1 to 9 from a new game through the pause menu's level skip, then moves the hero
 * with real key presses to meet each level's traps, guards, lifts, allies and boss, and checks
 * their state fields. Actors are found by the kind in flags bits 4-9. Movement comes in three
 * forms: short taps, a held key that changes as the target's side changes, and a key chosen from
 * which quadrant the target lies in. join, used by PauseTest too, brings a level 9 game to the
 * point where a character has joined.
 */
package jdev;

import static jdev.Game.*;
import static org.junit.Assert.*;

import java.util.function.IntSupplier;

import org.junit.Test;

/** Jobs 7-9: what levels 1-9 hold, met by walking there from each level's start. */
public class StagesTest {
	/**
	 * Returns the first pending actor of that kind that has frames, or null when there is none.
	 */
	static Widget kind(MapEngine e, int kind) {
		for (int i = 0; i < e.pendingActors.size(); i++) {
			Widget w = (Widget) e.pendingActors.elementAt(i);
			if ((w.flags >> 4 & 0x3F) == kind && w.frames != null) {
				return w;
			}
		}
		return null;
	}

	static MapEngine level(int level) throws Exception {
		MapEngine e = newGame();
		for (int l = 1; l <= level; l++) {
			skipLevel();
		}
		return e;
	}

	/** Steps along key until done, a tick at a time as a player taps. */
	static void walk(int key, Check done) throws Exception {
		// At most 100 taps, each 60 ms held and 40 ms released, before the assertion fails.
		for (int i = 0; i < 100 && !done.ok(); i++) {
			hold(key, 60);
			Thread.sleep(40);
		}
		assertTrue("reached by walking", done.ok());
	}

	/** Holds the key that key names, switching as it changes, until done: a player walking on without a stop. */
	static void steer(IntSupplier key, Check done) throws Exception {
		// The first key change releases key 0, which nothing presses.
		int held = 0;
		// Deadline of 20 s, checked every 10 ms.
		for (long end = System.currentTimeMillis() + 20000; !done.ok() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			if (key.getAsInt() != held) {
				canvas.keyReleased(held);
				canvas.keyPressed(held = key.getAsInt());
			}
		}
		// The last key is released even on timeout, before the assertion.
		canvas.keyReleased(held);
		assertTrue("reached by walking", done.ok());
	}

	/** Steers the hero to x, y by screen quadrant, each key walking a 2:1 diagonal. */
	static void walkTo(MapEngine e, int x, int y, Check done) throws Exception {
		// The target left and above gives UP, left and below gives LEFT, right and above gives
		// RIGHT, and right and below gives DOWN.
		steer(() -> x < e.hero.position[0] ? (y < e.hero.position[1] ? UP : LEFT) : (y < e.hero.position[1] ? RIGHT : DOWN), done);
	}

	/**
	 * From level 9's start round the exit, into the boss's fire, which lies across the way, until a
	 * boss shot hits the hero, then on to the character who joins.
	 */
	static void join(MapEngine e) throws Exception {
		Widget mate = kind(e, 0);
		Widget boss = kind(e, 50);
		byte health = e.hero.state[12];
		// Right until tile column 35, around the exit.
		steer(() -> RIGHT, () -> e.hero.state[0] >= 35);
		// Aims 30 px left of and 28 px below the boss, and stops at the first loss of health.
		walkTo(e, boss.position[0] - 30, boss.position[1] + 28, () -> e.hero.state[12] < health);
		assertEquals("hit on the way, before the character joins", 30, e.hero.state[5]);
		// The hero's state[5] reads 4 once the character has joined.
		walkTo(e, mate.position[0], mate.position[1], () -> e.hero.state[5] == 4);
	}

	@Test
	public void trapsGuardsTurretsLiftsAndObjectsAct() throws Exception {
		MapEngine e = level(1);
		Widget trap = kind(e, 20);
		// Walks until the trap reads 22. The assertion below finds it back at 20 after the hero
		// has passed.
		walk(RIGHT, () -> trap.state[10] == 22);
		walk(RIGHT, () -> e.hero.state[0] >= 10);
		assertEquals("the walker passes the armed trap", 20, trap.state[10]);

		skipLevel();
		Widget guard = kind(e, 25);
		Widget turret = kind(e, 26);
		byte health = e.hero.state[12];
		// Level 2: the guard (kind 25) and the turret (kind 26) start acting as the hero comes
		// near.
		walk(LEFT, () -> guard.state[10] != 0);
		waitFor("the guard's direct hit", () -> e.hero.state[12] < health);
		walk(LEFT, () -> turret.state[10] != 0);
		// An effect on side 1 is a shot at the hero.
		waitFor("the turret's shot", () -> {
			for (int i = 0; i < e.effectActors.size(); i++) {
				if (((Widget) e.effectActors.elementAt(i)).side == 1) {
					return true;
				}
			}
			return false;
		});

		skipLevel();
		Widget crate = kind(e, 13);
		Widget passable = kind(e, 12);
		Widget lift = kind(e, 10);
		short liftY = lift.position[1];
		// The key is released as soon as the facing changes, so the hero turns without taking a
		// step and stays in column 20.
		canvas.keyPressed(UP);
		waitFor("the hero turns", () -> e.hero.state[9] == 2);
		canvas.keyReleased(UP);
		assertEquals("turned, not walked", 20, e.hero.state[0]);
		hold('5', 100);
		waitFor("the crate breaks", () -> crate.isFinished(false));
		walk(RIGHT, () -> lift.state[10] != 10);
		waitFor("the lift goes down with its rider", () -> lift.state[10] == 14 || lift.state[10] == 11);
		// 28 px is two tile rows of 14 px.
		assertEquals(liftY + 28, lift.position[1]);
		assertTrue(e.hero.position[1] > liftY);
		assertNotNull(passable);
	}

	@Test
	public void anAllyWalksItsPathAndAFollowerRidesTheTwoRiderLift() throws Exception {
		// The ally (kind 5) stays frozen at 31 until the hero walks up to free it.
		MapEngine e = level(4);
		Widget ally = kind(e, 5);
		Widget enemy = kind(e, 1);
		assertEquals("frozen until freed", 31, ally.state[10]);
		walk(UP, () -> ally.state[10] != 31);
		assertEquals("signal 14 froze the enemies", 31, enemy.state[10]);
		answer("门打开了！", F1);
		// Reaching its goal takes the ally out of the pending actors.
		assertFalse("the ally reached its goal", e.pendingActors.contains(ally));
		assertEquals(1, e.getTileValue(10, 50, 0));

		skipLevel();
		Widget follower = kind(e, 14);
		Widget lift = kind(e, 11);
		// Level 5: walk down until the follower becomes active, then up and right so it catches up
		// before the lift.
		walk(DOWN, () -> follower.active);
		steer(() -> UP, () -> e.hero.state[1] <= 4);
		steer(() -> RIGHT, () -> e.hero.state[0] >= 6);
		waitFor("the follower reaches the hero", () -> Math.abs(follower.state[0] - e.hero.state[0]) <= 1
				&& Math.abs(follower.state[1] - e.hero.state[1]) <= 1);
		// down across the lift, where the follower boards on its way to the hero, then back onto it
		walkTo(e, lift.position[0] + 16, lift.position[1] + 50, () -> follower.state[10] == 32);
		walkTo(e, lift.position[0] + 26, lift.position[1] + 4, () -> lift.state[10] != 11);
		waitFor("both ride to the top", () -> lift.state[10] == 12);
		// Ends when the lift's kind in flags bits 4-9 reads 10.
		walk(UP, () -> (lift.flags >> 4 & 0x3F) == 10);

		skipLevel();
		Widget walker = kind(e, 14);
		Widget stageSixLift = kind(e, 11);
		// On level 6 the follower reaches the lift by itself, and the hero then rides it up and
		// walks on.
		waitFor("the follower walks its own path onto the lift", () -> walker.state[10] == 32);
		walk(DOWN, () -> e.hero.position[1] >= stageSixLift.position[1]);
		walk(RIGHT, () -> stageSixLift.state[10] != 11);
		waitFor("on stage 6 the follower jumps a waypoint at the top", () -> stageSixLift.state[10] == 12
				&& walker.state[10] != 32);
		walk(UP, () -> e.hero.state[1] < 10);
	}

	@Test
	public void theAllysDeathEndsTheGame() throws Exception {
		MapEngine e = level(4);
		// A damage 100 hit from side 1 kills the ally.
		hit(kind(e, 5), 1, 100);
		waitFor("the game over text", () -> canvas.currentState == SCROLL);
		assertEquals(canvas.labels[13], ((String[]) shown("dialogLines"))[0]);
	}

	@Test
	public void aJoiningCharacterBeatsTheBossByItsHitAreasAndTheEndingFollows() throws Exception {
		MapEngine e = level(9);
		assertEquals("the level 9 hero", 30, e.hero.state[5]);
		join(e);
		Widget boss = kind(e, 50);
		// The boss has 11 hit areas, given as offsets from its position.
		assertEquals(11, boss.slots.length);
		for (int slot = 0; slot < 11; slot++) {
			// A 2 px box around hit area slot. collidesWith must find it and record that slot in
			// hitSlot.
			short[] box = {(short) (boss.position[0] + boss.slots[slot][0] - 1), (short) (boss.position[1] + boss.slots[slot][1] - 1),
					(short) (boss.position[0] + boss.slots[slot][0] + 1), (short) (boss.position[1] + boss.slots[slot][1] + 1)};
			assertTrue(boss.collidesWith(box, 31, boss.state[0], boss.state[1]));
			assertEquals(slot, e.hitSlot);
			// A damage 3 hit after each slot. After all 11, the ending follows.
			hit(boss, 0, 3);
		}
		waitFor("the ending", () -> canvas.currentState == SCROLL);
		assertEquals(canvas.getLine(canvas.labels[12], 0), ((String[]) shown("dialogLines"))[0]);
	}
}
