package jdev;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real CatMID in MicroEmulator's Headless, in this JVM, and drives it by keys. */
final class Game {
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

	/** A private field of the canvas, for what a screen shows. */
	static Object shown(String name) throws Exception {
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** A press that a modal loop takes: it stays pending until the loop resets it. */
	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		waitFor("key " + key + " taken", () -> canvas.getPendingKey() != key);
		canvas.keyReleased(key);
	}

	/** A key held for ms milliseconds, as the game loop reads it on each tick. */
	static void hold(int key, int ms) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(ms);
		canvas.keyReleased(key);
	}
}
