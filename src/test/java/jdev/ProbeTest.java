package jdev;

import org.junit.Test;

public class ProbeTest {
	static String str(Object o) { return o == null ? "-" : java.util.Arrays.toString((Object[]) o); }
	static void show(GameCanvas c, String tag) throws Exception {
		MapEngine e = c.engine;
		System.out.println(tag + " st=" + c.currentState + " hero " + e.hero.state[0] + "," + e.hero.state[1] + " pos " + e.hero.position[0] + "," + e.hero.position[1] + " dir " + e.hero.state[9] + " s10=" + e.hero.state[10] + " hp " + e.hero.state[12] + " ammo " + e.hero.state[13]
			+ " menu=" + str(Game.shown("menuLines")) + " opts=" + str(Game.shown("menuOptions")) + " popup=" + str(Game.shown("popupLines")) + " stat0=" + e.getOrSetStat(0,0,false) + " input=" + e.inputEnabled + " tA=" + e.heroTileA);
	}
	@Test
	public void probe() throws Exception {
		GameCanvas c = Game.start();
		Game.waitFor("sound question", () -> c.currentState == 102);
		Game.press(-6);
		Game.waitFor("menu", () -> c.currentState == 100 && c.engine != null);
		Thread.sleep(300);
		Game.press(-5);
		Game.waitFor("intro", () -> c.currentState == 120);
		Game.press(-7);
		Game.waitFor("play", () -> c.currentState == 101 && !c.engine.inputEnabled);
		Thread.sleep(500);
		show(c, "start");
		c.keyPressed(-4);
		for (int i = 0; i < 5; i++) { Thread.sleep(100); show(c, "R"); }
		c.keyReleased(-4);
		Thread.sleep(500);
		show(c, "after");
		for (int i = 0; i < 4; i++) { Game.press(-6); Thread.sleep(300); show(c, "F1"); }
		Game.press(-2); Thread.sleep(200); show(c, "down");
		Game.press(-6); Thread.sleep(300); show(c, "chose");
		Game.press(-6); Thread.sleep(300); show(c, "F1");
		Game.press(-6); Thread.sleep(300); show(c, "yes");
		Game.press(-6); Thread.sleep(300); show(c, "F1");
	}
}
