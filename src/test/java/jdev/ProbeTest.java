package jdev;

import static jdev.Game.*;
import org.junit.Test;

public class ProbeTest {
	static void dump(MapEngine e, String tag) {
		StringBuilder b = new StringBuilder(tag + " hero " + e.hero.state[0] + "," + e.hero.state[1] + " s" + e.hero.state[10] + " hp" + e.hero.state[12] + ":");
		for (int i = 0; i < e.pendingActors.size(); i++) {
			Widget w = (Widget) e.pendingActors.elementAt(i);
			b.append(" [" + w.state[0] + "," + w.state[1] + " k" + (w.flags >> 4 & 63) + " s" + w.state[10] + " a" + w.state[7] + " hp" + w.state[12] + "]");
		}
		System.out.println(b);
	}
	@Test
	public void probe() throws Exception {
		MapEngine e = newGame();
		skipLevel();
		for (int i = 0; i < 12; i++) { hold(RIGHT, 300); dump(e, "L1"); }
		System.out.println("stage " + e.getOrSetStat(2,0,false) + " pos " + e.hero.position[0] + "," + e.hero.position[1]);
		short[] n = e.moveInDirection(e.hero.position[0], e.hero.position[1], 6, 1);
		Widget f = e.findActorAt(n[0], n[1], 6, 4, e.hero, false, false, false);
		System.out.println("next " + n[0] + "," + n[1] + " found " + (f == null ? "null" : f == e.hero ? "self" : (f.state[0] + "," + f.state[1])));
	}
}
