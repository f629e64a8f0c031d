package jdev;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real CatMID in MicroEmulator's Headless, in the test's own JVM (one game a JVM:
 * surefire forks per test class), and drives it with the key codes the emulator sends.
 */
final class Game {
	static final int F1 = -6, F2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final int MENU = 100, PLAY = 101, SCROLL = 120, FRAME = 121;
	static GameCanvas canvas;

	static GameCanvas start() throws Exception {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "jdev.CatMID"});
			waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() != null
					&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
			canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		return canvas;
	}

	/** Started, past the splash and the sound question (sound on), at the main menu. */
	static GameCanvas atMenu() throws Exception {
		start();
		if (canvas.engine == null) {
			waitFor("the splash", () -> canvas.labels != null);
			canvas.keyPressed('0');
			canvas.keyReleased('0');
			waitFor("the sound question", () -> canvas.currentState == 102);
			press(F1);
		}
		waitFor("the main menu", () -> canvas.currentState == MENU && popup() != null);
		return canvas;
	}

	/** A new game at level 0's start, from the main menu or from play (save and quit first). */
	static MapEngine newGame() throws Exception {
		start();
		if (canvas.engine != null && canvas.currentState == PLAY) {
			pauseMenu(4);
			answer("确认要退出游戏吗？", F1);
		}
		atMenu();
		choose(1);
		if (!canvas.engine.resourcesLoaded) {
			waitFor("the intro", () -> canvas.currentState == SCROLL);
			press(F2);
		}
		return playing();
	}

	static MapEngine playing() throws Exception {
		waitFor("play", () -> canvas.currentState == PLAY && !canvas.engine.gameEnded && popup() == null
				&& box() == null && canvas.engine.getOrSetStat(0, 0, false) == 4);
		return canvas.engine;
	}

	/** Moves the open menu's cursor to index and takes it with the left soft key. */
	static void choose(int index) throws Exception {
		waitFor("a menu", () -> popup() != null);
		while (cursor() != index) {
			int at = cursor();
			pressUntil(at < index ? DOWN : UP, () -> cursor() != at);
		}
		String[] menu = popup();
		pressUntil(F1, () -> popup() != menu);
	}

	static void pauseMenu(int index) throws Exception {
		playing();
		pressUntil(F1, () -> popup() != null);
		choose(index);
	}

	/** The '*' '#' level skip of the pause menu, and the warp frame it shows. */
	static void skipLevel() throws Exception {
		int level = playing().getOrSetStat(2, 0, false);
		pressUntil(F1, () -> popup() != null);
		Check next = () -> canvas.engine.getOrSetStat(2, 0, false) == level + 1 || canvas.currentState == FRAME;
		for (long end = System.currentTimeMillis() + 20000; !next.ok() && System.currentTimeMillis() < end;) {
			press('*');
			press('#');
			for (int i = 0; i < 25 && !next.ok(); i++) {
				Thread.sleep(20);
			}
		}
		waitFor("the next level", next);
		if (canvas.currentState == FRAME) {
			press(F2);
		}
		playing();
	}

	static Object shown(String name) throws Exception {
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	static int cursor() throws Exception {
		return (Integer) shown("cursor");
	}

	/** The open showMenu's lines, or null. */
	static String[] popup() throws Exception {
		return (String[]) shown("popupLines");
	}

	/** The open text box's lines, or null. */
	static String[] box() throws Exception {
		return (String[]) shown("menuLines");
	}

	static void waitBox(String first) throws Exception {
		waitFor("a box showing " + first, () -> box() != null && box()[0].equals(first));
	}

	/** Closes the box showing first with key. */
	static void answer(String first, int key) throws Exception {
		waitBox(first);
		String[] shownBox = box();
		pressUntil(key, () -> box() != shownBox);
	}

	/** Hits target with a shot of the given side and damage, by the engine's own hit rule. */
	static void hit(Widget target, int side, int damage) {
		Widget shot = new Widget(target.game, 3, 0);
		shot.side = (byte) side;
		shot.state[12] = (byte) damage;
		target.game.applyHit(shot, target.position[0], target.position[1], target);
	}

	/** Closed and started again: a new engine reads the save index the store kept and continues. */
	static void assertContinues(MapEngine saved, int stage) {
		MapEngine again = new MapEngine(canvas, 10);
		again.loadSaveIndex();
		org.junit.Assert.assertEquals(saved.recordId, again.recordId);
		org.junit.Assert.assertTrue(again.loadGameState(0));
		org.junit.Assert.assertEquals(stage, again.getOrSetStat(2, 0, false));
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " in state " + canvas.currentState
						+ ", menu " + java.util.Arrays.toString(popup()) + ", box " + java.util.Arrays.toString(box()));
			}
			Thread.sleep(20);
		}
	}

	/** A press: held until a modal loop takes it (resets it), at most 400 ms. */
	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		for (int i = 0; i < 20 && canvas.getPendingKey() == key; i++) {
			Thread.sleep(20);
		}
		canvas.keyReleased(key);
	}

	/** Presses key again while a modal loop that was not yet polling may have dropped it. */
	static void pressUntil(int key, Check done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.ok()) {
			if (System.currentTimeMillis() > end) {
				waitFor("key " + key + " to act", done);
			}
			press(key);
			for (int i = 0; i < 50 && !done.ok(); i++) {
				Thread.sleep(20);
			}
		}
	}

	/** A key held for ms milliseconds, as the game loop reads it on each tick. */
	static void hold(int key, int ms) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(ms);
		canvas.keyReleased(key);
	}
}
