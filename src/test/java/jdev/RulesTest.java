/*
 * Checks the engine's rules directly, on a fresh MapEngine for each test that shares the canvas of
 * the game Game starts and leaves at its main menu. The tests call runScript, updateFrame and the
 * canvas helpers themselves, without key presses, and build script entries with word in the packed
 * form runScript reads. Before each test, enterLevelZero runs the global script in
 * canvas.spriteOffsets, whose warp brings the new engine into level 0. Where the hero must move,
 * the tests tick the engine with a key as updateFrame's argument.
 */
package jdev;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on an engine of its own over the running game's canvas (which
 * idles at its main menu): level 0 entered by the global script's warp.
 */
public class RulesTest {
	/**
	 * Set once by startGame and shared by every test.
	 */
	static GameCanvas canvas;
	/**
	 * Replaced before each test, so one test's scripts and warps never reach the next.
	 */
	MapEngine e;

	@BeforeClass
	public static void startGame() throws Exception {
		canvas = Game.atMenu();
	}

	@Before
	public void enterLevelZero() throws Exception {
		e = new MapEngine(canvas, 10);
		// Stat 0 at 4 is the value Game.playing waits for in play.
		e.getOrSetStat(0, 4, true);
		assertTrue(e.runScript(canvas.spriteOffsets, 0, 0, 0, canvas.labels, null, null));
		// gameEnded is cleared and one tick is run, the same pair warp uses after its warp.
		e.gameEnded = false;
		e.updateFrame(0);
	}

	/**
	 * Event in bits 28-31, condition in 24-27, command in 20-23, and arguments in the low 20 bits.
	 * word(2, 3, 10, 12), for example, gives 2 << 28 | 3 << 24 | 10 << 20 | 12.
	 */
	static int word(int event, int cond, int cmd, int args) {
		return event << 28 | cond << 24 | cmd << 20 | args;
	}

	/**
	 * Looks in this test's engine, not in the running game's engine.
	 */
	Widget kind(int kind) {
		return StagesTest.kind(e, kind);
	}

	@Test
	public void conditionsPickTheEntriesThatRun() {
		// Command 10 with n << 1 sets counter A to n. The entries differ only in their condition,
		// so counter A tells which entry ran last.
		int[] script = {word(2, 0, 10, 5 << 1), word(2, 3, 10, 6 << 1), word(2, 8 | 4, 10, 7 << 1), word(3, 0, 10, 9 << 1)};
		// Event 2 with tile 1 matches only the entry with no condition, so counter A is 5.
		e.runScript(script, 2, 1, 1, null, null, null);
		assertEquals("only the unconditioned entry of event 2", 5, e.counterA);
		// Tile 3 also meets condition 3, and that later entry leaves 6.
		e.runScript(script, 2, 3, 1, null, null, null);
		assertEquals("tile 3 matches condition 3", 6, e.counterA);
		// Condition 8 | 4 sets bit 27, so it is compared against the last argument, here 4.
		e.runScript(script, 2, 1, 4, null, null, null);
		assertEquals("bit 27 compares event2", 7, e.counterA);
		assertFalse("no record means nothing runs", e.runScript(script, 3, 7, 0, null, null, null));
		assertEquals(7, e.counterA);
	}

	@Test
	public void aWarpEndsTheScriptAndLoadsTheLevelWithItsRecord() {
		e.counterA = 1;
		// The first entry warps to level 0, tile 5, 22, facing 1. The second would set counter A
		// to 9.
		assertTrue(e.runScript(new int[] {word(0, 0, 1, 0 << 14 | 5 << 8 | 22 << 2 | 1), word(0, 0, 10, 9 << 1)}, 0, 0, 0, null, null, null));
		assertEquals("entries after the warp do not run", 1, e.counterA);
		assertArrayEquals(new byte[] {5, 22, 1}, new byte[] {e.hero.state[0], e.hero.state[1], e.hero.state[9]});
		// After the warp, stat 0 reads 1 and the level's record is 1.
		assertEquals("a revisit resumes", 1, e.getOrSetStat(0, 0, false));
		assertEquals(1, e.tileRecord(0, 0, 0, false));
	}

	@Test
	public void countersTimersAndTileChangesFireTheirEvents() {
		// Command 14 sets a tile layer to a value, packed as x << 14 | y << 8 | layer << 6 |
		// value. These entries set tiles 3, 4 and 5 of row 21 to 2 when events 8, 14 and 6 run.
		e.levelTileSets[0] = new int[] {word(8, 0, 14, 3 << 14 | 21 << 8 | 0 << 6 | 2), word(14, 0, 14, 4 << 14 | 21 << 8 | 0 << 6 | 2),
				word(6, 0, 14, 5 << 14 | 21 << 8 | 0 << 6 | 2)};
		// A level timer of 2 runs out on the second tick, so the first tick still leaves the tile
		// at 1.
		e.getOrSetStat(5, 2, true);
		e.updateFrame(0);
		assertEquals(1, e.getTileValue(3, 21, 0));
		e.updateFrame(0);
		assertEquals("the level timer ran event 8", 2, e.getTileValue(3, 21, 0));

		e.runScript(new int[] {word(0, 0, 14, 6 << 14 | 27 << 8 | 0 << 6 | 3)}, 0, 0, 0, null, null, null);
		Image view = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		e.dirtyFlags = 1;
		e.paintWorld(view.getGraphics());
		// tileToScreen gives map pixels, and adding the view offset in viewState[6] and [7] turns
		// them into pixels of the painted image.
		short[] p = e.tileToScreen(6, 27, new short[2]);
		int[] pixel = new int[1];
		view.getRGB(pixel, 0, 1, p[0] + e.viewState[6], p[1] + e.viewState[7], 1, 1);
		// The alpha byte is masked off before the colour is compared.
		assertEquals("a tile change in view is painted at once", 0x3060C0, pixel[0] & 0xFFFFFF);

		e.runScript(new int[] {word(0, 0, 10, 1 << 1)}, 0, 0, 0, null, null, null);
		assertEquals(1, e.counterA);
		Widget enemy = kind(1);
		Game.hit(enemy, 0, 100);
		// Up to 20 ticks for the kill to reach counter A. The tick after that runs event 14.
		for (int i = 0; i < 20 && e.counterA != 0; i++) {
			e.updateFrame(0);
		}
		assertEquals("a kill counts down counter A", 0, e.counterA);
		e.updateFrame(0);
		assertEquals("counter A at 0 runs event 14", 2, e.getTileValue(4, 21, 0));

		// Bit 0 picks counter B. 300 kept to a byte is 300 - 256 = 44.
		e.runScript(new int[] {word(0, 0, 10, 300 << 1 | 1)}, 0, 0, 0, null, null, null);
		assertEquals(-1, e.counterA);
		assertEquals("counter B is cut to a byte", 44, e.counterB);
		int[] specials = {word(0, 0, 4, 12), word(0, 0, 4, 10), word(0, 0, 4, 10)};
		e.runScript(specials, 0, 0, 0, null, null, null);
		// Arguments 12, 10 and 10 leave 1, and one more 10 brings it to 0. So each 10 counts
		// counter C down by one, and 12 had set it to 3.
		assertEquals(1, e.counterC);
		e.runScript(new int[] {word(0, 0, 4, 10)}, 0, 0, 0, null, null, null);
		e.updateFrame(0);
		assertEquals("counter C at 0 runs event 6", 2, e.getTileValue(5, 21, 0));
		e.runScript(new int[] {word(0, 0, 4, 9)}, 0, 0, 0, null, null, null);
		assertEquals(6, e.counterC);

		Widget owner = kind(0);
		// Command 2 sets a timer. With an owner it writes that actor's position[2], and without
		// one it writes stat 4.
		e.runScript(new int[] {word(0, 0, 2, 40)}, 0, 0, 0, null, owner, null);
		assertEquals("an actor's timer is its own", 40, owner.position[2]);
		e.runScript(new int[] {word(0, 0, 2, 40)}, 0, 0, 0, null, null, null);
		assertEquals("other scripts use the global timer", 40, e.getOrSetStat(4, 0, false));
	}

	@Test
	public void messagesRecordsClearsAndTheSaveCommand() throws Exception {
		Widget enemy = kind(1);
		int id = enemy.state[8];
		// Command 3 sends signal 14 to the actor with this id in stage 0, packed as stage << 12 |
		// id << 4 | signal.
		e.runScript(new int[] {word(0, 0, 3, 0 << 12 | id << 4 | 14)}, 0, 0, 0, null, null, null);
		assertEquals("signal 14 freezes", 31, enemy.state[10]);
		assertEquals(14, e.tileRecord(0, id, 0, false));
		// Command 8 removes the actor and stores 3 as its record, packed as stage << 12 | 3 << 6 |
		// id.
		e.runScript(new int[] {word(0, 0, 8, 0 << 12 | 3 << 6 | id)}, 0, 0, 0, null, null, null);
		assertFalse(e.pendingActors.contains(enemy));
		assertEquals(3, e.tileRecord(0, id, 0, false));
		assertEquals("a stage never visited keeps no record", 7, e.tileRecord(5, id, 0, false));

		// Command 9 saves, and a fresh engine must then continue at stage 0.
		e.runScript(new int[] {word(0, 0, 9, 0)}, 0, 0, 0, null, null, null);
		Game.assertContinues(e, 0);
	}

	/** Warps the hero to tile x, y of level, facing dir, and runs the tick that enters it. */
	void warp(int level, int x, int y, int dir) {
		// The same packing as the warps above: level << 14 | x << 8 | y << 2 | facing.
		e.runScript(new int[] {word(0, 0, 1, level << 14 | x << 8 | y << 2 | dir)}, 0, 0, 0, null, null, null);
		e.gameEnded = false;
		e.updateFrame(0);
	}

	/** Ticks the engine with key held, as the game loop hands it on, until done. */
	void tick(int key, BooleanSupplier done) {
		// At most 300 ticks. The assertion after the loop fails a run that never reaches done.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			e.updateFrame(key);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void aFollowerThatBoardsOnItsLastWaypointRidesUpAndWalksOn() {
		// Level 5, tile 7, 8, facing 0, next to the follower (kind 14) and the two-rider lift
		// (kind 11).
		warp(5, 7, 8, 0);
		Widget follower = kind(14);
		Widget lift = kind(11);
		// the follower's walk cycles end on even ticks: from an odd one the boarding below ends a cycle
		tick(0, () -> e.gameStats[0] % 2 == 1);
		tick(Game.UP, () -> follower.state[10] == 1);
		// the hero crosses the lift straight, so the follower trails onto it on its last waypoint
		tick(Game.DOWN, () -> follower.state[10] == 32);
		// waitCounter holds the skip the lift's boarding set.
		assertEquals("the lift's skip is taken on boarding", 2, follower.waitCounter);
		tick(Game.UP, () -> lift.state[10] != 11);
		tick(0, () -> lift.state[10] == 12);
		// After the lift reaches state 12, the hero walks up to row 4 or less, and the follower
		// must end within one tile of the hero in each axis.
		tick(Game.UP, () -> e.hero.state[1] <= 4);
		tick(0, () -> Math.abs(follower.state[0] - e.hero.state[0]) <= 1 && Math.abs(follower.state[1] - e.hero.state[1]) <= 1);
	}

	@Test
	public void theBossFiresOneShotAHitAreaEachRound() {
		// Level 9, tile 26, 50, facing 2, where the boss (kind 50) is.
		warp(9, 26, 50, 2);
		Widget boss = kind(50);
		tick(0, () -> boss.state[10] == 9);
		int before = e.effectActors.size();
		tick(0, () -> e.effectActors.size() != before);
		// A single tick of the boss's round adds six shots.
		assertEquals("pattern 0 fires from hit areas 0-5", 6, e.effectActors.size() - before);
	}

	@Test
	public void statsPackIntoTheirOwnBits() {
		// Words 1 and 2 are cleared first, so the reads show only what these writes stored.
		e.gameStats[1] = 0;
		e.gameStats[2] = 0;
		e.getOrSetStat(0, 4, true);
		e.getOrSetStat(1, 200, true);
		e.getOrSetStat(2, 9, true);
		e.getOrSetStat(4, 600, true);
		// 65535 must come back whole, so stat 5 has at least 16 bits of its own.
		e.getOrSetStat(5, 65535, true);
		assertEquals(4, e.getOrSetStat(0, 0, false));
		assertEquals(200, e.getOrSetStat(1, 0, false));
		assertEquals(9, e.getOrSetStat(2, 0, false));
		assertEquals(600, e.getOrSetStat(4, 0, false));
		assertEquals(65535, e.getOrSetStat(5, 0, false));
		// Rewriting stat 1 must leave the stats 0 and 2 written above as they were.
		e.getOrSetStat(1, 7, true);
		assertEquals(4, e.getOrSetStat(0, 0, false));
		assertEquals(9, e.getOrSetStat(2, 0, false));
	}

	@Test
	public void packedFieldsReadAndWriteOnlyTheirBits() {
		Vector v = new Vector();
		v.addElement(new String[] {"name", "a", "b"});
		// Reading field f uses the descriptor at index f + 1: low byte 1 means an int, bits 8-15
		// give the index into the record's int array, bits 16-23 the shift and bits 24-31 the
		// width. Field 1 is thus bits 8-11 of 0x0F5, which reads 0; field 2 is all 32 bits of -3.
		v.addElement(new int[] {0, 1 | 0 << 8 | 8 << 16 | 4 << 24, 1 | 1 << 8 | 0 << 16 | 32 << 24});
		v.addElement(new String[] {"猫"});
		v.addElement(new int[] {0x0F5, -3});
		String[] name = new String[1];
		canvas.readPackedField(v, 0, 0, 0, name, false);
		assertEquals("猫", name[0]);
		assertEquals(0, canvas.readPackedField(v, 0, 1, 0, null, false));
		assertEquals("full width keeps the sign", -3, canvas.readPackedField(v, 0, 2, 0, null, false));
		// Writing 0x1A into the 4-bit field keeps 0xA, and 0x0F5 becomes 0xAF5.
		canvas.readPackedField(v, 0, 1, 0x1A, null, true);
		assertEquals("a write keeps to its width", 0xA, canvas.readPackedField(v, 0, 1, 0, null, false));
		assertEquals(0xAF5, ((int[]) v.elementAt(3))[0]);
		assertEquals("records past the end read 0", 0, canvas.readPackedField(v, 1, 1, 0, null, false));
		assertEquals("fields past the end read 0", 0, canvas.readPackedField(v, 0, 3, 0, null, false));
	}

	@Test
	public void arraysRoundTripThroughWriteAndRead() throws Exception {
		// One array of each type 0-3, then a null written as type 1.
		Object[] values = {new String[] {"甲", ""}, new int[] {1, -2, 1 << 30}, new short[] {-5, 300}, new byte[] {1, -1}, null};
		int[] types = {0, 1, 2, 3, 1};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < values.length; i++) {
			canvas.writeArray(out, values[i], types[i]);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertArrayEquals((String[]) values[0], (String[]) canvas.readArray(in, 0, 0));
		assertArrayEquals((int[]) values[1], (int[]) canvas.readArray(in, 0, 1));
		assertArrayEquals((short[]) values[2], (short[]) canvas.readArray(in, 0, 2));
		assertArrayEquals((byte[]) values[3], (byte[]) canvas.readArray(in, 0, 3));
		// The null written last reads back as null.
		assertNull(canvas.readArray(in, 0, 1));
	}

	@Test
	public void tilesAndScreenPointsConvertBothWays() {
		for (int[] cell : new int[][] {{0, 0}, {7, 28}, {19, 33}}) {
			short[] p = e.tileToScreen(cell[0], cell[1], new short[2]);
			// Tile centres: x = 30 * column + 15 and y = 14 * row + 7, so tile 7, 28 is at 225,
			// 399.
			assertArrayEquals(new short[] {(short) (30 * cell[0] + 15), (short) (14 * cell[1] + 7)}, p);
			short[] t = e.screenToTile(p[0], p[1], new short[2], true);
			assertArrayEquals(new short[] {(short) cell[0], (short) cell[1]}, t);
		}
		// Pixel -5 gives column -1; the division rounds down, not toward zero.
		assertEquals("left of the map is -1, not 0", -1, e.screenToTile(-5, 20, new short[2], true)[0]);
		// With false, the point comes back as given and is not turned into a tile.
		short[] grid = e.screenToTile(7 * 30 + 4, 28 * 14 + 9, new short[2], false);
		assertArrayEquals(new short[] {7 * 30 + 4, 28 * 14 + 9}, grid);
	}

	@Test
	public void theViewRangeCoversTheHeroOnAMapShorterThanTheScreen() {
		e.saving = true;
		// Warps to level 2, tile 12, 2, facing 3, with saving set.
		e.runScript(new int[] {word(0, 0, 1, 2 << 14 | 12 << 8 | 2 << 2 | 3)}, 0, 0, 0, null, null, null);
		// viewState[9] is taken as the map's pixel height. The tile range in viewState[2] to [5]
		// must still hold the hero's tile, and it starts at row 0.
		assertTrue("the map is shorter than the screen", e.viewState[9] < GameCanvas.screenHeight);
		assertEquals(0, e.viewState[3]);
		assertTrue(e.viewState[2] <= 12 && 12 < e.viewState[4]);
		assertTrue(e.viewState[3] <= 2 && 2 < e.viewState[5]);
	}

	@Test
	public void theGroundBlocksByQuarters() {
		Widget mover = kind(1);
		// The pixel origin of tile 5, 24, which is floor. The tile at column 1 is a wall.
		int x = 5 * 30, y = 24 * 14;
		assertNull("floor is open", e.findActorAt(x + 15, y + 7, 0, 0, mover, false, true, false));
		assertSame("a wall blocks", mover, e.findActorAt(30 + 15, y + 7, 0, 0, mover, false, true, false));
		assertSame("off the map blocks", mover, e.findActorAt(-40, y, 4, 4, mover, false, true, false));
		// Bit q of tileImageIds[1] blocks quarter q of the tile, as 1 and 8 | 2 show below.
		e.tileImageIds[1] = 1;
		assertSame("quarter 0 is the left", mover, e.findActorAt(x + 2, y + 7, 0, 0, mover, false, true, false));
		assertNull(e.findActorAt(x + 27, y + 7, 0, 0, mover, false, true, false));
		assertNull(e.findActorAt(x + 15, y + 1, 0, 0, mover, false, true, false));
		e.tileImageIds[1] = 8 | 2;
		assertSame("quarter 1 is the top", mover, e.findActorAt(x + 15, y + 1, 0, 0, mover, false, true, false));
		assertSame("quarter 3 is the bottom", mover, e.findActorAt(x + 15, y + 12, 0, 0, mover, false, true, false));
		assertNull(e.findActorAt(x + 27, y + 7, 0, 0, mover, false, true, false));
		Widget shot = new Widget(e, 3, 0);
		// Kind 31 in flags bits 4-9 marks a shot.
		shot.flags = 31 << 4;
		assertNull("shots fly over the void", e.findActorAt(15, 15, 0, 0, shot, false, true, false));
	}

	@Test
	public void actorsAreSortedByScreenYAndOffScreenOnesLeftOut() throws Exception {
		Method insert = MapEngine.class.getDeclaredMethod("insertSortedActor", Widget.class);
		insert.setAccessible(true);
		byte set = e.spriteTables[1][18];
		// Screen y is 385 for row 27, 399 for row 28 and 413 for row 29. Tile 19, 2 is off screen,
		// so its insert returns false.
		int[][] cells = {{7, 27}, {6, 29}, {8, 28}, {5, 28}, {19, 2}};
		Widget[] actors = new Widget[cells.length];
		e.activeActors.removeAllElements();
		for (int i = 0; i < cells.length; i++) {
			actors[i] = new Widget(e, 0, 0);
			actors[i].init(cells[i][0], cells[i][1], canvas.frames[set], canvas.animIds[set], 0, null);
			actors[i].setState(0, 0);
			assertEquals(i < 4, insert.invoke(e, actors[i]));
		}
		// 8, 28 and 5, 28 tie at 399, and the earlier insert stays first.
		assertArrayEquals(new Object[] {actors[0], actors[2], actors[3], actors[1]}, e.activeActors.toArray());
	}

	@Test
	public void setTileBitsWritesOnlyItsLayer() {
		int before = e.tileGrid[22][4];
		// Layer 1 is bits 4-7 of tileGrid[y][x], so 0x13 keeps only 3.
		assertTrue(e.setTileBits(4, 22, 1, 0x13));
		assertEquals("cut to the mask", 3, e.getTileValue(4, 22, 1));
		assertEquals(before & ~0xF0 | 3 << 4, e.tileGrid[22][4]);
		assertFalse("no layer 4 here", e.setTileBits(4, 22, 4, 1));
		// Column 20 lies past the map's edge.
		assertFalse("off the map", e.setTileBits(20, 22, 0, 1));
		assertEquals(0, e.getTileValue(-1, 0, 0));
	}

	@Test
	public void navigateIndexMovesWrapsAndStops() {
		// The arguments are index, count, key, flags and the first index. Flag bit 2 wraps and
		// flag bit 0 lets left and right move the index, as the cases below show.
		assertEquals(1, GameCanvas.navigateIndex(0, 3, Game.DOWN, 2, 0));
		assertEquals("no wrap stops at the end", 2, GameCanvas.navigateIndex(2, 3, Game.DOWN, 2, 0));
		assertEquals("wrap goes to the first", 1, GameCanvas.navigateIndex(3, 4, Game.DOWN, 6, 1));
		assertEquals("wrap from the first goes to the last", 3, GameCanvas.navigateIndex(1, 4, Game.UP, 7, 1));
		assertEquals("left and right need bit 0", 2, GameCanvas.navigateIndex(2, 4, Game.RIGHT, 2, 0));
		assertEquals(3, GameCanvas.navigateIndex(2, 4, Game.RIGHT, 1, 0));
	}

	@Test
	public void textIsWrappedSplitAndFormatted() {
		// The width of three characters, so lines break every three characters and again at the
		// newline.
		String[] lines = canvas.wrapText("一二三四五六七八九十\n甲", canvas.font.stringWidth("一二三"));
		assertArrayEquals(new String[] {"一二三", "四五六", "七八九", "十", "甲"}, lines);
		assertEquals(0, canvas.wrapText("", 50).length);
		// A blank line is not returned alone; its newline stays at the front of the next line.
		assertArrayEquals(new String[] {"a", "b", "\nc"}, canvas.splitLines("a\nb\n\nc"));
		assertEquals("b", canvas.getLine("a\nb", 1));
		assertEquals("", canvas.getLine("a\nb", 5));
		// A %2 with no argument gives nothing.
		assertEquals("第3关，x", canvas.formatString("第%0关，%1%2", new String[] {"3", "x"}));
	}

	@Test
	public void aMissingLevelOrSaveIsRefused() {
		e.recordId = 99;
		// 99 is a record id the store does not hold.
		assertFalse("a save record the store does not hold is not written", e.saveState(0));
		assertFalse(canvas.loadLevel(10, e, false));
		MapEngine fresh = new MapEngine(canvas, 10);
		// A new engine starts with record id -1 until loadSaveIndex finds a save.
		assertEquals(-1, fresh.recordId);
		assertFalse("no save yet", fresh.loadGameState(0));
	}
}
