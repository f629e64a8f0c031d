/*
 * Drives one map actor per game tick. update with a negative event advances the animation frame
 * (state[6] within frames[state[7]]) and then acts on the behaviour state in state[10]: walking,
 * pushing past or triggering other actors, riding and driving lifts, aiming and attacking. A
 * non-negative event goes to a level script through MapEngine.runScript instead. setState maps
 * kind, facing and behaviour state to an animation index, and updateState picks the next behaviour
 * when a cycle ends. The actor is set up by the constructor, then init or load, then setMode;
 * update, tryMove and paint drive it, and save writes what load reads.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A map actor. The packed {@code flags} word holds the frame delay (bits 0-3),
 * the actor kind (bits 4-9), the movement speed (bits 10-15), the half width
 * (bits 16-23) and the half height (bits 24-31).
 */
public class Widget {
    /**
     * Boarding counter shared by lifts and riders. A rider stepping onto a kind 11 lift sets its
     * own value to 1 so it is counted only once. The lift adds one per rider, starts moving at 2
     * and then resets to 0. For an escort (kind 14), updateState reads 1 as a request to skip one
     * waypoint.
     */
    protected byte waitCounter;
    static final byte REACH_DOWN = 20;
    static final byte REACH_RIGHT = 20;
    static final byte KIND_ENEMY = 1;
    static final byte GUARD_HALF_W = 45;
    static final byte GUARD_HALF_H = 22;
    static final byte EVENT_DEATH = 2;
    protected byte side;
    static final byte REACH_ASSIST = 18;
    static final byte ALERT_DELAY = 10;
    static final byte TURRET_HALF_W = 45;
    /**
     * Index in path of the waypoint being walked to. updateState advances it on arrival and holds
     * it at the last entry. A kind 11 lift's top arrival advances the escort's index directly.
     */
    private byte pathIndex;
    static final byte EVENT_CENTERED = 7;
    static final byte LIFT_OFFSET_X = 16;
    static final byte EVENT_VISIBLE = 5;
    static final byte REACH_UP = 20;
    /**
     * An escort (kind 14) records the hero's steps into path, and retargets its last waypoint to
     * the hero's tile, only while this is true.
     */
    protected boolean active;
    static final byte LEVEL_ESCORT = 6;
    static final byte REACH_LEFT = 20;
    static final byte NEAR_TILES = 2;
    static final byte KIND_HERO = 0;
    static final byte BAR_FILL_HEIGHT = 1;
    static final byte BAR_HEIGHT = 3;
    static final byte EVENT_TOUCH = 4;
    /**
     * Enemy decision record written by startAction: [0] current action, [1] decisions left before
     * updateState's follow-up, [2] facing before the action, [3] previous action.
     */
    protected byte[] actionData;
    static final byte DROP_CHANCE = 6;
    static final byte DIRECTION_COUNT = 4;
    static final byte KIND_ALLY = 5;
    static final int COLOR_GOLD = 13007346;
    static final byte HEALTH_SCALE = 3;
    static final byte EVENT_TIMER = 8;
    static final byte LIFT_STEPS = 3;
    /**
     * Direction codes stored in state[9]. isInRange treats 0 as +y, 1 as +x, 2 as -y and 3 as -x.
     */
    static final byte DIR_UP = 2;
    static final byte DIR_DOWN = 0;
    static final byte DIR_RIGHT = 1;
    static final byte CASTLE_BAR_WIDTH = 50;
    static final byte CASTLE_BAR_DX = -31;
    static final byte CASTLE_BAR_DY = -35;
    static final byte EVENT_REMOVE = 7;
    static final int COLOR_RED = 16711680;
    static final int COLOR_DARK = 2894886;
    static final int COLOR_DARK_RED = 7929856;
    static final byte DIR_LEFT = 3;
    static final int COLOR_PALE = 15194081;
    static final int COLOR_ORANGE = 14850048;
    static final int COLOR_NAVY = 2937;
    static final int COLOR_CREAM = 16768235;
    static final int COLOR_BLUE = 255;
    static final byte BAR_WIDTH = 17;
    short[] marks;
    static final byte STATE_ATTACK = 9;
    static final byte STATE_HIT = 30;
    static final byte STATE_DISARM = 21;
    static final byte STATE_ALERT = 26;
    static final byte STATE_AIM = 29;
    static final byte STATE_TURN = 28;
    static final byte STATE_RETURN = 27;
    static final byte STATE_DYING = 23;
    static final byte STATE_DRIFT = 7;
    static final byte STATE_WAIT = 4;
    static final byte STATE_RIDE = 32;
    static final byte STATE_ENTER_LIFT = 5;
    static final byte STATE_SEEK = 2;
    static final byte STATE_PUSHED = 6;
    static final byte STATE_BOARD = 8;
    static final byte STATE_SPAWN = 3;
    static final byte STATE_LIFT_BOTTOM = 11;
    static final byte STATE_LIFT_UP = 19;
    static final byte STATE_LIFT_BOTTOM_BUSY = 14;
    static final byte STATE_LIFT_ARRIVED_BOTTOM = 15;
    static final byte STATE_LIFT_START_UP = 17;
    static final byte STATE_LIFT_TOP = 10;
    static final byte STATE_LIFT_DOWN = 18;
    static final byte STATE_LIFT_TOP_BUSY = 12;
    static final byte STATE_LIFT_ARRIVED_TOP = 13;
    static final byte STATE_LIFT_START_DOWN = 16;
    static final byte STATE_PAUSE = 25;
    static final byte STATE_SPIN = 24;
    static final byte STATE_IDLE = 0;
    static final byte STATE_FROZEN = 31;
    static final byte STATE_WALK = 1;
    static final byte STATE_TRIGGERED = 22;
    static final byte STATE_ARMED = 20;
    static final byte STATE_CHARGE = 33;
    /**
     * Set to true when an escort boards a lift in update.
     */
    boolean hitFlag = false;
    /**
     * Set by tryMove. True when the sprite is on screen, and also when the actor's tile lies
     * inside the view rectangle passed in.
     */
    protected boolean visible;
    /**
     * Set by tryMove to whether the actor is shown; enemies can also take it from an engaged
     * member of their group. updateState fights, follows paths or keeps effects alive only while
     * it is true.
     */
    protected boolean engaged;
    static final byte BAR_DY = -14;
    /**
     * Hit zones of a kind 50 actor, one row per slot, built by setMode. Columns 0 and 1 hold the
     * offset from the centre, 2 and 3 the half extents, 6 the unitStats row, 7 health and 8 that
     * row's column 3. collidesWith and paint skip slots whose health is 0.
     */
    protected byte[][] slots;
    static final byte SUPPORT_RADIUS = 4;
    /**
     * Engine that owns the hero, the script actor, the actor lists, the camera and the tile/screen
     * conversions used throughout.
     */
    protected MapEngine game;
    static final byte RETREAT_CHANCE = 20;
    /**
     * Script run by update for events when state[8] is 0.
     */
    static int[] defaultFrame = {273924096, 689963808, -1991245422};
    /**
     * Per-actor bytes, 18 by default. 0 and 1 current tile; 2 and 3 home or lift target tile; 4
     * tick timer; 5 unitStats row (-1 unset); 6 frame index; 7 animation index (negative hides); 8
     * script id; 9 facing 0-3; 10 behaviour state; 11 set by init, updateState and attack; 12
     * health; 13 health maximum; 14 enemy group or boss mode; 15 charge counter; 16 boss timer or
     * stat column 3; 17 blink countdown.
     */
    protected byte[] state;
    /**
     * Animation table. frames[state[7]] is a sequence of packed sprite entries, and state[6] picks
     * one. A null table marks an actor with no sprite, which update and tryMove handle by tile
     * alone.
     */
    protected int[][] frames;
    /**
     * Extra sequence drawn on top by paintOverlay; setState sets it for dying animations. While
     * present it can make the cycle longer than the base sequence. It is dropped when the cycle
     * wraps or the state changes.
     */
    protected int[] overlay;
    /**
     * Read and rewritten with the masks 0xf (delay), 0x3f0 (kind, so kind = flags >> 4 & 0x3f) and
     * 0xfc00 (speed). setMode replaces the kind field in place.
     */
    protected int flags;
    /**
     * Pixel position in [0] and [1]. [2] counts ticks down to event 8 and [3] is a plain
     * countdown; update decrements both at the end of each tick.
     */
    protected short[] position;
    static final byte CHARGE_BAR_DY = -10;
    /**
     * Waypoints stored as byte[] {tileX, tileY, facing}. Allies read them, and escorts also append
     * the hero's steps.
     */
    Vector path = new Vector();

    /**
     * A positionSize or stateSize of zero or less falls back to 4 and 18, which cover the highest
     * indexes update and paint use (position[3] and state[17]).
     */
    public Widget(MapEngine game, int positionSize, int stateSize) {
        this.pathIndex = 0;
        this.active = false;
        this.waitCounter = 0;
        this.slots = null;
        this.game = game;
        if (positionSize <= 0) {
            positionSize = 4;
        }
        if (stateSize <= 0) {
            stateSize = 18;
        }
        this.position = new short[positionSize];
        this.state = new byte[stateSize];
        this.actionData = new byte[4];
        // Animation index -1 keeps the actor hidden and counted as finished until setState or
        // setMode gives it an animation.
        this.state[7] = -1;
    }

    /**
     * Computes offset + scale * amount / divisor with truncating integer division, then casts to a
     * byte. With divisor 3, scale 3, offset 2 and amount 1 the result is 2 + 3 / 3 = 3.
     */
    byte interpolate(int divisor, int scale, int offset, int amount) {
        return (byte) (offset + scale * amount / divisor);
    }

    /**
     * Chooses the next behaviour by kind when an animation cycle ends or a timer runs out. Enemies
     * (1) act on actionData, allies (5) follow path, escorts (14) trail the hero, kinds 31-35 end
     * once disengaged, 50 cycles between charge and attack, and 60 returns to idle. Actors without
     * frames return at once.
     */
    private void updateState(int kind) {
        if (this.frames == null) {
            return;
        }
        stateSwitch: switch (kind) {
            case 1: {
                // A frozen enemy (state 31) makes no decision until handleSignal or setState moves
                // it out of that state.
                if (this.state[10] == 31) {
                    break;
                }
                // an idle enemy joins in when a member of its group is engaged
                if (!this.engaged && this.state[14] > 0) {
                    // For a positive group id, the first engaged actor in pendingActors with the
                    // same state[14] engages this one too.
                    for (int i = 0; i < this.game.pendingActors.size(); i++) {
                        Widget other = (Widget) this.game.pendingActors.elementAt(i);
                        if (other.state[14] == this.state[14] && other.engaged) {
                            this.engaged = true;
                            break;
                        }
                    }
                }
                // Half extents from flags size the reach boxes and, with 2 added, the blocker
                // probe.
                int halfW = this.flags >> 16 & 0xff;
                int halfH = this.flags >> 24 & 0xff;
                if (this.engaged) {
                    // actionData[1] counts the decisions left for the current action. Each call
                    // uses one, and the follow-up switch below runs only once it reaches 0.
                    if (this.actionData[1] > 0) {
                        this.actionData[1]--;
                        switch (this.actionData[0]) {
                            case 0: {
                                // Four boxes, one per direction code, each reaching 20 half
                                // extents from the actor into one quadrant. With halfW 8 and halfH
                                // 6, box 0 spans x to x + 160 and y to y + 120. The index of the
                                // first box that touches the hero becomes the facing.
                                short[][] reach = {{this.position[0], this.position[1],
                                        (short) (this.position[0] + halfW * (this.state[9] == 0 ? 20 : 20)),
                                        (short) (this.position[1] + halfH * (this.state[9] == 0 ? 20 : 20))},
                                        {this.position[0], (short) (this.position[1] - halfH * (this.state[9] == 1 ? 20 : 20)),
                                        (short) (this.position[0] + halfW * (this.state[9] == 1 ? 20 : 20)), this.position[1]},
                                        {(short) (this.position[0] - halfW * (this.state[9] == 2 ? 20 : 20)),
                                        (short) (this.position[1] - halfH * (this.state[9] == 2 ? 20 : 20)), this.position[0], this.position[1]},
                                        {(short) (this.position[0] - halfW * (this.state[9] == 3 ? 20 : 20)), this.position[1], this.position[0],
                                        (short) (this.position[1] + halfH * (this.state[9] == 3 ? 20 : 20))}};
                                for (int dir = 0; dir < reach.length; dir++) {
                                    // With the hero in reach, an enemy with less health than the
                                    // hero switches to action 4 when randomInt(20) returns 1, and
                                    // to action 1 otherwise. Either way state 0 is kept and the
                                    // method returns, skipping the walk choice below.
                                    if (this.game.hero.collidesWith(reach[dir], kind, this.state[0], this.state[1])) {
                                        if (this.state[12] < this.game.hero.state[12] && this.game.randomInt(20) == 1) {
                                            this.startAction(4, dir, 0);
                                        } else {
                                            this.startAction(1, dir, 0);
                                        }
                                        return;
                                    }
                                }
                                // A walking enemy re-picks its direction. chooseDirection ranks
                                // the four codes toward the point one step ahead, and the first
                                // code whose next step is free becomes the new walk direction. If
                                // all four are blocked the walk state is left unchanged.
                                if (this.state[10] == 1) {
                                    byte[] dirs = {0, 0, 0, 0};
                                    int speed = this.flags >> 10 & 0x3f;
                                    short[] ahead = this.game.moveInDirection(this.position[0], this.position[1], speed, this.state[9]);
                                    this.chooseDirection(dirs, ahead[0], ahead[1], false);
                                    for (int k = 0; k < dirs.length; k++) {
                                        short[] next = this.game.moveInDirection(this.position[0], this.position[1], speed, dirs[k]);
                                        short nextX = next[0];
                                        short nextY = next[1];
                                        // The probe box is 2 px larger than the actor on each
                                        // axis. A step counts as free when nothing is found, when
                                        // the actor found is hidden (state[7] < 0), or when it is
                                        // a lift (kind 10 or 11).
                                        Widget blocker = this.game.findActorAt(nextX, nextY, halfW + 2, halfH + 2, this, true, false, true);
                                        int blockerKind = blocker == null ? -1 : blocker.flags >> 4 & 0x3f;
                                        if (blocker == null || blocker.state[7] < 0 || blockerKind == 10 || blockerKind == 11) {
                                            this.setState(dirs[k], 1);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            // Action 1 uses smaller boxes of 18 half extents. A hero inside one
                            // starts action 2 with the charge state 33, facing that box, unless
                            // the enemy is already attacking (9) or charging (33).
                            case 1: {
                                short[][] reach = {{this.position[0], this.position[1], (short) (this.position[0] + halfW * 18),
                                        (short) (this.position[1] + halfH * 18)},
                                        {this.position[0], (short) (this.position[1] - halfH * 18), (short) (this.position[0] + halfW * 18),
                                        this.position[1]},
                                        {(short) (this.position[0] - halfW * 18), (short) (this.position[1] - halfH * 18), this.position[0],
                                        this.position[1]},
                                        {(short) (this.position[0] - halfW * 18), this.position[1], this.position[0],
                                        (short) (this.position[1] + halfH * 18)}};
                                for (int dir = 0; dir < reach.length; dir++) {
                                    if (this.game.hero.collidesWith(reach[dir], kind, this.state[0], this.state[1])) {
                                        if (this.state[10] != 9 && this.state[10] != 33) {
                                            this.startAction(2, dir, 33);
                                        }
                                        return;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Any decision made while the countdown is running ends here, so the
                        // follow-ups below run only after the countdown reaches 0.
                        return;
                    }
                    // Follow-ups once the countdown is 0: action 0 idles again or walks, 1 returns
                    // to action 0, 2 returns to action 1, and 4 keeps fleeing while the enemy is
                    // weaker and otherwise returns to action 0. Each startAction resets the
                    // countdown.
                    switch (this.actionData[0]) {
                        case 0:
                            if (this.engaged) {
                                // When randomInt(20) returns 1 the enemy idles in place. Otherwise
                                // it walks in the first free direction ranked toward the point one
                                // step ahead, using the same free-step rule as above.
                                if (this.game.randomInt(20) == 1) {
                                    this.startAction(0, this.state[9], 0);
                                } else {
                                    byte[] dirs = {0, 0, 0, 0};
                                    int speed = this.flags >> 10 & 0x3f;
                                    short[] ahead = this.game.moveInDirection(this.position[0], this.position[1], speed, this.state[9]);
                                    this.chooseDirection(dirs, ahead[0], ahead[1], false);
                                    for (int k = 0; k < dirs.length; k++) {
                                        short[] next = this.game.moveInDirection(this.position[0], this.position[1], speed, dirs[k]);
                                        short nextX = next[0];
                                        short nextY = next[1];
                                        Widget blocker = this.game.findActorAt(nextX, nextY, (this.flags >> 16 & 0xff) + 2, (this.flags >> 24 & 0xff) + 2, this, true,
                                                false, true);
                                        int blockerKind = blocker == null ? -1 : blocker.flags >> 4 & 0x3f;
                                        if (blocker == null || blocker.state[7] < 0 || blockerKind == 10 || blockerKind == 11) {
                                            this.startAction(0, dirs[k], 1);
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 1:
                            this.startAction(0, this.state[9], 0);
                            break;
                        case 2:
                            this.startAction(1, this.state[9], 0);
                            break;
                        case 4:
                            // Fleeing continues only while this enemy's health is below the
                            // hero's. chooseDirection with away true ranks the codes away from the
                            // hero first.
                            if (this.state[12] < this.game.hero.state[12]) {
                                byte[] dirs = {0, 0, 0, 0};
                                int speed = this.flags >> 10 & 0x3f;
                                this.chooseDirection(dirs, this.game.hero.position[0], this.game.hero.position[1], true);
                                int k = 0;
                                while (true) {
                                    if (k >= dirs.length) {
                                        // With every direction blocked the method leaves without a
                                        // new action. The countdown stays 0, so the same check
                                        // repeats at the next cycle end.
                                        break stateSwitch;
                                    }
                                    short[] next = this.game.moveInDirection(this.position[0], this.position[1], speed, dirs[k]);
                                    short nextX = next[0];
                                    short nextY = next[1];
                                    Widget blocker = this.game.findActorAt(nextX, nextY, halfW + 2, halfH + 2, this, true, false, true);
                                    int blockerKind = blocker == null ? -1 : blocker.flags >> 4 & 0x3f;
                                    if (blocker == null || blocker.state[7] < 0 || blockerKind == 10 || blockerKind == 11) {
                                        break;
                                    }
                                    k++;
                                }
                                this.startAction(4, dirs[k], 1);
                                break;
                            }
                            this.startAction(0, this.state[9], 0);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // An enemy that is not engaged resets to action 0 and idle, and gets a state[11]
                // of 2 plus randomInt(10). Its countdown is then overwritten with 1, so the first
                // call after it engages makes a decision at once.
                this.startAction(0, this.state[9], 0);
                this.state[11] = (byte) (2 + this.game.randomInt(10));
                this.actionData[1] = 1;
                break;
            }
            // Ally (kind 5): after an attack it idles, and a frozen ally stays put. Otherwise it
            // walks along path toward the current waypoint and, while engaged, lines up to charge
            // nearby engaged enemies.
            case 5:
                switch (this.state[10]) {
                    case 9:
                        this.setState(this.state[9], 0);
                        break;
                    case 31:
                        break;
                    default: {
                        // A disengaged ally is first set idle. The direction loop below may still
                        // set it walking, so it stays idle only when every direction is blocked.
                        if (!this.engaged) {
                            this.setState(this.state[9], 0);
                        }
                        // path must hold at least one entry here, because Vector.elementAt throws
                        // on an empty list.
                        byte[] waypoint = (byte[]) this.path.elementAt(this.pathIndex);
                        // On reaching the waypoint tile the index moves on. Past the last entry it
                        // is stepped back, so the ally keeps heading for the final waypoint.
                        if (this.state[0] == waypoint[0] && this.state[1] == waypoint[1]) {
                            this.pathIndex++;
                            if (this.pathIndex < this.path.size()) {
                                waypoint = (byte[]) this.path.elementAt(this.pathIndex);
                            } else {
                                this.pathIndex--;
                            }
                        }
                        short[] target = this.game.tileToScreen(waypoint[0], waypoint[1], null);
                        byte[] dirs = {0, 0, 0, 0};
                        this.chooseDirection(dirs, target[0], target[1], false);
                        int speed = this.flags >> 10 & 0x3f;
                        for (int k = 0; k < dirs.length; k++) {
                            short[] next = this.game.moveInDirection(this.position[0], this.position[1], speed, dirs[k]);
                            short nextX = next[0];
                            short nextY = next[1];
                            // This probe uses the exact half extents. Unlike the enemy probe it
                            // has no lift exception; instead, traps (kinds 20 and 21) are walked
                            // into.
                            Widget blocker = this.game.findActorAt(nextX, nextY, this.flags >> 16 & 0xff, this.flags >> 24 & 0xff, this, true, false, true);
                            if (blocker == null || blocker.state[7] < 0) {
                                this.setState(dirs[k], 1);
                                break;
                            }
                            int blockerKind = blocker.flags >> 4 & 0x3f;
                            boolean moved = false;
                            switch (blockerKind) {
                                case 20:
                                case 21:
                                    this.setState(dirs[k], 1);
                                    moved = true;
                                    break;
                                default:
                                    break;
                            }
                            if (moved) {
                                break;
                            }
                        }
                        // While engaged, each engaged enemy with frames within 4 tiles on both
                        // axes is compared using the game's blendPlus and blendMinus values. If
                        // this ally falls inside that enemy's window on one of these coordinates,
                        // it faces along the other and starts charging (33). The first match ends
                        // the scan.
                        if (this.engaged) {
                            int blendX = this.game.blendPlus(this.position[0], this.position[1]);
                            int blendY = this.game.blendMinus(this.position[0], this.position[1]);
                            for (int k = 0; k < this.game.pendingActors.size(); k++) {
                                Widget other = (Widget) this.game.pendingActors.elementAt(k);
                                if (other.frames != null && (other.flags >> 4 & 0x3f) == 1 && other.engaged
                                        && Math.abs(other.state[0] - this.state[0]) <= 4 && Math.abs(other.state[1] - this.state[1]) <= 4) {
                                    int otherX = this.game.blendPlus(other.position[0], other.position[1]);
                                    int otherY = this.game.blendMinus(other.position[0], other.position[1]);
                                    // The window is half of the enemy's half extent on each side,
                                    // exclusive. With halfW 12 it runs from otherX - 6 to otherX +
                                    // 6.
                                    int otherHalfW = (other.flags >> 16 & 0xff) / 2;
                                    int otherHalfH = (other.flags >> 24 & 0xff) / 2;
                                    // Aligned on the first coordinate: the ally faces 1 when its
                                    // second coordinate is smaller than the enemy's, and 3
                                    // otherwise.
                                    if (otherX - otherHalfW < blendX && otherX + otherHalfW > blendX) {
                                        if (blendY < otherY) {
                                            this.setState(1, 33);
                                            break;
                                        }
                                        this.setState(3, 33);
                                        break;
                                    }
                                    // Aligned on the second coordinate: the ally faces 0 when its
                                    // first coordinate is smaller than the enemy's, and 2
                                    // otherwise.
                                    if (otherY - otherHalfH < blendY && otherY + otherHalfH > blendY) {
                                        if (blendX < otherX) {
                                            this.setState(0, 33);
                                            break;
                                        }
                                        this.setState(2, 33);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            // Escort (kind 14). A waitCounter of 1, set when it boarded a lift, skips one path
            // entry and becomes 2 so the skip happens once. The escort walks again only after the
            // counter returns to 0, either through setState or when the lift arrives.
            case 14:
                if (this.waitCounter == 1) {
                    this.pathIndex++;
                    this.waitCounter++;
                }
                if (this.waitCounter == 0) {
                    if (this.active) {
                        boolean record = false;
                        // While active, the escort appends a step {heroTileX, heroTileY,
                        // heroFacing} whenever the hero's facing differs from the last recorded
                        // step's facing. The path therefore grows at each turn the hero makes.
                        if (this.pathIndex < this.path.size()) {
                            byte[] last = (byte[]) this.path.lastElement();
                            if (this.game.hero.state[9] != last[2]) {
                                record = true;
                            }
                        } else {
                            // A lift's skip can pass the end: the step recorded now comes next.
                            this.pathIndex = (byte) this.path.size();
                            record = true;
                        }
                        // A step is also recorded when the index has run past the end, so there is
                        // always an entry at pathIndex to read below.
                        if (record) {
                            byte[] step = {this.game.hero.state[0], this.game.hero.state[1], this.game.hero.state[9]};
                            this.path.addElement(step);
                        }
                    }
                    // With an empty path the escort stands still.
                    if (this.path.size() > 0) {
                        byte[] waypoint = (byte[]) this.path.elementAt(this.pathIndex);
                        if (this.state[0] == waypoint[0] && this.state[1] == waypoint[1]) {
                            this.pathIndex++;
                            if (this.pathIndex < this.path.size()) {
                                waypoint = (byte[]) this.path.elementAt(this.pathIndex);
                            } else {
                                this.pathIndex--;
                                // At the end of the path, an active escort overwrites the last
                                // stored waypoint with the hero's tile, in place, so it keeps
                                // closing on the hero.
                                if (this.active) {
                                    waypoint[0] = this.game.hero.state[0];
                                    waypoint[1] = this.game.hero.state[1];
                                }
                            }
                        }
                        short[] target = this.game.tileToScreen(waypoint[0], waypoint[1], null);
                        byte[] dirs = {0, 0, 0, 0};
                        // chooseDirectionTo ranks the codes by tile deltas, so the escort favours
                        // the axis with the larger distance.
                        this.chooseDirectionTo(dirs, target[0], target[1]);
                        int speed = this.flags >> 10 & 0x3f;
                        for (int k = 0; k < dirs.length; k++) {
                            short[] next = this.game.moveInDirection(this.position[0], this.position[1], speed, dirs[k]);
                            short nextX = next[0];
                            short nextY = next[1];
                            Widget blocker = this.game.findActorAt(nextX, nextY, this.flags >> 16 & 0xff, this.flags >> 24 & 0xff, this, true, false, true);
                            // A step is free when nothing is found, when the actor found is
                            // hidden, or when it is kind 11 or 12.
                            if (blocker == null || blocker.state[7] < 0 || (blocker.flags >> 4 & 0x3f) == 11 || (blocker.flags >> 4 & 0x3f) == 12) {
                                this.setState(dirs[k], 1);
                                break;
                            }
                        }
                    }
                }
                break;
            // Kinds 31-35 go to the dying state 23 once tryMove marks them not engaged. finish
            // then removes them from effectActors.
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                if (!this.engaged) {
                    this.setState(this.state[9], 23);
                }
                break;
            // Kind 50 runs a cycle using state[16] as a tick count, state[15] as a round counter
            // and state[14] as the shot mode. Nothing happens while it is not engaged.
            case 50:
                if (this.engaged) {
                    switch (this.state[10]) {
                        case 0:
                            // From idle with the timer at 0: the mode is 0 for four rounds and 1
                            // on every fifth, when the counter wraps back to 0. The timer restarts
                            // at 60 and the actor then charges (33) facing 3.
                            if (this.state[16] == 0) {
                                this.state[14] = 0;
                                this.state[15]++;
                                if (this.state[15] == 5) {
                                    this.state[15] = 0;
                                    this.state[14] = 1;
                                }
                                this.state[16] = 60;
                            }
                            this.setState(3, 33);
                            break;
                        // In the attack state the timer value picks the shot pattern. Timer values
                        // 0, 20 and 40 fire patterns 2, 1 and 0 in mode 0, or 5, 4 and 3 in mode
                        // 1; any other value fires nothing.
                        case 9:
                            switch (this.state[16]) {
                                case 0:
                                    if (this.state[14] == 0) {
                                        this.game.spawnWeaponShots(2, this);
                                        break;
                                    }
                                    this.game.spawnWeaponShots(5, this);
                                    break;
                                case 20:
                                    if (this.state[14] == 0) {
                                        this.game.spawnWeaponShots(1, this);
                                        break;
                                    }
                                    this.game.spawnWeaponShots(4, this);
                                    break;
                                case 40:
                                    if (this.state[14] == 0) {
                                        this.game.spawnWeaponShots(0, this);
                                        break;
                                    }
                                    this.game.spawnWeaponShots(3, this);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // In the charge state the timer drops by one per call, and each multiple
                        // of 20 switches to attack; at 0 the actor returns to idle. Counting down
                        // from 60, the switches come at 40, 20 and 0. update calls this once per
                        // finished cycle.
                        case 33:
                            if (this.state[16] == 0) {
                                this.setState(3, 0);
                            }
                            if (this.state[16] > 0) {
                                this.state[16]--;
                                if (this.state[16] % 20 == 0) {
                                    this.setState(3, 9);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Kind 60 returns to idle, facing 0, at every cycle end.
            case 60:
                this.setState(0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Subtracts amount from a slot's health (column 7), with a floor of 0, then recomputes
     * state[12] as the sum over all slots, cast to a byte. With slot healths 10, 0 and 5, a hit of
     * 4 on slot 0 gives 6 + 0 + 5 = 11. With damage false it only recomputes the sum, which is how
     * setMode sets the starting total.
     */
    void applyHit(boolean damage, int slot, int amount) {
        if (damage) {
            this.slots[slot][7] -= amount;
            if (this.slots[slot][7] < 0) {
                this.slots[slot][7] = 0;
            }
        }
        this.state[12] = 0;
        for (int i = 0; i < this.slots.length; ++i) {
            this.state[12] += this.slots[i][7];
        }
    }

    /**
     * Ends an actor after its dying cycle: it hides the actor, runs the clean-up for its kind,
     * then fires event 2 through the actor's script.
     */
    void finish() {
        this.state[7] = -1;
        switch (this.flags >> 4 & 0x3f) {
            case 1:
                // counterA drops by one for each enemy that finishes, and never goes below 0.
                if (this.game.counterA > 0) {
                    this.game.counterA--;
                }
                // The drop reinitialises this same object as the last id in spriteTables[1]. state[8]
                // becomes 0, so event 2 then runs defaultFrame for the drop.
                if (this.game.randomInt(6) == 1) {
                    byte dropId = this.game.spriteTables[1][this.game.spriteTables[1].length - 1];
                    this.init(this.state[0], this.state[1], this.game.canvas.frames[dropId], this.game.canvas.animIds[dropId], 0, null);
                    this.setState(0, 0);
                }
                break;
            case 5: {
                // An ally's death ends the game: it plays a sound, shows a UI frame, sets
                // gameEnded and then shows scrolling text.
                this.game.playSound(-2, -1, false);
                this.game.canvas.showUiFrame(0);
                this.game.gameEnded = true;
                // canvas.currentState is saved and restored around scrollText.
                byte mode = this.game.canvas.currentState;
                this.game.canvas.scrollText(this.game.canvas.labels[13], 7);
                this.game.canvas.currentState = mode;
                break;
            }
            case 31:
            case 32:
            case 33:
            case 34:
            case 35: {
                // Effects are removed from effectActors.
                this.game.effectActors.removeElement(this);
                break;
            }
            case 50:
                // Kind 50 keeps animation 0 instead of being hidden.
                this.state[7] = 0;
                break;
            default:
                break;
        }
        // Event 2 runs for every kind after the clean-up above, using whatever script id state[8]
        // holds at that point.
        this.update(2, 0, this);
    }

    /**
     * Empty hook. update calls it with the tick's arg and with whether the frame advanced, in
     * radar view or while state[10] is below 9.
     */
    void handleInput(int key, boolean advanced) {
    }

    /**
     * Draws nothing while the animation index is negative or the blink countdown state[17] is odd.
     * update lowers that countdown once per advanced frame, so any positive value makes the sprite
     * flash.
     */
    void paint(Graphics graphics, short[] clip) {
        if (this.state[7] >= 0 && this.state[17] % 2 == 0) {
            int kind = this.flags >> 4 & 0x3f;
            int x = this.position[0] + this.game.viewState[6];
            int y = this.position[1] + this.game.viewState[7];
            // The frame index is clamped because an overlay can make the cycle longer than this
            // sequence. The pixel position plus viewState[6] and [7] gives the screen point.
            this.game.canvas.drawSprites(graphics, this.frames[this.state[7]], x, y, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, clip);
            // For kind 50, frames 1 to 11 are drawn for those of slots 0 to 10 that still have
            // health. This kind therefore needs at least 11 slots and 12 animation entries.
            if (kind == 50) {
                for (int i = 1; i < 12; i++) {
                    if (this.slots[i - 1][7] > 0) {
                        this.game.canvas.drawSprites(graphics, this.frames[i], x, y, 0, -1, clip);
                    }
                }
            }
            // Health bar for enemies and allies once a stat row is set: a 17×3 frame 8 px left of
            // and 14 px above the position (BAR_WIDTH, BAR_HEIGHT, BAR_DY) with a 15×1 track
            // inside. Allies use the COLOR_NAVY and COLOR_BLUE values, enemies COLOR_DARK_RED and
            // COLOR_RED.
            if (this.state[5] >= 0 && (kind == 1 || kind == 5)) {
                x -= 8;
                y -= 14;
                if (kind != 5) {
                    graphics.setColor(7929856);
                } else {
                    graphics.setColor(2937);
                }
                graphics.fillRect(x, y, 17, 3);
                int barWidth = 15;
                int barHeight = 1;
                x++;
                y++;
                graphics.setColor(2894886);
                graphics.fillRect(x, y, barWidth, barHeight);
                // The fill is health × 15 divided by the row's column 0, times 3 for allies to
                // match the tripled health setMode gives them. An ally with column 0 at 10 and 15
                // health left draws 15 × 15 / 30 = 7 px.
                int fill = this.state[12] * barWidth / (this.game.unitStats[this.state[5]][0] * (kind == 5 ? 3 : 1));
                if (kind != 5) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(255);
                }
                graphics.fillRect(x, y, fill, barHeight);
                // During a charge, a second bar 10 px above the position shows state[15] draining.
                if (this.state[10] == 33) {
                    x = this.position[0] + this.game.viewState[6] - 8;
                    y = this.position[1] + this.game.viewState[7] - 10;
                    graphics.setColor(14850048);
                    graphics.fillRect(x, y, 17, 3);
                    int chargeWidth = 15;
                    int chargeHeight = 1;
                    x++;
                    y++;
                    graphics.setColor(2894886);
                    graphics.fillRect(x, y, chargeWidth, chargeHeight);
                    // The maximum is (column 6 + 1) × 4, the value setState loads into state[15]
                    // when the charge starts. With column 6 at 2 and 6 ticks left, the fill is 6 ×
                    // 15 / 12 = 7 px.
                    int charge = this.state[15] * chargeWidth / ((this.game.unitStats[this.state[5]][6] + 1) * 4);
                    graphics.setColor(16768235);
                    graphics.fillRect(x, y, charge, chargeHeight);
                }
            }
            // Kind 50 has a 50×3 frame with a 48×1 track, 31 px left of and 35 px above the
            // position (CASTLE_BAR_DX, CASTLE_BAR_DY). x and y are still the unshifted screen
            // point here, because the bar above runs only for kinds 1 and 5.
            if (kind == 50) {
                x -= 31;
                y -= 35;
                graphics.setColor(7929856);
                graphics.fillRect(x, y, 50, 3);
                int barWidth = 48;
                int barHeight = 1;
                x++;
                y++;
                graphics.setColor(2894886);
                graphics.fillRect(x, y, barWidth, barHeight);
                // The fill is total slot health divided by the starting total in state[13], which
                // must not be 0.
                int fill = this.state[12] * barWidth / this.state[13];
                graphics.setColor(16711680);
                graphics.fillRect(x, y, fill, barHeight);
                if (this.state[10] == 33) {
                    x = this.position[0] + this.game.viewState[6] - 31;
                    // The charge bar sits 2 px below the health bar: -35 + 3 + 2 puts its top 30
                    // px above the position.
                    y = this.position[1] + this.game.viewState[7] - 35 + 3 + 2;
                    graphics.setColor(14850048);
                    graphics.fillRect(x, y, 50, 3);
                    int chargeWidth = 48;
                    int chargeHeight = 1;
                    x++;
                    y++;
                    graphics.setColor(2894886);
                    graphics.fillRect(x, y, chargeWidth, chargeHeight);
                    // The fill shows progress within the current 20-tick stretch; with state[16]
                    // at 55 it is 15 × 48 / 20 = 36 px. The colour follows the shot mode in
                    // state[14]: COLOR_CREAM for 0, COLOR_GOLD otherwise.
                    int charge = this.state[16] % 20 * chargeWidth / 20;
                    if (this.state[14] == 0) {
                        graphics.setColor(16768235);
                    } else {
                        graphics.setColor(13007346);
                    }
                    graphics.fillRect(x, y, charge, chargeHeight);
                }
            }
            // Kind 13 gets the small health bar, filled from state[12] over state[13]; setMode(13,
            // ...) sets both.
            if (kind == 13) {
                x -= 8;
                y -= 14;
                graphics.setColor(7929856);
                graphics.fillRect(x, y, 17, 3);
                int barWidth = 15;
                int barHeight = 1;
                x++;
                y++;
                graphics.setColor(2894886);
                graphics.fillRect(x, y, barWidth, barHeight);
                int fill = this.state[12] * barWidth / this.state[13];
                graphics.setColor(16711680);
                graphics.fillRect(x, y, fill, barHeight);
            }
        }
    }

    /**
     * Draws the overlay sequence at the same screen point as the body, clamping the shared frame
     * index to the overlay's length.
     */
    void paintOverlay(Graphics graphics, short[] clip) {
        if (this.overlay != null) {
            this.game.canvas.drawSprites(graphics, this.overlay, this.position[0] + this.game.viewState[6], this.position[1] + this.game.viewState[7], Math.min(this.state[6], this.overlay.length - 1), -1, clip);
        }
    }

    /**
     * Writes a ranking of all four direction codes into directions. [0] is the primary code,
     * chosen from the signs of dx and dy; [1] to [3] hold the other three in ascending order. With
     * away true the primary is the opposite code, (toward + 2) % 4.
     */
    void chooseDirection(byte[] directions, int targetX, int targetY, boolean away) {
        int dx = targetX - this.position[0];
        int dy = targetY - this.position[1];
        // Overwriting the primary's slot in order with order[0], which is 0, removes the primary
        // from the tail and leaves 0 there. With dx and dy both negative the primary is 2, order
        // becomes {0, 1, 0, 3} and the result is {2, 1, 0, 3}.
        byte[] order = {0, 1, 2, 3};
        if (!away) {
            if (dx < 0) {
                if (dy < 0) {
                    directions[0] = 2;
                    order[2] = order[0];
                } else {
                    directions[0] = 3;
                    order[3] = order[0];
                }
            } else if (dy < 0) {
                directions[0] = 1;
                order[1] = order[0];
            } else {
                directions[0] = 0;
            }
        } else if (dx < 0) {
            if (dy < 0) {
                directions[0] = 0;
            } else {
                directions[0] = 1;
                order[1] = order[0];
            }
        } else if (dy < 0) {
            directions[0] = 3;
            order[3] = order[0];
        } else {
            directions[0] = 2;
            order[2] = order[0];
        }
        // Only [1] to [3] are copied, because [0] already holds the primary. The caller's array
        // must have four entries.
        for (int i = 1; i < order.length; ++i) {
            directions[i] = order[i];
        }
    }

    /**
     * Ranks the codes toward a pixel target using tile deltas: the major axis's toward code first,
     * the minor axis's toward code second, the minor axis's opposite third and the major axis's
     * opposite last. Ties go to the x axis.
     */
    void chooseDirectionTo(byte[] directions, int targetX, int targetY) {
        // The pixel offset is stretched tenfold before conversion to a tile, so a target a few
        // pixels away still gives a tile delta with the right sign; a 3 px offset becomes 30 px.
        int farX = (targetX - this.position[0]) * 10 + this.position[0];
        int farY = (targetY - this.position[1]) * 10 + this.position[1];
        short[] tile = this.game.screenToTile(farX, farY, null, true);
        int dx = tile[0] - this.state[0];
        int dy = tile[1] - this.state[1];
        // dy > 0 maps to 0 and otherwise 2; dx > 0 maps to 1 and otherwise 3. With tile deltas dx
        // 2 and dy -1 the result is {1, 2, 0, 3}.
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0) {
                directions[0] = 0;
                directions[3] = 2;
            } else {
                directions[0] = 2;
                directions[3] = 0;
            }
            if (dx > 0) {
                directions[1] = 1;
                directions[2] = 3;
            } else {
                directions[1] = 3;
                directions[2] = 1;
            }
        } else {
            if (dx > 0) {
                directions[0] = 1;
                directions[3] = 3;
            } else {
                directions[0] = 3;
                directions[3] = 1;
            }
            if (dy > 0) {
                directions[1] = 0;
                directions[2] = 2;
            } else {
                directions[1] = 2;
                directions[2] = 0;
            }
        }
    }

    /**
     * Returns the last animation sequence, or null for an actor without frames.
     */
    int[] getLastFrame() {
        if (this.frames == null) {
            return null;
        }
        return this.frames[this.frames.length - 1];
    }

    /**
     * Sort key. Layers 0 and 1 use pixel y; other layers use tile row × 100 + 100 - tile column.
     * Tile (3, 5) gives 597, and while columns stay under 100 a larger row always gives a larger
     * key.
     */
    int getPriority(int layer) {
        return (layer < 2) ? this.position[1] : (this.state[1] * 100 + 100 - this.state[0]);
    }

    /**
     * Returns 1 for kinds 1 to 5, and 0 for the hero (0) and for kinds 6 and above.
     */
    int isActive() {
        int kind = this.flags >> 4 & 0x3f;
        if (kind > 0 && kind < 6) {
            return 1;
        }
        return 0;
    }

    /**
     * Tests a pixel box against this actor's collision area. Only actors within 2 tiles of (tileX,
     * tileY) on both axes are tested; any farther returns false. The area depends on this actor's
     * kind and, for some kinds, on otherKind, the kind of the caller.
     */
    boolean collidesWith(short[] box, int otherKind, int tileX, int tileY) {
        if (Math.abs(tileX - this.state[0]) <= 2 && Math.abs(tileY - this.state[1]) <= 2) {
            int halfW = this.flags >> 16 & 0xff;
            int halfH = this.flags >> 24 & 0xff;
            // Frameless actors use half of levelConfig[10] and [11] plus 2. Animated actors that
            // are hidden or dying never collide.
            if (this.frames == null) {
                halfW = (this.game.levelConfig[10] >> 1) + 2;
                halfH = (this.game.levelConfig[11] >> 1) + 2;
            } else if (this.isFinished(false)) {
                return false;
            }
            // The box is centred on the point screenToTile returns for the pixel position with its
            // last argument false.
            short[] center = this.game.screenToTile(this.position[0], this.position[1], null, false);
            short[] bounds = {(short) (center[0] - halfW), (short) (center[1] - halfH), (short) (center[0] + halfW), (short) (center[1] + halfH)};
            switch (this.flags >> 4 & 0x3f) {
                case 10:
                case 11: {
                    // When getOrSetStat(2, 0, false) is 6, a lift in state 10 takes no hits.
                    if (this.game.getOrSetStat(2, 0, false) == 6 && this.state[10] == 10) {
                        return false;
                    }
                    // Lifts test one sprite part of the current frame. An entry with its top bit
                    // set is an index into canvas.spriteTable, which lists the parts; otherwise
                    // the entry is wrapped as a one-element array.
                    int[] parts = {this.frames[this.state[7]][this.state[6]]};
                    if (parts[0] >> 31 != 0) {
                        parts = this.game.canvas.spriteTable[parts[0] & 0x7fffffff];
                    }
                    int part = 1;
                    // Kinds 0 and 14 test part 1; every other kind tests part 0.
                    if (otherKind != 0 && otherKind != 14) {
                        part = 0;
                    }
                    // Part layout: bits 20-30 hold the sprite id, bits 10-19 x and bits 0-9 y,
                    // both stored plus 512, so an x field of 530 places the part 18 px right of
                    // the actor. spriteData[id × 2 + 1] holds the width in bits 12-23 and the
                    // height in bits 0-11.
                    int spriteId = parts[part] >> 20 & 0x7ff;
                    int partX = (parts[part] >> 10 & 0x3ff) - 512 + this.position[0];
                    int partY = (parts[part] & 0x3ff) - 512 + this.position[1];
                    int dataIndex = spriteId << 1;
                    int partHalfW = (this.game.canvas.spriteData[dataIndex + 1] >> 12 & 0xfff) / 2;
                    int partHalfH = (this.game.canvas.spriteData[dataIndex + 1] & 0xfff) / 2;
                    // The part's box is widened on every side by half of levelConfig[10] and [11]
                    // before the test.
                    bounds[0] = (short) (partX - partHalfW - (this.game.levelConfig[10] >> 1));
                    bounds[1] = (short) (partY - partHalfH - (this.game.levelConfig[11] >> 1));
                    bounds[2] = (short) (partX + partHalfW + (this.game.levelConfig[10] >> 1));
                    bounds[3] = (short) (partY + partHalfH + (this.game.levelConfig[11] >> 1));
                    return GameCanvas.intersects(box, bounds);
                }
                case 20: {
                    int[] parts = {this.frames[this.state[7]][this.state[6]]};
                    if (parts[0] >> 31 != 0) {
                        parts = this.game.canvas.spriteTable[parts[0] & 0x7fffffff];
                    }
                    // Kind 20 tests its first five parts, and kind 21 below tests its first seven;
                    // an overlap with any of them counts. The current frame must list at least
                    // that many parts.
                    for (int i = 0; i < 5; i++) {
                        int spriteId = parts[i] >> 20 & 0x7ff;
                        int partX = (parts[i] >> 10 & 0x3ff) - 512 + this.position[0];
                        int partY = (parts[i] & 0x3ff) - 512 + this.position[1];
                        int dataIndex = spriteId << 1;
                        int partHalfW = (this.game.canvas.spriteData[dataIndex + 1] >> 12 & 0xfff) / 2;
                        int partHalfH = (this.game.canvas.spriteData[dataIndex + 1] & 0xfff) / 2;
                        bounds[0] = (short) (partX - partHalfW);
                        bounds[1] = (short) (partY - partHalfH);
                        bounds[2] = (short) (partX + partHalfW);
                        bounds[3] = (short) (partY + partHalfH);
                        if (GameCanvas.intersects(box, bounds)) {
                            return true;
                        }
                    }
                    return false;
                }
                case 21: {
                    int[] parts = {this.frames[this.state[7]][this.state[6]]};
                    if (parts[0] >> 31 != 0) {
                        parts = this.game.canvas.spriteTable[parts[0] & 0x7fffffff];
                    }
                    for (int i = 0; i < 7; i++) {
                        int spriteId = parts[i] >> 20 & 0x7ff;
                        int partX = (parts[i] >> 10 & 0x3ff) - 512 + this.position[0];
                        int partY = (parts[i] & 0x3ff) - 512 + this.position[1];
                        int dataIndex = spriteId << 1;
                        int partHalfW = (this.game.canvas.spriteData[dataIndex + 1] >> 12 & 0xfff) / 2;
                        int partHalfH = (this.game.canvas.spriteData[dataIndex + 1] & 0xfff) / 2;
                        bounds[0] = (short) (partX - partHalfW);
                        bounds[1] = (short) (partY - partHalfH);
                        bounds[2] = (short) (partX + partHalfW);
                        bounds[3] = (short) (partY + partHalfH);
                        if (GameCanvas.intersects(box, bounds)) {
                            return true;
                        }
                    }
                    return false;
                }
                case 25:
                case 26:
                    // Kinds 25 and 26 use a fixed 90×44 area (GUARD_HALF_W, GUARD_HALF_H) against
                    // callers of kind below 30, and the box sized from flags against kinds 30 and
                    // above.
                    if (otherKind < 30) {
                        bounds[0] = (short) (center[0] - 45);
                        bounds[1] = (short) (center[1] - 22);
                        bounds[2] = (short) (center[0] + 45);
                        bounds[3] = (short) (center[1] + 22);
                    }
                    break;
                case 50:
                    // Kind 50 tests each slot that has health left, in slot order, and records the
                    // first slot hit in game.hitSlot. Each slot box is centred at its offset and
                    // uses its half extents.
                    for (int i = 0; i < this.slots.length; ++i) {
                        if (this.slots[i][7] > 0) {
                            short slotX = (short) (center[0] + this.slots[i][0]);
                            short slotY = (short) (center[1] + this.slots[i][1]);
                            bounds[0] = (short) (slotX - this.slots[i][2]);
                            bounds[1] = (short) (slotY - this.slots[i][3]);
                            bounds[2] = (short) (slotX + this.slots[i][2]);
                            bounds[3] = (short) (slotY + this.slots[i][3]);
                            if (GameCanvas.intersects(box, bounds)) {
                                this.game.hitSlot = (byte) i;
                                return true;
                            }
                        }
                    }
                    return false;
                default:
                    break;
            }
            // Kinds without a special case use the box sized from flags or from levelConfig.
            return GameCanvas.intersects(box, bounds);
        }
        return false;
    }

    void paintOverlay2(int layer) {
    }

    /**
     * True when the actor is hidden (animation index below 0) or dying (state 23). With
     * staticOnly, kinds 6 and above also count as finished, so only kinds 0 to 5 count as live.
     */
    boolean isFinished(boolean staticOnly) {
        if (this.state[7] < 0) {
            return true;
        }
        if (this.state[10] == 23) {
            return true;
        }
        if (staticOnly && (this.flags >> 4 & 0x3f) >= 6) {
            return true;
        }
        return false;
    }

    /**
     * True only when the box sized from flags lies strictly inside area on all four sides;
     * touching an edge fails. At x 50 with half width 8 the box spans 42 to 58, which is inside
     * 40..60 but not inside 42..60.
     */
    protected boolean isInside(short[] area) {
        int halfW = this.flags >> 16 & 0xff;
        int halfH = this.flags >> 24 & 0xff;
        short[] bounds = {(short) (this.position[0] - halfW), (short) (this.position[1] - halfH), (short) (this.position[0] + halfW), (short) (this.position[1] + halfH)};
        return bounds[0] > area[0] && bounds[1] > area[1] && bounds[2] < area[2] && bounds[3] < area[3];
    }

    /**
     * Checks whether target lies in a shape tied to this actor's facing, with reach = distance ×
     * 24 px and a 12 px half width. Pattern 1 is a lane ahead. Pattern 2 is a lane through the
     * actor along y for facings 0 and 2, and a lane toward -x for facings 1 and 3. Pattern 4 needs
     * Manhattan distance ≤ 24, pattern 5 ≤ reach + 12. Other patterns return false; facings
     * outside 0-3 pass patterns 1 and 2.
     */
    boolean isInRange(Widget target, int pattern, int distance) {
        int dx = target.position[0] - this.position[0];
        int dy = target.position[1] - this.position[1];
        byte facing = this.state[9];
        int halfWidth = 12;
        int reach = distance * 24;
        switch (pattern) {
            // With distance 2 (reach 48), facing 1 accepts a target at dx 50, dy 5, because 50 ≤
            // 60 and |5| ≤ 12.
            case 1:
                switch (facing) {
                    case 0:
                        if (dx >= -halfWidth && dx <= halfWidth) {
                            if (dy >= 0 && dy <= reach + halfWidth) {
                                break;
                            }
                            return false;
                        }
                        return false;
                    case 1:
                        if (dy >= -halfWidth && dy <= halfWidth) {
                            if (dx >= 0 && dx <= reach + halfWidth) {
                                break;
                            }
                            return false;
                        }
                        return false;
                    case 2:
                        if (dx >= -halfWidth && dx <= halfWidth) {
                            if (dy <= 0 && dy >= -reach - halfWidth) {
                                break;
                            }
                            return false;
                        }
                        return false;
                    case 3:
                        if (dy >= -halfWidth && dy <= halfWidth) {
                            if (dx <= 0 && dx >= -reach - halfWidth) {
                                break;
                            }
                            return false;
                        }
                        return false;
                    default:
                        break;
                }
                break;
            case 2:
                switch (facing) {
                    case 0:
                    case 2:
                        if (dx >= -halfWidth && dx <= halfWidth) {
                            if (dy >= -reach - halfWidth && dy <= reach + halfWidth) {
                                break;
                            }
                            return false;
                        }
                        return false;
                    case 1:
                    case 3:
                        if (dy >= -halfWidth && dy <= halfWidth) {
                            if (dx <= 0 && dx >= -reach - halfWidth) {
                                break;
                            }
                            return false;
                        }
                        return false;
                    default:
                        break;
                }
                break;
            case 4:
                if (Math.abs(dx) + Math.abs(dy) > halfWidth * 2) {
                    return false;
                }
                if (Math.abs(dx) <= reach + halfWidth && Math.abs(dy) <= halfWidth + halfWidth) {
                    break;
                }
                return false;
            case 5:
                if (Math.abs(dx) + Math.abs(dy) > reach + halfWidth) {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Decides whether the actor is on screen this frame, fires the visibility events when it is,
     * and stores the result in engaged and visible. The returned value is that shown flag. Hidden
     * animated actors are never shown.
     */
    boolean tryMove(short[] view) {
        boolean shown = this.state[7] >= 0 || this.frames == null;
        if (shown) {
            // Frameless actors are shown when their tile lies within the tile window
            // viewState[2]..[5], widened by one tile on each side.
            if (this.frames == null) {
                shown = this.state[0] >= this.game.viewState[2] - 1 && this.state[0] < this.game.viewState[4] + 1 && this.state[1] >= this.game.viewState[3] - 1 && this.state[1] < this.game.viewState[5] + 1;
            } else {
                short[] spriteBounds = {0, 0, 0, 0};
                int screenX = this.position[0] + this.game.viewState[6];
                int screenY = this.position[1] + this.game.viewState[7];
                // An animated actor's screen point must first lie inside viewBounds[2] and [3],
                // padded by levelConfig[10] and [11]. Only then are its exact sprite bounds
                // collected and tested against view.
                if (screenX > -this.game.levelConfig[10] && screenY > -this.game.levelConfig[11] && screenX < this.game.viewBounds[2] + this.game.levelConfig[10] && screenY < this.game.viewBounds[3] + this.game.levelConfig[11]) {
                    // An animation index past the end of the table hides and disengages the actor
                    // and returns at once, before the dirty flag and visible are updated.
                    if (this.state[7] > this.frames.length - 1) {
                        this.state[7] = -1;
                        this.engaged = false;
                        return false;
                    }
                    int[] frame = this.frames[this.state[7]];
                    int index = Math.min(this.state[6], frame.length - 1);
                    this.game.canvas.collectBounds(screenX, screenY, frame[index], spriteBounds, -1);
                    shown = GameCanvas.intersects(view, spriteBounds);
                } else {
                    shown = false;
                }
            }
        }
        // A shown actor fires event 5 on every call. It fires event 7 when its screen point lies
        // in the middle three fifths of the screen on both axes; with a 240 px width that is x
        // from 49 to 191. It fires event 12 when the hero does not overlap its box.
        if (this.state[7] >= 0 && shown) {
            this.update(5, 0, this);
            int screenX = this.position[0] + this.game.viewState[6];
            int screenY = this.position[1] + this.game.viewState[7];
            if (screenX > GameCanvas.screenWidth / 5 && screenX < GameCanvas.screenWidth * 4 / 5 && screenY > GameCanvas.screenHeight / 5 && screenY < GameCanvas.screenHeight * 4 / 5) {
                this.update(7, 0, this);
            }
            int halfW = this.flags >> 16 & 0xff;
            int halfH = this.flags >> 24 & 0xff;
            short[] bounds = {(short) (this.position[0] - halfW), (short) (this.position[1] - halfH), (short) (this.position[0] + halfW), (short) (this.position[1] + halfH)};
            if (!this.game.hero.collidesWith(bounds, this.flags >> 4 & 0x3f, this.state[0], this.state[1])) {
                this.update(12, 0, this);
            }
        }
        // Dirty bit 4 is set on every call that gets past the early return.
        this.game.dirtyFlags |= 4;
        this.engaged = shown;
        this.visible = this.engaged;
        // An off-screen actor still counts as visible when its tile lies inside view; engaged
        // keeps the on-screen result.
        if (!this.visible) {
            // Tile from position: (x + cameraOffset[2] * tileScaleX) / tileScaleX. With x 70, origin 3
            // and tile width 16, this is (70 + 48) / 16 = 7.
            int tileX = (this.position[0] + this.game.cameraOffset[2] * this.game.tileScaleX) / this.game.tileScaleX;
            int tileY = (this.position[1] + this.game.cameraOffset[3] * this.game.tileScaleY) / this.game.tileScaleY;
            if (view[0] <= tileX && view[2] >= tileX && view[1] <= tileY && view[3] >= tileY) {
                this.visible = true;
            }
        }
        return shown;
    }

    /**
     * Reads an actor in the order save writes it: position, state, flags, frame count, then each
     * sequence. The arrays come from the stream, so their lengths are whatever was saved. A count
     * of -1 leaves frames as it was.
     */
    void load(DataInputStream dataInputStream) throws Exception {
        this.position = (short[]) this.game.canvas.readArray(dataInputStream, 0, 2);
        this.state = (byte[]) this.game.canvas.readArray(dataInputStream, 0, 3);
        this.flags = dataInputStream.readInt();
        int frameCount = dataInputStream.readInt();
        if (frameCount > -1) {
            this.frames = new int[frameCount][];
            for (int i = 0; i < frameCount; ++i) {
                this.frames[i] = (int[]) this.game.canvas.readArray(dataInputStream, 0, 1);
            }
        }
    }

    /**
     * A non-negative event goes to a script, and the script's boolean result is returned; callers
     * such as the walk state treat true as a signal to stop. A negative event is one tick: advance
     * the frame, run the behaviour state, then run the countdowns in position.
     */
    boolean update(int event, int arg, Widget source) {
        int kind = this.flags >> 4 & 0x3f;
        if (event >= 0) {
            if (kind < 0 && this.frames != null) {
                return false;
            }
            // A positive script id selects levelTileSets[id] with dialogText[id]; id 0 runs
            // defaultFrame with dialogText[0].
            if (this.state[8] > 0) {
                return this.game.runScript(this.game.levelTileSets[this.state[8]], event, this.game.tileRecord(-1, this.state[8], 0, false), this.game.tileRecord(-1, 0, 0, false),
                        this.game.dialogText[this.state[8]], this, source);
            }
            return this.game.runScript(Widget.defaultFrame, event, 1, this.game.tileRecord(-1, 0, 0, false), this.game.dialogText[0], this, source);
        }
        // advanced means the frame moved this tick; cycleDone means it wrapped to 0, which is the
        // signal most states wait for before changing.
        boolean advanced = false;
        boolean cycleDone = false;
        boolean actionFrame = false;
        if (this.state[7] >= 0 && this.frames != null) {
            int frameDelay = this.flags & 0xf;
            // A packed delay of 0 or 1 advances every tick. A delay of 4 advances only on ticks
            // where gameStats[0] is a multiple of 4.
            if (frameDelay < 2 || this.game.gameStats[0] % frameDelay == 0) {
                if (this.state[7] > this.frames.length - 1 || this.state[7] < 0) {
                    this.state[7] = -1;
                    return false;
                }
                // The cycle length is the longer of the base sequence and the overlay. With length
                // 4 and state[6] at 3, the index wraps to 0, cycleDone is set and the overlay is
                // dropped.
                int length = this.frames[this.state[7]].length;
                if (this.overlay != null && length < this.overlay.length) {
                    length = this.overlay.length;
                }
                if (this.state[6] + 1 < length) {
                    this.state[6]++;
                    if (this.overlay != null && this.state[6] == this.overlay.length * 2 / 3) {
                        actionFrame = true;
                    }
                } else {
                    this.state[6] = 0;
                    cycleDone = true;
                    this.overlay = null;
                }
                // The blink countdown drops once per advanced frame, not once per tick.
                if (this.state[17] > 0) {
                    this.state[17]--;
                }
                // Dirty bit 1 marks an animation change.
                this.game.dirtyFlags |= 1;
                advanced = true;
            }
        }
        // In the radar view only enemies keep their behaviour.
        if (!this.game.radarView || kind == 1) {
            // Behaviour for each state[10]. Cases that wait on cycleDone or advanced act only on
            // ticks where the frame wrapped or moved; the others act every tick.
            switch (this.state[10]) {
                case 0:
                    // Idle: state[4] counts down every tick. When a cycle ends, a positive
                    // remainder sends the actor to state 25, which waits it out; otherwise kinds
                    // above 0 choose their next behaviour.
                    if (this.state[4] > 0) {
                        this.state[4]--;
                    }
                    if (!cycleDone) {
                        break;
                    }
                    if (this.state[4] > 0) {
                        this.setState(this.state[9], 25);
                        break;
                    }
                    if (kind > 0) {
                        this.updateState(kind);
                    }
                    break;
                // Walk: one step of speed px in the facing direction, stopped or redirected by
                // whatever findActorAt finds at the next point.
                case 1:
                    if (this.frames != null) {
                        int speed = this.flags >> 10 & 0x3f;
                        // Enemies walk at half speed: a speed field of 6 or 7 moves them 3 px.
                        if (kind == 1) {
                            speed /= 2;
                        }
                        short[] next = this.game.moveInDirection(this.position[0], this.position[1], speed, this.state[9]);
                        short nextX = next[0];
                        short nextY = next[1];
                        Widget blocker = this.game.findActorAt(nextX, nextY, this.flags >> 16 & 0xff, this.flags >> 24 & 0xff, this, true, false, false);
                        if (blocker != null && blocker != this) {
                            // The hero stops on frameless blockers and whenever the blocker's
                            // event 4 script returns true. Otherwise the blocker's kind decides,
                            // and clearing blocker lets the step go ahead.
                            if (kind == 0) {
                                if (blocker.frames == null) {
                                    System.out.println("null");
                                    return true;
                                }
                                if (blocker.update(4, 0, this)) {
                                    System.out.println("tri_on");
                                    return true;
                                }
                                switch (blocker.flags >> 4 & 0x3f) {
                                    // Kind 10 lift: the hero's box must lie strictly inside the
                                    // lift's box, shifted 16 px right and 5 px down. A lift in
                                    // state 10 is sent to 16 and one in state 11 to 17, and the
                                    // hero enters state 5. The hero takes the step either way.
                                    case 10: {
                                        int liftHalfW = blocker.flags >> 16 & 0xff;
                                        int liftHalfH = blocker.flags >> 24 & 0xff;
                                        short[] liftBox = {(short) (blocker.position[0] - liftHalfW + 16),
                                                (short) (blocker.position[1] - liftHalfH + 5), (short) (blocker.position[0] + liftHalfW + 16),
                                                (short) (blocker.position[1] + liftHalfH + 5)};
                                        switch (blocker.state[10]) {
                                            case 10:
                                                if (this.game.hero.isInside(liftBox)) {
                                                    blocker.setState(blocker.state[9], 16);
                                                    this.setState(this.state[9], 5);
                                                }
                                                blocker = null;
                                                break;
                                            case 11:
                                                if (this.game.hero.isInside(liftBox)) {
                                                    blocker.setState(blocker.state[9], 17);
                                                    this.setState(this.state[9], 5);
                                                }
                                                blocker = null;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // Kind 11 lifts need both riders. The hero passes through
                                    // while the script actor is not in the ride state 32. Once it
                                    // is, each rider inside counts once on the lift's waitCounter,
                                    // is placed 26 px right of and 4 px below the lift, and enters
                                    // state 32; the second rider starts the lift.
                                    case 11: {
                                        if (this.game.scriptActor.state[10] != 32) {
                                            blocker = null;
                                            break;
                                        }
                                        int liftHalfW = blocker.flags >> 16 & 0xff;
                                        int liftHalfH = blocker.flags >> 24 & 0xff;
                                        short[] liftBox = {(short) (blocker.position[0] - liftHalfW + 16),
                                                (short) (blocker.position[1] - liftHalfH + 5), (short) (blocker.position[0] + liftHalfW + 16),
                                                (short) (blocker.position[1] + liftHalfH + 5)};
                                        switch (blocker.state[10]) {
                                            case 10:
                                            case 11:
                                                // A waitCounter of 1 on the rider stops it being
                                                // counted twice while it stands on the lift. The
                                                // lift resets its own counter to 0 when it starts.
                                                if (this.game.hero.isInside(liftBox) && this.waitCounter != 1) {
                                                    blocker.waitCounter++;
                                                    this.waitCounter = 1;
                                                    nextX = (short) (blocker.position[0] + 26);
                                                    nextY = (short) (blocker.position[1] + 4);
                                                    this.setState(this.state[9], 32);
                                                    if (blocker.waitCounter == 2) {
                                                        if (blocker.state[10] == 11) {
                                                            blocker.setState(blocker.state[9], 17);
                                                        } else {
                                                            blocker.setState(blocker.state[9], 16);
                                                        }
                                                        blocker.waitCounter = 0;
                                                    }
                                                }
                                                blocker = null;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // Kind 12 never blocks the hero.
                                    case 12:
                                        blocker = null;
                                        break;
                                    // Traps: an idle one (0) is set off (22) and still blocks this
                                    // step, an armed one (20) is walked over, and traps in other
                                    // states block.
                                    case 20:
                                    case 21:
                                        switch (blocker.state[10]) {
                                            case 0:
                                                blocker.setState(0, 22);
                                                break;
                                            case 20:
                                                blocker = null;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    // Guards (25 and 26): an idle guard is alerted (26). It blocks
                                    // only when the hero's box at the next point overlaps the
                                    // guard's box sized from flags.
                                    case 25:
                                    case 26: {
                                        if (blocker.state[10] == 0) {
                                            blocker.setState(blocker.state[9], 26);
                                        }
                                        int blockerHalfW = blocker.flags >> 16 & 0xff;
                                        int blockerHalfH = blocker.flags >> 24 & 0xff;
                                        short[] blockerBox = {(short) (blocker.position[0] - blockerHalfW), (short) (blocker.position[1] - blockerHalfH),
                                                (short) (blocker.position[0] + blockerHalfW), (short) (blocker.position[1] + blockerHalfH)};
                                        int halfW = this.flags >> 16 & 0xff;
                                        int halfH = this.flags >> 24 & 0xff;
                                        short[] ownBox = {(short) (nextX - halfW), (short) (nextY - halfH), (short) (nextX + halfW),
                                                (short) (nextY + halfH)};
                                        if (!GameCanvas.intersects(ownBox, blockerBox)) {
                                            blocker = null;
                                        }
                                        break;
                                    }
                                    case 55:
                                        // Kind 55 is sent to state 23 and refillAmmo runs,
                                        // but it still blocks this step.
                                        blocker.setState(0, 23);
                                        this.game.refillAmmo(0, this);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (kind == 5) {
                                if (blocker.frames == null) {
                                    return true;
                                }
                                if (blocker.update(4, 0, this)) {
                                    return true;
                                }
                                switch (blocker.flags >> 4 & 0x3f) {
                                    case 20:
                                    case 21:
                                        switch (blocker.state[10]) {
                                            case 0:
                                                blocker.setState(0, 22);
                                                break;
                                            case 20:
                                                blocker = null;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (kind == 14) {
                                if (blocker.frames == null) {
                                    return true;
                                }
                                if (blocker.update(4, 0, this)) {
                                    return true;
                                }
                                switch (blocker.flags >> 4 & 0x3f) {
                                    case 11: {
                                        if (this.game.getOrSetStat(2, 0, false) == 6 && blocker.state[10] == 10) {
                                            break;
                                        }
                                        int liftHalfW = blocker.flags >> 16 & 0xff;
                                        int liftHalfH = blocker.flags >> 24 & 0xff;
                                        short[] liftBox = {(short) (blocker.position[0] - liftHalfW + 16),
                                                (short) (blocker.position[1] - liftHalfH + 5), (short) (blocker.position[0] + liftHalfW + 16),
                                                (short) (blocker.position[1] + liftHalfH + 5)};
                                        switch (blocker.state[10]) {
                                            case 10:
                                            case 11:
                                                // Boarding works as for the hero but uses the
                                                // escort's own box, and it also sets hitFlag.
                                                if (this.isInside(liftBox) && this.waitCounter != 1) {
                                                    blocker.waitCounter++;
                                                    this.waitCounter = 1;
                                                    nextX = (short) (blocker.position[0] + 26);
                                                    nextY = (short) (blocker.position[1] + 4);
                                                    this.setState(this.state[9], 32);
                                                    this.hitFlag = true;
                                                    if (blocker.waitCounter == 2) {
                                                        if (blocker.state[10] == 11) {
                                                            blocker.setState(blocker.state[9], 17);
                                                        } else {
                                                            blocker.setState(blocker.state[9], 16);
                                                        }
                                                        blocker.waitCounter = 0;
                                                    }
                                                }
                                                blocker = null;
                                                break;
                                            // At a lift in state 12, an escort facing 0 or 3 turns
                                            // back with (facing + 2) % 4, so 0 becomes 2, and is
                                            // still blocked this step; facings 1 and 2 pass. At
                                            // state 14 the roles swap: facings 1 and 2 turn, and 0
                                            // and 3 pass.
                                            case 12:
                                                if (this.state[9] != 1 && this.state[9] != 2) {
                                                    this.setState((this.state[9] + 2) % 4, 1);
                                                    break;
                                                }
                                                blocker = null;
                                                break;
                                            case 14:
                                                if (this.state[9] != 3 && this.state[9] != 0) {
                                                    this.setState((this.state[9] + 2) % 4, 1);
                                                    break;
                                                }
                                                blocker = null;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 12:
                                        blocker = null;
                                        break;
                                    case 25:
                                    case 26: {
                                        if (blocker.state[10] == 0) {
                                            blocker.setState(blocker.state[9], 26);
                                        }
                                        int blockerHalfW = blocker.flags >> 16 & 0xff;
                                        int blockerHalfH = blocker.flags >> 24 & 0xff;
                                        short[] blockerBox = {(short) (blocker.position[0] - blockerHalfW), (short) (blocker.position[1] - blockerHalfH),
                                                (short) (blocker.position[0] + blockerHalfW), (short) (blocker.position[1] + blockerHalfH)};
                                        int halfW = this.flags >> 16 & 0xff;
                                        int halfH = this.flags >> 24 & 0xff;
                                        short[] ownBox = {(short) (nextX - halfW), (short) (nextY - halfH), (short) (nextX + halfW),
                                                (short) (nextY + halfH)};
                                        if (!GameCanvas.intersects(ownBox, blockerBox)) {
                                            blocker = null;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else if (kind > 30 && kind < 40) {
                                // Kinds 31-39 pass through kind 55, and through any blocker for
                                // which applyHit returns false.
                                if ((blocker.flags >> 4 & 0x3f) == 55) {
                                    blocker = null;
                                } else if (!this.game.applyHit(this, blocker.position[0], blocker.position[1], blocker)) {
                                    blocker = null;
                                }
                            } else if (blocker != this) {
                                byte[] dirs = {0, 0, 0, 0};
                                this.chooseDirection(dirs, blocker.position[0], blocker.position[1], true);
                                for (int k = 0; k < dirs.length; k++) {
                                    short[] step = this.game.moveInDirection(this.position[0], this.position[1], speed, dirs[k]);
                                    short stepX = step[0];
                                    short stepY = step[1];
                                    Widget other = this.game.findActorAt(stepX, stepY, this.flags >> 16 & 0xff, this.flags >> 24 & 0xff, this, true, true, false);
                                    if (other == null || other.state[7] < 0) {
                                        this.setState(dirs[k], 1);
                                        break;
                                    }
                                }
                            }
                            // In the branches above that did not already return, a frameless
                            // blocker never stops the step.
                            if (blocker != null && blocker.frames == null) {
                                blocker = null;
                            }
                        }
                        // The step is taken: position is updated and the tile is recomputed from
                        // it. Only the hero moves the camera. Dirty bit 2 marks a move.
                        if (blocker == null) {
                            this.position[0] = nextX;
                            this.position[1] = nextY;
                            short[] tile = this.game.screenToTile(this.position[0], this.position[1], null, true);
                            this.state[0] = (byte) tile[0];
                            this.state[1] = (byte) tile[1];
                            if (kind == 0) {
                                this.game.moveCamera(this.position[0], this.position[1], false, false, false);
                            }
                            this.game.dirtyFlags |= 2;
                        }
                        // Kinds above 30 that found themselves as the blocker report a hit through
                        // game.applyHit: at the current point for facings 0 and 3, at the next
                        // point for facings 1 and 2.
                        if (kind > 30 && blocker == this) {
                            if (this.state[9] != 1 && this.state[9] != 2) {
                                this.game.applyHit(this, this.position[0], this.position[1], null);
                            } else {
                                this.game.applyHit(this, nextX, nextY, null);
                            }
                        }
                    }
                    // Every kind except the hero picks its next behaviour when a walking cycle
                    // ends.
                    if (cycleDone && kind != 0) {
                        this.updateState(kind);
                    }
                    break;
                // State 5 steps forward only while a kind 10 lift lies within a 7×7 probe at the
                // next point. This case never changes the state itself; the lift's arrival does.
                case 5: {
                    int speed = this.flags >> 10 & 0x3f;
                    short[] next = this.game.moveInDirection(this.position[0], this.position[1], speed, this.state[9]);
                    short nextX = next[0];
                    short nextY = next[1];
                    Widget lift = this.game.findActorAt(nextX, nextY, 7, 7, this, true, false, false);
                    if (lift != null && (lift.flags >> 4 & 0x3f) == 10) {
                        this.position[0] = nextX;
                        this.position[1] = nextY;
                        short[] tile = this.game.screenToTile(this.position[0], this.position[1], null, true);
                        this.state[0] = (byte) tile[0];
                        this.state[1] = (byte) tile[1];
                        if (kind == 0) {
                            this.game.moveCamera(this.position[0], this.position[1], false, false, false);
                        }
                        this.game.dirtyFlags |= 2;
                    }
                    break;
                }
                // State 6 moves only for facings 1 and 2, stepping while findActorAt finds
                // something at the next point; once nothing is found the actor returns to walking.
                // For facings 0 and 3 it stays in this state without moving.
                case 6: {
                    if (this.state[9] != 2 && this.state[9] != 1) {
                        break;
                    }
                    int speed = this.flags >> 10 & 0x3f;
                    short[] next = this.game.moveInDirection(this.position[0], this.position[1], speed, this.state[9]);
                    short nextX = next[0];
                    short nextY = next[1];
                    if (this.game.findActorAt(nextX, nextY, this.flags >> 16 & 0xff, this.flags >> 24 & 0xff, this, true, false, false) != null) {
                        this.position[0] = nextX;
                        this.position[1] = nextY;
                        short[] tile = this.game.screenToTile(this.position[0], this.position[1], null, true);
                        this.state[0] = (byte) tile[0];
                        this.state[1] = (byte) tile[1];
                        if (kind == 0) {
                            this.game.moveCamera(this.position[0], this.position[1], false, false, false);
                        }
                        this.game.dirtyFlags |= 2;
                        break;
                    }
                    this.setState(this.state[9], 1);
                    break;
                }
                // State 7 mirrors state 6 for facings 0 and 3.
                case 7:
                    if (this.state[9] != 2 && this.state[9] != 1) {
                        int speed = this.flags >> 10 & 0x3f;
                        short[] next = this.game.moveInDirection(this.position[0], this.position[1], speed, this.state[9]);
                        short nextX = next[0];
                        short nextY = next[1];
                        if (this.game.findActorAt(nextX, nextY, this.flags >> 16 & 0xff, this.flags >> 24 & 0xff, this, true, false, false) != null) {
                            this.position[0] = nextX;
                            this.position[1] = nextY;
                            short[] tile = this.game.screenToTile(this.position[0], this.position[1], null, true);
                            this.state[0] = (byte) tile[0];
                            this.state[1] = (byte) tile[1];
                            if (kind == 0) {
                                this.game.moveCamera(this.position[0], this.position[1], false, false, false);
                            }
                            this.game.dirtyFlags |= 2;
                            break;
                        }
                        this.setState(this.state[9], 1);
                    }
                    break;
                // State 8: facings other than 0 and 3 switch to walking. Otherwise the actor moves
                // only onto a kind 10 lift and, if that lift is in state 10 or 11, starts it and
                // enters state 5.
                case 8: {
                    if (this.state[9] != 0 && this.state[9] != 3) {
                        this.setState(this.state[9], 1);
                        break;
                    }
                    int speed = this.flags >> 10 & 0x3f;
                    short[] next = this.game.moveInDirection(this.position[0], this.position[1], speed, this.state[9]);
                    short nextX = next[0];
                    short nextY = next[1];
                    Widget lift = this.game.findActorAt(nextX, nextY, this.flags >> 16 & 0xff, this.flags >> 24 & 0xff, this, true, false, false);
                    if (lift != null && (lift.flags >> 4 & 0x3f) == 10) {
                        this.position[0] = nextX;
                        this.position[1] = nextY;
                        short[] tile = this.game.screenToTile(this.position[0], this.position[1], null, true);
                        this.state[0] = (byte) tile[0];
                        this.state[1] = (byte) tile[1];
                        if (kind == 0) {
                            this.game.moveCamera(this.position[0], this.position[1], false, false, false);
                        }
                        switch (lift.state[10]) {
                            case 10:
                                lift.setState(lift.state[9], 16);
                                this.setState(this.state[9], 5);
                                break;
                            case 11:
                                lift.setState(lift.state[9], 17);
                                this.setState(this.state[9], 5);
                                break;
                            default:
                                break;
                        }
                        this.game.dirtyFlags |= 2;
                    }
                    break;
                }
                // Attack (9): when a cycle finishes, the fighting kinds call triggerAction with
                // their stat row, position and facing, and then updateState runs for every kind.
                case 9:
                    if (cycleDone) {
                        switch (kind) {
                            case 1:
                                // Enemies set state[11] to 10 and fall through to the shared
                                // triggerAction call.
                                this.state[11] = 10;
                            case 0:
                            case 5:
                                this.game.triggerAction(this.state[5], this.position[0], this.position[1], this.state[9], this);
                                break;
                            case 25: {
                                this.game.triggerAction(this.state[5], this.position[0], this.position[1], this.state[9], this);
                                // A guard (25) returns (27) once the hero is outside its 90×44
                                // guard box; a turret (26) goes back to aiming (29).
                                short[] guardBox = {(short) (this.position[0] - 45), (short) (this.position[1] - 22),
                                        (short) (this.position[0] + 45), (short) (this.position[1] + 22)};
                                if (!this.game.hero.collidesWith(guardBox, kind, this.state[0], this.state[1])) {
                                    this.setState(this.state[9], 27);
                                }
                                break;
                            }
                            case 26:
                                this.game.triggerAction(this.state[5], this.position[0], this.position[1], this.state[9], this);
                                this.setState(this.state[9], 29);
                                break;
                            default:
                                break;
                        }
                        this.updateState(kind);
                    }
                    break;
                // State 12: the rider probe sits 16 px right of and 5 px below the lift. Once the
                // hero has left, and for kind 11 the script actor as well, the lift goes back to
                // state 10.
                case 12: {
                    Widget rider = this.game.findActorAt(this.position[0] + 16, this.position[1] + 5, this.flags >> 16 & 0xff, this.flags >> 24 & 0xff, this, true, false,
                            false);
                    if (kind == 10 && rider != this.game.hero) {
                        this.setState(this.state[9], 10);
                    }
                    if (kind == 11 && (rider != this.game.hero && rider != this.game.scriptActor)) {
                        this.setState(this.state[9], 10);
                        if (this.game.getOrSetStat(2, 0, false) == 5) {
                            // When getOrSetStat(2, 0, false) is 5, a freed kind 11 lift becomes
                            // kind 10 by rewriting the kind field; 0xa0 is 10 << 4.
                            this.flags &= ~0x3f0;
                            this.flags |= 0xa0;
                        }
                    }
                    break;
                }
                case 13:
                    if (cycleDone) {
                        // At the top the hero is pushed off (state 6). For kind 11 the escort
                        // advances one waypoint. When getOrSetStat(2, 0, false) is 6, it also jumps
                        // to the next waypoint and the index advances again, so path must hold
                        // entries at both indexes.
                        this.game.hero.setState(this.game.hero.state[9], 6);
                        if (kind == 11) {
                            this.game.scriptActor.pathIndex++;
                            this.game.scriptActor.setState(this.game.scriptActor.state[9], 0);
                            this.game.scriptActor.waitCounter = 0;
                            this.game.hero.waitCounter = 0;
                            this.waitCounter = 0;
                            if (this.game.getOrSetStat(2, 0, false) == 6) {
                                byte[] waypoint = (byte[]) this.game.scriptActor.path.elementAt(this.game.scriptActor.pathIndex);
                                this.game.scriptActor.pathIndex++;
                                this.game.scriptActor.state[0] = waypoint[0];
                                this.game.scriptActor.state[1] = waypoint[1];
                                short[] target = this.game.tileToScreen(waypoint[0], waypoint[1], null);
                                this.game.scriptActor.position[0] = target[0];
                                this.game.scriptActor.position[1] = target[1];
                            }
                        }
                        this.setState(0, 12);
                    }
                    break;
                // State 14 makes the same rider check and returns to state 11; there is no kind
                // change here.
                case 14: {
                    Widget rider = this.game.findActorAt(this.position[0] + 16, this.position[1] + 5, this.flags >> 16 & 0xff, this.flags >> 24 & 0xff, this, true, false,
                            false);
                    if (kind == 10 && rider != this.game.hero) {
                        this.setState(this.state[9], 11);
                    }
                    if (kind == 11 && (rider != this.game.hero && rider != this.game.scriptActor)) {
                        this.setState(this.state[9], 11);
                    }
                    break;
                }
                // State 15: the hero is set to state 7. A kind 11 lift sets the escort idle and
                // clears all three boarding counters. The lift then enters state 14 facing 2.
                case 15:
                    if (cycleDone) {
                        this.game.hero.setState(this.game.hero.state[9], 7);
                        if (kind == 11) {
                            this.game.scriptActor.setState(this.game.scriptActor.state[9], 0);
                            this.game.scriptActor.waitCounter = 0;
                            this.game.hero.waitCounter = 0;
                            this.waitCounter = 0;
                        }
                        this.setState(2, 14);
                    }
                    break;
                // State 16: at cycle end the target tile becomes row + 2 in the same column, and
                // the lift moves on to state 18.
                case 16:
                    if (cycleDone) {
                        this.setState(this.state[9], 18);
                        this.state[3] = (byte) (this.state[1] + 2);
                        this.state[2] = this.state[0];
                    }
                    break;
                // State 17: the target becomes row - 2, and the lift moves on to state 19.
                case 17:
                    if (cycleDone) {
                        this.setState(this.state[9], 19);
                        this.state[3] = (byte) (this.state[1] - 2);
                        this.state[2] = this.state[0];
                    }
                    break;
                // State 18: on each advanced frame the step is DIRECTIONS[facing][1] times a speed
                // picked by the frame index (13, 10 or 12 for frames 1 to 3), clamped so y never
                // passes the target row's y. The hero, and for kind 11 the script actor, move by
                // the same dy and get their tiles recomputed. Reaching the target y gives state
                // 15.
                case 18:
                    if (advanced) {
                        byte[] speeds = {13, 10, 12};
                        int dy = MapEngine.DIRECTIONS[this.state[9]][1] * speeds[this.state[6] - 1];
                        short targetY = this.game.tileToScreen(this.state[2], this.state[3], null)[1];
                        // When DIRECTIONS gives +1 here, going from y 100 to a target of 120,
                        // frame 1 moves to 113 and frame 2's 10 px is cut to 7, landing exactly on
                        // 120 so the arrival check below fires.
                        if (this.position[1] + dy > targetY) {
                            dy = targetY - this.position[1];
                        }
                        this.position[1] += dy;
                        short[] tile = this.game.screenToTile(this.position[0], this.position[1], null, true);
                        this.state[0] = (byte) tile[0];
                        this.state[1] = (byte) tile[1];
                        if (kind == 11) {
                            this.game.scriptActor.position[1] += dy;
                            short[] actorTile = this.game.screenToTile(this.game.scriptActor.position[0], this.game.scriptActor.position[1], null, true);
                            this.game.scriptActor.state[0] = (byte) actorTile[0];
                            this.game.scriptActor.state[1] = (byte) actorTile[1];
                        }
                        this.game.hero.position[1] += dy;
                        short[] heroTile = this.game.screenToTile(this.game.hero.position[0], this.game.hero.position[1], null, true);
                        this.game.hero.state[0] = (byte) heroTile[0];
                        this.game.hero.state[1] = (byte) heroTile[1];
                        if (this.position[1] == targetY) {
                            this.setState(this.state[9], 15);
                        }
                    }
                    break;
                // State 19 mirrors state 18 with speeds 12, 10 and 13 and a lower bound. It also
                // moves the camera onto the hero, and arrival gives state 13.
                case 19:
                    if (advanced) {
                        byte[] speeds = {12, 10, 13};
                        int dy = MapEngine.DIRECTIONS[this.state[9]][1] * speeds[this.state[6] - 1];
                        short targetY = this.game.tileToScreen(this.state[2], this.state[3], null)[1];
                        if (this.position[1] + dy < targetY) {
                            dy = targetY - this.position[1];
                        }
                        this.position[1] += dy;
                        short[] tile = this.game.screenToTile(this.position[0], this.position[1], null, true);
                        this.state[0] = (byte) tile[0];
                        this.state[1] = (byte) tile[1];
                        this.game.hero.position[1] += dy;
                        short[] heroTile = this.game.screenToTile(this.game.hero.position[0], this.game.hero.position[1], null, true);
                        this.game.hero.state[0] = (byte) heroTile[0];
                        this.game.hero.state[1] = (byte) heroTile[1];
                        if (kind == 11) {
                            this.game.scriptActor.position[1] += dy;
                            short[] actorTile = this.game.screenToTile(this.game.scriptActor.position[0], this.game.scriptActor.position[1], null, true);
                            this.game.scriptActor.state[0] = (byte) actorTile[0];
                            this.game.scriptActor.state[1] = (byte) actorTile[1];
                        }
                        this.game.moveCamera(this.game.hero.position[0], this.game.hero.position[1], false, false, false);
                        if (this.position[1] == targetY) {
                            this.setState(this.state[9], 13);
                        }
                    }
                    break;
                // Armed trap (20): while the hero's box overlaps it, state[4] is held at 50. After
                // the hero leaves it counts down one per tick and then disarms (21), so the trap
                // stays armed for 50 ticks after the last contact.
                case 20:
                    if (!this.collidesWith(new short[]{(short) (this.game.hero.position[0] - (this.game.hero.flags >> 16 & 0xff)),
                            (short) (this.game.hero.position[1] - (this.game.hero.flags >> 24 & 0xff)),
                            (short) (this.game.hero.position[0] + (this.game.hero.flags >> 16 & 0xff)),
                            (short) (this.game.hero.position[1] + (this.game.hero.flags >> 24 & 0xff))}, kind, this.game.hero.state[0], this.game.hero.state[1])) {
                        if (this.state[4] > 0) {
                            this.state[4]--;
                            break;
                        }
                        this.setState(0, 21);
                        break;
                    }
                    this.state[4] = 50;
                    break;
                // Disarming (21) and set off (22) wait for their cycles to end; a trap that was
                // set off becomes armed with a fresh 50-tick timer.
                case 21:
                    if (cycleDone) {
                        this.setState(0, 0);
                    }
                    break;
                case 22:
                    if (cycleDone) {
                        this.setState(0, 20);
                        this.state[4] = 50;
                    }
                    break;
                // Dying (23): finish runs once the dying cycle, made longer by any overlay,
                // completes.
                case 23:
                    if (cycleDone) {
                        this.finish();
                    }
                    break;
                // Spin (24) hands over to updateState at each cycle end.
                case 24:
                    if (cycleDone) {
                        this.updateState(kind);
                    }
                    break;
                // Pause (25) counts state[4] down one per tick, then idles.
                case 25:
                    if (this.state[4] > 0) {
                        this.state[4]--;
                        break;
                    }
                    this.setState(this.state[9], 0);
                    break;
                // Alert (26): at cycle end a guard attacks (9) and a turret aims (29).
                case 26:
                    if (cycleDone) {
                        switch (kind) {
                            case 25:
                                this.setState(this.state[9], 9);
                                break;
                            case 26:
                                this.setState(this.state[9], 29);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Return (27) idles at cycle end; turn (28) attacks at cycle end.
                case 27:
                    if (cycleDone) {
                        this.setState(this.state[9], 0);
                    }
                    break;
                case 28:
                    if (cycleDone) {
                        this.setState(this.state[9], 9);
                    }
                    break;
                // Aim (29): if the hero leaves the 90×44 box, the turret returns (27). Otherwise
                // the hero's quadrant sets the wanted facing: right and below gives 0, right and
                // not below 1, not right and below 3, else 2. A turret not facing that way rotates
                // by one code and turns (28); one already facing it attacks (9).
                case 29: {
                    short[] guardBox = {(short) (this.position[0] - 45), (short) (this.position[1] - 22), (short) (this.position[0] + 45),
                            (short) (this.position[1] + 22)};
                    if (!this.game.hero.collidesWith(guardBox, kind, this.state[0], this.state[1])) {
                        this.setState(this.state[9], 27);
                        break;
                    }
                    int facing = this.state[9];
                    if (this.game.hero.position[0] - this.position[0] > 0) {
                        if (this.game.hero.position[1] - this.position[1] > 0) {
                            if (facing != 0) {
                                // Rotation adds 1 and wraps 4 to 0 through 4 - facing. From facing
                                // 3, wanting 0 takes one turn; from facing 1 it passes through 2
                                // and 3 before reaching 0.
                                if (++facing > 3) {
                                    facing = 4 - facing;
                                }
                                this.setState(facing, 28);
                                break;
                            }
                            this.setState(facing, 9);
                            break;
                        }
                        if (facing != 1) {
                            if (++facing > 3) {
                                facing = 4 - facing;
                            }
                            this.setState(facing, 28);
                            break;
                        }
                        this.setState(facing, 9);
                        break;
                    }
                    if (this.game.hero.position[1] - this.position[1] > 0) {
                        if (facing != 3) {
                            if (++facing > 3) {
                                facing = 4 - facing;
                            }
                            this.setState(facing, 28);
                            break;
                        }
                        this.setState(facing, 9);
                        break;
                    }
                    if (facing != 2) {
                        if (++facing > 3) {
                            facing = 4 - facing;
                        }
                        this.setState(facing, 28);
                        break;
                    }
                    this.setState(facing, 9);
                    break;
                }
                // Charge (33): kind 50 decides at each cycle end through updateState. Every other
                // kind counts state[15], loaded by setState, down one per tick and then attacks.
                case 33:
                    if (kind == 50) {
                        if (!cycleDone) {
                            break;
                        }
                        this.updateState(kind);
                        break;
                    }
                    if (this.state[15] > 0) {
                        this.state[15]--;
                        break;
                    }
                    this.setState(this.state[9], 9);
                    break;
                default:
                    break;
            }
        }
        // handleInput runs for every actor in radar view, and otherwise only in states below 9.
        if (this.game.radarView || this.state[10] < 9) {
            this.handleInput(arg, advanced);
        }
        // position[2] counts down once per tick. Reaching 0 fires event 8 and returns its result,
        // which skips the position[3] countdown for that tick.
        if (this.position[2] > 0) {
            this.position[2]--;
            if (this.position[2] <= 0) {
                return this.update(8, 0, this);
            }
        }
        // position[3] is touched only when the position array has more than three entries; load
        // can supply a shorter array.
        if (this.position.length > 3 && this.position[3] > 0) {
            this.position[3]--;
        }
        return false;
    }

    /**
     * Writes position, state, flags and the frame sequences in the order load reads them.
     */
    void save(DataOutputStream dataOutputStream) throws Exception {
        this.game.canvas.writeArray(dataOutputStream, this.position, 2);
        this.game.canvas.writeArray(dataOutputStream, this.state, 3);
        dataOutputStream.writeInt(this.flags);
        if (this.frames != null) {
            dataOutputStream.writeInt(this.frames.length);
            for (int i = 0; i < this.frames.length; ++i) {
                this.game.canvas.writeArray(dataOutputStream, this.frames[i], 1);
            }
            return;
        }
        // -1 in place of a count marks an actor without frames, and load keeps its existing table
        // when it reads it.
        dataOutputStream.writeInt(-1);
    }

    /**
     * Records the previous action and facing, sets the new action and its decision countdown, then
     * switches state. The countdown is interpolate(stat / 3 + 1, 3, 2, 1) with stat from
     * getOrSetStat(2, 0, false): 5 for stats 0 to 2, 3 for 3 to 8, and 2 from 9 on.
     */
    protected void startAction(int action, int direction, int nextState) {
        this.actionData[3] = this.actionData[0];
        this.actionData[2] = this.state[9];
        this.actionData[0] = (byte) action;
        this.actionData[1] = this.interpolate(this.game.getOrSetStat(2, 0, false) / 3 + 1, 3, 2, 1);
        this.setState(direction, nextState);
    }

    /**
     * Sets facing and behaviour state, drops the overlay, and picks the animation index for this
     * kind and state, with the frame index reset to 0. A facing above 3 is replaced by
     * randomInt(4). Frameless actors are only hidden. For a kind and state with no case below,
     * state[7] keeps its previous value.
     */
    void setState(int direction, int newState) {
        if (direction > 3) {
            direction = this.game.randomInt(4);
        }
        this.state[9] = (byte) direction;
        this.state[10] = (byte) newState;
        this.overlay = null;
        if (this.frames == null) {
            this.state[7] = -1;
        } else {
            int kind = this.flags >> 4 & 0x3f;
            this.state[6] = 0;
            liftStates: {
                switch (kind) {
                    case 0:
                    case 5:
                    case 17:
                        // Kinds 0, 5 and 17 with a stat row below 18, including -1 (unset), have
                        // two animations per facing. The index is dir × 2 + 1 for idle-like
                        // states, + 9 for states 1, 5, 6 and 7, and + 17 for attack; facing 2
                        // walking uses animation 13.
                        if (this.state[5] < 18) {
                            switch (newState) {
                                case 23:
                                    // Dying adds overlay 1 and falls through to the idle case, so
                                    // it also resets waitCounter and shows dir × 2 + 1.
                                    this.overlay = this.game.getFrameData(1);
                                case 0:
                                case 2:
                                case 3:
                                case 4:
                                    this.waitCounter = 0;
                                    break;
                                case 1:
                                case 5:
                                case 6:
                                case 7:
                                    this.state[7] = (byte) (direction * 2 + 9);
                                    return;
                                case 9:
                                    this.state[7] = (byte) (direction * 2 + 17);
                                    return;
                                case 31:
                                case 32:
                                    break;
                                case 33:
                                    // Charging also loads state[15] with (column 6 + 1) × 4 from
                                    // the stat row, for example 12 when column 6 is 2.
                                    this.state[7] = (byte) (direction * 2 + 1);
                                    this.state[15] = (byte) ((this.game.unitStats[this.state[5]][6] + 1) * 4);
                                    return;
                                default:
                                    return;
                            }
                            this.state[7] = (byte) (direction * 2 + 1);
                            return;
                        }
                        // With a stat row of 18 or more there is one animation per facing: dir for
                        // idle, riding and dying (dying also adds overlay 0), and dir + 4 for
                        // walking. Other states keep the index.
                        switch (newState) {
                            case 0:
                            case 32:
                                break;
                            case 1:
                                this.state[7] = (byte) (direction + 4);
                                return;
                            case 23:
                                this.overlay = this.game.getFrameData(0);
                                break;
                            default:
                                return;
                        }
                        this.state[7] = (byte) direction;
                        return;
                    // Kinds 1 and 16 use dir × 2 for idle, frozen, dying and charging, dir × 2 + 8
                    // for walking and dir × 2 + 16 for attacking. Dying plays sound 9, adds
                    // overlay 1, then falls into the charge case and reloads state[15].
                    case 1:
                    case 16:
                        switch (newState) {
                            case 0:
                            case 31:
                                break;
                            case 1:
                                this.state[7] = (byte) (direction * 2 + 8);
                                return;
                            case 9:
                                this.state[7] = (byte) (direction * 2 + 16);
                                return;
                            case 23:
                                this.game.playSound(9, 1, false);
                                this.overlay = this.game.getFrameData(1);
                            case 33:
                                this.state[15] = (byte) ((this.game.unitStats[this.state[5]][6] + 1) * 4);
                                break;
                            default:
                                return;
                        }
                        this.state[7] = (byte) (direction * 2);
                        return;
                    // Lifts skip the rest of this switch and use the lift table after the labelled
                    // block.
                    case 10:
                    case 11:
                        break liftStates;
                    // Kind 12 always uses animation 0, which is set after the switch.
                    case 12:
                        break;
                    // Kind 13 always uses animation 0; dying also plays sound 10 and adds overlay
                    // 2.
                    case 13:
                        switch (newState) {
                            case 23:
                                this.game.playSound(10, 1, false);
                                this.overlay = this.game.getFrameData(2);
                                this.state[7] = 0;
                                return;
                            default:
                                this.state[7] = 0;
                                return;
                        }
                    // Escort (14) shows dir for idle (which resets waitCounter), riding, and dying
                    // (which adds overlay 0 and then also resets waitCounter), and dir + 4 for
                    // walking.
                    case 14:
                        switch (newState) {
                            case 23:
                                this.overlay = this.game.getFrameData(0);
                            case 0:
                                this.waitCounter = 0;
                                break;
                            case 1:
                                this.state[7] = (byte) (direction + 4);
                                return;
                            case 32:
                                break;
                            default:
                                return;
                        }
                        this.state[7] = (byte) direction;
                        return;
                    // Traps map idle and state 30 to 0, armed to 1, set off to 2 and disarming to
                    // 3, then leave the labelled block; the lift table has no cases for these
                    // states.
                    case 20:
                    case 21:
                        switch (newState) {
                            case 0:
                            case 30:
                                this.state[7] = 0;
                                break;
                            case 20:
                                this.state[7] = 1;
                                break;
                            case 21:
                                this.state[7] = 3;
                                break;
                            case 22:
                                this.state[7] = 2;
                                break;
                            default:
                                break;
                        }
                        break liftStates;
                    // Guard (25): idle and dying use 0, alert 1, attack 2, return 3.
                    case 25:
                        switch (newState) {
                            case 0:
                                break;
                            case 9:
                                this.state[7] = 2;
                                return;
                            case 23:
                                this.overlay = this.game.getFrameData(1);
                                break;
                            case 26:
                                this.state[7] = 1;
                                return;
                            case 27:
                                this.state[7] = 3;
                                return;
                            default:
                                return;
                        }
                        this.state[7] = 0;
                        return;
                    // Turret (26): idle uses 0, alert 1 and return 2; aim and dying use 3 + dir,
                    // attack 7 + dir and turn 11 + dir.
                    case 26:
                        switch (newState) {
                            case 0:
                                this.state[7] = 0;
                                return;
                            case 9:
                                this.state[7] = (byte) (7 + direction);
                                return;
                            case 23:
                                this.overlay = this.game.getFrameData(1);
                                break;
                            case 26:
                                this.state[7] = 1;
                                return;
                            case 27:
                                this.state[7] = 2;
                                return;
                            case 28:
                                this.state[7] = (byte) (11 + direction);
                                return;
                            case 29:
                                break;
                            default:
                                return;
                        }
                        this.state[7] = (byte) (3 + direction);
                        return;
                    // Kinds 31-35 show one animation per facing. Kind 50 shows 12 while dying and
                    // 0 otherwise; kinds 55 and 60 always show 0.
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                        this.state[7] = (byte) direction;
                        return;
                    case 50:
                        if (newState == 23) {
                            this.state[7] = 12;
                            return;
                        }
                        this.state[7] = 0;
                        return;
                    case 55:
                        this.state[7] = 0;
                        return;
                    case 60:
                        this.state[7] = 0;
                        return;
                    default:
                        return;
                }
                this.state[7] = 0;
                return;
            }
            // lift animations
            switch (newState) {
                case 10:
                case 12:
                    this.state[7] = 1;
                    break;
                case 11:
                case 14:
                    this.state[7] = 0;
                    break;
                case 13:
                    this.state[7] = 5;
                    break;
                case 15:
                    this.state[7] = 4;
                    break;
                case 16:
                    this.state[7] = 3;
                    break;
                case 17:
                    this.state[7] = 2;
                    break;
                case 18:
                    this.state[7] = 7;
                    break;
                case 19:
                    this.state[7] = 6;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Places the actor on a tile that is both its current and home tile, computes its pixel
     * position into position, sets the script id, and clears the stat row and the animation. New
     * frames and flags are taken only when frames is non-null; null keeps the old ones. The actor
     * stays hidden until setState or setMode picks an animation, which is why finish calls
     * setState right after re-initialising a drop.
     */
    void init(int tileX, int tileY, int[][] frames, int flags, int scriptId, byte[] extra) {
        this.state[0] = this.state[2] = (byte) tileX;
        this.state[1] = this.state[3] = (byte) tileY;
        this.engaged = false;
        this.overlay = null;
        this.game.tileToScreen(this.state[2], this.state[3], this.position);
        this.state[8] = (byte) scriptId;
        this.state[5] = -1;
        this.state[7] = -1;
        if (frames != null) {
            this.flags = flags;
            this.frames = frames;
            int kind = this.flags >> 4 & 0x3f;
            this.state[11] = 2;
        }
        // Clears the event 8 countdown.
        this.position[2] = 0;
    }

    /**
     * Reacts to a script signal according to kind; signal 7 removes an actor of any kind from
     * pendingActors.
     */
    void handleSignal(int signal) {
        switch (this.flags >> 4 & 0x3f) {
            case 1:
                // Enemies: 14 freezes them (31), and 8 to 12 become the group id in state[14] that
                // updateState uses to spread engagement.
                if (signal == 14 && this.state[10] != 31) {
                    this.setState(this.state[9], 31);
                }
                switch (signal) {
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        this.state[14] = (byte) signal;
                        break;
                    default:
                        break;
                }
                break;
            // Allies: 15 returns a frozen ally to idle.
            case 5:
                if (signal == 15 && this.state[10] == 31) {
                    this.setState(this.state[9], 0);
                }
                break;
            // Kind 16 becomes kind 17 through setMode on signal 13, keeping its stat row and
            // facing.
            case 16:
                if (signal == 13) {
                    this.setMode(17, this.state[5], this.state[9]);
                }
                break;
            default:
                break;
        }
        if (signal == 7) {
            this.game.pendingActors.removeElement(this);
        }
    }

    /**
     * Gives the actor its kind and starting stats. Most kinds rewrite the kind field, set health
     * (state[12]) and its maximum (state[13]), and then go idle. Lift kinds 3 and 11 get a lift
     * state instead, and kind 5 stays frozen. statIndex is stored in state[5] at the end.
     */
    void setMode(int kind, int statIndex, int direction) {
        switch (kind) {
            // An ally starts frozen (31) with its speed field halved, so speed 9 becomes 4, then
            // falls through to set its kind and stats.
            case 5: {
                this.setState(direction, 31);
                int halfSpeed = (this.flags >> 10 & 0x3f) / 2;
                this.flags &= ~0xfc00;
                this.flags |= halfSpeed << 10;
            }
            case 0:
            case 1:
            case 16:
            case 17:
                this.flags &= ~0x3f0;
                this.flags |= kind << 4;
                // Stat index 0-17 sets state[16] from column 3, the maximum from column 5, and
                // health from column 0. Health is tripled for kinds other than 1.
                if (statIndex >= 0 && statIndex < 18) {
                    this.state[16] = this.game.unitStats[statIndex][3];
                    // Health is tripled before the byte cast. A product that wraps to a negative
                    // byte, such as 50 × 3 = 150, is set to 127.
                    if (kind != 1) {
                        this.state[12] = (byte) (this.game.unitStats[statIndex][0] * 3);
                        if (this.state[12] < 0) {
                            this.state[12] = 127;
                        }
                    } else {
                        this.state[12] = this.game.unitStats[statIndex][0];
                    }
                    this.state[13] = this.game.unitStats[statIndex][5];
                } else {
                    this.state[12] = (byte) statIndex;
                    this.state[13] = (byte) statIndex;
                    this.game.scriptActor = this;
                }
                break;
            // Kind 11 sets its kind field and falls through; kind 3 only sets the lift state.
            // Direction 0 starts at state 11 facing 2, and any other direction at state 10 facing
            // 0.
            case 11:
                this.flags &= ~0x3f0;
                this.flags |= kind << 4;
            case 3:
                switch (direction) {
                    case 0:
                        this.setState(2, 11);
                        break;
                    default:
                        this.setState(0, 10);
                        break;
                }
                break;
            // Kind 4 keeps its kind field and takes its health from attackStats when statIndex is
            // not negative.
            case 4:
                if (statIndex >= 0) {
                    this.state[16] = 1;
                    this.state[12] = this.game.attackStats[statIndex][0];
                }
                break;
            // Kind 13 keeps its kind field; health and its maximum become statIndex.
            case 13:
                this.state[12] = (byte) statIndex;
                this.state[13] = (byte) statIndex;
                break;
            // Escort: the kind becomes 14, health and its maximum come from statIndex, and the
            // actor becomes game.scriptActor.
            case 14:
                this.flags &= ~0x3f0;
                this.flags |= kind << 4;
                this.state[12] = (byte) statIndex;
                this.state[13] = (byte) statIndex;
                this.game.scriptActor = this;
                break;
            // Kind 50 builds slots from record 2. Element 1's length gives the field count, and
            // the slot count is size / 2 - 1, so 24 elements give 11 slots. Each row has two extra
            // columns: 7 holds health and 8 holds column 3 of the slot's stat row, which comes
            // from column 6, so each record needs at least seven fields.
            case 50: {
                this.flags &= ~0x3f0;
                this.flags |= kind << 4;
                Vector layout = new Vector();
                this.game.canvas.loadRecordData(2, layout);
                int fieldCount = ((int[]) layout.elementAt(1)).length;
                int slotCount = layout.size() / 2 - 1;
                this.slots = new byte[slotCount][fieldCount + 2];
                for (int i = 0; i < slotCount; ++i) {
                    for (int field = 0; field < fieldCount; ++field) {
                        this.slots[i][field] = (byte) this.game.canvas.readPackedField(layout, i, field, 0, null, false);
                    }
                    this.slots[i][7] = this.game.unitStats[this.slots[i][6]][0];
                    this.slots[i][8] = this.game.unitStats[this.slots[i][6]][3];
                }
                // The summed slot health becomes both the current health and the maximum that the
                // boss bar divides by.
                this.applyHit(false, 0, 0);
                this.state[13] = this.state[12];
                break;
            }
            case 60:
                this.flags &= ~0x3f0;
                this.flags |= kind << 4;
                break;
            default:
                break;
        }
        // Kinds 3, 5 and 11 keep the state set above; every other kind, including unknown ones,
        // goes idle with the given facing.
        if (kind != 3 && kind != 5 && kind != 11) {
            this.setState(direction, 0);
        }
        // Stored for every kind, including stat indexes outside 0-17.
        this.state[5] = (byte) statIndex;
        // Enemies start action 0 in their current facing and state, which sets the decision
        // countdown and keeps them idle.
        if (kind == 1) {
            this.startAction(0, this.state[9], this.state[10]);
        }
    }
}
