/*
 * Plays the pause menu, the character select, the ending and the cheat code through key presses on
 * the one game that Game starts, and checks the engine's fields after each step. The tests run in
 * name order because they share that game and its engine. Each starts from newGame or atMenu, and
 * newGame leaves a running game through the pause menu's quit, so every test begins wherever the
 * one before it left off.
 */
package jdev;

import static jdev.Game.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 13, 15, 12 and 16: the pause menu, the character select, the ending and the codes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	@Test
	public void a_thePauseMenuTogglesSoundShowsHelpAndSavesForContinue() throws Exception {
		MapEngine e = newGame();
		// Sound is on here because atMenu answers the sound question with the left soft key.
		assertTrue(canvas.soundEnabled);
		// Entry 1 toggles the sound. The change is made on the game's own thread, so the check
		// waits for it instead of reading the flag at once.
		pauseMenu(1);
		waitFor("the sound off", () -> !canvas.soundEnabled);
		pauseMenu(2);
		waitFor("the help", () -> canvas.currentState == 2);
		pressUntil(F2, () -> canvas.currentState == PLAY);
		// The walk moves the hero off its start, so the continued game below must bring back the
		// tile it was saved on.
		hold(DOWN, 500);
		pauseMenu(4);
		answer("确认要退出游戏吗？", F1);
		atMenu();
		// The cursor starting at 0 is read as Continue being offered now that a save exists.
		assertEquals("Continue is offered", 0, cursor());
		choose(0);
		playing();
		// The hero's tile x and y, as held in state[0] and state[1].
		assertArrayEquals(new byte[] {7, 28}, new byte[] {e.hero.state[0], e.hero.state[1]});
		assertContinues(e, 0);
	}

	@Test
	public void b_characterSelectIsLockedBeforeStageSixThenSwapsTheHero() throws Exception {
		MapEngine e = newGame();
		press(F2);
		// Before stage six the right soft key gets the message in labels[11] and not the selector.
		waitFor("the lock message", () -> canvas.messageLines != null && canvas.messageLines[0].equals(canvas.labels[11]));
		pressUntil(F2, () -> canvas.currentState == PLAY);
		// Each skipLevel waits for stat 2 to rise by one, so six skips end on stage 6.
		for (int level = 1; level <= 6; level++) {
			skipLevel();
		}
		assertEquals(6, e.getOrSetStat(2, 0, false));
		pressUntil(F2, () -> e.hero.inMenu);
		pressUntil(RIGHT, () -> e.selectedUnit == 1);
		// A first saved stat of 0 marks character 1 as down for this check. It is restored to 30
		// before the character is picked.
		e.savedUnitStats[1][0] = 0;
		press(F1);
		// This gives the game loop time to act on the key; a refused pick leaves the selector
		// open.
		Thread.sleep(300);
		assertTrue("a character that is down is refused", e.hero.inMenu);
		e.savedUnitStats[1][0] = 30;
		pressUntil(F1, () -> !e.hero.inMenu);
		waitFor("the swap", () -> e.hero.state[5] == 1);
		// The hero now draws with the frames of sprite set spriteTables[1][1].
		assertSame(canvas.frames[e.spriteTables[1][1]], e.hero.frames);

		// stage 9 offers all 18 once a character has joined: each is picked and the HUD painted
		for (int level = 7; level <= 9; level++) {
			skipLevel();
		}
		// join walks the hero until the stage 9 character has joined, which unlocks every entry of
		// the selector.
		StagesTest.join(e);
		// This image only supplies a Graphics for drawHud; the loop checks that every pick can be
		// painted.
		Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		for (int row = 0; row < 18; row++) {
			int picked = row;
			pressUntil(F2, () -> e.hero.inMenu);
			while (e.selectedUnit != picked) {
				int at = e.selectedUnit;
				// Steps one index at a time toward picked, retrying each key until the selection
				// moves.
				pressUntil(at < picked ? RIGHT : LEFT, () -> e.selectedUnit != at);
			}
			pressUntil(F1, () -> !e.hero.inMenu);
			waitFor("the pick", () -> e.hero.state[5] == picked);
			e.hero.drawHud(screen.getGraphics());
		}
	}

	@Test
	public void c_walkingOutOfTheLastLevelShowsTheEnding() throws Exception {
		MapEngine e = newGame();
		for (int level = 1; level <= 9; level++) {
			skipLevel();
		}
		// Stage 9's starting tile.
		assertArrayEquals(new byte[] {33, 61}, new byte[] {e.hero.state[0], e.hero.state[1]});
		// Walking up from the start leads out of the last level.
		hold(UP, 1500);
		waitFor("the ending", () -> canvas.currentState == SCROLL);
		// The scroll text opens with the first line of labels[12].
		assertEquals(canvas.getLine(canvas.labels[12], 0), ((String[]) shown("dialogLines"))[0]);
		press(F2);
		waitFor("the main menu", () -> canvas.currentState == MENU && popup() != null);
	}

	@Test
	public void d_theCodesGiveNoDamageAndSkipALevel() throws Exception {
		atMenu();
		MapEngine e = canvas.engine;
		int step = 0;
		// The code is typed at the main menu. Each key is retried until codeProgress reaches its
		// 1-based position, so a press the menu loop missed does not skip a step.
		for (char key : "37468521".toCharArray()) {
			// The count is copied to a final local so the lambda can read it.
			int next = ++step;
			pressUntil(key, () -> e.codeProgress == next);
		}
		assertTrue(e.heroInvincible);
		choose(1);
		playing();
		byte health = e.hero.state[12];
		// A damage 5 hit from side 1 leaves the invincible hero's health unchanged.
		hit(e.hero, 1, 5);
		assertEquals(health, e.hero.state[12]);
		skipLevel();
		assertEquals(1, e.getOrSetStat(2, 0, false));
		// Stage 1 starts at tile 7, 61, facing 1.
		assertArrayEquals(new byte[] {7, 61, 1}, new byte[] {e.hero.state[0], e.hero.state[1], e.hero.state[9]});
	}
}
