/*
 * Runs a tile-map game session. The constructor loads the unit and attack tables and the sound
 * players, and enterLevel decodes the packed tile grid into ground, decor and actor layers.
 * updateFrame steps a state machine each tick: it fires script events, updates the hero, shots and
 * actors, and rebuilds the priority-sorted paint list. runScript decodes packed int words into
 * commands and recurses for yes, no and choice branches. paintWorld draws over a ground back
 * buffer that scrollView shifts and patches through paintShadows. viewState carries scroll offset,
 * visible range and scratch coordinates between methods, gameStats packs state, stage and timers,
 * and dirtyFlags marks what to repaint.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class MapEngine {
  /**
   * Command codes, read from bits 20-23 of a script word and dispatched by the switch in
   * runScript.
   */
  static final byte CMD_CONFIRM = 11;
  static final byte CMD_CLEAR_ACTOR = 8;
  static final byte CMD_WARP = 1;
  static final byte CMD_DIALOG = 0;
  static final byte CMD_SAVE = 9;
  static final byte CMD_CHOICE = 12;
  static final byte CMD_HERO_PRESS = 7;
  static final byte CMD_SET_TILE = 14;
  static final byte CMD_ACTOR_MESSAGE = 3;
  static final byte CMD_SET_MODE = 5;
  static final byte CMD_SPECIAL = 4;
  static final byte CMD_HERO_ACT = 6;
  static final byte CMD_MOVE = 13;
  static final byte CMD_COUNTER = 10;
  static final byte CMD_TIMER = 2;

  /**
   * Values of stat 0, the game state that updateFrame switches on; enterLevel sets 2 or 1, and the
   * fall-through chain in updateFrame then settles on 4.
   */
  static final byte GAME_STOPPED = 5;
  static final byte GAME_RESUMED = 1;
  static final byte GAME_RUNNING = 4;
  static final byte GAME_WARPING = 3;
  static final byte GAME_ENTERED = 2;
  static final byte GAME_IDLE = 0;

  static final byte STAGE_5 = 5;
  static final byte STAGE_6 = 6;
  static final byte STAGE_7 = 7;
  static final byte STAGE_8 = 8;
  static final byte STAGE_9 = 9;
  static final byte STAGE_10 = 10;
  static final byte STAGE_11 = 11;
  static final byte STAGE_12 = 12;

  static final byte SPRITE_PORTRAITS = 28;
  static final byte SPRITE_SET_14 = 14;
  static final byte SPRITE_SET_16 = 16;
  static final byte SPRITE_PROJECTILES = 20;
  static final byte SPRITE_SET_3 = 3;
  static final byte SPRITE_SET_15 = 15;
  static final byte SHOT_DIRECTION = 3;
  static final byte SPRITE_HIT_EFFECT = 26;
  static final byte SPRITE_SET_4 = 4;
  static final byte SPRITE_SET_18 = 18;
  static final byte SPRITE_SET_19 = 19;
  static final byte SPRITE_SET_20 = 20;

  static final byte ACTION_MOVE = 1;
  static final byte ACTION_IDLE = 0;
  static final byte ACTION_2 = 2;
  static final byte ACTION_5 = 5;
  static final byte ACTION_3 = 3;
  static final byte ACTION_6 = 6;
  static final byte ACTION_7 = 7;
  static final byte ACTION_8 = 8;
  static final byte ACTION_ATTACK = 9;
  static final byte ACTION_10 = 10;
  static final byte ACTION_11 = 11;
  static final byte ACTION_12 = 12;
  static final byte ACTION_13 = 13;
  static final byte ACTION_14 = 14;
  static final byte ACTION_15 = 15;
  static final byte ACTION_4 = 4;
  static final byte ACTION_16 = 16;
  static final byte ACTION_17 = 17;
  static final byte ACTION_18 = 18;
  static final byte ACTION_19 = 19;
  static final byte ACTION_20 = 20;
  static final byte ACTION_21 = 21;
  static final byte ACTION_22 = 22;
  static final byte ACTION_DIE = 23;

  /**
   * Indices into a Widget's state array as the code below uses them; for example slot 12 is
   * reduced by shot damage, and a unit at or below 0 there is sent to action 23.
   */
  static final byte UNIT_TILE_Y = 1;
  static final byte UNIT_TILE_X = 0;
  static final byte UNIT_2 = 2;
  static final byte UNIT_6 = 6;
  static final byte UNIT_ALIVE = 7;
  static final byte UNIT_ID = 8;
  static final byte UNIT_DIRECTION = 9;
  static final byte UNIT_11 = 11;
  static final byte UNIT_HIT_FLASH = 17;
  static final byte UNIT_10 = 10;
  static final byte UNIT_HEALTH = 12;
  static final byte UNIT_AMMO = 13;

  /**
   * Indices into levelConfig: 0 is the layout (below 2 a plain grid, 5 staggered rows), 1 to 5 the
   * bit shifts of tile layers 0 to 4, 6 to 9 the per-column and per-row pixel steps, 10 and 11 the
   * tile width and height.
   */
  static final byte CFG_GROUND_SHIFT = 1;
  static final byte CFG_5 = 5;
  static final byte CFG_LAYOUT = 0;
  static final byte CFG_ACTOR_SHIFT = 3;
  static final byte CFG_DECOR_SHIFT = 2;
  static final byte CFG_STEP_X = 6;
  static final byte CFG_PARAM_SHIFT = 4;

  /**
   * Event numbers matched against the top four bits of script words and passed to Widget.update;
   * -1 is the per-frame tick.
   */
  static final byte EVENT_STEP_OFF = 13;
  static final byte EVENT_COUNTER_DONE = 14;
  static final byte EVENT_NO = 10;
  static final byte EVENT_YES = 9;
  static final byte EVENT_COUNTER_C = 6;
  static final byte EVENT_7 = 7;
  static final byte EVENT_RESUME = 1;
  static final byte EVENT_2 = 2;
  static final byte EVENT_12 = 12;
  static final byte EVENT_EXIT = 3;
  static final byte EVENT_ENTER = 0;
  static final byte EVENT_5 = 5;
  static final byte EVENT_TICK = -1;
  static final byte EVENT_TALK = 4;
  static final byte EVENT_CHOICE = 11;
  static final byte EVENT_TIMER = 8;

  /**
   * counterA and counterB are -1 when idle; updateFrame runs level event 14 on every tick where
   * either is 0, and CMD_COUNTER arms at most one of them.
   */
  protected byte counterA;
  /**
   * One row per unit except the last three: column 0 is three times unit stat 0 and column 1 a
   * copy of unit stat 5, both filled in the constructor.
   */
  protected byte[][] savedUnitStats;
  protected byte[][] attackStats;
  Widget scriptActor;
  static final byte TILE_SIZE = 30;

  static final byte MAX_HEALTH = 3;

  static final int NEAR_RANGE_SQ;
  static final int FAR_RANGE_SQ;

  protected byte selectedUnit;
  protected byte counterB;
  protected byte counterC;
  /**
   * Unit table from text bank 0, one row per unit; the code reads column 2 as weapon, 3 as burst,
   * 4 as damage, 5 as ammo, 6 as cooldown, 7 as shot speed, and columns from 8 onward as x,y
   * offset pairs, one pair per facing.
   */
  byte[][] unitStats;
  String[] unitNames;
  /**
   * Slot index used when a shot strikes a kind 50 actor; -1 until something sets it.
   */
  byte hitSlot;
  /**
   * One mask per pixel row inside a tile; findActorAt tests bit 30 - inX of row inY to choose
   * between the left/right and top/bottom quarters.
   */
  int[] collisionMasks;
  private Image tileImage;
  /**
   * Wrap-around origin inside viewImage, kept between 0 and the view width and height so that the
   * four quadrant blits in paintView line up.
   */
  private short scrollOffsetX;
  private short scrollOffsetY;
  private boolean paused;
  /**
   * Set while warping, loading or teleporting; paintWorld draws nothing, and the next updateFrame
   * fades out and back in, then clears it.
   */
  private boolean suppressPaint;
  /**
   * Selects the tile source: false draws ground-layer sprites from tileImageIds, true draws
   * decor-layer sprite sets from spriteTables[0].
   */
  private boolean usesFrameSprites;
  private String recordStoreName = "game";
  private InputStream musicStream;

  protected GameCanvas canvas;
  /**
   * Divisor for the pixel steps in moveInDirection; enterLevel sets it to twice the tile size for
   * grid layouts.
   */
  protected byte[] tileSizeScale;
  protected boolean cameraLocked;

  /**
   * Tile width and height in pixels, used by collision and screen-to-tile conversion; enterLevel
   * recomputes them for each layout.
   */
  protected byte[] tileSize;

  /**
   * Pre-rendered tile images, one per tile kind, rebuilt by paintView when the stage changes.
   */
  private Image[] frameImages;

  /**
   * One Player per path/type pair of soundResources; volumeControls is filled in parallel as each
   * sound starts.
   */
  private Player[] players;
  private String[] soundResources;
  VolumeControl[] volumeControls;

  protected short[] actorInfo;

  boolean saving;
  protected boolean gameEnded;
  boolean heroInvincible;
  boolean radarView;
  /**
   * Repaint bits: 1 means the view scrolled (scrollView), 2 that shots were added (fireShot); 127
   * forces everything. paintWorld clears the bits, and updateFrame re-sorts the actors while any
   * bit is set.
   */
  protected byte dirtyFlags;
  /**
   * Reduction factors from map pixels to radar pixels, 4 across and 2 down by default.
   */
  byte tileScaleX;
  byte tileScaleY;
  byte codeProgress;
  /**
   * While true, moveCamera glides toward its target in small steps instead of jumping, and clears
   * this flag on arrival.
   */
  boolean cameraSnapping;
  /**
   * In normal view this holds the ground layer drawn at offset viewState[12],[13]; in radar view
   * it holds the minimap. scratchBuffer is the other half of a double buffer that is swapped on
   * each scroll.
   */
  protected Image backBuffer;
  protected Image scratchBuffer;
  /**
   * False forces paintView to redraw the whole viewImage on its next call.
   */
  boolean viewBufferValid;
  private int[] flagBits;

  private boolean soundLoaded;
  /**
   * Scroll offset that viewImage was last painted for; paintView compares it with the current
   * offset to find the scroll delta.
   */
  private int viewX;
  private int viewY;
  /**
   * Radar sweep angle in degrees, advanced by 30 each running frame and wrapped at 360.
   */
  short rotationAngle;
  /**
   * Stage number stored in the save record; loadGameState uses it as an index into its list of
   * warp scripts.
   */
  int saveSlot;
  protected byte[] levelConfig;
  /**
   * Pairs per ground tile value v: entry 2v-2 is the sprite frame to draw and entry 2v-1 a 4-bit
   * mask of blocked quarters, where 15 means fully blocked.
   */
  protected short[] tileImageIds;

  // Unit offsets for the four facing directions
  static byte[][] DIRECTIONS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };

  /**
   * [0] is the frame counter, [1] four byte stats (0 game state, 1 level event value, 2 stage),
   * [2] two 16-bit countdown timers; access [1] and [2] through getOrSetStat.
   */
  protected int[] gameStats;
  /**
   * Script arrays of the level; [0] is the level script used by runMapEvent and CMD_TIMER, and the
   * array length plus one sizes each savedTileStates entry.
   */
  protected int[][] levelTileSets;
  /**
   * Each cell packs up to five layers, layer n at shift levelConfig[n+1] under mask tileMasks[n];
   * the code reads layer 0 as ground, 1 as decor, 2 as actor sprite and 3 as actor parameter.
   */
  protected int[][] tileGrid;
  protected int[] tileMasks;
  /**
   * Per level, one state byte per scripted actor id; created on first entry with every byte set to
   * 1, kept across visits, and cleared by resetGame and loadGameState.
   */
  private byte[][] savedTileStates;
  /**
   * [0] maps decor values to sprite sets; [1] maps unit and actor indices to sprite sets, with
   * weapons from index 20, the hit effect at 26 and portraits at 28.
   */
  protected byte[][] spriteTables;
  /**
   * [0],[1] receive a tile position in paintMinimap; [2],[3] hold the view-centre offset in radar
   * scale, set by scrollView.
   */
  short[] cameraOffset;
  /**
   * Left, top, right and bottom edges of the playfield in screen pixels.
   */
  protected short[] viewBounds;
  /**
   * Shared view state: [0],[1] scratch output of the coordinate helpers, [2]-[5] first column,
   * first row, end column and end row visible, [6],[7] scroll offset, [8],[9] map size in pixels,
   * [10],[11] map size in tiles, [12],[13] offset the back buffer was drawn at, [16],[17] scroll
   * still to patch into it.
   */
  protected short[] viewState;
  /**
   * Paint order, rebuilt on each dirty frame by insertSortedActor in ascending getPriority order;
   * paintTiles relies on this order to interleave actors with tile rows.
   */
  protected Vector activeActors;
  /**
   * Actors spawned from the tile grid by enterLevel; entries removed by scripts get state[7] = -1.
   */
  protected Vector pendingActors;
  /**
   * Where moveCamera last aimed the view centre; reused when keepTarget is true.
   */
  short[] targetPosition;
  protected CatScreen hero;
  private Random random;
  boolean resourcesLoaded;
  private int lastFrameIndex;

  Image viewImage;
  /**
   * RecordStore id of the save record; -1 until loadSaveIndex reads it from record 1 or saveState
   * creates the record.
   */
  int recordId;
  protected String[][] dialogText;
  protected String messageText;
  Vector portraitSprites;
  /**
   * Live shots; broadcastEvent updates them, and they are added to the paint list on each dirty
   * frame.
   */
  Vector effectActors;

  static {
    // Squared radii of two ranges, one fifth and two fifths of the screen width, each doubled; a
    // 240-pixel screen gives 48*48*2 = 4608 and 96*96*2 = 18432.
    NEAR_RANGE_SQ = GameCanvas.screenWidth / 5 * (GameCanvas.screenWidth / 5) * 2;
    FAR_RANGE_SQ = GameCanvas.screenWidth * 2 / 5 * (GameCanvas.screenWidth * 2 / 5) * 2;
  }

  /**
   * reads the attribute table from text bank 0 and the enemy table from bank 1, loads list 8 into
   * portraitSprites and prefetches sounds
   */
  public MapEngine(GameCanvas canvas, int levelCount) {
    // Default tile size; enterLevel replaces it according to each level's layout.
    tileSize = new byte[] { 60, 29 };

    tileSizeScale = new byte[] { 2, 2 };

    // All bits set, so the first paint draws everything.
    dirtyFlags = 127;

    // updateFrame does nothing while this is true; resetGame and loadGameState clear it.
    gameEnded = true;

    cameraLocked = false;

    flagBits = new int[32];

    gameStats = new int[3];

    random = new Random();

    suppressPaint = false;

    collisionMasks = new int[] { 2147483640, 536870880, 134217600, 33553920, 8386560, 2088960, 491520, 196608, 491520, 2088960, 8386560, 33553920, 134217600, 536870880, 2147483640 };

    unitStats = null;
    unitNames = null;

    effectActors = new Vector();

    selectedUnit = 0;

    attackStats = null;
    savedUnitStats = null;

    portraitSprites = new Vector();
    // -1 leaves the countdowns idle, so updateFrame fires no counter events.
    counterA = -1;
    counterB = -1;
    counterC = -1;
    hitSlot = -1;
    heroInvincible = false;

    codeProgress = 0;

    radarView = false;
    cameraOffset = new short[4];
    tileScaleX = 4;
    tileScaleY = 2;
    resourcesLoaded = false;

    targetPosition = new short[] { 0, 0 };

    cameraSnapping = false;

    // Path and MIME type pairs; player i plays pair i, so player 0 is /0.mid, player 2 is /0.wav
    // and player 6 is /4.wav.
    soundResources = new String[] { "/0.mid", "audio/midi", "/1.mid", "audio/midi", "/0.wav", "audio/x-wav", "/1.wav", "audio/x-wav", "/2.wav", "audio/x-wav", "/3.wav", "audio/x-wav", "/4.wav", "audio/x-wav", "/5.wav", "audio/x-wav", "/6.wav", "audio/x-wav", "/7.wav", "audio/x-wav", "/8.wav", "audio/x-wav", "/2.mid", "audio/midi" };

    players = new Player[soundResources.length / 2];
    volumeControls = new VolumeControl[players.length];
    musicStream = null;

    recordId = -1;
    saveSlot = -1;
    saving = false;
    soundLoaded = false;
    lastFrameIndex = -1;
    usesFrameSprites = false;
    paused = false;
    this.canvas = canvas;
    viewState = new short[18];
    spriteTables = new byte[2][];
    viewBounds = new short[4];
    viewBounds[0] = 0;
    viewBounds[1] = 0;
    viewBounds[2] = GameCanvas.screenWidth;
    viewBounds[3] = GameCanvas.screenHeight;

    // One state array per level, created when enterLevel first visits that level.
    savedTileStates = new byte[levelCount][];
    pendingActors = new Vector();
    activeActors = new Vector();
    hero = new CatScreen(this);

    random.setSeed(System.currentTimeMillis());

    Vector buf = new Vector();

    // Bank 0 arrives as two buffer elements per row after a leading pair. Element 1's length is
    // the column count including the name column, so a 40-element buffer whose element 1 has
    // length 14 gives 19 rows of 13 stats.
    this.canvas.loadRecordData(0, buf);
    int[] tempWidths = (int[])buf.elementAt(1);
    int cols = tempWidths.length - 1;
    int rows = buf.size() / 2 - 1;

    unitStats = new byte[rows][cols];
    // Needs at least three rows; the last three units get no saved stats.
    savedUnitStats = new byte[rows - 3][2];
    unitNames = new String[rows];

    for (int i = 0; i < rows; i++) {
      String[] nameOut = new String[1];
      // Column 0 of each row is the unit name; stats start at column 1.
      this.canvas.readPackedField(buf, i, 0, 0, nameOut, false);
      unitNames[i] = nameOut[0];

      for (int j = 0; j < cols; j++) {
        unitStats[i][j] = (byte)this.canvas.readPackedField(buf, i, j + 1, 0, null, false);
      }

      if (i < savedUnitStats.length) {
        // Example: a unit with stat 0 of 2 and stat 5 of 30 is saved as {6, 30}.
        savedUnitStats[i][0] = (byte)(unitStats[i][0] * 3);
        savedUnitStats[i][1] = unitStats[i][5];
      }
    }

    // The same buffer is refilled from bank 1; this table has no name column, so every column is a
    // stat.
    this.canvas.loadRecordData(1, buf);
    cols = ((int[])buf.elementAt(1)).length;
    rows = buf.size() / 2 - 1;
    attackStats = new byte[rows][cols];
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < cols; j++)
        attackStats[i][j] = (byte)this.canvas.readPackedField(buf, i, j, 0, null, false);
    this.canvas.loadTileList(8, portraitSprites, false);
    // With prefetch true, every player is created and realized; the id and loop arguments are
    // ignored on that path.
    playSound(0, 0, true);
  }

  /**
   * Only the hero carries ammo: state[13] is reset to column 5 of its current unit row, which is
   * state[5].
   */
  protected void refillAmmo(int event, Widget actor) {
    if (actor != hero)
      return;
    actor.state[13] = unitStats[actor.state[5]][5];
  }

  /**
   * Passes the event and time to every live shot, in list order.
   */
  private void broadcastEvent(int event, int time) {
    for (int i = 0; i < effectActors.size(); i++)
      ((Widget)effectActors.elementAt(i)).update(event, time, null);
  }

  /**
   * handles a shot reaching a point or target; false means the shot passes on, true that it is
   * spent. Hero-side shots have side 0 and enemy shots 1; the hero side is the hero plus kinds
   * 5 and 14
   */
  protected boolean applyHit(Widget shot, int x, int y, Widget target) {
    // The kind sits in bits 4-9 of flags; a miss with a null target gets -1 and skips every kind
    // test.
    int kind = target == null ? -1 : target.flags >> 4 & 0x3F;

    // Kinds 10, 11, 12 and 55 let shots pass through untouched.
    if ((kind == 10) || (kind == 11) || (kind == 12) || (kind == 55)) {
      return false;
    }

    // a shot never hurts its own side
    if ((target != null) && (target.state[5] >= 0) && ((((target == hero) || (kind == 5) || (kind == 14)) && (shot.side == 0)) || ((target != hero) && (kind != 5) && (kind != 14) && (shot.side == 1))))
    {
      return false;
    }
    // From here on the shot is spent: it switches to action 23 keeping its facing and shows the
    // hit-effect frame.
    shot.setState(shot.state[9], 23);
    shot.overlay = getFrameData(0);

    // on a kind 50 target the effect sits on the slot picked by hitSlot, which must then
    // be a valid slot index
    if ((target != null) && (kind == 50)) {
      // The slot offset is relative to the target's pixel position.
      shot.position[0] = (short)(target.slots[hitSlot][0] + target.position[0]);
      shot.position[1] = (short)(target.slots[hitSlot][1] + target.position[1]);
    } else {
      shot.position[0] = (short)x;
      shot.position[1] = (short)y;
    }

    // Shots carry state[5] = -1, so a shot struck by another shot takes no damage.
    if ((target != null) && (target.state[5] >= 0)) {
      if ((((target == hero) || (kind == 5) || (kind == 14)) && (shot.side == 0)) || ((target != hero) && (kind != 5) && (kind != 14) && (shot.side == 1)))
      {
        return true;
      }

      // Enemy-side targets always take damage; the hero, kind 5 and kind 14 take it only when
      // heroInvincible is false. state[17] = 3 starts the hit flash.
      if ((target != hero) && (kind != 5) && (kind != 14)) {
        target.state[12] = (byte)(target.state[12] - shot.state[12]);
        target.state[17] = 3;
      }
      else if (!heroInvincible) {
        target.state[12] = (byte)(target.state[12] - shot.state[12]);
        target.state[17] = 3;
      }

      // Kind 1 targets also get state[11] = 5 and, when state[10] is above 1, start action 1
      // facing away from the shot: facings 0 and 1 map to 2 and 3, and 2 and 3 map to 0 and 1, so
      // a shot facing 3 turns them to 1.
      if (kind == 1) {
        target.state[11] = 5;
        if (target.state[10] > 1) {
          target.startAction(1, shot.state[9] < 2 ? shot.state[9] + 2 : shot.state[9] - 2, 0);
        }
      }

      if (kind == 50) {
        // Kind 50 also records the damage on the struck slot.
        target.applyHit(true, hitSlot, shot.state[12]);
      }

      // Health at or below zero sends the target to action 23 with its current facing.
      if (target.state[12] <= 0) {
        target.setState(target.state[9], 23);
      }
    }
    // A miss with no target also ends here, so the shot is spent at the given point.
    return true;
  }

  void onIdle(int time)
  {
  }

  /**
   * Draws the map only when bit 0 or 1 of dirtyFlags is set, draws the HUD on every call, then
   * clears all repaint bits.
   */
  void paintWorld(Graphics g)
  {
    if (suppressPaint)
      return;
    if ((dirtyFlags & 0x3) != 0)
      if (radarView) {
        paintRadar(g);
      } else {
        // paintActors lays down the back buffer and the flat actor kinds, then paintTiles draws
        // decor and the sorted actors on top of them.
        paintActors(g);
        paintTiles(g);
      }
    hero.drawHud(g);

    dirtyFlags = 0;
  }

  /**
   * Keeps viewImage as a wrap-around copy of the tile layer: after a scroll, only the newly
   * exposed strips are painted, at positions shifted by scrollOffsetX/Y, and four clipped blits
   * reassemble the screen.
   */
  public synchronized void paintView(Graphics g)
  {
    short w = GameCanvas.screenWidth;
    short h = viewBounds[3];

    // The view image moves opposite to the scroll offset.
    int dx = -viewState[6];
    int dy = -viewState[7];

    if (viewImage == null) {
      viewImage = Image.createImage(w, h);
      viewBufferValid = false;
    }

    // Full rebuild: reset the wrap origin and redraw everything.
    if (!viewBufferValid) {
      scrollOffsetY = 0;
      scrollOffsetX = 0;

      int level = getOrSetStat(2, 0, false);
      // Tile images are rebuilt only when soundLoaded is set and the stage in stat 2 differs from
      // the stage they were last built for.
      if ((soundLoaded) && (lastFrameIndex != level)) {
        lastFrameIndex = level;
        if (!usesFrameSprites) {
          // One image per ground tile kind, each holding that kind's sprite centred; tileImageIds
          // holds two entries per kind.
          frameImages = new Image[tileImageIds.length / 2];
          for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = Image.createImage(tileSize[0], tileSize[1]);
            Graphics frameGraphics = frameImages[i].getGraphics();
            canvas.drawSpriteFrame(frameGraphics, tileImageIds[(i * 2)], tileSize[0] / 2, tileSize[1] / 2, null, 0);
          }
        }
        else {
          frameImages = new Image[spriteTables[0].length];
          for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = Image.createImage(tileSize[0], tileSize[1]);
            Graphics frameGraphics = frameImages[i].getGraphics();

            if (paused) {
              // When paused is set, the code picks a single frame for the current tick and draws
              // its parts one by one; otherwise drawSprites animates the set directly.
              int frame = gameStats[0] % canvas.frames[spriteTables[0][i]][0].length;
              int[] parts = { canvas.frames[spriteTables[0][i]][0][frame] };
              // high bit marks a composite frame made of several parts
              if (parts[0] >> 31 != 0)
                parts = canvas.spriteTable[(parts[0] & 0x7FFFFFFF)];
              for (int p = 0; p < parts.length; p++) {
                // Part word: bits 20-30 hold the frame id, and bits 10-19 and 0-9 hold the x and y
                // offsets biased by 512, so a field of 520 means +8 pixels.
                int frameId = parts[p] >> 20 & 0x7FF;
                int dataIndex = parts[p] >> 20 & 0x7FF;
                int offX = (parts[p] >> 10 & 0x3FF) - 512;
                int offY = (parts[p] & 0x3FF) - 512;
                int pos = dataIndex << 1;
                // The second spriteData word per frame: bits 12-23 width, 0-11 height, 24-31
                // rotation. Rotations 1 and 3 are quarter turns, so width and height swap.
                int partW = canvas.spriteData[(pos + 1)] >> 12 & 0xFFF;
                int partH = canvas.spriteData[(pos + 1)] & 0xFFF;
                int rotation = canvas.spriteData[(pos + 1)] >> 24 & 0xFF;
                if ((rotation == 1) || (rotation == 3)) {
                  int swap = partW; partW = partH; partH = swap;
                }

                tileImage = Image.createImage(partW, partH);
                Graphics partGraphics = tileImage.getGraphics();
                canvas.drawSpriteFrame(partGraphics, frameId, partW / 2, partH / 2, null, 0);
                // The part is centred on the tile centre plus its offset; anchor 20 is TOP|LEFT.
                int cx = tileSize[0] / 2 + offX;
                int cy = tileSize[1] / 2 + offY;
                frameGraphics.drawImage(tileImage, cx - (partW >> 1), cy - (partH >> 1), 20);
              }
            }
            else {
              canvas.drawSprites(frameGraphics, canvas.frames[spriteTables[0][i]][0], tileSize[0] / 2, tileSize[1] / 2, gameStats[0], -1, null);
            }
          }
        }

      }

      // Remember the offset this full render belongs to.
      viewX = dx;
      viewY = dy;

      Graphics graphics = viewImage.getGraphics();
      graphics.setColor(0);
      graphics.fillRect(0, 0, w, h);
      paintTileLayerClip(graphics, 0, 0, new short[] { 0, 0, w, h }, 0);
      viewBufferValid = true;
    } else if ((viewX != dx) || (viewY != dy)) {
      // Scroll delta since the last paint; adding it to the wrap origin and wrapping by the view
      // size shows where the new strip lands. Example: width 240, origin 230 and dX 20 give 250,
      // so shiftX = 240 - 230 = 10 pixels before the seam, and the origin becomes 10.
      int dX = dx - viewX;
      int dY = dy - viewY;
      viewX = dx;
      viewY = dy;
      scrollOffsetX += dX;
      scrollOffsetY += dY;

      int shiftX = 0;
      int shiftY = 0;

      if (scrollOffsetX < 0) {
        shiftX = scrollOffsetX - dX;
        scrollOffsetX += w;
      }
      else if (scrollOffsetX > w) {
        shiftX = w - (scrollOffsetX - dX);
        scrollOffsetX -= w;
      }

      if (scrollOffsetY < 0) {
        shiftY = scrollOffsetY - dY;
        scrollOffsetY += h;
      }
      else if (scrollOffsetY > h) {
        shiftY = h - (scrollOffsetY - dY);
        scrollOffsetY -= h;
      }

      Graphics gfx = viewImage.getGraphics();
      // The content moved right, so the left strip is new. With a seam, the strip is split at it,
      // and each piece is painted in two parts, above and below the wrap row.
      if (dX < 0) {
        if (shiftX != 0) {
          paintTileLayerClip(gfx, dX + shiftX, scrollOffsetY, new short[] { (short)-(dX + shiftX), 0, (short)-dX, (short)(h - scrollOffsetY) }, 1);

          paintTileLayerClip(gfx, dX + shiftX, -(h - scrollOffsetY), new short[] { (short)-(dX + shiftX), (short)(h - scrollOffsetY), (short)-dX, h }, 1);
        }

        paintTileLayerClip(gfx, scrollOffsetX, scrollOffsetY, new short[] { 0, 0, (short)-dX, (short)(h - scrollOffsetY) }, 1);

        paintTileLayerClip(gfx, scrollOffsetX, -(h - scrollOffsetY), new short[] { 0, (short)(h - scrollOffsetY), (short)-dX, h }, 1);
      }
      else if (dX > 0) {
        if (shiftX != 0) {
          paintTileLayerClip(gfx, shiftX, scrollOffsetY, new short[] { (short)(w - shiftX * 2), 0, (short)(w - shiftX), (short)(h - scrollOffsetY) }, 2);

          paintTileLayerClip(gfx, shiftX, -(h - scrollOffsetY), new short[] { (short)(w - shiftX * 2), (short)(h - scrollOffsetY), (short)(w - shiftX), h }, 2);
        }

        paintTileLayerClip(gfx, -w + scrollOffsetX, scrollOffsetY, new short[] { (short)(w - dX), 0, w, (short)(h - scrollOffsetY) }, 2);

        paintTileLayerClip(gfx, -w + scrollOffsetX, -(h - scrollOffsetY), new short[] { (short)(w - dX), (short)(h - scrollOffsetY), w, h }, 2);
      }

      // The same for a vertical scroll: dY < 0 exposes the top strip and dY > 0 the bottom strip.
      if (dY < 0) {
        if (shiftY != 0) {
          paintTileLayerClip(gfx, scrollOffsetX, dY + shiftY, new short[] { 0, (short)-(dY + shiftY), (short)(w - scrollOffsetX), (short)-dY }, 3);

          paintTileLayerClip(gfx, -(w - scrollOffsetX), dY + shiftY, new short[] { (short)(w - scrollOffsetX), (short)-(dY + shiftY), w, (short)-dY }, 3);
        }

        paintTileLayerClip(gfx, scrollOffsetX, scrollOffsetY, new short[] { 0, 0, (short)(w - scrollOffsetX), (short)-dY }, 3);

        paintTileLayerClip(gfx, -(w - scrollOffsetX), scrollOffsetY, new short[] { (short)(w - scrollOffsetX), 0, w, (short)-dY }, 3);
      }
      else if (dY > 0) {
        if (shiftY != 0) {
          paintTileLayerClip(gfx, scrollOffsetX, shiftY, new short[] { 0, (short)(h - shiftY * 2), (short)(w - scrollOffsetX), (short)(h - shiftY) }, 4);

          paintTileLayerClip(gfx, -(w - scrollOffsetX), shiftY, new short[] { (short)(w - scrollOffsetX), (short)(h - shiftY * 2), w, (short)(h - shiftY) }, 4);
        }

        paintTileLayerClip(gfx, scrollOffsetX, -(short)(h - scrollOffsetY), new short[] { 0, (short)(h - dY), (short)(w - scrollOffsetX), h }, 4);

        paintTileLayerClip(gfx, -(w - scrollOffsetX), -(short)(h - scrollOffsetY), new short[] { (short)(w - scrollOffsetX), (short)(h - dY), w, h }, 4);
      }
    }

    // Stitch the four quadrants: the part of viewImage right of and below the wrap origin goes to
    // the screen's top left, and so on, so the image appears continuous.
    g.setClip(0, 0, w - scrollOffsetX, h - scrollOffsetY);
    g.drawImage(viewImage, -scrollOffsetX, -scrollOffsetY, 20);
    g.setClip(w - scrollOffsetX, 0, scrollOffsetX, h - scrollOffsetY);
    g.drawImage(viewImage, w - scrollOffsetX, -scrollOffsetY, 20);
    g.setClip(0, h - scrollOffsetY, w - scrollOffsetX, scrollOffsetY);
    g.drawImage(viewImage, -scrollOffsetX, h - scrollOffsetY, 20);
    g.setClip(w - scrollOffsetX, h - scrollOffsetY, scrollOffsetX, scrollOffsetY);
    g.drawImage(viewImage, w - scrollOffsetX, h - scrollOffsetY, 20);
    g.setClip(0, 0, w, h);
  }

  /**
   * Walks the visible tiles row by row from the top, each row from the highest column down. It
   * draws decor sprites and, between tiles, the sorted actors that stand at or before each tile,
   * so nearer objects overdraw farther ones.
   */
  private void paintTiles(Graphics g)
  {
    if (tileGrid == null) {
      return;
    }
    // Screen position of the first tile drawn: the last visible column of the first visible row.
    tileToScreen(viewState[4] - 1, viewState[3], viewState);
    int xx = viewState[0] + viewState[6];
    int yy = viewState[1] + viewState[7];

    int i = 0;

    int halfWidth = levelConfig[10] >> 1;
    int halfHeight = levelConfig[11] >> 1;

    for (int y = viewState[3]; y < viewState[5]; y++) {
      int x = xx;
      int cy = yy;
      // Layout 5 shifts even rows by half a tile.
      if ((levelConfig[0] == 5) && (y % 2 == 0)) {
        x += (levelConfig[10] >> 1);
      }

      for (int col = viewState[4] - 1; col >= viewState[2]; col--) {
        int visible = 0;
        // Grid layouts skip culling; other layouts test the tile's bounding box against the view.
        if ((levelConfig[0] < 2) || ((x + halfWidth > viewBounds[0]) && (cy + halfHeight > viewBounds[1]) && (x - halfWidth < viewBounds[2]) && (cy - halfHeight < viewBounds[3])))
        {
          visible = 1;
          // The decor value is 1-based into spriteTables[0]; 0 means empty.
          int decor = tileGrid[y][col] >> levelConfig[2] & tileMasks[1];

          if (decor > 0) {
            canvas.drawSprites(g, canvas.frames[spriteTables[0][(decor - 1)]][0], x, cy, gameStats[0], -1, viewBounds);
          }

        }

        // actors are sorted, so paint those standing on this tile
        while (i < activeActors.size()) {
          Widget actor = (Widget)activeActors.elementAt(i);
          // An actor belongs here once its row is above this one, or it stands on this row at this
          // column or a higher one; since the list is sorted, the loop stops at the first actor
          // that does not.
          if ((actor.state[1] <= y) && ((actor.state[1] != y) || (actor.state[0] >= col)))
          {
            // These kinds are painted by paintActors and only skipped here; other actors are
            // painted only if this tile passed culling.
            switch (actor.flags >> 4 & 0x3F) {
            case 10:
            case 11: case 12:
            case 20:
            case 50:
            case 60:
              i++;
              break;
            default:
              if (visible != 0)
                actor.paint(g, viewBounds);
              i++;
            }
          }
          else {
              break;
          }
        }
        // Step to the next column down, then to the next row.
        x -= levelConfig[6];
        cy += levelConfig[7];
      }

      xx += levelConfig[9];
      yy += levelConfig[8];
    }

    // Overlays go on last, above every tile and actor.
    for (int y = 0; y < activeActors.size(); y++) {
      ((Widget)activeActors.elementAt(y)).paintOverlay(g, viewBounds);
    }
  }

  /**
   * Paints the ground or decor tiles covering a clip rectangle, given in view coordinates, at a
   * pixel offset; paintView uses it to fill the strips of its wrap-around image. The caller's clip
   * is restored on return.
   */
  private void paintTileLayerClip(Graphics g, int offX, int offY, short[] clip, int direction)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int colStart;
    int rowStart;
    int colEnd;
    int rowEnd;
    if (levelConfig[0] < 2) {
      // Grid layouts find the covered columns and rows by dividing the clip edges, shifted by the
      // scroll offset, by the tile size.
      colStart = (clip[0] - viewState[6]) / tileSize[0] + viewState[6] / tileSize[0];

      rowStart = (clip[1] - viewState[7]) / tileSize[1] + viewState[7] / tileSize[1];

      colEnd = (clip[2] - viewState[6] - 1) / tileSize[0] + viewState[6] / tileSize[0];

      rowEnd = (clip[3] - viewState[7] - 1) / tileSize[1] + viewState[7] / tileSize[1];
    }
    else
    {
      short[] tile = new short[2];
      // Other layouts take the four corners: the top-left corner gives the first row, top-right
      // the last column, bottom-left the first column and bottom-right the last row.
      screenToTile(clip[0] - viewState[6], clip[1] - viewState[7], tile, true);
      rowStart = tile[1];

      screenToTile(clip[2] - viewState[6] - 1, clip[1] - viewState[7], tile, true);
      colEnd = tile[0];

      screenToTile(clip[0] - viewState[6], clip[3] - viewState[7] - 1, tile, true);
      colStart = tile[0];

      screenToTile(clip[2] - viewState[6] - 1, clip[3] - viewState[7] - 1, tile, true);
      rowEnd = tile[1];
    }

    // The clip is moved by the same offset the tiles are drawn at.
    clip[0] = (short)(clip[0] + offX);
    clip[1] = (short)(clip[1] + offY);
    clip[2] = (short)(clip[2] + offX);
    clip[3] = (short)(clip[3] + offY);
    if (tileGrid == null) {
      return;
    }
    tileToScreen(viewState[4] - 1, viewState[3], null);
    int halfWidth = levelConfig[10] >> 1;
    int halfHeight = levelConfig[11] >> 1;

    // Rows go downward and columns from high to low, the same order as in paintTiles.
    for (int yy = rowStart + viewState[3]; yy < rowEnd + 1 + viewState[3]; yy++) {
      for (int xx = viewState[2] + colEnd; xx >= viewState[2] + colStart; xx--) {
        // Tile centre from the first visible tile's position plus the row and column steps, as in
        // tileToScreen.
        int x = viewState[0] + viewState[6] + levelConfig[9] * (yy - viewState[3]) + (xx - (viewState[4] - 1)) * levelConfig[6];

        int y = viewState[1] + viewState[7] + levelConfig[8] * (yy - viewState[3]) + (viewState[4] - 1 - xx) * levelConfig[7];

        if ((levelConfig[0] < 2) || ((x + halfWidth + offX >= clip[0]) && (y + halfHeight + offY >= clip[1]) && (x - halfWidth + offX <= clip[2]) && (y - halfHeight + offY <= clip[3])))
        {
          // Indices outside the grid are skipped.
          if ((yy >= 0) && (yy < tileGrid.length) && (xx >= 0) && (xx < tileGrid[0].length))
          {
            int spr = 0;
            // Ground values are doubled to index the tileImageIds pairs, so value v draws
            // frameImages[v-1] or sprite tileImageIds[2v-2]; decor values index frameImages or
            // spriteTables[0] at v-1.
            if (!usesFrameSprites)
              spr = (tileGrid[yy][xx] >> levelConfig[1] & tileMasks[0]) * 2;
            else {
              spr = tileGrid[yy][xx] >> levelConfig[2] & tileMasks[1];
            }

            if (((!usesFrameSprites) && (spr > 0) && (spr <= tileImageIds.length)) || ((usesFrameSprites) && (spr > 0)))
            {
              if (soundLoaded) {
                g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
                if (!usesFrameSprites)
                  g.drawImage(frameImages[(spr / 2 - 1)], x + offX, y + offY, 3);
                else {
                  g.drawImage(frameImages[(spr - 1)], x + offX, y + offY, 3);
                }

              }
              else if (!usesFrameSprites) {
                canvas.drawSpriteFrame(g, tileImageIds[(spr - 2)], x + offX, y + offY, clip, 0);
              }
              else {
                canvas.drawSprites(g, canvas.frames[spriteTables[0][(spr - 1)]][0], x + offX, y + offY, gameStats[0], -1, clip);
              }

            }

          }

        }

      }

    }

    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Clears the playfield and lays down the ground back buffer, then paints the actor kinds that
   * paintTiles skips: kind 60 first, then kinds 10, 11, 12, 20 and 50, so these lie beneath
   * everything drawn in sorted order.
   */
  private void paintActors(Graphics g)
  {
    g.setColor(0);
    g.fillRect(viewBounds[0], viewBounds[1], viewBounds[2] - viewBounds[0], viewBounds[3] - viewBounds[1]);

    if (tileGrid == null) {
      return;
    }
    g.drawImage(backBuffer, viewBounds[0], viewBounds[1], 20);

    for (int i = 0; i < activeActors.size(); i++) {
      Widget actor = (Widget)activeActors.elementAt(i);
      switch (actor.flags >> 4 & 0x3F) {
      case 60:
        actor.paint(g, viewBounds);
        break;
      default:
        break;
      }
    }

    for (int i = 0; i < activeActors.size(); i++) {
      Widget actor = (Widget)activeActors.elementAt(i);
      switch (actor.flags >> 4 & 0x3F) {
      case 10:
      case 11: case 12:
      case 20:
      case 50:
        actor.paint(g, viewBounds);
        break;
      default:
        break;
      }
    }
  }

  /**
   * radar view: the minimap back buffer, a rotating sweep, visible kind 1 actors as boxes, the
   * hero as a dot at the centre, a crosshair and four range rings
   */
  private void paintRadar(Graphics g)
  {
    if (backBuffer != null) {
      g.drawImage(backBuffer, viewBounds[0], viewBounds[1], 20);
    }

    // The sweep arc is a circle whose radius equals the view width, centred on the view centre.
    int sweepX = -(viewBounds[2] - viewBounds[0]) / 2;
    int sweepY = (viewBounds[3] - viewBounds[1]) / 2 - (viewBounds[2] - viewBounds[0]);

    int sweepWidth = (viewBounds[2] - viewBounds[0]) * 2;
    int sweepHeight = (viewBounds[2] - viewBounds[0]) * 2;

    // fading sweep trail
    for (int i = 0; i < 6; i++) {
      // Six 10-degree wedges trail the sweep angle; the green level falls from 240 on the leading
      // wedge to 80 on the last.
      g.setColor(0, (8 - i) * 32 - 16, 0);
      g.fillArc(sweepX, sweepY, sweepWidth, sweepHeight, (rotationAngle + 180) % 360 - i * 10, 10);
    }

    g.setColor(15295845);

    for (int i = 0; i < pendingActors.size(); i++) {
      Widget actor = (Widget)pendingActors.elementAt(i);
      if ((!actor.visible) || (actor.state[7] < 0) || ((actor.flags >> 4 & 0x3F) != 1))
      {
        continue;
      }
      // The world position is shifted by the radar centre offset and divided by the scale; flags
      // bits 16-23 and 24-31 hold the half size.
      short bx = (short)((actor.position[0] + cameraOffset[2] * tileScaleX) / tileScaleX);
      short by = (short)((actor.position[1] + cameraOffset[3] * tileScaleY) / tileScaleY);
      int nx = (actor.flags >> 16 & 0xFF) / tileScaleX;
      int ny = (actor.flags >> 24 & 0xFF) / tileScaleY;
      g.fillRect((short)(bx - nx), (short)(by - ny), nx * 2, ny * 2);
    }
    g.setColor(47364);
    int nx = (hero.flags >> 16 & 0xFF) / tileScaleX;
    int ny = (hero.flags >> 24 & 0xFF) / tileScaleY;
    g.fillArc((viewBounds[2] - viewBounds[0]) / 2 - nx, (viewBounds[3] - viewBounds[1]) / 2 - ny, nx * 2, ny * 2, 0, 360);

    g.drawLine((viewBounds[2] - viewBounds[0]) / 2, viewBounds[1], (viewBounds[2] - viewBounds[0]) / 2, viewBounds[3] - viewBounds[1]);

    g.drawLine(viewBounds[0], (viewBounds[3] - viewBounds[1]) / 2, viewBounds[2] - viewBounds[0], (viewBounds[3] - viewBounds[1]) / 2);

    // Rings at radii of one to four sixths of the view width, drawn around the view centre.
    int step = (viewBounds[2] - viewBounds[0]) / 6;
    int radius = step;
    int ax = (viewBounds[2] - viewBounds[0]) / 2 - radius;
    int ay = (viewBounds[3] - viewBounds[1]) / 2 - radius;
    for (int cnt = 0; cnt < 4; cnt++) {
      g.drawArc(ax, ay, 2 * radius, 2 * radius, 0, 360);
      ax -= step;
      ay -= step;
      radius += step;
    }
  }

  /**
   * Spawns one shot from the shooter unless it is cooling down (position[3] > 0) or is the hero
   * with no ammo. The offsets place the muzzle, the speed goes into flags bits 10-15, and the shot
   * is tested once for an immediate hit where it appears.
   */
  protected void fireShot(int xpos, int ypos, int direction, Widget shooter, int weapon, int offX, int offY, int speed, int damage, int burst, int cooldown) {
    if (shooter.position[3] > 0) {
      return;
    }
    if ((shooter == hero) && (shooter.state[13] == 0)) {
      return;
    }
    Widget shot = new Widget(this, 3, 0);
    // Weapon sprite sets start at index 20 of spriteTables[1].
    byte t = spriteTables[1][(weapon + 20)];
    shot.init(shooter.state[0], shooter.state[1], canvas.frames[t], canvas.animIds[t], 0, null);

    shot.position[0] = (short)(xpos + offX);
    shot.position[1] = (short)(ypos + offY);
    shot.flags &= ~0xFC00;
    shot.flags |= speed << 10;
    shot.state[12] = (byte)damage;
    // state[5] = -1 makes applyHit treat the shot as not damageable when another shot hits it.
    shot.state[5] = -1;
    shot.setState(direction, 1);
    // side 1 marks enemy shots; only hero-side shots play a sound
    if ((shooter != hero) && ((shooter.flags >> 4 & 0x3F) != 5)) {
      shot.side = 1;
    }
    else
    {
      shot.side = 0;

      // Weapons 0 and 4 play /4.wav, weapon 1 plays /2.wav, weapons 2 and 5 play /1.wav and weapon
      // 3 plays /0.wav; other weapons are silent.
      switch (weapon) {
      case 0:
      case 4:
        playSound(6, 1, false);
        break;
      case 1:
        playSound(4, 1, false);
        break;
      case 2:
      case 5:
        playSound(3, 1, false);
        break;
      case 3:
        playSound(2, 1, false);
        break;
      default:
        break;
      }
    }
    effectActors.addElement(shot);

    if ((shooter == hero) && (shooter.state[13] > 0)) {
      shooter.state[13] = (byte)(shooter.state[13] - 1);
    }
    // state[16] counts the shots left in the burst; when it runs out it is refilled and
    // position[3] gets cooldown * 3 ticks, so burst 3 with cooldown 2 gives three shots and then a
    // 6-tick pause.
    shooter.state[16] = (byte)(shooter.state[16] - 1);
    if (shooter.state[16] <= 0) {
      shooter.state[16] = (byte)burst;
      shooter.position[3] = (short)(cooldown * 3);
      shooter.setState(shooter.state[9], 0);
    } else {
      shooter.setState(shooter.state[9], 9);
    }

    // Half sizes come from flags bits 16-23 and 24-31. A result equal to the shot itself means it
    // is out of bounds or blocked by ground, and that result is ignored here.
    Widget found = findActorAt(shot.position[0], shot.position[1], shot.flags >> 16 & 0xFF, shot.flags >> 24 & 0xFF, shot, true, false, false);
    if ((found != null) && (found != shot) && (found != shooter))
    {
      applyHit(shot, found.position[0], found.position[1], found);
    }
    // Bit 1 makes the next frame re-sort the actors so that the shot gets painted.
    dirtyFlags = (byte)(dirtyFlags | 0x2);
  }

  /**
   * kinds 2 and up other than 5 attack from attackStats: attack 0 hits the hero directly for
   * column 2, attack 1 fires with weapon column 1, cooldown 3, speed 4, damage 2, a burst of 1 and
   * offsets from column 5. Everything else fires from unitStats: weapon 2, burst 3, damage 4,
   * cooldown 6, speed 7, offsets from column 8
   */
  protected void triggerAction(int attack, int xposition, int yposition, int direction, Widget actor) {
    // The attack number is a row index into attackStats or unitStats. For unitStats, the offsets
    // use columns 8+2d and 9+2d, so facing 2 reads columns 12 and 13.
    int kind = actor.flags >> 4 & 0x3F;
    if ((kind >= 2) && (kind != 5)) {
      switch (attack) {
      case 0:
        // Attack 0 lands without a projectile or a range test.
        if (!heroInvincible) {
          hero.setState(hero.state[9], 0);
          hero.overlay = getFrameData(0);
          hero.state[12] = (byte)(hero.state[12] - attackStats[attack][2]);
          if (hero.state[12] <= 0) {
            hero.setState(hero.state[9], 23);
          }
        }
        break;
      case 1:
        // The offsets are the column pair for the facing: direction 2 reads columns 9 and 10.
        fireShot(xposition, yposition, direction, actor, attackStats[attack][1], attackStats[attack][5 + direction * 2], attackStats[attack][6 + direction * 2], attackStats[attack][4], attackStats[attack][2], 1, attackStats[attack][3]);
        break;
      default:
        break;
      }
    }
    else fireShot(xposition, yposition, direction, actor, unitStats[attack][2], unitStats[attack][8 + direction * 2], unitStats[attack][9 + direction * 2], unitStats[attack][7], unitStats[attack][4], unitStats[attack][3], unitStats[attack][6]);
  }

  /**
   * Fires from up to eleven weapon mounts in the actor's slots, all facing direction 3; the
   * pattern picks which mounts fire, and count is how many of them, so pattern 3 uses mounts 0-5
   * and 10. Each slot holds x,y offsets at [4],[5], a unit row at [6], a live value at [7] and a
   * burst counter at [8].
   */
  protected void spawnWeaponShots(int pattern, Widget actor) {
    if (actor.position[3] > 0) {
      return;
    }
    int start = 0;
    int end = 11;
    int direction = 3;
    byte[] mounts = new byte[11];
    int count = 0;

    switch (pattern) {
    case 0:
      mounts = new byte[] { 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 };
      count = 6;
      break;
    case 1:
      mounts = new byte[] { 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0 };
      count = 4;
      break;
    case 2:
      mounts = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
      count = 1;
      break;
    case 3:
      mounts = new byte[] { 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1 };
      count = 7;
      break;
    case 4:
      mounts = new byte[] { 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };
      count = 5;
      break;
    case 5:
      mounts = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
      count = 11;
      break;
    default:
      break;
    }

    boolean reloaded = false;
    for (int x = start; x < end; x++) {
      if (mounts[x] != 0)
      {
        // A mount whose slot[7] is at or below 0 is skipped and no longer counted.
        if (actor.slots[x][7] <= 0) {
          count--;
          continue;
        }

        Widget shot = new Widget(this, 3, 0);
        byte t = spriteTables[1][(unitStats[actor.slots[x][6]][2] + 20)];

        shot.init(actor.state[0], actor.state[1], canvas.frames[t], canvas.animIds[t], 0, null);

        shot.position[0] = (short)(actor.position[0] + actor.slots[x][4]);
        shot.position[1] = (short)(actor.position[1] + actor.slots[x][5]);
        shot.flags &= ~0xFC00;
        shot.flags |= unitStats[actor.slots[x][6]][7] << 10;
        shot.state[12] = unitStats[actor.slots[x][6]][4];
        shot.state[5] = -1;
        shot.setState(direction, 1);
        // Unlike fireShot, only the hero itself fires side 0 shots here.
        if (actor == hero) {
          shot.side = 0;
        }
        else
        {
          shot.side = 1;
        }
        effectActors.addElement(shot);

        // The cooldown is shared: any mount that finishes its burst sets the actor's position[3].
        actor.slots[x][8]--;
        if (actor.slots[x][8] <= 0) {
          actor.slots[x][8] = unitStats[actor.slots[x][6]][3];
          actor.position[3] = (short)(unitStats[actor.slots[x][6]][6] * 3);

          reloaded = true;
        } else {
          actor.setState(actor.state[9], 9);
        }
        Widget found = findActorAt(shot.position[0], shot.position[1], shot.flags >> 16 & 0xFF, shot.flags >> 24 & 0xFF, shot, true, false, false);
        if ((found != null) && (found != shot) && (found != actor))
        {
          applyHit(shot, found.position[0], found.position[1], found);
        }
        dirtyFlags = (byte)(dirtyFlags | 0x2);
      }

    }

    // An unknown pattern leaves every mount off and count at 0, so the actor just returns to idle.
    if ((reloaded) || (count == 0))
      actor.setState(actor.state[9], 0);
  }

  /**
   * Integer quarter-weighted blend: a = 8 and b = 2 give (8 + 4) / 4 = 3, and blendMinus gives (8
   * - 4) / 4 = 1; division truncates toward zero.
   */
  public int blendPlus(int a, int b) {
    return (a + 2 * b) / 4;
  }

  public int blendMinus(int a, int b) {
    return (a - 2 * b) / 4;
  }

  /**
   * Draws the ground layer into the back buffer. With no pending scroll, it clears the buffer and
   * draws every visible ground tile; after a scroll, it draws only the tiles in the band of
   * columns and rows next to the exposed edge, clipped to the exposed strip, over the shifted old
   * image.
   */
  private void paintShadows(Graphics g)
  {
    if (tileGrid == null) {
      return;
    }
    if ((viewState[16] == 0) && (viewState[17] == 0))
    {
      g.setColor(0);
      g.fillRect(0, 0, viewBounds[2] - viewBounds[0], viewBounds[3] - viewBounds[1]);
    }

    short[] clipH = new short[4];
    short[] clipV = new short[4];

    for (int i = 0; i < clipH.length; i++) {
      clipH[i] = viewBounds[i];
      clipV[i] = viewBounds[i];
    }

    tileToScreen(viewState[4] - 1, viewState[3], viewState);
    int xx = viewState[0] + viewState[6];
    int yy = viewState[1] + viewState[7];

    int clips = 0;

    int halfWidth = levelConfig[10] >> 1;
    int halfHeight = levelConfig[11] >> 1;

    short startY = viewState[3];
    short endY = viewState[5];

    int[] drawHRange = { 0, 0 };
    int[] drawVRange = { startY, endY };

    // only the strips uncovered by the last scroll are redrawn
    if (viewState[17] > 0) {
      // Rows to redraw are the scroll in whole tiles plus one: scrolling 40 pixels down with tiles
      // 29 high gives 1 + 1 = 2 rows at the top.
      int range = 1 + Math.abs(viewState[17] / levelConfig[11]);
      drawVRange[0] = startY;
      drawVRange[1] = (startY + range);
    } else if (viewState[17] < 0) {
      drawVRange[0] = (endY - (1 + Math.abs(viewState[17] / levelConfig[11])) - 1);

      drawVRange[1] = (endY - 1);
    }

    for (int y = startY; y < endY; y++) {
      int x = xx;
      int cy = yy;

      int startX = viewState[4] - 1;
      short endX = viewState[2];

      drawHRange[0] = endX;
      drawHRange[1] = startX;

      // Columns are handled the same way; a negative change in offset exposes the right edge,
      // which holds the highest columns near startX.
      if (viewState[16] > 0) {
        int range = 1 + Math.abs(viewState[16] / levelConfig[10]);
        drawHRange[0] = endX;
        drawHRange[1] = (endX + range);
      } else if (viewState[16] < 0) {
        drawHRange[0] = (startX - (1 + Math.abs(viewState[16] / levelConfig[10])));

        drawHRange[1] = startX;
      }

      for (int col = startX; col >= endX; col--) {
        if ((levelConfig[0] < 2) || ((x + halfWidth > clipH[0]) && (cy + halfHeight > clipH[1]) && (x - halfWidth < clipH[2]) && (cy - halfHeight < clipH[3])))
        {
          int bs = (tileGrid[y][col] >> levelConfig[1] & tileMasks[0]) * 2;

          if ((bs > 0) && (bs <= tileImageIds.length)) {
            if ((viewState[16] == 0) && (viewState[17] == 0))
            {
              // y is shifted by the playfield top because the buffer starts at viewBounds[1].
              canvas.drawSpriteFrame(g, tileImageIds[(bs - 2)], x, cy - viewBounds[1], clipH, 0);
            }
            else
            {
              if ((col >= drawHRange[0]) && (col <= drawHRange[1]) && (viewState[16] != 0))
              {
                // Narrow the clip to the exposed strip: a scroll of -12 keeps only the 12 pixels
                // at the right edge. The narrowed clips stay in effect for the rest of the pass.
                if (viewState[16] < 0)
                  clipH[0] = (short)(clipH[2] + viewState[16]);
                else {
                  clipH[2] = (short)(clipH[0] + viewState[16]);
                }
                canvas.drawSpriteFrame(g, tileImageIds[(bs - 2)], x, cy - viewBounds[1], clipH, 0);
                clips++;
              }

              if ((y >= drawVRange[0]) && (y <= drawVRange[1]) && (viewState[17] != 0))
              {
                if (viewState[17] < 0)
                  clipV[1] = (short)(clipV[3] + viewState[17]);
                else {
                  clipV[3] = (short)(clipV[1] + viewState[17]);
                }
                canvas.drawSpriteFrame(g, tileImageIds[(bs - 2)], x, cy - viewBounds[1], clipV, 0);
                clips++;
              }

            }

          }

        }

        x -= levelConfig[6];
        cy += levelConfig[7];
      }

      xx += levelConfig[9];
      yy += levelConfig[8];
    }
  }

  /**
   * Reads the bits of one layer in a cell, using the shift from levelConfig[layer+1] and the mask
   * from tileMasks[layer]; with shift 8 and mask 0xFF, a cell of 0x1234 gives 0x12. Bad layers,
   * empty masks and cells off the grid give 0.
   */
  int getTileValue(int x, int y, int layer) {
    if ((layer < 0) || (layer > 4)) {
      return 0;
    }
    int m = tileMasks[layer];
    if (m == 0) {
      return 0;
    }
    byte s = levelConfig[(layer + 1)];
    if ((x < 0) || (y < 0) || (y >= tileGrid.length) || (x >= tileGrid[y].length))
    {
      return 0;
    }
    return tileGrid[y][x] >> s & m;
  }

  /**
   * draws the whole map once into the radar back buffer at 1/tileScaleX by 1/tileScaleY scale,
   * filling only the blocked quarters of each ground tile
   */
  private void paintMinimap(Graphics g)
  {
    g.setColor(0);
    g.fillRect(viewBounds[0], viewBounds[1], viewBounds[2] - viewBounds[0], viewBounds[3] - viewBounds[1]);

    int halfWidth = levelConfig[10] >> 1;
    int halfHeight = levelConfig[11] >> 1;

    g.setColor(5523701);

    // Start from the top-right tile, as the main paint does, shifted into radar scale by the
    // centre offset.
    tileToScreen(tileGrid[0].length - 1, 0, cameraOffset);

    int xx = (cameraOffset[0] + halfWidth + cameraOffset[2] * tileScaleX) / tileScaleX;

    int yy = (cameraOffset[1] + halfHeight + cameraOffset[3] * tileScaleY) / tileScaleY;

    for (int y = 0; y < tileGrid.length; y++) {
      int x = xx;
      int cy = yy;
      for (int col = tileGrid[y].length - 1; col >= 0; col--) {
        int bs = (tileGrid[y][col] >> levelConfig[1] & tileMasks[0]) * 2;

        if ((bs > 0) && (bs <= tileImageIds.length) && (tileImageIds[(bs - 1)] != 0))
        {
          short[] topLeft = { (short)(x - halfWidth / tileScaleX), (short)(cy - halfHeight / tileScaleY) };

          // each bit marks a blocked quarter of the tile
          for (int i = 0; i < 4; i++) {
            // Bit 0 fills the top-left quarter, bit 1 top-right, bit 2 bottom-right and bit 3
            // bottom-left, so a mask of 5 fills top-left and bottom-right.
            if ((tileImageIds[(bs - 1)] >> i & 0x1) == 0)
              continue;
            switch (i) {
            case 0:
              g.fillRect(topLeft[0], topLeft[1], halfWidth / tileScaleX, halfHeight / tileScaleY);

              break;
            case 1:
              g.fillRect(x, topLeft[1], halfWidth / tileScaleX, halfHeight / tileScaleY);

              break;
            case 2:
              g.fillRect(x, cy, halfWidth / tileScaleX, halfHeight / tileScaleY);

              break;
            case 3:
              g.fillRect(topLeft[0], cy, halfWidth / tileScaleX, halfHeight / tileScaleY);

              break;
            default:
              break;
            }

          }

        }

        // Steps are applied in map pixels and then scaled back down, so each tile lands at its map
        // position divided by the scale.
        x = (x * tileScaleX - levelConfig[6]) / tileScaleX;
        cy = (cy * tileScaleY + levelConfig[7]) / tileScaleY;
      }

      xx = (xx * tileScaleX + levelConfig[9]) / tileScaleX;
      yy = (yy * tileScaleY + levelConfig[8]) / tileScaleY;
    }
  }

  /**
   * Returns a frame from the hit-effect sprite set, used as the overlay on a spent shot or a
   * struck hero.
   */
  protected int[] getFrameData(int index)
  {
    byte t = spriteTables[1][26];
    return canvas.frames[t][index];
  }

  /**
   * Converts a tile step in one facing into a pixel delta and writes x,y plus that delta into
   * viewState[0],[1], which the next coordinate call overwrites. Example with levelConfig[6] = 30,
   * [8] = 15 and tileSizeScale[1] = 2: facing 1 over 2 tiles gives dX = 30 and dY = -15.
   */
  short[] moveInDirection(int x, int y, int distance, int dir) {
    int nX = distance * DIRECTIONS[dir][0];
    int nY = distance * DIRECTIONS[dir][1];

    int dX = nX * levelConfig[6] / tileSizeScale[1] + nY * levelConfig[6] / tileSizeScale[1];

    int dY = nY * levelConfig[8] / tileSizeScale[1] + -nX * levelConfig[8] / tileSizeScale[1];

    viewState[0] = (short)(x + dX);
    viewState[1] = (short)(y + dY);

    return viewState;
  }

  /**
   * Returns a non-negative random value reduced modulo bound when bound is positive; otherwise the
   * value is returned unbounded.
   */
  protected int randomInt(int bound) {
    int l = Math.abs(random.nextInt());
    if (bound > 0) {
      l %= bound;
    }
    return l;
  }

  /**
   * Reads or writes one state byte for an actor id in a level, where a negative level means the
   * current stage from stat 2. Returns 7 when the level has no state yet or the id is out of
   * range, and runScript then skips every word; a write returns 0.
   */
  byte tileRecord(int lvl, int entityID, int init, boolean modify)
  {
    if (lvl < 0)
      lvl = getOrSetStat(2, 0, false);
    byte[] state = this.savedTileStates[lvl];
    if (state == null) {
      return 7;
    }

    if ((entityID >= 0) && (entityID < state.length)) {
      if (state == null) {
        return 0;
      }

      if (modify) {
        state[entityID] = (byte)init;
        return 0;
      }
      return state[entityID];
    }
    return 7;
  }

  // slots 0-3 are bytes packed in gameStats[1], higher slots are shorts in gameStats[2]
  int getOrSetStat(int index, int value, boolean write) {
    int result = 0;
    if (write) {
      if (index < 4)
      {
        // Example: writing 5 to index 2 clears bits 16-23 and ORs in 5 << 16.
        int shift = index * 8;
        gameStats[1] &= ~(255 << shift);
        gameStats[1] |= value << shift;
      }
      else {
        // Java masks int shift counts to five bits, so index 4 (shift 64) uses bits 0-15 and index
        // 5 (shift 80) uses bits 16-31. Written values are not masked, so they must fit the slot's
        // width.
        int shift = index * 16;
        gameStats[2] &= ~(65535 << shift);
        gameStats[2] |= value << shift;
      }
    }
    else if (index < 4) {
      result = gameStats[1] >> index * 8 & 0xFF;
    }
    else {
      result = gameStats[2] >> index * 16 & 0xFFFF;
    }

    return result;
  }

  /**
   * Maps a tile column and row to that tile's pixel centre in map space, before scrolling. Columns
   * step by levelConfig[6] across and [7] down, counted from the last column; rows step by [9]
   * across and [8] down. For a grid with [6] = 30, [7] = 0, [8] = 29 and [9] = 0, tile (2,1) gives
   * (60+15, 29+14) = (75, 43). A null output writes into viewState.
   */
  short[] tileToScreen(int x, int y, short[] output)
  {
    if (output == null) {
      output = viewState;
    }

    output[0] = (short)(levelConfig[6] * x + levelConfig[9] * y);

    output[1] = (short)(levelConfig[8] * y + levelConfig[7] * (viewState[10] - x - 1));

    if (levelConfig[0] == 5) {
      if (y % 2 == 0)
        output[0] = (short)(output[0] + (levelConfig[10] >> 1));
    }

    output[0] = (short)(output[0] + (levelConfig[10] >> 1));
    output[1] = (short)(output[1] + (levelConfig[11] >> 1));

    return output;
  }

  /**
   * Inserts the actor by getPriority using binary search: ahead of equal priorities at the front,
   * after them at the back, and just after a matching middle entry otherwise. Actors whose tryMove
   * fails are left out. Example: with priorities 1, 4, 9, a new 5 narrows low to index 1 and is
   * inserted at index 2.
   */
  private boolean insertSortedActor(Widget actor) {
    if (!actor.tryMove(viewBounds)) {
      return false;
    }
    if (activeActors.size() == 0) {
      activeActors.addElement(actor);
    }
    else {
      int priority = actor.getPriority(levelConfig[0]);

      int low = 0;
      int high = activeActors.size() - 1;
      int middle = (low + high) / 2;

      if (priority <= ((Widget)activeActors.elementAt(low)).getPriority(levelConfig[0]))
      {
        activeActors.insertElementAt(actor, low);
      } else { if (priority >= 
          ((Widget)activeActors.elementAt(high)).getPriority(levelConfig[0])) {
          activeActors.insertElementAt(actor, high + 1);
          return true;
        }
        while (high - low > 1) {
          int currentCompare = ((Widget)activeActors.elementAt(middle)).getPriority(levelConfig[0]);
          if (priority == currentCompare) {
            low = middle;
            break;
          }
          if (priority > currentCompare)
            low = middle;
          else {
            high = middle;
          }
          middle = (low + high) / 2;
        }
        activeActors.insertElementAt(actor, low + 1);
      }
    }

    return true;
  }

  /**
   * True in every game state except 4.
   */
  protected boolean isPlaying()
  {
    if (getOrSetStat(0, 0, false) != 4) {
      return true;
    }
    return false;
  }

  /**
   * Restores progress by reading the saved stage from the save record, clearing all level states,
   * flags and stats, and running that stage's warp script with event 0 and tile 0. saving is held
   * true so that the warp skips its sound and transition frame. Returns false when there is no
   * record or the stage is out of range.
   */
  boolean loadGameState(int slot) {
    boolean loaded = false;
    saving = true;

    int progress = 0;
    try {
      suppressPaint = true;
      RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);

      // A negative recordId means loadSaveIndex found no save.
      if (recordId < 0) {
        recordStore.closeRecordStore();
        saving = false;
        return loaded;
      }
      byte[] buffer = recordStore.getRecord(recordId);
      if (buffer == null) {
        recordStore.closeRecordStore();
        saving = false;
        return loaded;
      }
      ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0, buffer.length);

      DataInputStream dis = new DataInputStream(bais);
      try
      {
        saveSlot = dis.readInt();
        // scripts that warp to the start of each saved stage
        int[] slotScripts = { 1050482, 1066997, 1084427, 1103083, 1119986, 1131540, 1147176, 1172200, 1180414, 1204726 };

        // Only stages 0-9 have a warp script; any other value leaves the current game untouched.
        if ((saveSlot > -1) && (saveSlot < slotScripts.length))
        {
          for (int i = 0; i < savedTileStates.length; i++) {
            savedTileStates[i] = null;
          }

          for (int i = 0; i < flagBits.length; i++) {
            flagBits[i] = 0;
          }

          for (int i = 0; i < gameStats.length; i++) {
            gameStats[i] = 0;
          }

          gameEnded = false;
          // The warp below enters a level with cleared states, so enterLevel replaces this value
          // with 2, and the next frame runs the enter and resume events.
          getOrSetStat(0, 4, true);
          runScript(new int[] { slotScripts[saveSlot] }, 0, 0, 0, null, null, null);

          loaded = true;

          gameEnded = false;
        }
      }
      catch (Exception e)
      {
        System.out.println(progress);
      }

      dis.close();
      recordStore.closeRecordStore();
    } catch (Exception e) {
    }
    saving = false;
    return loaded;
  }

  /**
   * Loads a level and resets its session: tile size for the layout, stage stat, timers, hero
   * sprite and placement, and actors spawned from the grid. When loading fails, it shows label 9
   * with the level number, ends the game and returns false.
   */
  private boolean enterLevel(int level, int x, int y, int dir)
  {
    if (!canvas.loadLevel(level, this, true)) {
      String[] arg = { "" + level };
      canvas.showText(canvas.formatString(canvas.labels[9], arg), null, false);

      gameEnded = true;
      return false;
    }

    viewBufferValid = false;

    switch (levelConfig[0]) {
    case 2:
      // Layouts 2-4 derive a square tile from the tile width; in layout 2, a width of 44 gives
      // 44*24/44 = 24.
      tileSize[0] = (tileSize[1] = (byte)(levelConfig[10] * 24 / 44));

      break;
    case 3:
      tileSize[0] = (tileSize[1] = (byte)(levelConfig[10] * 24 / 42));

      break;
    case 4:
      tileSize[0] = (tileSize[1] = (byte)(levelConfig[10] * 24 / 33));

      break;
    case 5:
      tileSize[0] = (tileSize[1] = levelConfig[10]);

      break;
    default:
      tileSize[0] = levelConfig[10];
      tileSize[1] = levelConfig[11];
      tileSizeScale[0] = (byte)(levelConfig[10] * 2);
      tileSizeScale[1] = (byte)(levelConfig[11] * 2);
      break;
    }

    getOrSetStat(2, level, true);
    // Clearing gameStats[2] stops both countdown timers.
    gameStats[2] = 0;

    if (spriteTables[1].length > 0) {
      byte t = spriteTables[1][selectedUnit];
      // A negative x keeps the hero's position and only swaps its sprite set.
      if (x >= 0) {
        hero.init(x, y, canvas.frames[t], canvas.animIds[t], 0, null);

        hero.setState(dir, 0);
      }
      else {
        hero.frames = canvas.frames[t];
        hero.flags = canvas.animIds[t];
      }

      hero.setMode(0, selectedUnit, dir);
    }

    pendingActors.removeAllElements();
    // On a first visit, every actor state starts at 1, and state 2 makes updateFrame run the enter
    // and then the resume events; on a return, only the resume event runs.
    if (savedTileStates[level] == null) {
      savedTileStates[level] = new byte[levelTileSets.length + 1];
      for (int i = 0; i < savedTileStates[level].length; i++) {
        savedTileStates[level][i] = 1;
      }
      getOrSetStat(0, 2, true);
    } else {
      getOrSetStat(0, 1, true);
    }
    for (int row = 0; row < tileGrid.length; row++) {
      for (int col = 0; col < tileGrid[row].length; col++) {
        // Layer 2 holds a 1-based actor sprite index and layer 3 a parameter. A cell with either
        // spawns an actor, and an actor with only a parameter has no frames, which findActorAt
        // treats as a touch trigger.
        int actorIndex = tileGrid[row][col] >> levelConfig[3] & tileMasks[2];

        int paramDefault = tileGrid[row][col] >> levelConfig[4] & tileMasks[3];

        if ((actorIndex > 0) || (paramDefault > 0)) {
          Widget actor = new Widget(this, 0, 0);
          int anim = 0;
          int[][] frames = (int[][])null;

          if (actorIndex > 0) {
            byte t = spriteTables[1][(actorIndex - 1)];
            anim = canvas.animIds[t];
            frames = canvas.frames[t];
          }

          actor.init(col, row, frames, anim, paramDefault, savedTileStates[level]);
          pendingActors.addElement(actor);
        }
      }
    }

    return true;
  }

  /**
   * Reads recordId from record 1; an empty store gets an index record written instead, holding the
   * current recordId.
   */
  void loadSaveIndex() {
    RecordStore recordStore = null;
    try
    {
      suppressPaint = true;
      recordStore = RecordStore.openRecordStore(recordStoreName, true);

      if (recordStore.getNumRecords() <= 0) {
	    recordStore.closeRecordStore();
	    saveIndex();

	    return;
      }

      byte[] buffer = recordStore.getRecord(1);

      if (buffer != null) {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0, buffer.length);

        DataInputStream dis = new DataInputStream(bais);
        try {
          recordId = dis.readInt(); } catch (Exception e) {
        }
        dis.close();
      }
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Clamps into [min, max]; if min exceeds max, the result is max.
   */
  int clampInt(int value, int min, int max) {
    if (value < min) {
      value = min;
    }
    if (value > max) {
      value = max;
    }
    return value;
  }

  /**
   * Starts a new game: stops all sounds, shows the opening scroll text once per engine, clears
   * every level state, flag and stat, resets the hero's selection, and runs event 0 of the global
   * script with state 4.
   */
  boolean resetGame()
  {
    playSound(-2, -1, false);
    if (!resourcesLoaded) {
      canvas.scrollText(canvas.labels[10], 5); 

      resourcesLoaded = true;
    }
    for (int i = 0; i < savedTileStates.length; i++) {
      savedTileStates[i] = null;
    }

    for (int i = 0; i < flagBits.length; i++) {
      flagBits[i] = 0;
    }

    for (int i = 0; i < gameStats.length; i++) {
      gameStats[i] = 0;
    }
    hero.resetSelection();

    gameEnded = false;
    getOrSetStat(0, 4, true);
    runMapEvent(0, false);
    return true;
  }

  // returns the actor or the mover itself when blocked, null when the area is free
  Widget findActorAt(int x, int y, int halfW, int halfH, Widget mover, boolean triggerTouch, boolean ignoreActors, boolean pendingOnly) {
    int kind = mover.flags >> 4 & 0x3F;
    int stage = getOrSetStat(2, 0, false);
    // The probe point is converted to unrotated map pixels (screenToTile without rounding to
    // tiles), and the box of half sizes around it must lie inside the map, or else the mover
    // counts as blocked.
    short[] pos = screenToTile(x, y, null, false);
    short px = pos[0];
    short py = pos[1];
    int tileX = pos[0] / tileSize[0];
    int tileY = pos[1] / tileSize[1];
    short[] box = { (short)(pos[0] - halfW), (short)(pos[1] - halfH), (short)(pos[0] + halfW), (short)(pos[1] + halfH) };
    if ((box[0] >= 0) && (box[1] >= 0) && (box[2] < viewState[10] * tileSize[0]) && (box[3] < viewState[11] * tileSize[1])) {
      if (!ignoreActors) {
        // The hero is tested first unless it is the mover.
        if ((mover != hero) && (hero.collidesWith(box, kind, tileX, tileY))) {
          return hero;
        }
        Vector list = activeActors;
        // on stages 1, 6, 7 and 9, movers without hitFlag test against pendingActors
        if ((pendingOnly) || (((stage == 1) || (stage == 6) || (stage == 7) || (stage == 9)) && (!mover.hitFlag))) {
          list = pendingActors;
        }
        for (int i = 0; i < list.size(); i++) {
          Widget other = (Widget)list.elementAt(i);
          if (other != mover) {
            if (other.collidesWith(box, kind, tileX, tileY)) {
              // With triggerTouch, an actor without frames blocks only when its event 4 handler
              // returns true; otherwise the search goes on.
              if ((!triggerTouch) || (other.frames != null)) {
                return other;
              }
              if (other.update(4, 0, mover)) {
                return other;
              }
            } else if ((other.state[0] != mover.state[0]) || (other.state[1] != mover.state[1])) {
              other.update(13, 0, mover);
            }
          }
        }
      }
      short[][] cells = new short[4][2];
      // Probe points sit at the middle of the box's left, top, bottom and right edges, and each is
      // mapped to its tile.
      short[][] probes = { { box[0], py }, { px, box[1] }, { px, box[3] }, { box[2], py } };
      for (int i = 0; i < probes.length; i++) {
        screenToTile(probes[i][0], probes[i][1], cells[i], true);
      }
      for (int i = 0; i < cells.length; i++) {
        int inX = probes[i][0] - cells[i][0] * tileSize[0];
        int inY = probes[i][1] - cells[i][1] * tileSize[1];
        int ground = (tileGrid[cells[i][1]][cells[i][0]] >> levelConfig[1] & tileMasks[0]) * 2;
        // Empty ground blocks every kind except 30-40, which are let through at once without
        // testing the other probes.
        if (ground <= 0) {
          if ((kind >= 30) && (kind <= 40)) {
            return null;
          }
          return mover;
        }
        if (tileImageIds[(ground - 1)] == 15) {
          return mover;
        }
        // pick the blocked quarter of the tile that holds the probe point
        int quarter = collisionMasks[inY] >> 30 - inX & 1;
        switch (quarter) {
        case 0:
          if (inX - (tileSize[0] >> 1) < 0) {
            quarter = 0;
            break;
          }
          quarter = 2;
          break;
        case 1:
          if (inY - (tileSize[1] >> 1) < 0) {
            quarter = 1;
            break;
          }
          quarter = 3;
          break;
        default:
          break;
        }
        if ((tileImageIds[(ground - 1)] >> quarter & 1) != 0) {
          return mover;
        }
      }
      return null;
    }
    return mover;
  }

  /**
   * With prefetch, creates and realizes a player for each resource pair and returns, and any
   * exception ends that work silently. Otherwise, with sound enabled, ids -1 and -2 stop every
   * player, and any other id stops the rest and starts that one at volume 10 for player 0, 5 for
   * effects 2, 3, 4 and 6, and 40 otherwise, then sleeps 50 ms.
   */
  void playSound(int id, int loop, boolean prefetch) {
    if (prefetch) {
      try {
        for (int i = 0; i < soundResources.length; i++) {
          musicStream = getClass().getResourceAsStream(soundResources[(i * 2)]);

          players[i] = Manager.createPlayer(musicStream, soundResources[(i * 2 + 1)]);

          players[i].realize();
        }
        return;
      } catch (Exception e) {
      }
      return;
    }

    if (!canvas.soundEnabled) {
      return;
    }
    try {
      if (id == -1) {
        for (int i = 0; i < players.length; i++) {
          if ((i != id) && (players[i] != null))
            players[i].stop();
        }
        return;
      }
      if (id == -2) {
        for (int i = 0; i < players.length; i++) {
          if ((i != id) && (players[i] != null))
            players[i].stop();
        }
        return;
      }
      // An effect that is already playing restarts; any other sound that is already playing is
      // left alone.
      if (players[id].getState() == Player.STARTED) {
        switch (id) {
        case 2:
        case 3:
        case 4:
        case 6:
          players[id].stop();
          break;
        default:
          return;
        }
      }
      for (int i = 0; i < players.length; i++) {
        if ((i != id) && (players[i] != null))
          players[i].stop();
      }
      players[id].start();
      volumeControls[id] = ((VolumeControl)((Controllable)players[id]).getControl("VolumeControl"));

      switch (id) {
      case 0:
        volumeControls[id].setLevel(10);
        break;
      case 2:
      case 3:
      case 4:
      case 6:
        volumeControls[id].setLevel(5);
        break;
      default:
        volumeControls[id].setLevel(40);
        break;
      }
    }
    catch (Exception e) {
    }
    canvas.sleepMs(50);
  }

  /**
   * Inverts the linear part of tileToScreen, solving for row and column with divisor
   * levelConfig[7]*[9] + [6]*[8]. With toTile, the result is in whole tiles, and a negative
   * numerator gives -1 because integer division would truncate -0.5 to 0. Without toTile, the
   * numerators are scaled by the tile size, giving pixels in an unrotated grid. With [6] = 30, [8]
   * = 29 and [7] = [9] = 0, the point (95, 70) gives column 3, row 2.
   */
  short[] screenToTile(int x, int y, short[] output, boolean toTile) {
    if (output == null) {
      output = viewState;
    }
    int row = levelConfig[7] * x + levelConfig[6] * y - viewState[10] * levelConfig[7] * levelConfig[6];
    if (!toTile) {
      row *= tileSize[1];
    }
    if ((row < 0) && (toTile)) {
      output[1] = -1;
    } else {
      output[1] = (short)(row / (levelConfig[7] * levelConfig[9] + levelConfig[6] * levelConfig[8]));
    }
    if (levelConfig[0] == 5) {
      if (output[1] % 2 == 0)
        x -= levelConfig[10] >> 1;
    }
    int col = levelConfig[8] * x - levelConfig[9] * y + levelConfig[9] * levelConfig[7] * viewState[10];
    if (!toTile) {
      col *= tileSize[0];
    }
    if ((col < 0) && (toTile)) {
      output[0] = -1;
    } else {
      output[0] = (short)(col / (levelConfig[6] * levelConfig[8] + levelConfig[9] * levelConfig[7]));
    }
    return output;
  }

  /**
   * Prefetches every idle player from index 2 on each frame; players 0 and 1 are skipped, and
   * errors are ignored.
   */
  private void prefetchSounds()
  {
    try {
      for (int i = 2; i < players.length; i++) {
        if ((players[i] == null) || (players[i].getState() == Player.STARTED)) continue;
        players[i].prefetch();
      }

    }
    catch (Exception e)
    {
    }
  }

  /**
   * Saves the current stage as the slot and shows the text from getLabel(4, 5) on failure. On
   * success, it writes the index record and, when asked, lets the canvas clear its state.
   */
  boolean saveGame(boolean initState)
  {
    saveSlot = getOrSetStat(2, 0, false);
    if (!saveState(0)) {
      canvas.showText(canvas.getLabel(4, 5), null, false);

      return false;
    }

    saveIndex();
    if (initState)
      canvas.clearState(this);

    return true;
  }

  /**
   * Advances one tick; returns true only while the game has ended.
   */
  boolean updateFrame(int key)
  {
    prefetchSounds();
    if (gameEnded) {
      return true;
    }
    gameStats[0] += 1;
    int gameState = getOrSetStat(0, 0, false);

    // After a warp or a load, the screen fades out and in once and held keys are dropped.
    if (suppressPaint == true) {
      canvas.animateFade(-1);
      suppressPaint = false;
      canvas.animateFade(1);
      canvas.resetKeyState();
    }

    switch (gameState)
    {
    // The cases fall through: a new level runs the enter and then the resume events, a return runs
    // only the resume event, and both end in state 4.
    case GAME_ENTERED:
      runMapEvent(0, true);
      notifyActors(0, 0);
    case GAME_RESUMED:
      runMapEvent(1, true);
      notifyActors(1, 0);

      dirtyFlags = (byte)(dirtyFlags | 0x3);
    case GAME_WARPING:
      getOrSetStat(0, 4, true);

      break;
    case GAME_RUNNING:
      // A counter at 0 keeps firing level event 14 on every tick until a script rearms it.
      if ((counterA == 0) || (counterB == 0)) {
        runMapEvent(14, true);
      }
      if (counterC == 0) {
        // On stage 8, the level actors also get event 6.
        if (getOrSetStat(2, 0, false) == 8) {
          notifyActors(6, 0);
        }
        runMapEvent(6, true);
      }

      broadcastEvent(-1, key);
      // When the hero's update returns true, the tick ends here, skipping actor updates, timers
      // and the re-sort.
      if (!hero.update(-1, key, null)) {
        notifyActors(-1, key);
        if (cameraSnapping == true) {
          if (radarView == false) {
            moveCamera(hero.position[0], hero.position[1], false, false, false);
          }
        }

        if (radarView == true) {
          rotationAngle = ((short)((rotationAngle + 30) % 360));
          dirtyFlags = 127;
        }

        break;
      }
      return false;
    case GAME_STOPPED:
      return false;
    default:
      break;
    }

    // stats 4 and 5 are countdown timers
    for (int i = 4; i <= 5; i++) {
      int cnt = getOrSetStat(i, 0, false);
      if (cnt > 0) {
        cnt--;
        getOrSetStat(i, cnt, true);

        if (cnt <= 0) {
          // Stat 5, set from the level script, fires level event 8; stat 4 fires the global
          // script's event 8.
          runMapEvent(8, i == 5);
        }
      }

    }

    // Rebuild the paint order: the hero first, then the level actors, then the shots, each placed
    // by priority.
    if (dirtyFlags != 0) {
      activeActors.removeAllElements();
      insertSortedActor(hero);
      for (int i = 0; i < pendingActors.size(); i++) {
        insertSortedActor((Widget)pendingActors.elementAt(i));
      }

      for (int i = 0; i < effectActors.size(); i++) {
        insertSortedActor((Widget)effectActors.elementAt(i));
      }
      canvas.repaintNow();

      return false;
    }
    return false;
  }

  /**
   * Sends the event to the level actors in order and stops at the first whose update returns true.
   */
  private void notifyActors(int event, int gameTime)
  {
    for (int i = 0; i < pendingActors.size(); i++) {
      Widget actor = (Widget)pendingActors.elementAt(i);

      if (actor.update(event, gameTime, null))
        return;
    }
  }

  /**
   * Writes only saveSlot as one int, into a new record the first time and over recordId
   * afterwards; returns false when no level is loaded or the store fails.
   */
  boolean saveState(int slot) {
    if (tileGrid == null) {
      return false;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    DataOutputStream dos = new DataOutputStream(baos);
    try
    {
      try
      {
        dos.writeInt(saveSlot);
      }
      catch (Exception e)
      {
      }
      dos.close();
      byte[] buffer = baos.toByteArray();

      RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
      if (recordId < 0)
        recordId = recordStore.addRecord(buffer, 0, buffer.length);
      else {
        recordStore.setRecord(recordId, buffer, 0, buffer.length);
      }
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }

  /**
   * Keeps recordId in the store's first record; in a new store addRecord returns id 1, so later
   * calls use setRecord on record 1.
   */
  void saveIndex()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    DataOutputStream dos = new DataOutputStream(baos);
    try {
      try {
        dos.writeInt(recordId); } catch (Exception e) {
      }
      dos.close();
      byte[] buffer = baos.toByteArray();

      RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);

      if (recordStore.getNumRecords() <= 0) {
        recordStore.addRecord(buffer, 0, buffer.length);
      } else {
        recordStore.setRecord(1, buffer, 0, buffer.length);
      }

      recordStore.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Aims the view at a point, given in tiles or pixels, and scrolls there through scrollView;
   * keepTarget reuses the last target. For hero units 0-17, the target is shifted by unitStats
   * column 8+2d and by half of column 9+2d for the hero's facing d.
   */
  boolean moveCamera(int x, int y, boolean fromTile, boolean force, boolean keepTarget) {
    if (!keepTarget) {
      if (fromTile) {
        tileToScreen(x, y, viewState);
        x = viewState[0];
        y = viewState[1];
      }
      if (!radarView) {
        if ((hero.state[5] >= 0) && (hero.state[5] < 18)) {
          targetPosition[0] = (short)(x + unitStats[hero.state[5]][8 + hero.state[9] * 2]);
          targetPosition[1] = (short)(y + unitStats[hero.state[5]][9 + hero.state[9] * 2] / 2);
        } else {
          targetPosition[0] = (short)x;
          targetPosition[1] = (short)y;
        }
        // glide towards the target instead of jumping
        if (cameraSnapping) {
          int cx = GameCanvas.screenWidth / 2 - viewState[6];
          int cy = GameCanvas.screenHeight / 2 - viewState[7];
          int signX = targetPosition[0] - cx == 0 ? 0 : (targetPosition[0] - cx) / Math.abs(targetPosition[0] - cx);
          int signY = targetPosition[1] - cy == 0 ? 0 : (targetPosition[1] - cy) / Math.abs(targetPosition[1] - cy);
          int step = 4;
          // The x step is 4 pixels, and the y step is sized so both axes arrive together: 40
          // pixels across and 30 down give 10 steps of 4 and 3.
          int stepsX = Math.abs(targetPosition[0] - cx) / step;
          int stepY = Math.abs(targetPosition[1] - cy) / (stepsX == 0 ? 1 : stepsX);
          short nextX = (short)(cx + signX * step);
          short nextY = (short)(cy + signY * stepY);
          // Once within 4 pixels on both axes, the glide ends and this call jumps to the exact
          // target.
          if ((Math.abs(nextX - targetPosition[0]) < 4) && (Math.abs(nextY - targetPosition[1]) < 4)) {
            cameraSnapping = false;
          } else {
            targetPosition[0] = nextX;
            targetPosition[1] = nextY;
          }
        }
      } else {
        targetPosition[0] = (short)x;
        targetPosition[1] = (short)y;
      }
    }
    return scrollView(targetPosition[0], targetPosition[1], false, force);
  }

  /**
   * Writes a value into one layer of a cell, truncated to the layer mask; with shift 8 and mask
   * 0x3F, v = 0x45 stores 0x05 in bits 8-13. Returns false for bad layers, empty masks or cells
   * off the grid.
   */
  boolean setTileBits(int x, int y, int layer, int v) {
    if ((layer < 0) || (layer > 4)) {
      return false;
    }
    int m = tileMasks[layer];
    if (m == 0) {
      return false;
    }
    byte s = levelConfig[(layer + 1)];

    if ((x < 0) || (y < 0) || (y >= tileGrid.length) || (x >= tileGrid[y].length))
    {
      return false;
    }
    v &= m;

    tileGrid[y][x] &= ~(m << s);

    tileGrid[y][x] |= v << s;
    return true;
  }

  /**
   * stage 0 also resets selectedUnit by falling through; unlisted stages give 1
   */
  protected int unitCount(int stage)
  {
    int result = 1;
    switch (stage) {
    case 0:
      selectedUnit = 0;
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
      result = 1;
      break;
    case 6:
      result = 12;
      break;
    case 7:
      result = 14;
      break;
    case 8:
      result = 16;
      break;
    case 9:
      result = 18;
      break;
    default:
      break;
    }

    return result;
  }

  /**
   * Centres the view on a point, clamped to the map. When the offset changes, or force is set, it
   * recomputes the visible tile range, sets repaint bit 1 and updates the back buffer.
   */
  boolean scrollView(int x, int y, boolean fromTile, boolean force) {
    if (fromTile) {
      tileToScreen(x, y, viewState);
      x = viewState[0];
      y = viewState[1];
    }

    cameraOffset[2] = (short)(((viewBounds[2] + viewBounds[0] >> 1) * tileScaleX - x) / tileScaleX);

    cameraOffset[3] = (short)(((viewBounds[3] + viewBounds[1] >> 1) * tileScaleY - y) / tileScaleY);

    short oldXposition = viewState[6];
    short oldYposition = viewState[7];

    // Example with a playfield of 0-240 and a map 600 wide: x = 50 gives 120 - 50 = 70, clamped to
    // 0; x = 580 gives -460, clamped to 240 - 600 = -360.
    viewState[6] = (short)((viewBounds[2] + viewBounds[0] >> 1) - x);

    if (viewState[6] > viewBounds[0]) {
      viewState[6] = viewBounds[0];
    }

    if (viewBounds[2] - viewState[6] > viewState[8]) {
      viewState[6] = (short)(viewBounds[2] - viewState[8]);
    }

    viewState[7] = (short)((viewBounds[3] + viewBounds[1] >> 1) - y);

    if (viewState[7] > viewBounds[1]) {
      viewState[7] = viewBounds[1];
    }

    if (viewBounds[3] - viewState[7] > viewState[9]) {
      viewState[7] = (short)(viewBounds[3] - viewState[9]);
    }

    if ((force) || (oldXposition != viewState[6]) || (oldYposition != viewState[7]))
    {
      // Grid layouts cull to the tiles under the playfield plus one extra at the far edge; other
      // layouts cover the whole map.
      if (levelConfig[0] < 2) {
        viewState[2] = (short)((viewBounds[0] - viewState[6]) / levelConfig[10]);

        viewState[4] = (short)((viewBounds[2] - viewState[6] + levelConfig[10]) / levelConfig[10]);

        viewState[3] = (short)((viewBounds[1] - viewState[7]) / levelConfig[11]);

        viewState[5] = (short)((viewBounds[3] - viewState[7] + levelConfig[11]) / levelConfig[11]);

        if (viewState[2] < 0) {
          viewState[2] = 0;
        }

        if (viewState[3] < 0) {
          viewState[3] = 0;
        }

        if (viewState[5] > viewState[11]) {
          viewState[5] = viewState[11];
        }

        if (viewState[4] > viewState[10])
          viewState[4] = viewState[10];
      }
      else {
        viewState[3] = 0;
        viewState[2] = 0;

        viewState[4] = viewState[10];

        viewState[5] = viewState[11];
      }

      dirtyFlags = (byte)(dirtyFlags | 0x1);

      if (radarView) {
        if (backBuffer == null) {
          backBuffer = Image.createImage(viewBounds[2] - viewBounds[0], viewBounds[3] - viewBounds[1]);

          paintMinimap(backBuffer.getGraphics());
        }
      } else {
        // Pixels scrolled since the back buffer was drawn.
        viewState[16] = (short)(viewState[6] - viewState[12]);

        viewState[17] = (short)(viewState[7] - viewState[13]);

        if (backBuffer == null) {
          viewState[16] = 0;
          viewState[17] = 0;
          viewState[12] = viewState[6];
          viewState[13] = viewState[7];

          backBuffer = Image.createImage(viewBounds[2] - viewBounds[0], viewBounds[3] - viewBounds[1]);

          scratchBuffer = Image.createImage(backBuffer.getWidth(), backBuffer.getHeight());

          paintShadows(backBuffer.getGraphics());
        }
        else if ((viewState[16] != 0) || (viewState[17] != 0))
        {
          // Shift the old buffer by the delta into the scratch image, patch the exposed strips,
          // then swap the two images.
          Graphics g = scratchBuffer.getGraphics();
          g.setColor(0);
          g.fillRect(0, 0, viewBounds[2] - viewBounds[0], viewBounds[3] - viewBounds[1]);

          g.drawImage(backBuffer, viewState[16], viewState[17], 20);

          paintShadows(g);

          Image swap = backBuffer; backBuffer = scratchBuffer; scratchBuffer = swap;

          viewState[12] = viewState[6];
          viewState[13] = viewState[7];

          viewState[16] = 0;
          viewState[17] = 0;
        }

      }

      return true;
    }
    return false;
  }

  /**
   * Runs each script word whose bits 28-31 equal event. Bits 24-26 hold an optional condition
   * compared with tile, or with event2 when bit 27 is set, and 0 always matches. Bits 20-23 pick
   * the command, and the low bits are operands. Returns true after an event 4 match triggered by
   * the hero, or after a warp; tile 7 runs nothing.
   */
  boolean runScript(int[] script, int event, int tile, int event2, String[] strings, Widget owner, Widget actor) {
    if ((script == null) || (tile == 7)) {
      return false;
    }
    boolean result = false;
    for (int i = 0; i < script.length; i++) {
      if ((script[i] >> 28 & 0xF) != event)
        continue;
      int condition = script[i] >> 24 & 0x7;
      if ((condition != 0) && (((script[i] >> 27 & 0x1) == 0) ? condition != tile : condition != event2))
      {
        continue;
      }
      // An event 4 match triggered by the hero stops the hero and drops held keys before the
      // command runs.
      if ((event == 4) && (actor == hero)) {
        hero.setState(hero.state[9], 0);
        canvas.resetKeyState();

        result = true;
      }

      switch (script[i] >> 20 & 0xF) {
      case CMD_DIALOG: {
        // Bits 10-17 index strings. Low bits of 1 show one dialog box; otherwise each line is
        // shown as a separate text with an optional portrait.
        int idx = script[i] >> 10 & 0xFF;
        if ((script[i] & 0x3) == 1) {
          canvas.showTextDialog(strings[idx]);
          break;
        }
        String[] lines = canvas.splitLines(strings[idx]);
        canvas.setFocusFirst();

        for (int m = 0; m < lines.length; m++) {
          int[] frm = (int[])null;
          boolean clear = false;
          char ch = lines[m].charAt(0);

          // a leading mark picks the speaker portrait
          byte t = spriteTables[1][28];
          switch (ch)
          {
          // Lines marked '$' and '^' are shown with the third argument false, lines marked '*' and
          // '&' with true.
          case '$':
            frm = canvas.frames[t][2];
            lines[m] = lines[m].substring(1);
            clear = true;
            break;
          case '&':
            frm = canvas.frames[t][1];
            lines[m] = lines[m].substring(1);
            break;
          case '*':
            frm = canvas.frames[t][0];
            lines[m] = lines[m].substring(1);
            break;
          case '^':
            frm = canvas.frames[t][3];
            lines[m] = lines[m].substring(1);
            clear = true;
            break;
          default:
            break;
          }

          canvas.showText(lines[m], frm, !clear);
        }

        canvas.clearFocus();

        break;
      }
      case CMD_WARP: {
        // Operands: level in bits 14-19, tile x in 8-13, tile y in 2-7, facing in 0-1. The current
        // level's exit event runs first.
        int level = script[i] >> 14 & 0x3F;
        int x = script[i] >> 8 & 0x3F;
        int y = script[i] >> 2 & 0x3F;
        int dir = script[i] & 0x3;

        runMapEvent(3, true);
        notifyActors(3, 0);

        suppressPaint = true;

        if ((level > 0) && (!saving)) {
          playSound(5, 1, false);
          canvas.showUiFrame(1);
        }

        // Level 10 ends the game with label 12; level 9 switches the unit to 30 before entering.
        if (level == 10) {
          gameEnded = true;
          byte savedState = canvas.currentState;
          canvas.scrollText(canvas.labels[12], 7);
          canvas.currentState = savedState;
        } else {
          if (level == 9)
            selectedUnit = 30;
          if (!enterLevel(level, x, y, dir))
            return true;

          backBuffer = null;
          moveCamera(x, y, true, true, false);
          activeActors.removeAllElements();
          insertSortedActor(hero);

          dirtyFlags = 127;
        }
        // Returns at once, so the remaining words of this script do not run.
        return true;
      }
      case CMD_TIMER: {
        // Value in the low 20 bits: an owner actor keeps it in position[2], the level script sets
        // timer stat 5, and any other script sets stat 4.
        int v = script[i] & 0xFFFFF;
        if (owner != null) {
          owner.position[2] = (short)v;
          break;
        }
        if (script == levelTileSets[0]) {
          getOrSetStat(5, v, true);
          break;
        }
        getOrSetStat(4, v, true);
        break;
      }
      case CMD_ACTOR_MESSAGE: {
        // Stage in bits 12-19, actor id in 4-11, value in 0-3. The value is stored for that stage
        // and, if it is the current stage, signalled to matching actors.
        int stage = script[i] >> 12 & 0xFF;
        int id = script[i] >> 4 & 0xFF;
        int value = script[i] & 0xF;

        tileRecord(stage, id, value, true);
        if (stage == getOrSetStat(2, 0, false)) {
          for (int j = 0; j < pendingActors.size(); j++) {
            Widget c = (Widget)pendingActors.elementAt(j);
            if (c.state[8] == id) {
              c.handleSignal(value);
            }
          }
        }
        break;
      }
      case CMD_SPECIAL: {
        // Sub-command in the low byte. Most cases continue straight to the next word; only 5, and
        // 8 when the actor is scriptActor, fall out to end the game below.
        switch (script[i] & 0xFF) {
        case 0:
          notifyActors(11, 0);
          continue;
        case 1:
          if ((owner.flags >> 4 & 0x3F) == 20) {
            owner.setState(owner.state[9], 0);
          }
          continue;
        case 2:
          if ((owner.flags >> 4 & 0x3F) == 20) {
            owner.setState(owner.state[9], 30);
          }
          continue;
        case 3:
          if (actor == hero) {
            // When the hero triggered it, sub-command 3 reruns this script with event 9.
            runScript(script, 9, tile, event2, strings, owner, actor);
          }
          continue;
        case 4:
          refillAmmo(0, owner);
          continue;
        case 5:
          break;
        case 6:
          switch (actor.flags >> 4 & 0x3F) {
          case 5:
            actor.state[7] = -1;
            pendingActors.removeElement(actor);
            // counterB counts down as kind 5 actors are removed, and at 0 updateFrame fires
            // event 14
            counterB--;
            continue;
          default:
            continue;
          }
        case 7:
          switch (owner.flags >> 4 & 0x3F) {
          case 14:
            owner.active = true;
            byte[] state = { hero.state[0], hero.state[1], hero.state[9] };
            continue;
          default:
            continue;
          }
        case 8:
          if (actor != scriptActor) {
            continue;
          }
          break;
        case 9:
          // counterC is armed at 6 or 3 and counted down by sub-command 10; updateFrame fires
          // event 6 on every tick while it is 0
          counterC = 6;
          continue;
        case 10:
          counterC--;
          continue;
        case 11:
          if (actor == hero) {
            // The hero takes over the owner's unit, sprite, position and facing.
            selectedUnit = owner.state[5];
            byte t = spriteTables[1][selectedUnit];
            hero.frames = canvas.frames[t];
            hero.flags = canvas.animIds[t];

            hero.setState(hero.state[9], 0);
            hero.position[0] = owner.position[0];
            hero.position[1] = owner.position[1];
            hero.state[0] = owner.state[0];
            hero.state[1] = owner.state[1];
            hero.setMode(0, owner.state[5], owner.state[9]);
          }
          continue;
        case 12:
          counterC = 3;
          continue;
        case 22:
          playSound(8, 1, false);
          continue;
        case 50:
          notifyActors(9, 0);
          continue;
        default:
          continue;
        }

        gameEnded = true;
        byte savedState = canvas.currentState;
        canvas.scrollText(canvas.labels[12], 6);
        canvas.currentState = savedState;
        break;
      }
      case CMD_SET_MODE:
        if (owner != null) {
          // Mode in bits 12-19, unit in bits 4-11 biased by 25, facing in the low nibble; a unit
          // field of 27 means unit 2.
          owner.setMode(script[i] >> 12 & 0xFF, (script[i] >> 4 & 0xFF) - 25, script[i] & 0xF);
        }
        break;
      case CMD_HERO_ACT: {
        int x = script[i] >> 10 & 0x3FF;
        // x in bits 10-19, y in the low 10 bits biased by 500.
        int y = (script[i] & 0x3FF) - 500;
        hero.canAct(x, y, true);

        break;
      }
      case CMD_HERO_PRESS: {
        int dir = script[i] >> 14 & 0x3F;
        int cnt = script[i] & 0x3FF;
        hero.onPress(dir, cnt);

        break;
      }
      case CMD_CLEAR_ACTOR: {
        int stage = getOrSetStat(2, 0, false);

        // Map in bits 12-19, new state in bits 6-11, key in bits 0-5. Only levels already visited
        // are touched, and a state of 0 leaves the stored byte as it is.
        int map = script[i] >> 12 & 0xFF;
        int key = script[i] & 0x3F;
        int cnt = script[i] >> 6 & 0x3F;
        if (savedTileStates[map] != null) {
          if (cnt > 0) {
            savedTileStates[map][key] = (byte)cnt;
          }
          if (map == stage) {
            for (int m = 0; m < pendingActors.size(); m++) {
              Widget c = (Widget)pendingActors.elementAt(m);
              if (c.state[8] == key) {
                c.state[7] = -1;
                pendingActors.removeElement(c);
              }
            }
          }
        }

        break;
      }
      case CMD_SAVE:
        saveGame(false);

        break;
      case CMD_COUNTER: {
        // Value in bits 1-10, truncated to a byte. Bit 0 set arms counterB instead of counterA and
        // disables the other; a value of 0 disables both.
        int v = script[i] >> 1 & 0x3FF;
        if ((script[i] & 0x1) == 0) {
          counterA = (byte)v;
          if (counterA == 0) {
            counterA = -1;
          }

          counterB = -1;
        } else {
          counterA = -1;
          counterB = (byte)v;
          if (counterB == 0)
            counterB = -1;
        }
        break;
      }
      case CMD_CONFIRM: {
        int idx = script[i] >> 14 & 0x3F;
        int ix = script[i] >> 8 & 0x3F;
        int ax = script[i] & 0xFF;

        // Operands: string in bits 14-19, x in 8-13, and a value in 0-7 that, when non-zero, makes
        // the hero pass canAct first. A refusal or a failed check reruns the script with event 10;
        // acceptance reruns it with event 9.
        if (((ax > 0) && (!hero.canAct(ix, -ax, false))) || (!canvas.confirmDialog(strings[idx]))) {
          runScript(script, 10, tile, event2, strings, owner, actor);
        } else {
          runScript(script, 9, tile, event2, strings, owner, actor);
        }
        break;
      }
      case CMD_CHOICE: {
        int idx = script[i] >> 14 & 0x3F;
        int iy = script[i] >> 8 & 0x3F;
        int ay = script[i] & 0xFF;

        if ((ay > 0) && (!hero.canAct(iy, ay, false)))
        {
          break;
        }
        // The first line is the question and the rest are the options; the chosen index is passed
        // as both tile and event2, so word conditions can select a branch.
        String[] lines = canvas.splitLines(strings[idx]);
        if (lines.length > 1) {
          String desc = lines[0];
          String[] text = new String[lines.length - 1];
          for (int j = 0; j < text.length; j++) {
            text[j] = lines[(j + 1)];
          }
          int choice = canvas.showChoice(desc, text);
          if (choice >= 0) {
            runScript(script, 11, choice, choice, strings, owner, actor);
          }
        }
        break;
      }
      case CMD_MOVE: {
        // Target tile x in bits 10-15, y in bits 0-5. The hero is placed there at once, while
        // owners of kind 5 and 14 queue the tile as a path step.
        byte hx = (byte)(script[i] >> 10 & 0x3F);
        byte hy = (byte)(script[i] & 0x3F);

        if (actor == hero) {
          hero.state[0] = hx;
          hero.state[1] = hy;
          tileToScreen(hx, hy, hero.position);
          scrollView(hx, hy, true, true);
          suppressPaint = true;
          break;
        }
        switch (owner.flags >> 4 & 0x3F) {
        case 5:
        case 14:
          byte[] step = { hx, hy };
          owner.path.addElement(step);
          break;
        default:
          break;
        }
        break;
      }
      case CMD_SET_TILE:
        // Operands: x in bits 14-19, y in 8-13, layer in 6-7 (so only layers 0-3), value in 0-5 (0
        // to 63).
        setTileBits(script[i] >> 14 & 0x3F, script[i] >> 8 & 0x3F, script[i] >> 6 & 0x3, script[i] & 0x3F);
        // as the radar toggle does, the dropped back buffer is painted whole at the same view
        backBuffer = null;
        moveCamera(0, 0, false, true, true);
        break;
      default:
        break;
      }

    }

    return result;
  }

  /**
   * Runs an event either in the current level's script, with the level's own state byte as tile,
   * or in the global script with label strings; stat 1 supplies the second condition value in both
   * cases.
   */
  protected void runMapEvent(int id, boolean levelScript) {
    int levelEvent = getOrSetStat(1, 0, false);
    if (levelScript) {
      if (levelTileSets != null)
        runScript(levelTileSets[0], id, tileRecord(-1, 0, 0, false), levelEvent, dialogText[0], null, null);
    }
    else
      runScript(canvas.spriteOffsets, id, levelEvent, levelEvent, canvas.labels, null, null);
  }
}
