/*
 * Builds the game's two resource files at build time from tables written in code: placeholder
 * images, tiles, frames, animations, texts, background entries and two map scenes. The helpers
 * append to three shared static lists (encoded PNGs, packed tiles, multi-part frames) and return
 * list indices or packed ints, so every tile and frame must exist before head serialises those
 * lists. main creates images in a fixed order, because the background entries name images 0 to 6
 * by number, then packs each scene from an ASCII map. It writes resimg.png as length-prefixed
 * PNGs, and res.png as a head followed by the entries and scenes whose byte offsets the head
 * records.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes res.png (tables, texts, tiles, frames, animations, background entries and scenes) and
 * resimg.png (length-prefixed PNG images) into the directory given as the only argument, in the
 * layout SpriteRenderer reads. The art is a placeholder: each image is one plain colour.
 * Run by the build: java src/build/java/ResourceBuilder.java target/classes
 */
public class ResourceBuilder {

    /**
     * Encoded PNG bytes; a value's position in this list is the image index that tiles, entries
     * and scenes refer to.
     */
    static List<byte[]> images = new ArrayList<>();
    /**
     * Each tile is two packed ints as built by tile; head writes them in list order, so a tile's
     * index is its position here.
     */
    static List<int[]> tiles = new ArrayList<>();
    /**
     * Part lists of multi-part frames; a frame cell's low bits index this list.
     */
    static List<int[]> frames = new ArrayList<>();

    /** A plain image of one colour, a different one per image; returns its index. */
    static int image(int w, int h) throws IOException {
        // The new image's index, taken before it is added, is both the returned id and the seed of
        // its colour.
        int n = images.size();
        // The hue advances by a fixed fraction per image and wraps at 1, so neighbouring images
        // differ: n=0 gives 0, n=1 gives 0.61803, n=2 gives 0.23606.
        float hue = (n * 0.61803f) % 1f;
        // Saturation cycles through 0.55, 0.70 and 0.85 with n % 3, and brightness through 0.95,
        // 0.83, 0.71 and 0.59 with n % 4, which separates images whose hues come out close.
        int rgb = java.awt.Color.HSBtoRGB(hue, 0.55f + (n % 3) * 0.15f, 0.95f - (n % 4) * 0.12f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        // The image is stored as PNG-encoded bytes, and main later writes those bytes unchanged
        // into resimg.png.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        images.add(out.toByteArray());
        return n;
    }

    /** A tile: a region of an image and a transform (0 none, 1-3 turns, 4-5 flips). */
    static int tile(int img, int x, int y, int w, int h, int xform) {
        // First int: image in bits 24 and up, x + 2048 in bits 12-23, y + 2048 in bits 0-11, so x
        // and y may run from -2048 to 2047. Second int: transform in bits 24 and up, width in
        // 12-23 and height in 0-11, each below 4096. For example, tile(0, 0, 0, 100, 60, 0) packs
        // to 0x00800800 and 0x0006403C.
        tiles.add(new int[] { img << 24 | (x + 2048) << 12 | (y + 2048), xform << 24 | w << 12 | h });
        return tiles.size() - 1;
    }

    /** A frame part: a tile drawn centred at an offset from the given point. */
    static int part(int tile, int dx, int dy) {
        // The tile index goes in bits 20 and up, and dx + 512 and dy + 512 each take ten bits, so
        // offsets run from -512 to 511. For example, part(t, 0, 0) is t << 20 | 0x80200.
        return tile << 20 | (dx + 512) << 10 | (dy + 512);
    }

    /** A cell naming a multi-part frame. */
    static int frame(int... parts) {
        frames.add(parts);
        // Bit 31 marks the cell as a frame reference, and the low bits hold its index in frames,
        // so the first frame yields 0x80000000.
        return 0x80000000 | (frames.size() - 1);
    }

    /**
     * An animation row of count identical cells; the placeholder art shows no motion, but the row
     * still has the frame count each action expects.
     */
    static int[] row(int cell, int count) {
        int[] r = new int[count];
        java.util.Arrays.fill(r, cell);
        return r;
    }

    /** Animation flags: frame delay, unit type, speed and half width and height. */
    static int flags(int delay, int type, int speed, int hw, int hh) {
        // Delay takes bits 0-3 and must stay below 16, type takes bits 4-9 and speed bits 10-15.
        // Half width sits at bit 16 and half height at bit 24, where GameContext.findUnitAt reads
        // them back with & 0xFF. For example, the hero's flags(1, 0, 2, 7, 7) packs to 0x07070801,
        // a 14 by 14 box.
        return delay | type << 4 | speed << 10 | hw << 16 | hh << 24;
    }

    /** A script instruction: event mask, op, a and signed b. */
    static int op(int mask, char op, int a, int b) {
        // Masking a and b to their low byte lets b be negative: op(1, 'M', 0, -1) stores 0xFF,
        // which runScript reads back as -1 through its (byte) cast, the value for a message with
        // no picture.
        return mask << 24 | op << 16 | (a & 0xFF) << 8 | (b & 0xFF);
    }

    /**
     * A count short, then each string in modified UTF-8; a null array is written as an empty
     * table.
     */
    static void strings(DataOutputStream out, String[] a) throws IOException {
        out.writeShort(a == null ? 0 : a.length);
        for (int i = 0; a != null && i < a.length; i++) {
            out.writeUTF(a[i]);
        }
    }

    /**
     * Same layout with ints; head relies on the null case to write its three empty offset tables.
     */
    static void ints(DataOutputStream out, int[] a) throws IOException {
        out.writeShort(a == null ? 0 : a.length);
        for (int i = 0; a != null && i < a.length; i++) {
            out.writeInt(a[i]);
        }
    }

    /**
     * Unlike strings and ints, this has no null case, so callers must pass an array.
     */
    static void shorts(DataOutputStream out, int[] a) throws IOException {
        out.writeShort(a.length);
        for (int v : a) {
            out.writeShort(v);
        }
    }

    static final String[] TEXTS = {
        "New game\nContinue\nAbout\nHelp\nHigh scores\nExit",
        "Items\nSave\nAbout\nHelp\nHigh scores\nEnd game",
        "A small dungeon game\nfor MIDP 2.0 phones.\nThe tale:\nAn old man lost\nhis silver key\nbehind a locked door.\nFind the lever,\nopen the door,\nbring back the key\nand clear the yard.\nThe art:\nPlaceholder blocks,\none colour each.\nThanks for playing!",
        "Arrows or 2, 4, 6 and 8 walk. 5 or 3 strikes the nearest creature; holding it strikes again."
            + " Each strike costs energy, which comes back while you rest. Walk into people, doors and"
            + " levers to use them, and touch items to take them. The left soft key opens the game"
            + " menu: look at your items, save the game, or end it.\n"
            + "Rats bite when they reach you. Archers shoot along the rows and columns they share with"
            + " you, and bombers leave bombs behind them. A bar over each creature shows its health.\n"
            + "Traps hold whoever steps on them for a while. Crates break when struck. Keys, coins and"
            + " rubies belong to the cellar they are found in; gems stay with you.\n"
            + "Your health, energy and lives show at the bottom of the screen. When your health runs"
            + " out a life is spent and you start again where you came in, blinking for a moment.",
        "Starting in %0\nLoading\nNo levels found\nNo saved game\nGame saved\nSave failed\nOut of energy!"
            + "\nEnd this game?\n#Items",
        "Yes\nNo\nMore\nClose",
        "", "", "", "",
        "Silver key\nCoin\nRuby\nGem",
        "Found %0 %1",
        "", "", "", "", "",
        "Name\nScore\nPlayer",
        "Game over\nScore: \nName\nOK\nCancel",
    };

    // Archetypes, in the order of the animation table.
    static final int HERO = 0, ARROW = 1, BOMB = 2, EFFECT = 3, RAT = 4, ARCHER = 5, BOMBER = 6, KEY = 7,
        COIN = 8, GEM = 9, CRATE = 10, DOOR = 11, TRAP = 12, LEVER = 13, TALKER = 14;

    /**
     * '#' is a wall, ',' is floor drawn with cell 2, '.' is floor drawn with cell 0, 'P' is the
     * player's start, and the letters accepted by kind are units. Every row must be as long as the
     * first, because scene takes the column count from row 0.
     */
    static final String[] SCENE0 = {
        "####################",
        "#.........#........#",
        "#..P......#...r....#",
        "#.........#........#",
        "#..t......D....a...#",
        "#.........#........#",
        "#..L...c..#........#",
        "#.........#####.####",
        "#..T......#........#",
        "#.........#..b..k..#",
        "#..o......#........#",
        "###########,,,,,,,,#",
        "#,,,,,,,,,,,,,,,,,,#",
        "#,,,r,,,,,,,,,,g,,,#",
        "#,,,,,,,,,,,,,,,,,,#",
        "####################",
    };

    static final String[] SCENE1 = {
        "##########",
        "#........#",
        "#.P....r.#",
        "#........#",
        "#...a....#",
        "#......r.#",
        "#........#",
        "##########",
    };

    /** Unit letters of the maps: archetype and script class. */
    static int kind(char c) {
        // The low byte is the archetype and bits 8 and up are the script class, which selects
        // labels[k] and programs[k] of the scene. For example, 'D' gives 11 | 768 = 779, and
        // startScene splits it back with & 0xFF and >> 8. Any other character returns -1 and
        // places no unit.
        switch (c) {
        case 'r': return RAT;
        case 'a': return ARCHER;
        case 'b': return BOMBER;
        case 'k': return KEY;
        case 'o': return COIN;
        case 'g': return GEM;
        case 'c': return CRATE;
        case 'D': return DOOR | 3 << 8;
        case 'T': return TRAP;
        case 'L': return LEVER | 2 << 8;
        case 't': return TALKER | 1 << 8;
        default: return -1;
        }
    }

    static byte[] scene(String name, String[] map, int[] imageIds, int radius, int points, int kills,
            String[][] labels, int[][] programs) throws IOException {
        // Scene layout: name, image ids, script set 0, twelve parameter bytes, five ints, unit
        // pairs, walls layer, flags layer, further script sets, then the size and the grid.
        int rows = map.length, cols = map[0].length();
        List<Integer> pairs = new ArrayList<>();
        byte[] walls = new byte[rows * cols];
        int[][] grid = new int[rows][cols];
        int startCol = 0, startRow = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                char ch = map[r].charAt(c);
                // Grid values index the cells table written in head, so they must stay below its
                // four entries.
                grid[r][c] = ch == '#' ? 1 : ch == ',' ? 2 : 0;
                // Only '#' blocks; cells holding the player or a unit are walkable floor.
                walls[r * cols + c] = (byte) (ch == '#' ? 1 : 0);
                if (ch == 'P') {
                    startCol = c;
                    startRow = r;
                } else if (kind(ch) >= 0) {
                    // The cell is stored as r * cols + c, which startScene splits with % and / by
                    // the column count. The first rat of SCENE0, at row 2 and column 14, is stored
                    // as 54. The value must fit a short.
                    pairs.add(r * cols + c);
                    pairs.add(kind(ch));
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(name);
        shorts(out, imageIds);
        strings(out, labels[0]);
        ints(out, programs[0]);
        // Size base and extra, sort mode, reveal radius, projectile archetypes, cell steps and size.
        out.write(new byte[] { -3, 0, 0, (byte) radius, ARROW, BOMB, 16, 0, 16, 0, 16, 16 });
        // Points are added to the score when the scene ends, the start cell places the player,
        // EFFECT is the archetype mounted on whatever the player hits, and kills is the kill count
        // that ends the scene, where 0 means every counted unit spawned.
        for (int v : new int[] { points, startCol, startRow, EFFECT, kills }) {
            out.writeInt(v);
        }
        // Pairs are read back in this order, which is the row-major map order unitIndex also
        // counts.
        out.writeShort(pairs.size() / 2);
        for (int v : pairs) {
            out.writeShort(v);
        }
        // Layer 0 blocks movement where non-zero. The all-zero layer written next holds the flags,
        // whose bit 0x80 marks a revealed cell.
        out.writeShort(walls.length);
        out.write(walls);
        out.writeShort(walls.length);
        out.write(new byte[walls.length]);
        // One set per script class from 1 up, so labels and programs must have the same length;
        // set 0 was already written above as the scene-wide script.
        out.writeShort(labels.length - 1);
        for (int k = 1; k < labels.length; k++) {
            strings(out, labels[k]);
            ints(out, programs[k]);
        }
        // A byte each, so a map may have at most 255 columns and rows.
        out.writeByte(cols);
        out.writeByte(rows);
        for (int[] line : grid) {
            for (int v : line) {
                out.writeInt(v);
            }
        }
        return bytes.toByteArray();
    }

    /** The entityList index of the first unit of a kind in a map: the player is 0. */
    static int unitIndex(String[] map, char unit) {
        // Starts at 1 because startScene adds the player first. It then counts units in the same
        // row-major order as scene, so the result is the unit's position in entityList. In SCENE0
        // the rat and then the talker come before 'D', so the door is 3.
        int n = 1;
        for (String line : map) {
            for (char ch : line.toCharArray()) {
                if (ch == unit) {
                    return n;
                }
                if (kind(ch) >= 0) {
                    n++;
                }
            }
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        // The output directory is the only argument and is created if missing.
        File dir = new File(args[0]);
        dir.mkdirs();

        // Images 0-6: splash, title, panel frame, soft-key icons, menu arrows, digits, about picture.
        int splash = tile(image(100, 60), 0, 0, 100, 60, 0);
        int title = tile(image(120, 80), 0, 0, 120, 80, 0);
        int panel = image(10, 8);
        int corner = tile(panel, 0, 0, 4, 4, 0);
        int hEdge = tile(panel, 0, 0, 10, 4, 0);
        int vEdge = tile(panel, 0, 0, 4, 8, 0);
        int icon = tile(image(8, 8), 0, 0, 8, 8, 0);
        int arrowIcon = tile(image(6, 6), 0, 0, 6, 6, 0);
        int digits = tile(image(65, 7), 0, 0, 5, 7, 0);
        int about = tile(image(80, 40), 0, 0, 80, 40, 0);
        // Here this is 7; every image made from this point on belongs to the scenes.
        int firstSceneImage = images.size();
        // Grid values 0 to 3 pick these cells; each cell is a whole 16 by 16 tile with no offset.
        int[] cells = { part(tile(image(16, 16), 0, 0, 16, 16, 0), 0, 0), part(tile(image(16, 16), 0, 0, 16, 16, 0), 0, 0),
            part(tile(image(16, 16), 0, 0, 16, 16, 0), 0, 0), part(tile(image(16, 16), 0, 0, 16, 16, 0), 0, 0) };

        // Both arrays are indexed by the archetype constants, and head writes them in that order.
        int[][][] anims = new int[15][][];
        int[] animFlags = new int[15];

        // The hero: a tile per facing, turned through the transforms.
        int heroImage = image(16, 16);
        int[] hero = new int[4];
        for (int d = 0; d < 4; d++) {
            // Facing d follows the direction order of GameContext.step (0 down, 1 right, 2 up, 3
            // left) and uses transform {0, 3, 2, 1}[d], so down is drawn untransformed.
            hero[d] = part(tile(heroImage, 0, 0, 16, 16, new int[] { 0, 3, 2, 1 }[d]), 0, 0);
        }
        // There are 21 rows. Rows 0-3 and 4-7 each hold four frames per facing, rows 8-15 give
        // every facing two rows in turn, and rows 16-20 are single rows built from their own
        // images.
        int[][] heroRows = new int[21][];
        for (int d = 0; d < 4; d++) {
            heroRows[d] = row(hero[d], 4);
            heroRows[4 + d] = row(hero[d], 4);
        }
        for (int d = 0; d < 8; d++) {
            // d >> 1 repeats each facing twice, so d = 0 and d = 1 both use the down tile.
            heroRows[8 + d] = row(hero[d >> 1], 4);
        }
        heroRows[16] = row(part(tile(image(16, 16), 0, 0, 16, 16, 0), 0, 0), 8);
        heroRows[17] = new int[] { part(tile(image(8, 8), 0, 0, 8, 8, 0), 28, -6),
            part(tile(image(8, 8), 0, 0, 8, 8, 0), 69, -6), part(tile(image(16, 16), 0, 0, 16, 16, 0), 0, 0) };
        for (int k = 0; k < 3; k++) {
            heroRows[18 + k] = row(part(tile(image(24, 24), 0, 0, 24, 24, 0), 0, 0), 1);
        }
        anims[HERO] = heroRows;
        animFlags[HERO] = flags(1, 0, 2, 7, 7);

        anims[ARROW] = new int[][] { row(part(tile(image(6, 6), 0, 0, 6, 6, 0), 0, 0), 2) };
        animFlags[ARROW] = flags(1, 10, 4, 3, 3);
        anims[BOMB] = new int[][] { row(part(tile(image(8, 8), 0, 0, 8, 8, 0), 0, 0), 2) };
        animFlags[BOMB] = flags(1, 10, 0, 4, 4);
        anims[EFFECT] = new int[][] { row(part(tile(image(12, 12), 0, 0, 12, 12, 0), 0, 0), 6) };
        animFlags[EFFECT] = flags(1, 9, 0, 6, 6);

        // Creatures: walking, attacking and dying rows.
        int[] creatureTypes = { 2, 4, 5 };
        for (int k = 0; k < 3; k++) {
            int img = image(14, 14);
            int plain = part(tile(img, 0, 0, 14, 14, 0), 0, 0);
            // The attack row reuses the walking image under transform 4, one of the flips; the
            // dying row has its own image and six frames.
            anims[RAT + k] = new int[][] { row(plain, 4), row(part(tile(img, 0, 0, 14, 14, 4), 0, 0), 4),
                row(part(tile(image(14, 14), 0, 0, 14, 14, 0), 0, 0), 6) };
            // Rats get a frame delay of 2 and the other two creatures 3; all three have speed 1
            // and a 12 by 12 box.
            animFlags[RAT + k] = flags(k == 0 ? 2 : 3, creatureTypes[k], 1, 6, 6);
        }
        // Items: speed is the item id less 2.
        int[] itemIds = { 3, 4, 6 };
        for (int k = 0; k < 3; k++) {
            anims[KEY + k] = new int[][] { row(part(tile(image(10, 10), 0, 0, 10, 10, 0), 0, 0), 1) };
            // For example, the key's id 3 gives speed 1 and the gem's id 6 gives speed 4. Id 5,
            // the ruby in the text table, has no archetype here.
            animFlags[KEY + k] = flags(4, 7, itemIds[k] - 2, 5, 5);
        }
        // Crate and door: idle, breaking, opening and open rows.
        for (int k = 0; k < 2; k++) {
            // Rows 0 and 2 share this image, and row 2 draws it under flip 5.
            int img = image(16, 16);
            anims[CRATE + k] = new int[][] { row(part(tile(img, 0, 0, 16, 16, 0), 0, 0), 1),
                row(part(tile(image(16, 16), 0, 0, 16, 16, 0), 0, 0), 4), row(part(tile(img, 0, 0, 16, 16, 5), 0, 0), 4),
                row(part(tile(image(16, 16), 0, 0, 16, 16, 0), 0, 0), 1) };
            // The crate's half size is 7 and the door's is 8, giving 14 and 16 pixel boxes.
            animFlags[CRATE + k] = flags(2, 6, 0, k == 0 ? 7 : 8, k == 0 ? 7 : 8);
        }
        // Trap and lever: a row per action.
        for (int k = 0; k < 2; k++) {
            int img = image(14, 10);
            int plain = part(tile(img, 0, 0, 14, 10, 0), 0, 0);
            int flipped = part(tile(img, 0, 0, 14, 10, 5), 0, 0);
            // Rows 1 and 2 use the flipped tile and rows 0 and 3 the plain one, with lengths 1, 3,
            // 1 and 3.
            anims[TRAP + k] = new int[][] { row(plain, 1), row(flipped, 3), row(flipped, 1), row(plain, 3) };
            animFlags[TRAP + k] = flags(2, 8, 0, 7, 5);
        }
        // The talker: a frame of two parts.
        int talker = frame(part(tile(image(14, 10), 0, 0, 14, 10, 0), 0, 3),
            part(tile(image(8, 6), 0, 0, 8, 6, 0), 0, -5));
        // The cell has bit 31 set, so it draws every part of the talker frame, each at its own
        // offset.
        anims[TALKER] = new int[][] { row(talker, 2) };
        animFlags[TALKER] = flags(4, 7, 0, 7, 7);

        // Every scene lists the same images, indices 7 to the last one made.
        int[] sceneImages = new int[images.size() - firstSceneImage];
        for (int i = 0; i < sceneImages.length; i++) {
            sceneImages[i] = firstSceneImage + i;
        }

        // Background entries: splash, title, chrome (panel frame, soft keys, menu arrows, digits)
        // and the about picture, its top at the given y.
        List<byte[]> entries = new ArrayList<>();
        // These indices rely on the creation order at the top of main: splash 0, title 1, panel 2
        // through digits 5, and about 6.
        int[][] entryImages = { { 0 }, { 1 }, { 2, 3, 4, 5 }, { 6 } };
        // The frames made here follow the talker's in the frames list; they must exist before head
        // writes that list.
        int[][] entryCells = {
            { part(splash, 0, 0) },
            { part(title, 0, 0) },
            { frame(part(corner, -2, -2), part(corner, 2, -2), part(corner, 2, 2), part(corner, -2, 2),
                    part(hEdge, 0, -2), part(vEdge, -2, 0)),
                frame(part(icon, 4, -4), part(icon, 4, -4), part(icon, -4, -4), part(icon, -4, -4)),
                frame(part(arrowIcon, -3, 0), part(arrowIcon, 3, 0)),
                part(digits, 3, -3) },
            { part(about, 0, 20) },
        };
        // Each entry is its image ids as shorts followed by its cells as ints, and the order of
        // this list fixes the order of the entry offset table.
        for (int i = 0; i < 4; i++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            shorts(o, entryImages[i]);
            ints(o, entryCells[i]);
            entries.add(b.toByteArray());
        }

        // The lever script passes this as a in a 'K' op, so the index must fit in a byte.
        int door = unitIndex(SCENE0, 'D');
        List<byte[]> scenes = new ArrayList<>();
        scenes.add(scene("The cellar", SCENE0, sceneImages, 3, 100, 99,
            new String[][] {
                { "A trap snaps shut around you!" },
                { "Old man: Welcome, stranger! Bring me the silver key from beyond the door.",
                    "Old man: My key! Take this gem, and the yard is yours.",
                    "Old man: No key yet? It lies east, past the door.",
                    "Old man: Psst... the lever by the wall opens the door." },
                { "Pull the lever?", "Which way?", "Up\nDown", "Clank! Somewhere a door opens." },
                { "The door is locked. There must be a way to open it." },
            },
            new int[][] {
                { op(1, 'M', 0, -1), op(2, 'G', 0, 10) },
                { op(4, 'I', 0, 0), op(4, 'M', 0, 0), op(4, 'S', 1, 1), op(4, 'T', 0, 60), op(4, 'R', 0, 0),
                    op(4, 'E', 0, 0), op(4, 'H', 3, 1), op(4, 'M', 1, 1), op(4, 'G', 3, -1), op(4, 'G', 6, 1),
                    op(4, 'X', 0, 20), op(4, 'N', 0, 0), op(4, 'R', 0, 1), op(4, 'E', 0, 0), op(4, 'M', 2, 2),
                    op(4, 'R', 0, 0), op(8, 'M', 3, -1) },
                { op(4, 'Q', 0, 0), op(4, 'C', 1, 1), op(4, 'K', 0, 0), op(4, 'K', door, 2), op(4, 'S', 0, 1),
                    op(4, 'M', 3, -1), op(4, 'E', 0, 0) },
                { op(4, 'I', 1, 0), op(4, 'M', 0, -1), op(4, 'E', 0, 0) },
            }));
        // Radius 0 makes startScene reveal every cell at once, and kills 0 ends the yard when the
        // counted kills reach the counted units spawned.
        scenes.add(scene("The yard", SCENE1, sceneImages, 0, 200, 0,
            new String[][] { { "A trap snaps shut around you!" } },
            new int[][] { { op(1, 'M', 0, -1), op(2, 'G', 0, 10) } }));

        // resimg.png: each image a short length and its PNG bytes.
        ByteArrayOutputStream imgBytes = new ByteArrayOutputStream();
        DataOutputStream imgOut = new DataOutputStream(imgBytes);
        int[] imageOffsets = new int[images.size()];
        for (int i = 0; i < images.size(); i++) {
            // The offset is the position of the length short, measured from the start of
            // resimg.png.
            imageOffsets[i] = imgOut.size();
            // The length is written as a short, so each PNG must stay under 65536 bytes.
            imgOut.writeShort(images.get(i).length);
            imgOut.write(images.get(i));
        }

        // res.png: the head is written twice, once to learn its length and once with the
        // offsets of the entries and scenes that follow it.
        byte[] head = head(imageOffsets, new int[entries.size()], new int[scenes.size()], cells, anims, animFlags);
        int pos = head.length;
        int[] entryOffsets = new int[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            entryOffsets[i] = pos;
            pos += entries.get(i).length;
        }
        int[] sceneOffsets = new int[scenes.size()];
        for (int i = 0; i < scenes.size(); i++) {
            sceneOffsets[i] = pos;
            pos += scenes.get(i).length;
        }
        // Written in the order the offsets were computed: head, entries, then scenes.
        try (FileOutputStream res = new FileOutputStream(new File(dir, "res.png"))) {
            res.write(head(imageOffsets, entryOffsets, sceneOffsets, cells, anims, animFlags));
            for (byte[] b : entries) {
                res.write(b);
            }
            for (byte[] b : scenes) {
                res.write(b);
            }
        }
        try (FileOutputStream res = new FileOutputStream(new File(dir, "resimg.png"))) {
            res.write(imgBytes.toByteArray());
        }
    }

    static byte[] head(int[] imageOffsets, int[] entryOffsets, int[] sceneOffsets, int[] cells, int[][][] anims,
            int[] animFlags) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x06800000);
        // The first three tables are null and come out as empty tables; the last three are the
        // image, entry and scene offsets.
        for (int[] table : new int[][] { null, null, null, imageOffsets, entryOffsets, sceneOffsets }) {
            ints(out, table);
        }
        out.writeUTF("");
        strings(out, TEXTS);
        ints(out, cells);
        // A count, then two ints per tile in the order tile added them; part's tile numbers index
        // this table.
        out.writeShort(tiles.size());
        for (int[] t : tiles) {
            out.writeInt(t[0]);
            out.writeInt(t[1]);
        }
        // Each frame is written as an int table of its parts; a frame cell's low bits index this
        // list.
        out.writeShort(frames.size());
        for (int[] f : frames) {
            ints(out, f);
        }
        // Written as bytes, so there may be at most 255 archetypes, and each may have at most 255
        // rows.
        out.writeByte(anims.length);
        for (int a = 0; a < anims.length; a++) {
            out.writeInt(animFlags[a]);
            out.writeByte(anims[a].length);
            for (int[] r : anims[a]) {
                ints(out, r);
            }
        }
        // Display block: extra flags (bit 0 shows health bars), screen size and the key map.
        out.writeByte(1);
        out.writeShort(176);
        out.writeShort(208);
        // The count of key pairs that follow, each a key character followed by a negative value.
        out.writeByte(4);
        out.write(new byte[] { '2', -1, '8', -2, '4', -3, '6', -4 });
        return bytes.toByteArray();
    }
}
