/*
 * Starts a new game of level 0 in each test and drives it with key presses to the running canvas.
 * It then checks the engine fields those keys move: the hero's pixel and tile position, the view
 * offset, ammunition, counter A, tiles, the radar flag and the box or menu that is open. Since
 * every test begins with newGame, which saves and quits any game in play, the tests need no fixed
 * order.
 */
package jdev;

import static jdev.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 4-6, 10, 11 and 14 of a player in level 0, each from a new game. */
public class PlayTest {
	@Test
	public void theHeroWalksTheViewFollowsAndWaterBlocks() throws Exception {
		MapEngine e = newGame();
		short viewX = e.viewState[6];
		hold(DOWN, 1500);
		// 225 is the pixel x of the centre of tile column 7 (30 * 7 + 15), so a larger value means
		// the hero walked right.
		assertTrue("moved right", e.hero.position[0] > 225);
		// viewState[6] is the view's offset, and it drops as the hero moves right.
		assertTrue("the view followed", e.viewState[6] < viewX);
		short x = e.hero.position[0];
		hold(DOWN, 500);
		// A second walk leaves x where the first one stopped.
		assertEquals("water ahead blocks", x, e.hero.position[0]);
		// Layer 0 of the tile one step along each axis, which blocks the hero, holds 3.
		int below = e.getTileValue(e.hero.state[0] + 1, e.hero.state[1] + 1, 0);
		assertEquals(3, below);
		waitFor("the hero stands", () -> e.hero.state[10] == 0);
		// the standing picture's facing marker (part 1) lies down-right of the body (part 0)
		int[] parts = canvas.spriteTable[e.hero.frames[e.hero.state[7]][0] & 0x7FFFFFFF];
		// Each part word packs one coordinate in bits 10-19 and the other in bits 0-9. Part 1
		// larger in both means it lies down and right of part 0.
		assertTrue((parts[1] >> 10 & 0x3FF) > (parts[0] >> 10 & 0x3FF) && (parts[1] & 0x3FF) > (parts[0] & 0x3FF));
	}

	@Test
	public void talkingShowsLinesAChoiceAndAQuestion() throws Exception {
		newGame();
		// Two rounds of the same talk, one for each answer to the last question.
		for (String no : new String[] {"那就出发吧！", "那就再歇一会儿。"}) {
			// Walking right into the speaker opens the first box.
			hold(RIGHT, 600);
			waitBox("你好，小猫。");
			assertNotNull("a portrait", shown("portrait"));
			answer("你好，小猫。", F1);
			answer("北边的门锁着。", F1);
			answer("打败敌人就能打开。", F1);
			answer("小心！", F1);
			waitBox("要听听敌人的事吗？");
			assertArrayEquals(new String[] {"不用了", "好的"}, (String[]) shown("menuOptions"));
			// the question's line and both options from 2 px down, then the soft key row of a line and 8 px
			assertTrue("the box holds its options", (1 + 2) * canvas.lineHeight + 2 + canvas.lineHeight + 8 <= (Short) shown("menuHeight"));
			pressUntil(DOWN, () -> (Byte) shown("selectedOption") == 1);
			answer("要听听敌人的事吗？", F1);
			answer("它们有三个，会追着你打。", F1);
			// The left soft key gives the first reply and the right soft key the second, as the
			// reply each round then closes shows.
			answer("你准备好了吗？", no.equals("那就出发吧！") ? F1 : F2);
			answer(no, F1);
			// Both answers end in play, so the next round can start the talk again.
			playing();
		}
	}

	@Test
	public void firingKillsAnEnemyAndAPickupRefills() throws Exception {
		MapEngine e = newGame();
		// 21 is the full ammunition gauge.
		assertEquals(21, e.hero.state[13]);
		hold('5', 100);
		waitFor("shots", () -> e.effectActors.size() > 0);
		// A kill counts counter A down, so 2 marks the kill of the enemy in the line of fire.
		waitFor("the enemy in the line of fire dies", () -> e.counterA == 2);
		assertTrue("ammo spent", e.hero.state[13] < 21);
		// Walking left reaches the pickup.
		hold(LEFT, 1000);
		waitFor("the pickup refills the gauge", () -> e.hero.state[13] == 21);
	}

	@Test
	public void theLevelScriptRunsItsObjectiveTimerCounterAndTileChange() throws Exception {
		MapEngine e = newGame();
		// Stat 5 is the level timer, started somewhere between 1 and 600.
		int timer = e.getOrSetStat(5, 0, false);
		assertTrue(timer > 0 && timer <= 600);
		waitFor("the timer counts down", () -> e.getOrSetStat(5, 0, false) < timer);
		// Entry 3 shows the level's objective box.
		pauseMenu(3);
		answer("消灭三个敌人，打开北门。", F1);
		playing();
		assertEquals(4, e.getTileValue(9, 19, 0));
		// Every pending actor of kind 1 (flags bits 4-9) takes a damage 100 hit from side 0, so
		// none of them has to be reached on foot.
		for (int i = 0; i < e.pendingActors.size(); i++) {
			Widget w = (Widget) e.pendingActors.elementAt(i);
			if ((w.flags >> 4 & 0x3F) == 1) {
				hit(w, 0, 100);
			}
		}
		answer("北门打开了！", F1);
		playing();
		// The script's tile change set layer 0 to 1 and cleared layer 1.
		assertEquals(1, e.getTileValue(9, 19, 0));
		assertEquals(0, e.getTileValue(9, 19, 1));
		assertEquals(-1, e.counterA);
	}

	@Test
	public void aWarpToALevelThatDoesNotExistSaysSoAndGoesBackToTheMenu() throws Exception {
		MapEngine e = newGame();
		// Level 0's tile script is replaced by a single entry for event 7. It holds command 1,
		// which warps, with level 40, x 5, y 5 and facing 0, packed as level << 14 | x << 8 | y <<
		// 2 | facing.
		e.levelTileSets[0] = new int[] {7 << 28 | 1 << 20 | 40 << 14 | 5 << 8 | 5 << 2};
		pauseMenu(3);
		// labels[9] with %0 filled by "40", the missing level.
		answer(canvas.formatString(canvas.labels[9], new String[] {"40"}), F1);
		waitFor("the main menu", () -> canvas.currentState == MENU && popup() != null);
	}

	@Test
	public void theHeroDyingEndsTheGameAndGoesBackToTheMenu() throws Exception {
		MapEngine e = newGame();
		// A damage 100 hit from side 1 is enough to kill the hero.
		hit(e.hero, 1, 100);
		waitFor("the game over text", () -> canvas.currentState == SCROLL);
		assertEquals(canvas.labels[13], ((String[]) shown("dialogLines"))[0]);
		press(F2);
		waitFor("the main menu", () -> canvas.currentState == MENU && popup() != null);
	}

	@Test
	public void hashTogglesTheRadar() throws Exception {
		MapEngine e = newGame();
		// press holds the key until the loop takes it, so the flag can be read right after.
		press('#');
		assertTrue(e.radarView);
		press('#');
		assertFalse(e.radarView);
	}
}
