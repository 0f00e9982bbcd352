import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The project's data tool: writes every resource file the game reads (the packs /pf0 to /pf10 and
 * the maps /map0.dat to /map6.dat) into the folder given as the only argument. The build runs it
 * with Java's source launcher before packaging, so the MIDlet jar always holds data that matches
 * this file. The art is a blank placeholder (plain boxes, one colour per image), the music a few
 * notes per track, the texts short labels that say what each line is.
 */
public class DataTool {

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        Script script = new Script();
        script.build();
        write(out, "pf0", music());
        write(out, "pf1", pack(new byte[][] {physics(), script.bytes(), levels()}));
        write(out, "pf2", pack(font()));
        write(out, "pf3", pack(interfaceImages()));
        write(out, "pf4", pack(tileSheets()));
        write(out, "pf5", pack(sprites()));
        for (int language = 0; language < 5; language++) {
            write(out, "pf" + (6 + language), pack(texts(language, script)));
        }
        for (int world = 0; world < WORLDS.length; world++) {
            write(out, "map" + world + ".dat", map(world));
        }
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        FileOutputStream stream = new FileOutputStream(new File(dir, name));
        stream.write(data);
        stream.close();
    }

    /** Packed container: slice count, per slice a 24-bit little-endian size and a flag byte, then the slices. */
    static byte[] pack(byte[][] slices) {
        return pack(slices, new int[slices.length]);
    }

    static byte[] pack(byte[][] slices, int[] flags) {
        Bytes b = new Bytes();
        b.u8(slices.length);
        for (int i = 0; i < slices.length; i++) {
            b.u8(slices[i].length).u8(slices[i].length >> 8).u8(slices[i].length >> 16).u8(flags[i]);
        }
        for (byte[] slice : slices) {
            b.add(slice);
        }
        return b.toArray();
    }

    /** Growing byte buffer with the encodings the loaders read. */
    static class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes u8(int v) {
            out.write(v & 0xff);
            return this;
        }

        Bytes le16(int v) {
            return u8(v).u8(v >> 8);
        }

        Bytes be16(int v) {
            return u8(v >> 8).u8(v);
        }

        Bytes add(byte[] data) {
            out.write(data, 0, data.length);
            return this;
        }

        int size() {
            return out.size();
        }

        byte[] toArray() {
            return out.toByteArray();
        }
    }

    /** A PNG of w x h filled with one ARGB colour. */
    static byte[] png(int w, int h, int argb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- music (/pf0)

    /** Twelve tracks, each a small type-0 MIDI file of a few notes, all flagged 4 (audio/midi). */
    static byte[] music() {
        byte[][] tracks = new byte[12][];
        int[] flags = new int[12];
        for (int i = 0; i < tracks.length; i++) {
            Bytes events = new Bytes();
            events.u8(0).u8(0xc0).u8(i * 5);
            int base = 48 + 2 * i;
            int[] steps = {0, 4, 7, 12 - (i % 3)};
            for (int step : steps) {
                events.u8(0).u8(0x90).u8(base + step).u8(100);
                events.u8(48).u8(0x80).u8(base + step).u8(0);
            }
            events.u8(0).u8(0xff).u8(0x2f).u8(0);
            byte[] body = events.toArray();
            Bytes file = new Bytes();
            file.add("MThd".getBytes()).be16(0).be16(6).be16(0).be16(1).be16(96);
            file.add("MTrk".getBytes()).be16(0).be16(body.length).add(body);
            tracks[i] = file.toArray();
            flags[i] = 4;
        }
        return pack(tracks, flags);
    }

    // ---------------------------------------------------------------- font (/pf2)

    static final int[] FONT_COLOURS = {0xffffffff, 0xffffe040, 0xff60e0ff, 0xff90ff90};
    /** Glyph width, height, spacing and cell (line) height of tables 0 to 3. */
    static final int[][] FONT_METRICS = {{5, 7, 1, 10}, {4, 6, 1, 8}, {4, 6, 1, 8}, {4, 6, 1, 9}};

    /** Four glyph tables for the characters space to Z, every glyph one box; then the four page images. */
    static byte[][] font() {
        Bytes tables = new Bytes();
        tables.u8(4);
        for (int t = 0; t < 4; t++) {
            int[] m = FONT_METRICS[t];
            tables.u8(m[3]).u8(m[2]).u8('Z' - ' ' + 1);
            for (int c = ' '; c <= 'Z'; c++) {
                // the space advances but draws nothing
                int wh = c == ' ' ? (m[0] - 1) << 4 : m[0] << 4 | m[1];
                tables.u8(0).u8(0).u8(wh).u8(c);
            }
        }
        byte[][] slices = new byte[5][];
        slices[0] = tables.toArray();
        for (int t = 0; t < 4; t++) {
            slices[t + 1] = png(16, 16, FONT_COLOURS[t]);
        }
        return slices;
    }

    // ---------------------------------------------------------------- sprites (/pf5)

    /** Sprite ids in pack order, their sheet colours and sheet sizes. */
    static final int[] SPRITE_IDS = {0, 1, 3, 4, 5, 7, 8, 9, 13, 14};
    static final int[] SPRITE_COLOURS = {0xffff8000, 0xff40c0c0, 0xffffff00, 0xffff3030, 0xff30c030,
        0xffc040c0, 0xffe0f0ff, 0xfff0f0a0, 0xff907060, 0xff8040ff};

    /** Width and height of each object type's box (type 19 is a region and has none). */
    static final int[][] TYPE_SIZES = {{12, 12}, {16, 16}, {14, 10}, {10, 10}, {20, 12}, {14, 14}, {16, 16},
        {12, 12}, {20, 14}, {10, 16}, {40, 20}, {12, 12}, {10, 16}, {40, 40}, {60, 20}, {10, 10}, {12, 12},
        {10, 12}, {10, 10}, {8, 8}, {12, 12}, {12, 12}, {8, 16}, {12, 12}};

    /**
     * One animation sequence: frame count, duration per frame and the layers of every frame, each
     * layer an atlas box {width, height} drawn at {padL, padU} from the anchor; flip marks a
     * mirrored (left-facing) sequence.
     */
    static class Sequence {
        int frames;
        int duration;
        boolean flip;
        int[][] layers;

        Sequence(int frames, int duration, boolean flip, int[]... layers) {
            this.frames = frames;
            this.duration = duration;
            this.flip = flip;
            this.layers = layers;
        }

        /** Bounding width and height of the layers, the size the object sets record. */
        int[] size() {
            int w = 0;
            int h = 0;
            for (int[] layer : layers) {
                w = Math.max(w, layer[0]);
                h = Math.max(h, layer[1]);
            }
            return new int[] {w, h};
        }
    }

    /** A centred box of w x h. */
    static int[] box(int w, int h) {
        return new int[] {w, h, w / 2, h / 2};
    }

    /** Animation sequences of each sprite id. */
    static Sequence[] sequences(int sprite) {
        List<Sequence> list = new ArrayList<Sequence>();
        switch (sprite) {
        case 0:
            // the player: a body standing on the anchor (the feet) and a head leaning the way it faces
            int[] frames = new int[50];
            java.util.Arrays.fill(frames, 2);
            frames[2] = frames[3] = frames[14] = frames[15] = 1;
            frames[16] = frames[17] = frames[36] = frames[37] = 4;
            for (int s = 18; s <= 25; s++) {
                frames[s] = 6;
            }
            frames[40] = frames[41] = 3;
            for (int s = 0; s < 50; s++) {
                boolean left = s % 2 == 0 && s < 46 && s != 12;
                int[] body = {14, 50, 7, 50};
                if (s == 10 || s == 11) {
                    body = new int[] {40, 20, 20, 40};
                } else if (s == 12 || s == 13) {
                    body = new int[] {16, 60, 8, 60};
                }
                int[] head = {10, 10, left ? 10 : 0, 60};
                list.add(new Sequence(frames[s], s == 8 || s == 9 ? 5 : 1, left, body, head));
            }
            break;
        case 1:
            for (int s = 0; s < 23; s++) {
                boolean effect = s == 13 || s == 14;
                list.add(new Sequence(effect ? 3 : 1, 1, false, effect ? box(16, 16) : s == 3 ? box(24, 12) : box(12, 12)));
            }
            break;
        case 3:
            for (int s = 0; s < 7; s++) {
                list.add(new Sequence(s == 1 || s == 3 || s == 6 ? 3 : 1, 1, false, box(10, 10)));
            }
            break;
        case 4:
            for (int s = 0; s < 11; s++) {
                list.add(new Sequence(s == 9 ? 4 : 1, 1, false, s == 9 ? box(14, 14) : box(12, 12)));
            }
            break;
        case 5:
            // objects waiting or started: a box per type, and a larger one as its highlight
            for (int t = 0; t < 24; t++) {
                list.add(new Sequence(1, 1, false, box(TYPE_SIZES[t][0], TYPE_SIZES[t][1])));
                list.add(new Sequence(1, 1, false, box(TYPE_SIZES[t][0] + 4, TYPE_SIZES[t][1] + 4)));
            }
            break;
        case 7:
            // objects moving
            for (int t = 0; t < 24; t++) {
                list.add(new Sequence(2, 2, false, box(TYPE_SIZES[t][0], TYPE_SIZES[t][1])));
            }
            break;
        case 8:
            for (int s = 0; s < 7; s++) {
                if (s == 6) {
                    list.add(new Sequence(3, 1, false, new int[] {39, 4, 0, 4}));
                } else if (s >= 3) {
                    list.add(new Sequence(1, 1, false, box(2 * s - 2, 2 * s - 2)));
                } else {
                    list.add(new Sequence(3, 1, false, box(16, 8)));
                }
            }
            break;
        case 9:
            for (int s = 0; s < 8; s++) {
                if (s >= 2 && s <= 4) {
                    // status icons hang from the top right corner
                    list.add(new Sequence(1, 1, false, new int[] {10 + 4 * s, 12, 10 + 4 * s, 0}));
                } else {
                    list.add(new Sequence(2, 3, false, box(s == 5 ? 6 : 8, s == 5 ? 6 : 8)));
                }
            }
            break;
        case 13:
            // objects ended: two sequences per type, state 3 then state 4
            for (int t = 0; t < 24; t++) {
                list.add(new Sequence(3, 2, false, box(TYPE_SIZES[t][0] - 4, TYPE_SIZES[t][1] - 4)));
                list.add(new Sequence(3, 2, false, box(TYPE_SIZES[t][0] + 6, TYPE_SIZES[t][1] + 6)));
            }
            break;
        case 14:
            list.add(new Sequence(1, 1, false, box(100, 24)));
            break;
        default:
            break;
        }
        return list.toArray(new Sequence[list.size()]);
    }

    /** Animation table: sequences, their frames and layers, then the atlas of boxes (all at the sheet's origin). */
    static byte[] animation(Sequence[] seqs) {
        List<String> atlas = new ArrayList<String>();
        Bytes b = new Bytes();
        b.u8(seqs.length);
        for (Sequence s : seqs) {
            b.u8(s.frames).u8(s.layers.length | (s.flip ? 0x40 : 0));
            for (int f = 0; f < s.frames; f++) {
                b.u8(s.duration);
                for (int[] layer : s.layers) {
                    String key = layer[0] + "x" + layer[1];
                    if (!atlas.contains(key)) {
                        atlas.add(key);
                    }
                    if (s.flip) {
                        b.u8(1);
                    }
                    b.u8(atlas.indexOf(key)).u8(layer[2]).u8(layer[3]);
                }
            }
        }
        b.u8(atlas.size());
        for (String key : atlas) {
            String[] wh = key.split("x");
            b.le16(0).le16(0).u8(Integer.parseInt(wh[0])).u8(Integer.parseInt(wh[1]));
        }
        return b.toArray();
    }

    /** Ten sprites (sheet image and animation table each), then the three HUD images. */
    static byte[][] sprites() {
        byte[][] slices = new byte[23][];
        for (int i = 0; i < SPRITE_IDS.length; i++) {
            Sequence[] seqs = sequences(SPRITE_IDS[i]);
            int w = 1;
            int h = 1;
            for (Sequence s : seqs) {
                w = Math.max(w, s.size()[0]);
                h = Math.max(h, s.size()[1]);
            }
            slices[2 * i] = png(w, h, SPRITE_COLOURS[i]);
            slices[2 * i + 1] = animation(seqs);
        }
        slices[20] = png(80, 30, 0xffffa0a0);
        // the rising surface, translucent so what lies below shows through
        slices[21] = png(16, 16, 0x602060ff);
        slices[22] = png(48, 18, 0xffa0ffa0);
        return slices;
    }

    // ---------------------------------------------------------------- object sets and interface images (/pf3)

    static final int[] OBJECT_SET_IDS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 13, 14};

    /** Crops of map-object images 2 and 6 {x, y, w, h}: a rock, a post, and the breakable wall piece. */
    static final int[][][] CROPS = {null, null, {{0, 0, 32, 24}, {32, 0, 16, 40}}, null, null, null,
        {{0, 0, 16, 68}}};

    /**
     * Object set id: for a sprite, the size of each of its sequences; for sets 2 and 6, the crops
     * of their map-object image.
     */
    static byte[] objectSet(int id) {
        Bytes b = new Bytes();
        if (id < CROPS.length && CROPS[id] != null) {
            b.u8(CROPS[id].length);
            for (int[] crop : CROPS[id]) {
                b.u8(crop[0]).u8(crop[1]).u8(crop[2]).u8(crop[3]);
            }
        } else {
            Sequence[] seqs = sequences(id);
            b.u8(seqs.length);
            for (Sequence s : seqs) {
                b.u8(0).u8(0).u8(s.size()[0]).u8(s.size()[1]);
            }
        }
        return b.toArray();
    }

    static byte[][] interfaceImages() {
        List<byte[]> slices = new ArrayList<byte[]>();
        for (int id : OBJECT_SET_IDS) {
            slices.add(objectSet(id));
        }
        // map-object images 0, 2, 6 and 14
        slices.add(png(32, 32, 0xff806040));
        slices.add(png(48, 40, 0xff909090));
        slices.add(png(16, 68, 0xffb07030));
        slices.add(png(32, 32, 0xff4080a0));
        // icon sheet (2 rows of six 25x24 icons), arrow and border atlas, title, portrait strip,
        // dialog header, pause tile, footer decoration
        slices.add(png(150, 48, 0xffd0a060));
        slices.add(png(56, 12, 0xffe0c080));
        slices.add(png(120, 40, 0xffc03030));
        slices.add(png(248, 40, 0xff6080c0));
        slices.add(png(100, 12, 0xff3050a0));
        slices.add(png(16, 16, 0x80000000));
        slices.add(png(16, 8, 0xff70a070));
        // the two intro banners
        slices.add(png(120, 40, 0xff2080ff));
        slices.add(png(140, 30, 0xffff8020));
        return slices.toArray(new byte[slices.size()][]);
    }

    // ---------------------------------------------------------------- tiles (/pf4)

    static final int[] TILE_COLOURS = {0xff102040, 0xff805020, 0xff103018, 0xff281038, 0xff505050};

    /** Five tile sheets, 11 tiles of 16 px per row and 12 rows. */
    static byte[][] tileSheets() {
        byte[][] slices = new byte[5][];
        for (int i = 0; i < 5; i++) {
            slices[i] = png(176, 192, TILE_COLOURS[i]);
        }
        return slices;
    }

    // ---------------------------------------------------------------- worlds: physics (/pf1 slice 0) and maps

    /**
     * World (= map id) 0 to 6: size in tiles, background and wall tile sheet, rising surface
     * {start, per step, step amount, pause}, platforms {left, top, right} and solids {left, top,
     * right, bottom} in world pixels.
     */
    static class World {
        int w;
        int h;
        int background;
        int walls;
        int[] rise;
        int[][] platforms;
        int[][] solids;

        World(int w, int h, int background, int walls, int[] rise, int[][] platforms, int[][] solids) {
            this.w = w;
            this.h = h;
            this.background = background;
            this.walls = walls;
            this.rise = rise;
            this.platforms = platforms;
            this.solids = solids;
        }
    }

    static final int[] NO_RISE = {0, 0, 0, 0};

    static final World[] WORLDS = {
        // 0: open ground, objects delivered on release
        new World(60, 50, 0, 1, NO_RISE, new int[][] {{150, 560, 330}, {560, 480, 760}, {300, 400, 500}},
            new int[][] {{0, 768, 959, 799}, {820, 700, 883, 767}}),
        // 1: training ground with a slowly rising surface; also the stats backdrop
        new World(36, 40, 2, 1, new int[] {24, 1, 4, 40}, new int[][] {{60, 480, 260}, {320, 400, 520}},
            new int[][] {{0, 608, 575, 639}}),
        // 2: the flood: rising surface, boat past x 1345, the boss
        new World(100, 40, 0, 4, new int[] {160, 1, 6, 25},
            new int[][] {{200, 420, 400}, {600, 380, 800}, {1000, 400, 1200}}, new int[][] {{0, 608, 1599, 639}}),
        // 3: locks and walls: gate (solid 2) and breakable wall (solid 1), both under fixed walls
        new World(100, 40, 3, 1, NO_RISE, new int[][] {{1000, 500, 1200}},
            new int[][] {{0, 608, 1599, 639}, {480, 540, 495, 607}, {300, 480, 315, 607}, {480, 0, 495, 539},
                {300, 0, 315, 479}}),
        // 4: the current: auto-scroll, left dashes past x 1540
        new World(100, 30, 2, 4, NO_RISE, new int[][] {{300, 340, 600}, {900, 300, 1200}, {1300, 340, 1560}},
            new int[][] {{0, 448, 1599, 479}}),
        // 5: rides and lifts
        new World(60, 40, 3, 1, new int[] {60, 1, 4, 40}, new int[][] {{100, 400, 300}, {500, 300, 700},
            {750, 180, 900}}, new int[][] {{0, 608, 959, 639}}),
        // 6: the title backdrop and the intro
        new World(16, 40, 0, 1, NO_RISE, new int[0][], new int[][] {{0, 608, 255, 639}, {144, 194, 255, 209}}),
    };

    static byte[] physics() {
        Bytes b = new Bytes();
        b.u8(WORLDS.length);
        for (World world : WORLDS) {
            b.le16(world.rise[0]).u8(world.rise[1]).u8(world.rise[2]).u8(world.rise[3]);
            b.u8(world.platforms.length);
            for (int[] p : world.platforms) {
                b.le16(p[0]).le16(p[1]).le16(p[2]).le16(p[1] + 16);
            }
            b.u8(world.solids.length);
            for (int[] s : world.solids) {
                b.le16(s[0]).le16(s[1]).le16(s[2]).le16(s[3]);
            }
        }
        return b.toArray();
    }

    /** Map object {pixel x, pixel y, kind, set, index}. */
    static final int[][][] MAP_OBJECTS = {
        {{40, 744, 1, 2, 0}, {600, 728, 1, 2, 1}, {240, 540, 2, 1, 0}},
        {{500, 584, 1, 2, 0}, {100, 440, 2, 1, 1}},
        {{60, 584, 1, 2, 0}, {1500, 568, 1, 2, 1}, {700, 340, 2, 1, 2}},
        // the piece of wall that breaks (solid 1)
        {{480, 540, 1, 6, 0}, {900, 584, 1, 2, 0}},
        {{200, 424, 1, 2, 0}, {1000, 260, 2, 4, 0}},
        {{840, 584, 1, 2, 0}, {600, 260, 2, 1, 1}},
        {{20, 584, 1, 2, 1}},
    };

    /** Background everywhere; wall tiles over solids and along platform tops; world 5 has hidden tiles. */
    static byte[] map(int id) {
        World world = WORLDS[id];
        byte[] tiles = new byte[world.w * world.h];
        for (int[] s : world.solids) {
            for (int ty = s[1] >> 4; ty <= s[3] >> 4 && ty < world.h; ty++) {
                for (int tx = s[0] >> 4; tx <= s[2] >> 4 && tx < world.w; tx++) {
                    tiles[tx + ty * world.w] = (byte) 0x81;
                }
            }
        }
        for (int[] p : world.platforms) {
            for (int tx = p[0] >> 4; tx <= p[2] >> 4; tx++) {
                tiles[tx + (p[1] >> 4) * world.w] = (byte) 0x81;
            }
        }
        if (id == 5) {
            // tiles 101 to 104 of the wall sheet show as tile 65 outside free look
            for (int tx = 0; tx < 4; tx++) {
                tiles[tx + 20 + 5 * world.w] = (byte) (0x80 | (101 + tx));
            }
        }
        Bytes b = new Bytes();
        b.u8(world.w).u8(world.h).u8(world.background).u8(world.walls).add(tiles);
        b.u8(MAP_OBJECTS[id].length);
        for (int[] o : MAP_OBJECTS[id]) {
            b.u8(o[0] >> 4).u8(o[1] >> 4).u8((o[0] & 15) << 4 | (o[1] & 15)).u8(o[2] << 4 | o[3]).u8(o[4]);
        }
        return b.toArray();
    }

    // ---------------------------------------------------------------- levels (/pf1 slice 2)

    // object flags (byte 24)
    static final int MOVES = 1;
    static final int FAIL_ENDS_STORY = 2;
    static final int LANDS = 4;
    static final int SELECTABLE = 32;
    static final int VISIBLE = 64;

    /** One level object record. */
    static class Obj {
        int type;
        int x;
        int y;
        int sx;
        int sy;
        int start;
        int move;
        int end;
        int[] links = new int[0];
        int[] frames;
        int flags;

        Obj(int type, int x, int y, int start, int end, int flags) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.start = start;
            this.end = end;
            this.flags = flags;
            // sprite 5 while waiting or started, 7 while moving, 13 when ended (state 3, then state 4)
            this.frames = new int[] {5, 2 * type, 7, type, 13, 2 * type, 13, 2 * type + 1};
        }

        Obj moving(int sx, int sy, int move) {
            this.sx = sx;
            this.sy = sy;
            this.move = move;
            this.flags |= MOVES;
            return this;
        }

        Obj links(int... links) {
            this.links = links;
            return this;
        }

        /** A fill region (type 19): full or empty at the start; it ends empty when drained. */
        static Obj region(int x1, int y1, int x2, int y2, boolean full, int end) {
            Obj o = new Obj(19, x1, y1, 0, end, 0);
            o.sx = x2;
            o.sy = y2;
            int f = full ? 1 : 0;
            o.frames = new int[] {f, 0, f, 0, f, 0, 0, 0};
            return o;
        }

        void write(Bytes b) {
            b.u8(type).be16(x).be16(y).be16(sx).be16(sy).be16(start).be16(move).be16(end);
            b.u8(links.length);
            for (int link : links) {
                b.u8(link);
            }
            for (int f : frames) {
                b.u8(f);
            }
            b.u8(flags);
        }
    }

    static final int SHOWN = SELECTABLE | VISIBLE;

    /** The levels the script loads by index (opcodes 8, 9 and 32). */
    static Obj[][] levelList() {
        return new Obj[][] {
            // 0, world 0: carry two objects up and set them down again
            {new Obj(5, 160, 752, 5, 450, SHOWN), new Obj(5, 700, 752, 5, 450, SHOWN)},
            // 1, world 0: targets crossing from the right, to dash into
            {new Obj(0, 940, 560, 10, 300, SHOWN).moving(-3, 0, 20), new Obj(0, 940, 640, 10, 300, SHOWN).moving(-4, 0, 30),
                new Obj(0, 940, 700, 10, 300, SHOWN).moving(-2, 0, 40)},
            // 2, world 0: a switch on the high platform ends two more objects with it
            {new Obj(9, 660, 464, 5, 400, SHOWN).links(1, 2), new Obj(18, 300, 500, 5, 400, VISIBLE),
                new Obj(15, 800, 700, 5, 400, VISIBLE)},
            // 3, world 0: a hidden object (seen in free look) among two others, to carry above y 600
            {new Obj(7, 200, 752, 5, 600, VISIBLE), new Obj(17, 500, 752, 5, 600, VISIBLE), new Obj(17, 800, 752, 5, 600, VISIBLE)},
            // 4, world 0: a falling object to catch, slow down with 5 and set down
            {new Obj(1, 480, 100, 10, 2000, SHOWN | LANDS).moving(0, 2, 30)},
            // 5, world 1: targets for the ranged attack
            {new Obj(2, 100, 570, 10, 300, SHOWN).moving(1, 0, 20), new Obj(2, 300, 580, 10, 300, SHOWN).moving(-1, 0, 20),
                new Obj(2, 500, 560, 10, 300, SHOWN).moving(-1, 0, 20)},
            // 6, world 1: targets for the beam
            {new Obj(12, 400, 559, 10, 400, SHOWN), new Obj(12, 150, 559, 10, 400, SHOWN)},
            // 7, world 1: targets for the melee attack
            {new Obj(0, 300, 570, 10, 300, SHOWN), new Obj(0, 450, 570, 10, 300, SHOWN), new Obj(16, 200, 500, 10, 300, VISIBLE)},
            // 8 and 9, world 1: short waits for the shuffled pair
            {new Obj(15, 200, 500, 5, 60, VISIBLE), new Obj(16, 400, 500, 5, 60, VISIBLE)},
            {new Obj(17, 250, 450, 5, 60, VISIBLE), new Obj(18, 450, 450, 5, 60, VISIBLE)},
            // 10, world 1: a selectable object whose indicator opens the info view (opcode 32)
            {new Obj(2, 300, 560, 10, 250, SHOWN).moving(1, 0, 30), new Obj(16, 450, 500, 10, 250, SHOWN)},
            // 11, world 2: three objects to carry to the boat past x 1360, a predator and the boat
            {new Obj(5, 300, 412, 5, 900, SHOWN), new Obj(5, 700, 372, 5, 900, SHOWN), new Obj(5, 1100, 392, 5, 900, SHOWN),
                new Obj(2, 900, 440, 10, 900, VISIBLE).moving(1, 0, 20), new Obj(4, 1450, 470, 5, 900, VISIBLE)},
            // 12, world 2: the boss's two weak points for the beam; the marker stops movement rules
            {new Obj(12, 600, 400, 10, 500, SHOWN), new Obj(12, 1000, 400, 10, 500, SHOWN), new Obj(3, 800, 300, 5, 500, 0)},
            // 13, world 2: the boss, rammed to push the surface down; losing it ends the story
            {new Obj(13, 800, 380, 10, 900, SHOWN | FAIL_ENDS_STORY)},
            // 14, world 3: lever, two regions, gate, wall and an object behind them
            {Obj.region(120, 500, 240, 607, true, 1200).links(2), new Obj(6, 488, 560, 0, 1200, 0).links(1),
                new Obj(20, 250, 580, 5, 1200, VISIBLE).links(5, 2), Obj.region(330, 520, 460, 607, false, 1200),
                new Obj(22, 60, 580, 5, 1200, SHOWN).links(0, 3), new Obj(21, 400, 500, 5, 1200, VISIBLE),
                new Obj(5, 700, 592, 5, 1200, SHOWN)},
            // 15, world 3: a train from the right and two falling obstacles to break before it arrives
            {new Obj(15, 1580, 560, 10, 600, VISIBLE).moving(-8, 0, 100), new Obj(11, 1000, 500, 10, 900, SHOWN | LANDS).moving(0, 3, 10),
                new Obj(11, 1150, 500, 10, 900, SHOWN | LANDS).moving(0, 3, 10),
                new Obj(14, 1580, 560, 10, 900, VISIBLE).moving(-8, 0, 100).links(0)},
            // 16, world 4: an object drifting left, to pounce on and bring back to the right edge
            {new Obj(8, 1400, 420, 10, 600, SHOWN).moving(-4, 0, 20).links(1), new Obj(16, 1550, 420, 5, 600, VISIBLE)},
            // 17, world 4: targets for the ranged attack and the dash
            {new Obj(2, 1500, 410, 10, 300, SHOWN).moving(-3, 0, 20), new Obj(2, 1500, 420, 10, 300, SHOWN).moving(-3, 0, 60),
                new Obj(0, 1500, 300, 10, 300, SHOWN).moving(-3, 0, 40), new Obj(0, 1500, 250, 10, 300, SHOWN).moving(-2, 0, 80)},
            // 18, world 4: a short wait
            {new Obj(20, 400, 400, 5, 80, VISIBLE), new Obj(21, 800, 400, 5, 80, VISIBLE), new Obj(18, 1200, 400, 5, 80, VISIBLE)},
            // 19, world 5: a ride from the right with a wagon, to board and stop
            {new Obj(10, 900, 551, 10, 1000, SHOWN).moving(-4, 0, 20).links(1), new Obj(16, 950, 560, 10, 1000, VISIBLE).moving(-4, 0, 20)},
            // 20, world 5: an object to lift above y 167 without passing through the full region
            {new Obj(5, 400, 592, 5, 400, SHOWN), Obj.region(600, 300, 760, 420, true, 400)},
            // 21, world 4: another short wait
            {new Obj(15, 600, 400, 5, 70, VISIBLE), new Obj(17, 1000, 400, 5, 70, VISIBLE)},
        };
    }

    static byte[] levels() {
        Obj[][] list = levelList();
        Bytes b = new Bytes();
        b.u8(list.length);
        for (Obj[] level : list) {
            b.u8(0).u8(level.length);
            for (Obj o : level) {
                o.write(b);
            }
        }
        return b.toArray();
    }

    // ---------------------------------------------------------------- texts (/pf6 to /pf10)

    /** Table 0: menus, headings and short labels. */
    static final String[] TABLE0 = {"LANGUAGE 1", "LANGUAGE 2", "LANGUAGE 3", "LANGUAGE 4", "LANGUAGE 5", "SOUND ON",
        "SOUND OFF", "NEW GAME", "CONTINUE", "HELP", "ABOUT", "EXIT", "ABOUT 1 TITLE", "ABOUT 1 TITLE 2",
        "ABOUT 4 TITLE", "RESUME", "TO TITLE", "HELP 2 TITLE", "HELP 3 TITLE", "HELP 4 TITLE", "HELP 5 TITLE",
        "SETTINGS", "QUIT TO TITLE", "YES", "NO", "RETRY", "LEVEL SELECT", "LOCKED", "LEVEL 1", "LEVEL 2", "LEVEL 3",
        "LEVEL 4", "LEVEL 5", "BACK", "BEST", "SCORE", "ABOUT 2 TITLE", "ABOUT 2 TITLE 2", "ABOUT 3 TITLE",
        "LANGUAGE", "SOUND", "STATS", "THE END", "LEFT SOFT: SKIP", "ABOUT 8 TITLE", "NO OBJECT", "HELP 1 TITLE"};

    /** Line ids of each information page in table 3: about pages 1 to 8, then help pages 1 to 5. */
    static final int[][] PAGE_LINES = {{76, 77, 173, 174, 78, 79, 80, 81, 82, 83, 84}, {156, 157, 158, 159, 160, 161, 162, 163, 175},
        {164, 165, 166, 167, 168}, {85, 86, 87, 88, 89, 90, 91, 92}, {93, 94, 95, 96, 97}, {98, 99, 100, 101, 102, 103, 104},
        {105, 106, 107, 108, 109, 110, 111, 112, 170, 171, 172}, {176, 177},
        {179, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191}, {113, 114, 192, 115, 116, 117, 118, 119, 193},
        {120, 121, 122, 123}, {124, 125, 126, 127, 128, 129}, {130, 131, 132, 133}};

    static String[] table1() {
        String[] t = new String[45];
        for (int i = 0; i < t.length; i++) {
            t[i] = "TEXT 1 LINE " + i;
        }
        t[37] = "HITS UP";
        t[38] = "HITS DOWN";
        t[39] = "TIME";
        t[40] = "BONUS";
        t[42] = "ENDING LINE 1";
        t[43] = "ENDING LINE 2";
        t[44] = "PERCENT";
        return t;
    }

    static String[] table3() {
        String[] t = new String[194];
        for (int i = 0; i < t.length; i++) {
            t[i] = "TEXT 3 LINE " + i;
        }
        for (int i = 0; i <= 22; i++) {
            t[i] = "OBJECT TYPE " + i;
        }
        t[4] = "SAVING";
        t[134] = "SLOT";
        t[135] = "PERCENT";
        t[136] = "5: ON";
        t[140] = "EXIT THE GAME?";
        t[141] = "QUIT TO THE TITLE?";
        t[143] = "START A NEW GAME?";
        t[178] = "LEAVE THIS LEVEL?";
        for (int p = 0; p < PAGE_LINES.length; p++) {
            String page = p < 8 ? "ABOUT " + (p + 1) : "HELP " + (p - 7);
            for (int k = 0; k < PAGE_LINES[p].length; k++) {
                t[PAGE_LINES[p][k]] = page + " LINE " + (k + 1);
            }
        }
        return t;
    }

    /** The four text tables of a language: every line tagged with the language and ended by CR LF. */
    static byte[][] texts(int language, Script script) {
        String tag = " " + "12345".substring(language, language + 1).repeat(language + 1);
        String[][] tables = {TABLE0, concat(table1(), script.table1), script.table2.toArray(new String[0]),
            concat(table3(), script.table3)};
        byte[][] slices = new byte[4][];
        for (int t = 0; t < 4; t++) {
            StringBuilder s = new StringBuilder();
            for (String line : tables[t]) {
                s.append(line).append(tag).append("\r\n");
            }
            slices[t] = s.toString().getBytes();
        }
        return slices;
    }

    static String[] concat(String[] a, List<String> b) {
        List<String> all = new ArrayList<String>(java.util.Arrays.asList(a));
        all.addAll(b);
        return all.toArray(new String[all.size()]);
    }

    // ---------------------------------------------------------------- the script (/pf1 slice 1)

    /**
     * The story and the mini-game levels as script commands, laid out on the indices the code
     * fixes: the first opcode 14 at 13, the skippable stretch 63 to 103, the level starts 115,
     * 136, 223, 269 and 347, save points after 134, 203, 260, 334 and 418, the boss part from 247,
     * the last part from 414, and the game-over part, the flag-1 target and the ending last.
     */
    static class Script {
        final List<byte[]> commands = new ArrayList<byte[]>();
        final List<String> table1 = new ArrayList<String>();
        final List<String> table2 = new ArrayList<String>();
        final List<String> table3 = new ArrayList<String>();

        int index() {
            return commands.size();
        }

        void op(int opcode, int... args) {
            byte[] c = new byte[args.length + 1];
            c[0] = (byte) opcode;
            for (int i = 0; i < args.length; i++) {
                c[i + 1] = (byte) args[i];
            }
            commands.add(c);
        }

        /**
         * Checks a fixed index, filling any room before it with opcode 28, which takes no frame
         * (a wait would also drop the keys held at its start).
         */
        void at(int fixed) {
            if (index() > fixed) {
                throw new IllegalStateException("script passed index " + fixed + " at " + index());
            }
            while (index() < fixed) {
                op(28);
            }
        }

        static int lo(int v) {
            return v & 0xff;
        }

        static int hi(int v) {
            return (v >> 8) & 0xff;
        }

        int text1(String s) {
            table1.add(s);
            return 45 + table1.size() - 1;
        }

        int text2(String s) {
            table2.add(s);
            return table2.size() - 1;
        }

        /** Opcode 6: a text page of table 3, with a portrait cell or -1 for none. */
        void page(String s, int icon) {
            table3.add(s);
            int id = 194 + table3.size() - 1;
            op(6, lo(id), hi(id), icon);
        }

        void map(int world) {
            op(0, world);
        }

        void place(int x, int y, int state, int facing) {
            op(1, lo(x), hi(x), lo(y), hi(y), state, facing);
        }

        void camera(int x, int y) {
            op(2, lo(x), hi(x), lo(y), hi(y));
        }

        void pan(int x, int y) {
            op(3, lo(x), hi(x), lo(y), hi(y));
        }

        /** Opcode 7: header and page for the next opcode 20, and for the ending opcode 30. */
        void marks(String header, String page) {
            int h = text2(header);
            int p = text1(page);
            op(7, lo(h), hi(h), lo(p), hi(p), lo(h), hi(h), lo(p), hi(p));
        }

        void capture(String left, String right) {
            int l = text1(left);
            int r = text1(right);
            op(20, lo(l), hi(l), lo(r), hi(r));
        }

        void walk(int x, int y, int state) {
            op(13, lo(x), hi(x), lo(y), hi(y), state);
        }

        void trigger(int x1, int y1, int x2, int y2, int mode) {
            op(17, lo(x1), hi(x1), lo(y1), hi(y1), lo(x2), hi(x2), lo(y2), hi(y2), mode);
        }

        /** Opening of a stretch: drawing off, map and world, player, camera on the player, drawing on. */
        void scene(int world, int x, int y) {
            op(21);
            map(world);
            place(x, y, 1, 3);
            op(19);
            op(22);
        }

        /** Save point, then what sets the scene up again when play resumes there. */
        void save(int world) {
            op(12);
            map(world);
            op(19);
            op(22);
        }

        void build() {
            // the intro, in the title's backdrop
            map(6);
            place(184, 193, 1, 2);
            camera(132, 454);
            op(22);
            op(26, 0, 30);
            op(26, 1, 30);
            op(26, 2, 30);
            op(4);
            op(27, 4, 10, 16, 0);
            pan(128, 154);
            op(28);
            op(5);
            op(18, 10);
            at(13);
            op(14);

            // chapter 1, world 0: moving, triggers, the switch, free look, catching
            map(0);
            place(80, 767, 1, 3);
            op(19);
            op(22);
            op(4);
            walk(120, 767, 41);
            op(5);
            page("CHAPTER 1. MOVE WITH THE ARROWS OR 4 AND 6.", 0);
            page("PRESS 5 TO TURN THE PAGE.", -1);
            trigger(240, 600, 360, 799, 0);
            page("STAND IN THE MARKED BOX AND PRESS 5.", 1);
            trigger(480, 600, 620, 799, 1);
            page("A SWITCH IS ON THE HIGH LEDGE. TOUCH IT AND PRESS 5.", 2);
            op(8, 2);
            page("ONE OBJECT HIDES. 7 IN MODE 0 LOOKS AROUND. CARRY IT UP.", 3);
            op(8, 3);
            page("PRESS * TO SEE THE OBJECTS, 5 TO CLOSE.", 4);
            op(31, 2);
            page("CATCH THE FALLING OBJECT, PRESS 5 TO SLOW IT, SET IT DOWN.", 5);
            op(8, 4);
            op(25, 8);
            op(29, 3);
            op(18, 10);
            page("TAP UP TWICE TO DASH UP.", 6);
            op(24, 2, 59, 20);
            op(19);
            op(23);
            page("TAP AN ARROW TWICE TO DASH THAT WAY. 0 CHANGES MODE.", -1);
            op(4);
            pan(480, 500);
            op(23);
            op(5);
            page("DASH INTO THE TARGETS.", 7);
            op(8, 1);
            op(36);
            at(63);

            // the training ground, world 1: the left soft key skips it
            scene(1, 80, 607);
            page("TRAINING. THE LEFT SOFT KEY SKIPS IT.", 0);
            page("MODE 2 AND 7: SHOOT THE TARGETS.", 1);
            op(8, 5);
            page("MODE 1 AND HOLD 7: THE BEAM.", 2);
            op(8, 6);
            page("5 NEAR A TARGET: HIT IT.", 3);
            op(8, 7);
            op(9, 8, 9);
            op(32, 10, 1);
            page("PRESS 0 TO CHANGE THE MODE OF 7.", 4);
            page("THE RIGHT SOFT KEY PAUSES THE GAME.", 5);
            op(9, 9, 8);
            at(104);
            op(33);
            page("TRAINING DONE.", -1);
            op(18, 10);

            // level 1, world 0
            at(115);
            scene(0, 80, 767);
            page("LEVEL 1: CARRY, THEN DASH INTO THE TARGETS.", 0);
            op(8, 0);
            op(8, 1);
            marks("FIRST REPORT", "THE FIRST PART IS DONE.");
            capture("SLOT 1", "DONE");
            page("ON TO THE LOCKS.", -1);

            // level 2, world 3
            at(136);
            scene(3, 40, 607);
            op(12);
            map(3);
            op(19);
            op(22);
            page("LEVEL 2: PULL THE LEVER, BREAK THE WALL, FETCH THE OBJECT.", 1);
            op(8, 14);
            marks("SECOND REPORT", "THE LOCKS ARE OPEN.");
            capture("SLOT 2", "DONE");
            page("A TRAIN COMES FROM THE RIGHT. BREAK WHAT FALLS IN ITS WAY WITH 5.", 2);
            op(8, 15);
            scene(1, 80, 607);
            page("BACK ON THE TRAINING GROUND.", 2);
            op(9, 8, 9);
            op(8, 10);
            page("SHOOT AGAIN.", 3);
            op(8, 5);
            page("AND HIT AGAIN.", 4);
            op(8, 7);
            at(204);
            save(1);
            page("NEXT: THE RIDES.", -1);

            // level 3, world 5
            at(223);
            scene(5, 450, 607);
            page("LEVEL 3: RIDE AND STOP IT WITH 5, THEN LIFT THE OBJECT HIGH.", 3);
            op(8, 19);
            op(8, 20);
            marks("THIRD REPORT", "THE RIDES ARE DONE.");
            capture("SLOT 3", "DONE");

            // the boss, world 2
            at(247);
            scene(2, 100, 607);
            page("THE BOSS. BEAM ITS TWO WEAK POINTS.", 4);
            op(8, 12);
            page("NOW RAM IT WITH 5 AND KEEP PRESSING 5.", 5);
            op(8, 13);
            op(29, 4);
            page("THE WATER STOPS.", -1);
            at(261);
            save(2);

            // level 4, world 2
            at(269);
            scene(2, 100, 607);
            page("LEVEL 4: CARRY THEM TO THE BOAT PAST THE MARKER.", 6);
            op(8, 11);
            marks("FOURTH REPORT", "EVERYONE IS ON THE BOAT.");
            capture("SLOT 4", "DONE");
            op(4);
            pan(1400, 480);
            op(18, 20);
            op(23);
            walk(600, 607, 41);
            op(5);
            page("THE BOAT LEAVES.", -1);
            at(335);
            save(2);

            // level 5, world 4
            at(347);
            scene(4, 100, 447);
            page("LEVEL 5: THE CURRENT. CATCH IT AND BRING IT BACK RIGHT.", 7);
            op(8, 16);
            op(8, 17);
            op(9, 18, 21);
            int l = text1("SLOT 5");
            int r = text1("DONE");
            int h = text2("FIFTH REPORT");
            int p = text1("THE CURRENT IS BEATEN.");
            op(30, lo(l), hi(l), lo(r), hi(r), lo(h), hi(h), lo(p), hi(p));
            page("ONE MORE TIME AGAINST THE CURRENT.", 6);
            op(8, 17);
            op(8, 18);

            // the last part, world 1
            at(414);
            scene(1, 80, 607);
            at(419);
            save(1);
            page("WELL DONE.", 0);
            op(35);
            // after the bonus, on to the ending past the game-over part
            op(24, -2);

            // the game-over part, the target of a failed key object, and the ending
            op(33);
            page("GAME OVER: TOO FEW RIGHT.", -1);
            marks("FINAL REPORT", "THE STORY ENDS HERE.");
            l = text1("RESULT");
            r = text1("END");
            op(30, lo(l), hi(l), lo(r), hi(r), 0, 0, 0, 0);
        }

        byte[] bytes() {
            Bytes b = new Bytes();
            b.le16(commands.size());
            for (byte[] c : commands) {
                b.u8(c[0]).u8(c.length - 1);
                for (int i = 1; i < c.length; i++) {
                    b.u8(c[i]);
                }
            }
            return b.toArray();
        }
    }
}
