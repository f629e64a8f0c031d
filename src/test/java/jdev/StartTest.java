/*
 * Plays the game's opening as a player meets it, in four JUnit tests that share one running
 * canvas. Name-ascending order matters: each test starts from the screen the one before left. The
 * run goes from the splash and sound question to the menu and help page, then into level zero, and
 * ends by saving, exiting and reading the save index back from the record store.
 */
package jdev;

import static jdev.Game.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1-3 and 17, in the order a player meets them in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void a_theSplashCountsDownAndTheSoundQuestionLeadsToTheMenu() throws Exception {
		start();
		waitFor("the splash", () -> canvas.labels != null && canvas.currentState == 0);
		// The first line of label 4 is just "%0", so filling in "9" must give exactly "9".
		assertEquals("9", canvas.formatString(canvas.getLine(canvas.labels[4], 0), new String[] {"9"}));
		canvas.keyPressed('0');
		canvas.keyReleased('0');
		waitFor("the sound question", () -> canvas.currentState == 102);
		// Answering F2 at the sound question turns sound off.
		pressUntil(F2, () -> canvas.currentState != 102);
		assertFalse(canvas.soundEnabled);
		waitFor("the main menu", () -> canvas.currentState == MENU && popup() != null);
		assertArrayEquals(canvas.splitLines(canvas.labels[0]), popup());
	}

	@Test
	public void b_theMenuHidesContinueWithoutASaveAndShowsHelp() throws Exception {
		atMenu();
		// With no save yet, the cursor starts on New game (1), and Continue (0) is skipped.
		assertEquals(1, cursor());
		pressUntil(UP, () -> cursor() != 1);
		assertEquals("up from New game wraps past Continue", 3, cursor());
		choose(2);
		waitFor("the help", () -> canvas.currentState == 2);
		assertTrue(((String[]) shown("helpLines")).length > 5);
		pressUntil(DOWN, () -> cursor() > 0);
		pressUntil(F2, () -> canvas.currentState == MENU);
	}

	@Test
	public void c_newGameShowsTheIntroAndWarpsToLevelZero() throws Exception {
		atMenu();
		choose(1);
		waitFor("the intro", () -> canvas.currentState == SCROLL);
		assertEquals(canvas.getLine(canvas.labels[10], 0).substring(0, 5), ((String[]) shown("dialogLines"))[0].substring(0, 5));
		press(F2);
		MapEngine e = playing();
		assertEquals(0, e.getOrSetStat(2, 0, false));
		// Level 0, position 7,28 and facing 2 match the warp in the global start script.
		assertArrayEquals(new byte[] {7, 28, 2}, new byte[] {e.hero.state[0], e.hero.state[1], e.hero.state[9]});
	}

	@Test
	public void d_exitShowsTheExitPageEndsTheMidletAndWritesTheSaveIndex() throws Exception {
		// Pause item 4 saves and exits, after the confirmation is answered with F1.
		pauseMenu(4);
		answer("确认要退出游戏吗？", F1);
		atMenu();
		Object midlet = MIDletBridge.getCurrentMIDlet();
		choose(3);
		waitFor("the exit page", () -> canvas.currentState == 127);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		RecordStore store = RecordStore.openRecordStore("game", false);
		byte[] index = store.getRecord(1);
		// Record 1 holds the save's record id as one int, so the save itself must lie past record
		// 1.
		assertEquals(canvas.engine.recordId, new java.io.DataInputStream(new java.io.ByteArrayInputStream(index)).readInt());
		assertTrue(canvas.engine.recordId > 1);
	}
}
