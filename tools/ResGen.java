/*
 * Writes the game's data into the build's classes: the packed data /res.png as GameCanvas reads
 * it, the pictures /resimg.png (plain coloured boxes, one colour per kind of thing) and the
 * sounds /0.mid ... /8.wav (silence). It is not part of the MIDlet; the build runs it as
 * `java tools/ResGen.java target/classes`.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class ResGen {
    static final int W = 176, H = 220;

    // pictures: each is a PNG of one plain colour, its index is the image id
    static final List<byte[]> images = new ArrayList<>();
    static final List<int[]> frames = new ArrayList<>();
    static final List<int[]> composites = new ArrayList<>();
    static final List<int[][]> animSets = new ArrayList<>();
    static final List<Integer> animFlags = new ArrayList<>();

    static int image(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(rgb).darker());
        g.drawRect(0, 0, w - 1, h - 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        images.add(out.toByteArray());
        return images.size() - 1;
    }

    /** A frame is the whole of one picture: image id, source 0,0, no transform, its size. */
    static int frame(int img, int w, int h) {
        frames.add(new int[] {img << 24 | 2048 << 12 | 2048, w << 12 | h});
        return frames.size() - 1;
    }

    /** A part word: frame id with its centre offset from the anchor. */
    static int part(int frame, int ox, int oy) {
        return frame << 20 | (ox + 512) << 10 | (oy + 512);
    }

    /** A composite: the sign bit and its index in the composite table. */
    static int comp(int... parts) {
        composites.add(parts);
        return 0x80000000 | (composites.size() - 1);
    }

    /** flags: delay bits 0-3, kind 4-9, speed 10-15, half width 16-23, half height 24-31. */
    static int animSet(int delay, int kind, int speed, int halfW, int halfH, int[][] anims) {
        animFlags.add(delay | kind << 4 | speed << 10 | halfW << 16 | halfH << 24);
        animSets.add(anims);
        return animSets.size() - 1;
    }

    static int box(int w, int h, int rgb) throws IOException {
        return frame(image(w, h, rgb), w, h);
    }

    // screen offsets of a marker showing the facing: 0 down-right, 1 up-right, 2 up-left, 3 down-left
    static final int[][] FACING = {{5, -4}, {5, -14}, {-5, -14}, {-5, -4}};

    /**
     * A character: 25 animations, idle, walk and attack in each facing, laid out for kinds 0, 1, 5,
     * 16 and 17 (2d + 1, 2d + 9, 2d + 17 and 2d, 2d + 8, 2d + 16) or, where standsAtD, in 0-7 for
     * the kinds that stand with d and walk d + 4 (kind 14, stat indexes from 18 on).
     */
    static int character(int body, int marker, int flash, int kind, int speed, boolean standsAtD) {
        int[][] anims = new int[25][];
        for (int a = 0; a < 25; a++) {
            int d = a < 8 ? (standsAtD ? a & 3 : a / 2) : Math.min(3, (a - (a < 16 ? 8 : 16)) / 2);
            int mx = FACING[d][0], my = FACING[d][1];
            int still = comp(part(body, 0, -9), part(marker, mx, my));
            if (a < 8) {
                // a follower (kind 14) steers at the end of each cycle: one frame keeps its stride
                // (two ticks) inside a tile's half size, so it lands on its waypoints
                anims[a] = kind == 14 ? new int[] {still} : new int[] {still, still};
            } else if (a < 16) {
                anims[a] = new int[] {still, comp(part(body, 0, -10), part(marker, mx, my - 1))};
            } else {
                anims[a] = new int[] {comp(part(body, 0, -9), part(flash, mx, my)), still};
            }
        }
        return animSet(2, kind, speed, 6, 4, anims);
    }

    /** One animation per entry, each a single frame word. */
    static int simpleSet(int kind, int halfW, int halfH, int... words) {
        int[][] anims = new int[words.length][];
        for (int i = 0; i < words.length; i++) {
            anims[i] = new int[] {words[i]};
        }
        return animSet(1, kind, 0, halfW, halfH, anims);
    }

    static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeShort(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
    }

    static void writeStrings(DataOutputStream out, String[] values) throws IOException {
        out.writeShort(values.length);
        for (String s : values) {
            out.writeUTF(s);
        }
    }

    /** A sprite list: the image ids it needs, then its entries. */
    static byte[] spriteList(int[] imageIds, int... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(imageIds.length);
        for (int id : imageIds) {
            out.writeShort(id);
        }
        writeInts(out, entries);
        return bytes.toByteArray();
    }

    /** A record bank: names, descriptors, then per record its strings and one int per column. */
    static byte[] bank(boolean named, int[][] rows, String[] names) throws IOException {
        int cols = rows[0].length;
        int fields = cols + (named ? 1 : 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(fields);
        out.writeShort(rows.length);
        for (int f = 0; f < fields; f++) {
            out.writeUTF("f" + f);
        }
        if (named) {
            out.writeInt(0);
        }
        for (int c = 0; c < cols; c++) {
            // type 1, int row c, bit offset 0, width 8 (signed values read back as bytes)
            out.writeInt(1 | c << 8 | 8 << 24);
        }
        out.writeShort(named ? 1 : 0);
        out.writeShort(cols);
        for (int r = 0; r < rows.length; r++) {
            if (named) {
                out.writeUTF(names[r]);
            }
            for (int v : rows[r]) {
                out.writeInt(v & 0xFF);
            }
        }
        return bytes.toByteArray();
    }

    // script words, as MapEngine.runScript reads them
    static int word(int event, int cond, int cmd, int args) {
        return event << 28 | cond << 24 | cmd << 20 | args;
    }

    static int warp(int event, int level, int x, int y, int dir) {
        return word(event, 0, 1, level << 14 | x << 8 | y << 2 | dir);
    }

    static int setMode(int kind, int stat, int dir) {
        return word(1, 0, 5, kind << 12 | (stat + 25) << 4 | dir);
    }

    static int dialog(int event, int cond, int string) {
        return word(event, cond, 0, string << 10);
    }

    /** The words before, then event's tile changes that open the door in row y, x0..x1, then after. */
    static int[] openDoor(int[] before, int event, int y, int x0, int x1, int... after) {
        int n = x1 - x0 + 1;
        int[] script = new int[before.length + 2 * n + after.length];
        System.arraycopy(before, 0, script, 0, before.length);
        for (int i = 0; i < n; i++) {
            script[before.length + i] = setTile(event, x0 + i, y, 0, FLOOR);
            script[before.length + n + i] = setTile(event, x0 + i, y, 1, 0);
        }
        System.arraycopy(after, 0, script, before.length + 2 * n, after.length);
        return script;
    }

    static int setTile(int event, int x, int y, int layer, int value) {
        return word(event, 0, 14, x << 14 | y << 8 | layer << 6 | value);
    }

    // a cell: ground bits 0-3, decor 4-7, actor 8-13, script 14-20; layout 0 is rectangular
    // (MapEngine.scrollView and paintTileLayerClip), 30 x 14 tiles, walked along 2:1 diagonals
    static final byte[] CONFIG = {0, 0, 4, 8, 14, 0, 30, 0, 14, 0, 30, 14};
    static final int[] MASKS = {0xF, 0xF, 0x3F, 0x7F, 0};
    static final int FLOOR = 1, WALL = 2, WATER = 3, DOOR = 4;

    static class Level {
        final int[][] cells;
        final List<String[]> strings = new ArrayList<>();
        final List<int[]> scripts = new ArrayList<>();
        String[] names;
        int[] script;

        Level(int w, int h) {
            cells = new int[h][w];
        }

        /** Floor inside x0..x1, y0..y1 with walls around it. */
        Level room(int x0, int y0, int x1, int y1) {
            for (int y = y0 - 1; y <= y1 + 1; y++) {
                for (int x = x0 - 1; x <= x1 + 1; x++) {
                    boolean inside = x >= x0 && x <= x1 && y >= y0 && y <= y1;
                    if (inside || (cells[y][x] & 0xF) == 0) {
                        cells[y][x] = inside ? FLOOR : WALL;
                    }
                }
            }
            return this;
        }

        void ground(int x, int y, int g) {
            cells[y][x] = cells[y][x] & ~0xF | g;
        }

        /** A script with its strings; its id is what actors carry in state[8]. */
        int script(int[] words, String... texts) {
            scripts.add(words);
            strings.add(texts);
            return scripts.size();
        }

        /** An actor (sprite table 1 index + 1, 0 for none) that runs script id. */
        void put(int x, int y, int actorId, int id) {
            cells[y][x] = cells[y][x] & 0x3FFF | actorId << 8 | id << 14;
        }

        /** An actor with a script of its own; returns the script id. */
        int actor(int x, int y, int actorId, int[] words, String... texts) {
            int id = script(words, texts);
            put(x, y, actorId, id);
            return id;
        }

        /** Wall cells from x0,y0 to x1,y1, and door cells (blocked, with the door picture) in it. */
        void wall(int x0, int y0, int x1, int y1, int doorFrom, int doorTo) {
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    int door = y0 == y1 ? x : y;
                    cells[y][x] = door >= doorFrom && door <= doorTo ? DOOR | 1 << 4 : WALL;
                }
            }
        }
    }

    static int[] actorTable;
    static short[] groundPairs;
    static int[] levelImages;
    static int doorSet;

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();

        // ground: boxes the size of a tile
        int floor = box(30, 14, 0x6B8E4E);
        int wall = box(30, 14, 0x8A8A8A);
        int water = box(30, 14, 0x3060C0);
        groundPairs = new short[] {(short) floor, 0, (short) wall, 15, (short) water, 15, (short) floor, 15};

        int marker = box(4, 4, 0xFFFFFF);
        int flash = box(6, 6, 0xFFE000);
        int[] heroBodies = new int[18];
        for (int c = 0; c < 18; c++) {
            heroBodies[c] = box(12, 18, Color.HSBtoRGB(0.15f + c / 18f, 0.6f, 1f));
        }
        int enemyBody = box(12, 18, 0xC02020);
        int npcBody = box(12, 18, 0xE0A0E0);
        int shot = box(6, 6, 0xFFFF60);
        int hit = box(10, 10, 0xFF8000);
        int pickup = box(10, 8, 0x20E0E0);
        int drop = box(8, 8, 0x20C020);
        int door = box(14, 22, 0x7A4A20);
        int portraitBase = frames.size();
        int[] portraitColours = {0xF0C080, 0xE0A0E0, 0xC02020, 0xA0A0FF};
        for (int colour : portraitColours) {
            box(32, 32, colour);
        }
        // animation sets: the 18 characters (kind 0), then the others
        actorTable = new int[44];
        for (int c = 0; c < 18; c++) {
            actorTable[c] = character(heroBodies[c], marker, flash, 0, 6, false);
        }
        actorTable[18] = character(enemyBody, marker, flash, 1, 6, false);
        actorTable[19] = character(npcBody, marker, flash, 0, 0, false);
        int shotWord = part(shot, 0, -6);
        for (int w = 0; w < 6; w++) {
            actorTable[20 + w] = simpleSet(31 + w % 5, 3, 3, shotWord, shotWord, shotWord, shotWord);
        }
        int h1 = part(hit, 0, -6), h2 = part(flash, 0, -6);
        actorTable[26] = animSet(1, 0, 0, 4, 4, new int[][] {{h1, h2, h1}, {h2, h1, h2, h1}, {h1, h1, h2}});
        actorTable[27] = simpleSet(55, 5, 4, part(pickup, 0, -4));
        actorTable[28] = animSet(1, 0, 0, 0, 0, new int[][] {{part(portraitBase, 0, 0)}, {part(portraitBase + 1, 0, 0)},
                {part(portraitBase + 2, 0, 0)}, {part(portraitBase + 3, 0, 0)}});
        actorTable[30] = character(heroBodies[0], marker, flash, 0, 6, true);

        // traps: frames of 5 (kind 20) and 7 (kind 21) spikes; idle, armed, triggered, disarming
        int spikeDown = box(5, 4, 0x707070), spikeUp = box(5, 8, 0xE04040);
        for (int k = 0; k < 2; k++) {
            int n = k == 0 ? 5 : 7;
            int[] down = new int[n], up = new int[n];
            for (int i = 0; i < n; i++) {
                down[i] = part(spikeDown, -3 * n + 6 * i + 3, -2);
                up[i] = part(spikeUp, -3 * n + 6 * i + 3, -4);
            }
            int d = comp(down), u = comp(up);
            actorTable[31 + k] = animSet(2, 20 + k, 0, 3 * n, 4, new int[][] {{d, d}, {u, u}, {d, u}, {u, d}});
        }
        // a guard: idle, alert, attack, return; a turret: idle, alert, return, aim, attack and turn
        int guard = box(14, 20, 0x804020), turret = box(16, 12, 0x506080);
        int g0 = part(guard, 0, -10), g1 = comp(g0, part(flash, 0, -22));
        actorTable[33] = animSet(2, 25, 0, 7, 5, new int[][] {{g0, g0}, {g1, g0}, {g1, g1}, {g0, g0}});
        int[][] turretAnims = new int[15][];
        int t0 = part(turret, 0, -6);
        turretAnims[0] = new int[] {t0, t0};
        turretAnims[1] = new int[] {comp(t0, part(flash, 0, -14)), t0};
        turretAnims[2] = new int[] {t0, t0};
        for (int d = 0; d < 4; d++) {
            int aim = comp(t0, part(marker, FACING[d][0] * 2, FACING[d][1] / 2 - 4));
            turretAnims[3 + d] = new int[] {aim, aim};
            turretAnims[7 + d] = new int[] {comp(t0, part(flash, FACING[d][0] * 2, FACING[d][1] / 2 - 4)), aim};
            turretAnims[11 + d] = new int[] {aim, t0};
        }
        actorTable[34] = animSet(2, 26, 0, 8, 5, turretAnims);
        // a lift: the platform, and in part 1 the spot its riders stand on; the moving animations
        // (6 up, 7 down) have frames 1-3 for the three steps of a trip
        int platform = box(40, 10, 0xC0A060), spot = box(8, 4, 0x806030);
        int lift = comp(part(platform, 16, 5), part(spot, 16, 5));
        int[][] liftAnims = new int[8][];
        for (int a = 0; a < 8; a++) {
            liftAnims[a] = a < 6 ? new int[] {lift, lift} : new int[] {lift, lift, lift, lift};
        }
        actorTable[35] = animSet(2, 10, 0, 24, 12, liftAnims);
        actorTable[36] = simpleSet(12, 10, 4, part(box(20, 8, 0xD0D090), 0, 0));
        actorTable[37] = simpleSet(13, 10, 6, part(box(20, 20, 0x907060), 0, -8));
        actorTable[38] = character(box(12, 18, 0xA0B0C0), marker, flash, 16, 4, false);
        actorTable[39] = character(box(12, 18, 0x3050E0), marker, flash, 5, 6, false);
        actorTable[40] = character(box(12, 18, 0x40A060), marker, flash, 14, 6, true);
        // the boss: its body, a part for each of its 11 hit areas, and its death
        int[][] bossAnims = new int[13][];
        int bossBody = part(box(96, 40, 0x502060), 0, -20);
        bossAnims[0] = new int[] {bossBody, bossBody};
        int bossPart = box(8, 8, 0xFF3030);
        for (int a = 0; a < 11; a++) {
            bossAnims[1 + a] = new int[] {part(bossPart, -40 + 8 * a, -10)};
        }
        bossAnims[12] = new int[] {h2, h1, h2, h1};
        actorTable[41] = animSet(2, 50, 0, 40, 16, bossAnims);
        actorTable[42] = simpleSet(12, 5, 3, part(box(10, 6, 0xF08000), 0, 0));
        actorTable[43] = simpleSet(55, 4, 4, part(drop, 0, -4));
        doorSet = simpleSet(0, 0, 0, part(door, 0, -8));
        levelImages = range(0, images.size());

        // the UI pictures
        int uiFirst = images.size();
        int edge = box(176, 2, 0x9090B0);
        int arrow = box(8, 8, 0xE0E0E0);
        int cursor = box(6, 10, 0xFFE000);
        int soundOn = box(16, 16, 0x20C020);
        int soundOff = box(16, 16, 0xC02020);
        int selectPanel = box(96, 40, 0x303050);
        int hud = box(176, 28, 0x202030);
        int bar = box(95, 6, 0xD02020);
        int gauge = box(6, 23, 0xE0C000);
        int corner = box(6, 6, 0x9090B0);
        int side = box(2, 8, 0x9090B0);
        int topEdge = box(10, 2, 0x9090B0);
        int death = box(120, 60, 0x800000);
        int warpBox = box(120, 60, 0x203080);
        int[] uiImages = range(uiFirst, images.size());
        byte[] uiList = spriteList(uiImages,
                comp(part(edge, 88, 1), part(edge, 88, -1)),
                comp(part(arrow, 4, -4), part(arrow, -4, -4)),
                part(cursor, 0, 5),
                part(soundOn, 36, -25),
                part(soundOff, 36, -25),
                part(selectPanel, 0, 20),
                comp(part(hud, 0, -14), part(bar, 0, -4)),
                part(gauge, -76, -13),
                part(cursor, 0, 0),
                comp(part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0),
                        part(side, 0, 0), part(side, 0, 0), part(topEdge, 0, 0), part(topEdge, 0, 0)),
                comp(part(death, 0, 0), part(warpBox, 0, 0)));

        // full-screen pages: splash, menu, sound question, text backgrounds, pictures, exit
        int pageFirst = images.size();
        int splash = box(120, 80, 0xF0A030);
        int item = box(110, 24, 0x404060);
        int itemOn = box(110, 24, 0xE08020);
        int itemBlink = box(110, 24, 0xF0C040);
        int question = box(60, 40, 0x4060A0);
        int[] backs = {box(176, 50, 0x203040), box(176, 50, 0x402020), box(176, 50, 0x302030)};
        int exitPage = box(176, 220, 0x102030);
        int[] menu = new int[8];
        for (int e = 0; e < 8; e++) {
            int[] parts = new int[4];
            for (int k = 0; k < 4; k++) {
                parts[k] = part(k != (e & 3) ? item : e < 4 ? itemOn : itemBlink, 0, -45 + 30 * k);
            }
            menu[e] = comp(parts);
        }
        int[] pictures = new int[18];
        for (int c = 0; c < 18; c++) {
            pictures[c] = part(heroBodies[c], 0, 0);
        }
        int[] pageImages = range(pageFirst, images.size());
        int[] heroImages = new int[18];
        for (int c = 0; c < 18; c++) {
            heroImages[c] = frames.get(heroBodies[c])[0] >>> 24;
        }
        byte[][] lists = {
                spriteList(pageImages, part(splash, 0, 0)),
                spriteList(pageImages, menu),
                uiList,
                spriteList(new int[0], 0),
                spriteList(pageImages, part(question, 0, 0)),
                spriteList(pageImages, part(backs[0], 0, 0)),
                spriteList(pageImages, part(backs[1], 0, 0)),
                spriteList(pageImages, part(backs[2], 0, 0)),
                spriteList(heroImages, pictures),
                spriteList(pageImages, part(exitPage, 0, 0))};

        // banks: 0 the characters' attributes, 1 the stats of kinds 2 and up, 2 the boss's hit areas
        int[][] attributes = new int[21][];
        String[] names = new String[21];
        for (int r = 0; r < 21; r++) {
            // health, -, weapon, burst, damage, gauge, cooldown, shot speed, offsets x,y per facing;
            // the gauge is a whole number of bursts, as a burst goes on until it is fired
            attributes[r] = new int[] {10 + r % 4, 0, r % 6, 3, 2, 21, 2, 10, 6, 0, 6, -8, -6, -8, -6, 0};
            names[r] = "角色" + r;
        }
        attributes[3] = new int[] {6, 0, 1, 1, 2, 21, 4, 8, 6, 0, 6, -8, -6, -8, -6, 0};
        for (int r = 18; r < 21; r++) {
            // the boss's weapons: each of its 11 hit areas has the health of its row
            attributes[r][0] = 3;
        }
        int[][] stats = {
                {8, 0, 3, 4, 0, 6, 0, 6, -8, -6, -8, -6, 0},
                {8, 2, 2, 5, 8, 6, 0, 6, -8, -6, -8, -6, 0}};
        int[][] hitAreas = new int[11][];
        for (int s = 0; s < 11; s++) {
            hitAreas[s] = new int[] {-40 + 8 * s, -10, 6, 6, -40 + 8 * s, 0, 18 + s % 3};
        }
        byte[][] banks = {bank(true, attributes, names), bank(false, stats, null), bank(false, hitAreas, null)};
        byte[][] raw = {{0, 0, 0, 0}};

        byte[][] levels = new byte[10][];
        for (int l = 0; l < 10; l++) {
            levels[l] = level(l, buildLevel(l));
        }

        // the header part: the skipped string, labels, global script, frames, composites, sets
        ByteArrayOutputStream headBytes = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(headBytes);
        head.writeUTF("");
        writeStrings(head, labels());
        writeInts(head, new int[] {warp(0, 0, 7, 28, 2)});
        head.writeShort(frames.size());
        for (int[] f : frames) {
            head.writeInt(f[0]);
            head.writeInt(f[1]);
        }
        head.writeShort(composites.size());
        for (int[] c : composites) {
            writeInts(head, c);
        }
        head.writeByte(animSets.size());
        for (int i = 0; i < animSets.size(); i++) {
            head.writeInt(animFlags.get(i));
            head.writeByte(animSets.get(i).length);
            for (int[] anim : animSets.get(i)) {
                writeInts(head, anim);
            }
        }
        head.writeByte(100);
        head.writeShort(W);
        head.writeShort(H);
        head.writeByte(0);

        // tables 0-5 hold offsets from the file start; table 0 is empty
        byte[][][] blobs = {{}, banks, raw, null, lists, levels};
        int tablesSize = 0;
        for (int t = 0; t < 6; t++) {
            tablesSize += 2 + 4 * (t == 3 ? images.size() : blobs[t].length);
        }
        int offset = 4 + tablesSize + headBytes.size();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream tables = new DataOutputStream(body);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int t = 0; t < 6; t++) {
            if (t == 3) {
                int[] imageOffsets = new int[images.size()];
                for (int i = 1; i < imageOffsets.length; i++) {
                    imageOffsets[i] = imageOffsets[i - 1] + 2 + images.get(i - 1).length;
                }
                writeInts(tables, imageOffsets);
                continue;
            }
            tables.writeShort(blobs[t].length);
            for (byte[] blob : blobs[t]) {
                tables.writeInt(offset + data.size());
                if (blob == raw[0]) {
                    new DataOutputStream(data).writeShort(blob.length);
                }
                data.write(blob);
            }
        }
        tables.write(headBytes.toByteArray());
        tables.write(data.toByteArray());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "res.png")))) {
            out.writeInt(6 << 24 | 1 << 23 | 4 + body.size());
            out.write(body.toByteArray());
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "resimg.png")))) {
            for (byte[] png : images) {
                out.writeShort(png.length);
                out.write(png);
            }
        }
        sounds(dir);
    }

    static int[] range(int from, int to) {
        int[] ids = new int[to - from];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = from + i;
        }
        return ids;
    }

    static String[] labels() {
        return new String[] {
                "继续游戏\n新游戏\n帮助\n退出",
                "继续\n声音\n帮助\n任务目标\n保存并退出",
                "",
                "#操作\n上：向左上走（2、1）\n右：向右上走（6、3）\n下：向右下走（8、9）\n左：向左下走（4、7）\n"
                        + "5或确认键：开火\n左软键：暂停菜单\n右软键：选择角色（第六关起）\n井号键：雷达\n"
                        + "#游戏\n和人物说话：走到他面前。\n子弹用完后，拾取青色的补给。\n消灭敌人，找到出口。\n"
                        + "暂停菜单里可以保存，\n下次从主菜单继续。",
                "%0\n载入中…\n没有存档\n无法开始新游戏\n\n存档失败\n开启声音吗？",
                "\n\n\n\n是\n否",
                "", "", "",
                "无法载入第%0关",
                "小猫醒来，发现家园被占领了……\n它决定夺回一切。",
                "第六关后才能选择角色",
                "小猫夺回了家园。\n全剧终。",
                "游戏结束"};
    }

    /** The start and exit of each level, as the slot scripts and the level skip put them. */
    static final int[][] STARTS = {{7, 28, 2}, {7, 61, 1}, {12, 2, 3}, {20, 58, 3}, {22, 60, 2}, {4, 5, 0},
            {1, 10, 0}, {34, 58, 0}, {2, 63, 2}, {33, 61, 2}, {0, 0, 0}};

    static Level buildLevel(int l) {
        int[] s = STARTS[l];
        int[] next = STARTS[l + 1];
        int exitEvent = 4;
        if (l > 0) {
            return buildStage(l, s, warp(exitEvent, l + 1, next[0], next[1], next[2]));
        }
        Level lv = new Level(20, 34);
        lv.room(2, 20, 17, 31).room(7, 10, 12, 18).room(3, 3, 16, 9);
        for (int x = 8; x <= 11; x++) {
            lv.cells[19][x] = DOOR | 1 << 4;
        }
        for (int y = 30; y <= 31; y++) {
            for (int x = 9; x <= 12; x++) {
                lv.ground(x, y, WATER);
            }
        }
        lv.names = new String[] {
                "消灭三个敌人，打开北门。",
                "北门打开了！",
                "远处传来水声……水退了一些。"};
        // a counter of three kills opens the door, and a timer drains part of the water
        lv.script = openDoor(new int[] {dialog(7, 0, 0), word(0, 0, 10, 3 << 1), word(0, 0, 2, 600)}, 14, 19, 8, 11,
                word(14, 0, 10, 0), dialog(14, 0, 1), setTile(8, 12, 31, 0, FLOOR), dialog(8, 0, 2));
        lv.actor(8, 27, 20, new int[] {
                setMode(0, 1, 0),
                dialog(4, 0, 0),
                word(4, 0, 12, 1 << 14),
                dialog(11, 1, 2),
                word(11, 1, 11, 3 << 14),
                dialog(9, 0, 4),
                dialog(10, 0, 5)},
                "*你好，小猫。\n&北边的门锁着。\n$打败敌人就能打开。\n^小心！",
                "要听听敌人的事吗？\n不用了\n好的",
                "&它们有三个，会追着你打。",
                "你准备好了吗？",
                "&那就出发吧！",
                "&那就再歇一会儿。");
        int[] enemy = {setMode(1, 3, 3)};
        lv.actor(4, 25, 19, enemy);
        lv.actor(9, 21, 19, enemy);
        lv.actor(14, 23, 19, enemy);
        lv.actor(5, 30, 28, new int[] {setMode(55, 0, 0)});
        lv.actor(10, 5, 0, new int[] {warp(exitEvent, 1, STARTS[1][0], STARTS[1][1], STARTS[1][2])});
        return lv;
    }

    // actor ids: sprite table 1 index + 1
    static final int ENEMY = 19, CHARACTER = 5, TRAP5 = 32, TRAP7 = 33, GUARD = 34, TURRET = 35, LIFT = 36,
            PASSABLE = 37, BREAKABLE = 38, CAPTIVE = 39, ALLY = 40, FOLLOWER = 41, BOSS = 42, SWITCH = 43;

    static int message(int event, int cond, int stage, int id, int value) {
        return word(event, cond, 3, stage << 12 | id << 4 | value);
    }

    static int special(int event, int cond, int sub) {
        return word(event, cond, 4, sub);
    }

    static int clear(int event, int cond, int stage, int key, int count) {
        return word(event, cond, 8, stage << 12 | count << 6 | key);
    }

    /** A switch that acts once: its record goes from 1 to 2 when the hero steps on it. */
    static int[] once(int stage, int self, int... words) {
        int[] script = new int[words.length + 2];
        script[0] = setMode(12, 0, 0);
        for (int i = 0; i < words.length; i++) {
            script[i + 1] = words[i] & ~(0xF << 28) | 4 << 28 | 1 << 24;
        }
        script[words.length + 1] = message(4, 1, stage, self, 2);
        return script;
    }

    /** Levels 1-9: a room around the start, the exit, and what the engine handles. */
    static Level buildStage(int l, int[] s, int exit) {
        int[][] rooms = {null, {1, 50, 14, 62}, {1, 1, 16, 12}, {10, 47, 24, 62}, {8, 46, 24, 62}, {1, 1, 14, 16},
                {1, 1, 14, 16}, {22, 46, 36, 62}, {1, 50, 14, 63}, {20, 46, 36, 62}};
        int[] r = rooms[l];
        Level lv = new Level(r[2] + 2, r[3] + 2).room(r[0], r[1], r[2], r[3]);
        String goal = "找到出口。";
        int[] enemy = {setMode(1, 3, 3)};
        switch (l) {
            case 1:
                goal = "小心陷阱：踩上去会弹起，等它收起再走。";
                lv.actor(9, 59, TRAP5, new int[] {setMode(20, 0, 0)});
                lv.actor(11, 57, TRAP7, new int[] {setMode(21, 0, 0)});
                lv.actor(4, 53, ENEMY, enemy);
                lv.actor(13, 55, 0, new int[] {exit});
                break;
            case 2:
                goal = "守卫会直接攻击，炮台会开火。";
                lv.actor(9, 3, GUARD, new int[] {setMode(4, 0, 3)});
                lv.actor(6, 7, TURRET, new int[] {setMode(4, 1, 3)});
                lv.actor(4, 10, 0, new int[] {exit});
                break;
            case 3:
                goal = "打碎挡路的木箱，升降台可以坐。";
                lv.actor(19, 57, PASSABLE, new int[] {setMode(12, 0, 0)});
                lv.actor(17, 55, BREAKABLE, new int[] {setMode(13, 4, 0)});
                lv.actor(22, 56, LIFT, new int[] {setMode(3, 0, 1)});
                lv.actor(13, 51, 0, new int[] {exit});
                break;
            case 4: {
                goal = "踩下开关放出同伴，护送它到左上角。它倒下就失败。";
                lv.wall(8, 50, 13, 50, 9, 12);
                lv.wall(14, 46, 14, 50, 99, 99);
                int ally = lv.actor(23, 57, ALLY, new int[] {setMode(5, 7, 1), word(1, 0, 13, 20 << 10 | 57),
                        word(1, 0, 13, 17 << 10 | 54), word(1, 0, 13, 15 << 10 | 52), word(1, 0, 13, 15 << 10 | 51)});
                int enemies = lv.script(enemy);
                lv.put(16, 52, ENEMY, enemies);
                lv.put(19, 49, ENEMY, enemies);
                lv.actor(20, 58, SWITCH, once(4, lv.scripts.size() + 1, message(4, 0, 4, ally, 15),
                        message(4, 0, 4, enemies, 14)));
                lv.actor(15, 51, 0, new int[] {special(4, 0, 6)});
                lv.actor(10, 47, 0, new int[] {exit});
                lv.script = openDoor(new int[] {word(0, 0, 10, 1 << 1 | 1)}, 14, 50, 9, 12, word(14, 0, 10, 0), dialog(14, 0, 1));
                break;
            }
            case 5:
                goal = "带上同伴（碰它一下），两人一起坐升降台。";
                lv.actor(6, 7, FOLLOWER, new int[] {setMode(14, 10, 0), special(4, 0, 7)});
                lv.actor(9, 10, LIFT, new int[] {setMode(11, 0, 0)});
                lv.actor(12, 4, 0, new int[] {exit});
                break;
            case 6:
                // this follower walks a path of its own: its way to the first waypoint crosses the lift,
                // where it boards, and at the top it jumps that waypoint, so the path holds more past it
                goal = "同伴会自己上升降台，你也上去。";
                lv.actor(3, 12, FOLLOWER, new int[] {setMode(14, 10, 0), word(1, 0, 13, 5 << 10 | 16),
                        word(1, 0, 13, 5 << 10 | 12), word(1, 0, 13, 6 << 10 | 11), word(1, 0, 13, 8 << 10 | 10)});
                lv.actor(5, 14, LIFT, new int[] {setMode(11, 0, 0)});
                lv.actor(12, 4, 0, new int[] {exit});
                break;
            case 7: {
                goal = "踩下开关：放出俘虏、清除路障。存档点可以保存。";
                int captive = lv.actor(30, 57, CAPTIVE, new int[] {setMode(16, 6, 0)});
                int barrier = lv.actor(29, 53, BREAKABLE, new int[] {setMode(13, 100, 0), clear(1, 2, 7, lv.scripts.size() + 1, 0)});
                lv.actor(32, 56, SWITCH, once(7, lv.scripts.size() + 1, message(0, 0, 7, captive, 13), clear(0, 0, 7, barrier, 2),
                        dialog(0, 0, 0)), "开关打开了，路障消失了。");
                lv.actor(33, 59, SWITCH, once(7, lv.scripts.size() + 1, word(0, 0, 9, 0), dialog(0, 0, 0)), "进度已保存。");
                lv.actor(27, 51, 0, new int[] {exit});
                break;
            }
            case 8: {
                goal = "踩下三个开关，打开北门。";
                lv.wall(1, 53, 9, 53, 5, 8);
                lv.wall(10, 50, 10, 53, 99, 99);
                for (int i = 0; i < 3; i++) {
                    lv.actor(4 + 2 * i, 61 - 2 * i, SWITCH, once(8, lv.scripts.size() + 1, special(0, 0, 10), dialog(0, 0, 0)),
                            "咔哒。");
                }
                lv.actor(12, 58, CAPTIVE, new int[] {setMode(16, 6, 0), word(6, 0, 5, 17 << 12 | (6 + 25) << 4 | 0)});
                lv.actor(5, 51, 0, new int[] {exit});
                lv.script = openDoor(new int[] {special(0, 0, 12), special(6, 0, 9), dialog(6, 0, 1)}, 6, 53, 5, 8);
                break;
            }
            case 9:
                goal = "请一位伙伴上场（碰它），打败首领。";
                // the boss fires down-left only (direction 3), from under the top wall to the left wall; the
                // character who joins waits in the corner behind that fire, and the row above the boss
                // is closed by its hit areas, so the way there crosses the fire close to the boss
                lv.actor(20, 46, CHARACTER, new int[] {setMode(0, 4, 3), special(4, 0, 11), clear(4, 0, 9, lv.scripts.size() + 1, 2)});
                lv.actor(24, 47, BOSS, new int[] {setMode(50, 18, 3), warp(2, 10, 0, 0, 0)});
                lv.actor(30, 58, 0, new int[] {exit});
                break;
            default:
                break;
        }
        lv.names = new String[] {"第" + l + "关：" + goal, "门打开了！"};
        if (lv.script == null) {
            lv.script = new int[0];
        }
        int[] withGoal = new int[lv.script.length + 1];
        System.arraycopy(lv.script, 0, withGoal, 1, lv.script.length);
        withGoal[0] = dialog(7, 0, 0);
        lv.script = withGoal;
        return lv;
    }

    static byte[] level(int l, Level lv) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("第" + l + "关");
        out.writeShort(levelImages.length);
        for (int id : levelImages) {
            out.writeShort(id);
        }
        writeStrings(out, lv.names);
        writeInts(out, lv.script);
        out.write(CONFIG);
        for (int m : MASKS) {
            out.writeInt(m);
        }
        out.writeShort(groundPairs.length / 2);
        for (short v : groundPairs) {
            out.writeShort(v);
        }
        out.writeShort(1);
        out.writeByte(doorSet);
        out.writeShort(actorTable.length);
        for (int set : actorTable) {
            out.writeByte(set);
        }
        out.writeShort(lv.scripts.size());
        for (int i = 0; i < lv.scripts.size(); i++) {
            writeStrings(out, lv.strings.get(i));
            writeInts(out, lv.scripts.get(i));
        }
        out.writeByte(lv.cells[0].length);
        out.writeByte(lv.cells.length);
        for (int[] row : lv.cells) {
            for (int cell : row) {
                out.writeInt(cell);
            }
        }
        return bytes.toByteArray();
    }

    /** Silence: an empty MIDI track for /0-2.mid, a tenth of a second of zero samples for /0-8.wav. */
    static void sounds(File dir) throws IOException {
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        for (int i = 0; i < 3; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, i + ".mid"))) {
                out.write(midi);
            }
        }
        int samples = 800;
        for (int i = 0; i < 9; i++) {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, i + ".wav")))) {
                out.writeBytes("RIFF");
                out.writeInt(Integer.reverseBytes(36 + samples * 2));
                out.writeBytes("WAVEfmt ");
                out.writeInt(Integer.reverseBytes(16));
                out.writeShort(Short.reverseBytes((short) 1));
                out.writeShort(Short.reverseBytes((short) 1));
                out.writeInt(Integer.reverseBytes(8000));
                out.writeInt(Integer.reverseBytes(16000));
                out.writeShort(Short.reverseBytes((short) 2));
                out.writeShort(Short.reverseBytes((short) 16));
                out.writeBytes("data");
                out.writeInt(Integer.reverseBytes(samples * 2));
                out.write(new byte[samples * 2]);
            }
        }
    }
}
