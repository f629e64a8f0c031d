/*
 * Runs the game as a MIDlet: it builds one GameCanvas, shows it on start and saves the engine's
 * index on destroy. A static instance lets quit() shut the MIDlet down.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
	private GameCanvas gameCanvas;
	private static CatMID instance;

	public CatMID() {
		gameCanvas = new GameCanvas();
		instance = this;
	}

	public void pauseApp() {}

	public void startApp() {
		if (gameCanvas == null)
			gameCanvas = new GameCanvas();

		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	public void destroyApp(boolean unconditional) {
		gameCanvas.engine.saveIndex();
	}

	/**
	 * Needs a constructed instance; instance is cleared afterwards, so a second call finds null.
	 */
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
