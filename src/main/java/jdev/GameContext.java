package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game world: the loaded scene, its units and scripts, the camera and the score. The
 * renderer's loader thread drives it through handleKey once a tick and paint draws it.
 */
public class GameContext {
    SpriteRenderer renderer;

    Hero player;

    /**
     * The scene's units in spawn order, the player first. Dead units stay, so a saved game lines
     * up with a fresh spawn.
     */
    Vector entityList = new Vector();

    /**
     * Projectiles and hit effects; they leave once state[7] is negative and are never saved.
     */
    Vector pendingList = new Vector();

    /**
     * Filled by SpriteRenderer.loadScene and emptied by clearScene.
     */
    short[] imageIds;

    String sceneName;

    byte[] sceneParams;

    int[] sceneValues;

    short[] pairTable;

    String[][] labelSets;

    int[][] valueSets;

    int[][] grid;

    byte[][] layers = new byte[2][];

    /**
     * 0, 1 camera; 2, 3 view size; 6, 7 screen position of the view's origin; 8, 9 map size in
     * pixels and 10, 11 in cells.
     */
    short[] metrics = new short[12];

    /**
     * Either non-zero asks for a repaint; draw clears both.
     */
    int redrawFlags;

    int dirty;

    /**
     * 0 tick, 1 score, 2 counted units spawned and 3 killed in this scene, 4 scene index.
     */
    int[] counters = new int[5];

    static boolean showHealthBars;

    private int[] variables = new int[16];

    private Random rnd = new Random();

    private Unit target;

    private int sceneCount;

    private boolean sceneFinished;

    /**
     * Set when a script's box took the keys; the player then stops walking at the end of the tick
     * instead of walking into the same unit again.
     */
    private boolean talked;

    public GameContext(SpriteRenderer r, int scenes) {
        renderer = r;
        sceneCount = scenes;
        showHealthBars = (SpriteRenderer.extraFlags & 1) != 0;
        metrics[2] = SpriteRenderer.screenWidth;
        metrics[3] = SpriteRenderer.screenHeight;
        player = new Hero(this);
    }

    int random(int n) {
        return (rnd.nextInt() >>> 1) % n;
    }

    /**
     * Writes the centre of a cell into out[0] and out[1].
     */
    short[] tileToPixel(int col, int row, short[] out) {
        out[0] = (short) (col * sceneParams[6] + row * sceneParams[9] + sceneParams[10] / 2);
        out[1] = (short) (row * sceneParams[8] + col * sceneParams[7] + sceneParams[11] / 2);
        return out;
    }

    /**
     * The inverse of tileToPixel: the cell holding a pixel, rounded down.
     */
    short[] pixelToTile(int x, int y, short[] out) {
        if (out == null) {
            out = new short[2];
        }
        int det = sceneParams[6] * sceneParams[8] - sceneParams[9] * sceneParams[7];
        int c = x * sceneParams[8] - y * sceneParams[9];
        int r = y * sceneParams[6] - x * sceneParams[7];
        out[0] = (short) ((c < 0 ? c - det + 1 : c) / det);
        out[1] = (short) ((r < 0 ? r - det + 1 : r) / det);
        return out;
    }

    short[] toScreen(int x, int y) {
        return new short[] { (short) (x - metrics[0]), (short) (y - metrics[1]) };
    }

    private boolean inside(int col, int row) {
        return grid != null && col >= 0 && row >= 0 && col < metrics[10] && row < metrics[11];
    }

    /**
     * Layer 0 is the grid, 1 the walls and 3 the flags; outside the map every layer reads 1.
     */
    int getTile(int col, int row, int layer) {
        if (!inside(col, row)) {
            return 1;
        }
        if (layer == 0) {
            return grid[row][col];
        }
        return layers[layer >> 1][row * metrics[10] + col];
    }

    void changeTile(int col, int row, int layer, int value) {
        if (!inside(col, row)) {
            return;
        }
        if (layer == 0) {
            grid[row][col] = value;
        } else {
            layers[layer >> 1][row * metrics[10] + col] = (byte) value;
        }
        redrawFlags = 127;
    }

    /**
     * Centres the camera on the point when asked, or when it comes within a quarter view of an
     * edge, and reveals the cells within the scene's radius of it.
     */
    void updateCamera(int x, int y, boolean center, boolean redraw) {
        int sx = x - metrics[0];
        int sy = y - metrics[1];
        if (center || sx < metrics[2] / 4 || sx > metrics[2] * 3 / 4 || sy < metrics[3] / 4
                || sy > metrics[3] * 3 / 4) {
            short cx = (short) Math.max(0, Math.min(x - metrics[2] / 2, metrics[8] - metrics[2]));
            short cy = (short) Math.max(0, Math.min(y - metrics[3] / 2, metrics[9] - metrics[3]));
            if (cx != metrics[0] || cy != metrics[1]) {
                metrics[0] = cx;
                metrics[1] = cy;
                redrawFlags = 127;
            }
        }
        int radius = sceneParams[3];
        if (radius > 0) {
            short[] cell = pixelToTile(x, y, null);
            for (int row = cell[1] - radius; row <= cell[1] + radius; row++) {
                for (int col = cell[0] - radius; col <= cell[0] + radius; col++) {
                    int d = (row - cell[1]) * (row - cell[1]) + (col - cell[0]) * (col - cell[0]);
                    if (d <= radius * radius && (getTile(col, row, 3) & 0x80) == 0) {
                        changeTile(col, row, 3, getTile(col, row, 3) | 0x80);
                    }
                }
            }
        }
        if (redraw) {
            redrawFlags = 127;
        }
    }

    /**
     * The next point in a direction, 0 down, 1 right, 2 up and 3 left; a step whose leading edge
     * would enter a wall or leave the map keeps the point.
     */
    short[] step(int x, int y, int speed, int dir) {
        int dx = dir == 1 ? 1 : dir == 3 ? -1 : 0;
        int dy = dir == 0 ? 1 : dir == 2 ? -1 : 0;
        int nx = x + dx * speed;
        int ny = y + dy * speed;
        short[] cell = pixelToTile(nx + dx * (sceneParams[10] / 2 - 1), ny + dy * (sceneParams[11] / 2 - 1), null);
        if ((dx != 0 || dy != 0) && getTile(cell[0], cell[1], 1) != 0) {
            return new short[] { (short) x, (short) y };
        }
        return new short[] { (short) nx, (short) ny };
    }

    /**
     * The first unit but exclude whose box meets the given one; a unit with frames is passed over
     * when isDone(solid), one without has a cell-sized box.
     */
    Unit findUnitAt(int x, int y, int hw, int hh, Unit exclude, boolean solid) {
        short[] box = { (short) (x - hw), (short) (y - hh), (short) (x + hw), (short) (y + hh) };
        for (int i = 0; i < entityList.size(); i++) {
            Unit u = (Unit) entityList.elementAt(i);
            if (u == exclude) {
                continue;
            }
            int uw = u.flags >> 16 & 0xFF;
            int uh = u.flags >> 24 & 0xFF;
            if (u.frames == null) {
                uw = (sceneParams[10] >> 1) + 2;
                uh = (sceneParams[11] >> 1) + 2;
            } else if (u.isDone(solid)) {
                continue;
            }
            if (SpriteRenderer.intersects(box, new short[] { (short) (u.stats[0] - uw), (short) (u.stats[1] - uh),
                    (short) (u.stats[0] + uw), (short) (u.stats[1] + uh) })) {
                return u;
            }
        }
        return null;
    }

    private Unit spawn(int archetype, int x, int y, Vector list) {
        Unit u = new Unit(this, 0, 0);
        short[] cell = pixelToTile(x, y, null);
        u.init(cell[0], cell[1], renderer.animations[archetype], renderer.animTimes[archetype], 0, null);
        u.stats[0] = (short) x;
        u.stats[1] = (short) y;
        list.addElement(u);
        return u;
    }

    void spawnProjectile(int x, int y, int dir, int kind) {
        spawn(sceneParams[4 + kind], x, y, pendingList).setAction(dir, 0, 0);
    }

    void updateStats(int points, int kills, int killedType, int spawnedType) {
        if (spawnedType >= 2 && spawnedType <= 6) {
            counters[2]++;
        }
        if (killedType >= 1 && killedType <= 6) {
            counters[1] += points;
            if (killedType >= 2) {
                counters[3] += kills;
            }
        }
    }

    void triggerEvent(int event) {
        runScript(valueSets[0], event, variables[0], variables[0], labelSets[0], null);
    }

    /**
     * Runs the instructions whose event mask holds the event: mask in bits 24 to 31, op in 16 to
     * 23, a in 8 to 15 and a signed b in 0 to 7. A failed test skips past the next E.
     */
    boolean runScript(int[] program, int event, int state, int stage, String[] texts, Unit self) {
        if (program == null) {
            return false;
        }
        for (int i = 0; i < program.length; i++) {
            int ins = program[i];
            if ((ins >>> 24 & event) == 0) {
                continue;
            }
            int op = ins >> 16 & 0xFF;
            int a = ins >> 8 & 0xFF;
            int b = (byte) ins;
            boolean ok = true;
            switch (op) {
            case 'M':
                renderer.showMessage(texts[a], b < 0 ? null : player.getFrame(b));
                break;
            case 'Q':
                ok = renderer.ask(texts[a]);
                break;
            case 'C':
                ok = renderer.askWithChoice(texts[a], renderer.splitLines(texts[a + 1])) == b;
                break;
            case 'I':
                ok = (a == 0 ? state : stage) == b;
                break;
            case 'H':
                ok = player.applyEffect(a, -b, false);
                break;
            case 'S':
                resolveValue(-1, a, b, true);
                break;
            case 'G':
                player.applyEffect(a, b, true);
                break;
            case 'X':
                player.addStat(a, b);
                break;
            case 'K':
                (a == 0 ? self : (Unit) entityList.elementAt(a)).handleInput(b);
                break;
            case 'T':
                self.stats[2] = (short) b;
                break;
            case 'N':
                sceneFinished = true;
                break;
            case 'R':
                return b != 0;
            default:
                break;
            }
            talked |= op == 'M' || op == 'Q' || op == 'C';
            while (!ok && ++i < program.length && (program[i] >> 16 & 0xFF) != 'E') {
            }
        }
        return false;
    }

    /**
     * Source -1 is the script variables; with store the value is written first.
     */
    int resolveValue(int source, int index, int value, boolean store) {
        if (store) {
            variables[index] = value;
        }
        return variables[index];
    }

    /**
     * Aims anew and lands the first hit.
     */
    void notifyHit() {
        target = null;
        onEnergyUsed();
    }

    /**
     * One hit on the target: it takes the player's strength and the hit effect is mounted on it.
     * A target that is gone is replaced by the nearest visible creature within three cells, or
     * else by the unit one cell ahead.
     */
    void onEnergyUsed() {
        if (target == null || target.isDone(false)) {
            target = null;
            int best = 9 * sceneParams[10] * sceneParams[10] + 1;
            for (int i = 1; i < entityList.size(); i++) {
                Unit u = (Unit) entityList.elementAt(i);
                int dx = u.stats[0] - player.stats[0];
                int dy = u.stats[1] - player.stats[1];
                if (u.visible && u.isMoving() == 1 && !u.isDone(false) && dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    target = u;
                }
            }
            if (target != null) {
                int d = player.directionTo(target);
                player.setAction(d >> 1, 2, d & 1);
            } else {
                int dir = player.state[9];
                int x = player.stats[0] + (dir == 1 ? sceneParams[10] : dir == 3 ? -sceneParams[10] : 0);
                int y = player.stats[1] + (dir == 0 ? sceneParams[11] : dir == 2 ? -sceneParams[11] : 0);
                target = findUnitAt(x, y, player.flags >> 16 & 0xFF, player.flags >> 24 & 0xFF, player, true);
                player.setAction(dir, 2, 0);
            }
        }
        if (target == null || target.isDone(false)) {
            return;
        }
        target.takeDamage(player.getStrength());
        if (sceneValues[3] >= 0 && target.mount == null) {
            Unit effect = spawn(sceneValues[3], target.stats[0], target.stats[1], pendingList);
            effect.setAction(0, 0, 0);
            effect.mount = target;
            target.mount = effect;
        }
    }

    /**
     * One tick of play; true when the game is over.
     */
    boolean handleKey(int key) {
        counters[0]++;
        if (!player.think(-1, key)) {
            short[] box = { (short) (player.stats[0] - (player.flags >> 16 & 0xFF) - 2),
                    (short) (player.stats[1] - (player.flags >> 24 & 0xFF) - 2),
                    (short) (player.stats[0] + (player.flags >> 16 & 0xFF) + 2),
                    (short) (player.stats[1] + (player.flags >> 24 & 0xFF) + 2) };
            for (int i = 1; i < entityList.size(); i++) {
                Unit u = (Unit) entityList.elementAt(i);
                u.tryAttack(box, player.state[0], player.state[1], true, player);
                u.think(-1, 0);
            }
            for (int i = 0; i < pendingList.size(); i++) {
                Unit u = (Unit) pendingList.elementAt(i);
                u.think(-1, 0);
                if (u.state[7] < 0) {
                    pendingList.removeElementAt(i--);
                }
            }
        }
        if (grid != null && player.state[7] >= 0 && (sceneFinished || counters[2] > 0
                && counters[3] >= (sceneValues[4] == 0 ? counters[2] : sceneValues[4]))) {
            counters[1] += sceneValues[0];
            if (!newGame(true)) {
                return true;
            }
        }
        if (talked && player.state[10] == 1) {
            player.setAction(player.state[9], 0, 0);
        }
        talked = false;
        if ((redrawFlags | dirty) != 0) {
            renderer.refreshScreen();
        }
        return player.state[7] < 0;
    }

    boolean isBusy() {
        return player.isDone(false);
    }

    int getScore() {
        return counters[1];
    }

    /**
     * Black, the revealed cells in view, the units in priority order and the player's HUD.
     */
    void draw(Graphics g) {
        redrawFlags = 0;
        dirty = 0;
        g.setColor(0);
        g.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight);
        if (grid == null) {
            return;
        }
        short[] clip = { 0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight };
        short[] p = new short[2];
        for (int row = 0; row < metrics[11]; row++) {
            for (int col = 0; col < metrics[10]; col++) {
                tileToPixel(col, row, p);
                int x = p[0] - metrics[0] + metrics[6];
                int y = p[1] - metrics[1] + metrics[7];
                if ((getTile(col, row, 3) & 0x80) != 0 && x > -sceneParams[10] && y > -sceneParams[11]
                        && x < clip[2] + sceneParams[10] && y < clip[3] + sceneParams[11]) {
                    renderer.drawTiles(g, renderer.cellData, x, y, grid[row][col], -1, clip);
                }
            }
        }
        Vector shown = new Vector();
        for (int k = 0; k < 2; k++) {
            Vector list = k == 0 ? entityList : pendingList;
            for (int i = 0; i < list.size(); i++) {
                Unit u = (Unit) list.elementAt(i);
                if ((u.getType() != 9 || u.mount == null) && u.updateVisible(clip)) {
                    int at = shown.size();
                    while (at > 0 && ((Unit) shown.elementAt(at - 1)).getPriority(sceneParams[2]) > u
                            .getPriority(sceneParams[2])) {
                        at--;
                    }
                    shown.insertElementAt(u, at);
                }
            }
        }
        for (int i = 0; i < shown.size(); i++) {
            ((Unit) shown.elementAt(i)).draw(g, clip);
        }
        player.paint(g);
    }

    /**
     * false starts a game at scene 0, true goes on to the next scene; false when there is no such
     * scene.
     */
    boolean newGame(boolean next) {
        if (next) {
            player.clearExpiredSlots();
            counters[4]++;
        } else {
            counters = new int[5];
            variables = new int[16];
            player.reset();
        }
        return counters[4] < sceneCount && startScene(null);
    }

    /**
     * Loads scene counters[4] and spawns its units; with saved data, restores them from it.
     */
    private boolean startScene(DataInputStream in) {
        renderer.transition(-2);
        if (!renderer.loadScene(counters[4], this, true)) {
            renderer.transition(2);
            return false;
        }
        counters[2] = counters[3] = 0;
        sceneFinished = false;
        target = null;
        metrics[0] = metrics[1] = 0;
        metrics[6] = (short) Math.max(0, (metrics[2] - metrics[8]) / 2);
        metrics[7] = (short) Math.max(0, (metrics[3] - metrics[9]) / 2);
        entityList.addElement(player);
        player.init(sceneValues[1], sceneValues[2], renderer.animations[0], renderer.animTimes[0], 0, null);
        player.setAction(0, 0, 0);
        for (int i = 0; pairTable != null && i < pairTable.length; i += 2) {
            int kind = pairTable[i + 1];
            Unit u = new Unit(this, 0, 0);
            u.init(pairTable[i] % metrics[10], pairTable[i] / metrics[10], renderer.animations[kind & 0xFF],
                    renderer.animTimes[kind & 0xFF], kind >> 8, null);
            u.setSize(0, sceneParams[1], sceneParams[0]);
            u.setAction(4, 0, 0);
            entityList.addElement(u);
        }
        if (sceneParams[3] == 0) {
            for (int i = 0; i < layers[1].length; i++) {
                layers[1][i] |= 0x80;
            }
        }
        try {
            if (in != null) {
                for (int i = 0; i < counters.length; i++) {
                    counters[i] = in.readInt();
                }
                for (int i = 0; i < variables.length; i++) {
                    variables[i] = in.readInt();
                }
                for (int i = 0; i < grid.length; i++) {
                    grid[i] = (int[]) renderer.readArray(in, 0, 1);
                }
                layers[1] = (byte[]) renderer.readArray(in, 0, 3);
                for (int i = 0; i < entityList.size(); i++) {
                    ((Unit) entityList.elementAt(i)).load(in);
                }
            }
        } catch (Exception e) {
            renderer.transition(2);
            return false;
        }
        updateCamera(player.stats[0], player.stats[1], true, true);
        renderer.transition(2);
        renderer.runTextInput(sceneName, 0, 40, null, null);
        return true;
    }

    /**
     * One record in the store "game" + slot: counters, variables, grid rows, flags layer, units.
     */
    boolean saveGame(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < counters.length; i++) {
                out.writeInt(counters[i]);
            }
            for (int i = 0; i < variables.length; i++) {
                out.writeInt(variables[i]);
            }
            for (int i = 0; i < grid.length; i++) {
                renderer.writeArray(out, grid[i], 1);
            }
            renderer.writeArray(out, layers[1], 3);
            for (int i = 0; i < entityList.size(); i++) {
                ((Unit) entityList.elementAt(i)).save(out);
            }
            out.close();
            byte[] data = bytes.toByteArray();
            try {
                RecordStore.deleteRecordStore("game" + slot);
            } catch (Exception e) {
            }
            RecordStore rs = RecordStore.openRecordStore("game" + slot, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    boolean loadGame() {
        byte[] data;
        try {
            RecordStore rs = RecordStore.openRecordStore("game0", false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        // The scene index is the fifth counter.
        counters[4] = data[16] << 24 | (data[17] & 0xFF) << 16 | (data[18] & 0xFF) << 8 | data[19] & 0xFF;
        return startScene(new DataInputStream(new ByteArrayInputStream(data)));
    }

    boolean endGame(boolean ask) {
        if (ask && !renderer.ask(renderer.getLine(renderer.texts[4], 7))) {
            return false;
        }
        renderer.clearScene(this);
        return true;
    }

    /**
     * 0 lists the player's items with their amounts under the heading, beside its portrait.
     */
    void menuAction(int action) {
        String text = renderer.getLine(renderer.texts[4], 8);
        for (int i = 15; i < player.state.length; i += 2) {
            if (player.state[i] != 0) {
                text += "\n" + renderer.getText(10, player.state[i] - 3) + " " + player.state[i + 1];
            }
        }
        renderer.showMessage(text, player.getFrame(0));
    }
}
