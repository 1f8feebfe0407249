/*
 * Models one game entity whose behaviour branches on the type packed into flags. Position lives in
 * stats as pixels and in state as tiles, and state also holds the animation row, frame, direction,
 * action and a per-type counter. Each tick the world calls think with a negative event to advance
 * animation, movement and action changes, which end in updateAction choosing the next action; a
 * non-negative event runs a script instead. setAction maps an action and direction to an animation
 * row, tryAttack and takeDamage settle overlaps and health, and draw, save and load render and
 * persist the same arrays.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Unit {
    /**
     * Pixel x and y at 0 and 1, a countdown at 2 that raises event 8 when it runs out, current and
     * maximum health at 3 and 5, and a counter at 4, capped by 6, that the player's attack spends.
     */
    protected short[] stats;
    /**
     * Tile x and y at 0 and 1 with spawn tile copies at 2 and 3, size at 5, frame at 6, animation
     * row at 7 where negative means nothing is drawn, an index into the world's script sets at 8,
     * direction 0 to 3 at 9, action at 10 and a per-type tick counter at 11.
     */
    protected byte[] state;
    protected GameContext world;
    protected boolean visible;
    /**
     * Animation rows indexed by state[7]; null marks a unit with no sprite, which setAction keeps
     * hidden and tryAttack sizes from the scene parameters.
     */
    protected int[][] frames;
    /**
     * Optional list whose length can stretch the animation loop in think; setAction drops it.
     */
    protected int[] path;
    //bits 0-3: animation frequency
    //bits 4-9: unit type, bits 10-15: speed, bits 16-23 / 24-31: half width / half height
    protected int flags;
    /**
     * Linked unit drawn over this one for types below 9; type 9 breaks the link on both sides.
     */
    protected Unit mount;
    /**
     * Last damage taken by type 0, shown as a rising number until damageTimer passes 6 ticks.
     */
    private int damage;
    private int damageTimer;

    /**
     * Script run for events when state[8] is not positive.
     */
    static int[] defaultScript = {273678753};
    /**
     * Indexed by type; types at or past the array length fall back to fixed values in setSize and
     * getStrength.
     */
    static int[] healthBases = {100, 10, 6, 16, 40, 80, 5};
    static int[] multipliers = {1, 2, 3, 5, 7, 15, 1};

    /**
     * Non-positive lengths fall back to 7 stats and 12 state bytes; state[7] starts at -1 so the
     * unit is neither drawn nor active until setAction assigns a row.
     */
    public Unit(final GameContext context, final int statsLength, final int stateLength) {
        world = context;
        stats = new short[statsLength > 0 ? statsLength : 7];
        state = new byte[(stateLength > 0) ? stateLength : 12];
        state[7] = -1;
        mount = null;
    }

    /**
     * Scales the type multiplier by size in sixths, rounded down, e.g. type 2 with size 7 gives 3
     * * (7 + 5) / 6 = 6; types beyond the table use 1.
     */
    int getStrength() {
        int multiplier = 1;
        final int type = getType();
        if (type < Unit.multipliers.length) {
            multiplier = Unit.multipliers[type];
        }
        return multiplier * (state[5] + 5) / 6;
    }

    /**
     * Hidden units and those in action 3 always count as done; with checkType, types above 8, type
     * 6 in actions above 3 and type 8 in action 2 also do.
     */
    boolean isDone(final boolean checkType) {
        if (state[7] < 0) {
            return true;
        }
        if (state[10] == 3) {
            return true;
        }
        if (!checkType) {
            return false;
        }
        final int type = getType();
        if (type > 8) {
            return true;
        }
        if (type == 6 && state[10] > 3) {
            return true;
        }
        if (type == 8 && state[10] == 2) {
            return true;
        }
        return false;
    }

    /**
     * Tests whether a box overlaps this unit's box built from its half sizes, with type-specific
     * side effects when active is set; type 9 never matches and type 10 only when active.
     */
    boolean tryAttack(final short[] bounds, final int tileX, final int tileY, final boolean active, final Unit other) {
        final int type = getType();
        if (type == 9) {
            return false;
        }
        if (type == 10 && !active) {
            return false;
        }
        int halfWidth = flags >> 16 & 0xFF;
        int halfHeight = flags >> 24 & 0xFF;
        if (frames == null) {
            // Sprite-less units take their half size from the scene parameters plus 2, e.g. a
            // value of 16 gives 10.
            halfWidth = (world.sceneParams[10] >> 1) + 2;
            halfHeight = (world.sceneParams[11] >> 1) + 2;
        } else if (isDone(false)) {
            return false;
        }
        final boolean hit = SpriteRenderer.intersects(bounds, new short[] { (short) (stats[0] - halfWidth), (short) (stats[1] - halfHeight), (short) (stats[0] + halfWidth), (short) (stats[1] + halfHeight) });
        if (type == 8) {
            switch (state[10]) {
                case 0: {
                    // An idle type 8 touched while active with a non-positive state[8] switches to
                    // action 1 and raises world event 1.
                    if (hit && active && state[8] <= 0) {
                        setAction(0, 1, 0);
                        world.triggerEvent(1);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (hit && active && other != null) {
                        if (halfWidth < halfHeight) {
                            // Addition binds before the shift, so this pulls the other unit
                            // halfway toward this unit's y, e.g. 40 and 60 give 50; a box that is
                            // not taller uses x instead.
                            other.stats[1] = (short)(stats[1] + other.stats[1] >> 1);
                        }
                        else {
                            other.stats[0] = (short)(stats[0] + other.stats[0] >> 1);
                        }
                    }
                    // Action 2 reports no hit even when the boxes overlap.
                    return false;
                }
            }
        }
        else if (hit && type == 7 && active && state[8] <= 0) {
            // A type 7 hit hides this unit and applies an effect to the player sized from its
            // speed bits plus 2.
            final int speed = flags >> 10 & 0x3f;
            clearTarget();
            world.player.applyEffect(speed + 2, 1, true);
        }
        return hit;
    }

    int getType() {
        return this.flags >> 4 & 0x3f;
    }

    /**
     * Sets direction and action, drops the path, restarts the frame counter and picks the
     * animation row per type; a direction above 3 is replaced by a random one, and sprite-less
     * units stay hidden.
     */
    void setAction(final int direction, final int action, final int offset) {
        int dir = direction;
        if (dir > 3) {
            dir = world.random(4);
        }
        state[9] = (byte)dir;
        state[10] = (byte)action;
        path = null;
        if (frames == null) {
            state[7] = -1;
        } else {
            final int type = getType();
            state[6] = 0;
            switch (type) {
                case 0: {
                    if (action == 2) {
                        // Type 0 attack rows run 8 to 15, rotated by direction and offset, e.g.
                        // direction 1 with offset 1 gives 8 + (2 + 1 + 8) % 8 = 11.
                        state[7] = (byte)(action * 4 + (dir * 2 + offset + 8) % 8);
                        break;
                    }
                    if (action == 3) {
                        state[7] = 16;
                        break;
                    }
                    // Remaining type 0 actions get four rows each, one per direction, e.g. action
                    // 1 with direction 2 gives row 6.
                    state[7] = (byte)(action * 4 + dir);
                    break;
                }
                case 6: {
                    switch (action) {
                        case 0: {
                            state[7] = 0;
                            break;
                        }
                        default: {
                            // Type 6 shares row 0 for idle and shifts other actions down by two,
                            // so actions 4 and 5 from handleInput land on rows 2 and 3, while
                            // action 1 gives -1 and hides it.
                            state[7] = (byte)(action - 2);
                            break;
                        }
                    }
                    break;
                }
                case 8: {
                    state[7] = (byte)action;
                    break;
                }
                case 10: {
                    state[7] = (byte)action;
                    // Type 10 restarts its lifetime counter, which think stops at 28.
                    state[11] = 0;
                    break;
                }
                default: {
                    // Other types use row 0 for both actions 0 and 1, and each later action moves
                    // down one row.
                    state[7] = (byte)((action > 0) ? (action - 1) : action);
                    break;
                }
            }
        }
    }

    /**
     * A positive index sets the size directly; otherwise it is base, shifted by world.random(5) -
     * 1 when calc is nonzero and raised by calc when calc is at least 1.
     */
    void setSize(final int index, final int calc, final int base) {
        state[5] = (byte)index;
        if (state[5] <= 0) {
            state[5] = (byte)base;
            if (calc != 0) {
                state[5] += (byte)(world.random(5) - 1);
            }
            if (calc >= 1) {
                state[5] += (byte)calc;
            }
        }

        final int type = getType();
        if (type < Unit.healthBases.length) {
            // Max and current health scale with size, e.g. base 6 and size 6 give 6 * (6 + 4) / 5
            // = 12.
            stats[5] = (short)(stats[3] = (short)(Unit.healthBases[type] * (state[5] + 4) / 5));
        }
        else {
            // Types past the table get 16 current health without touching the maximum in stats[5].
            stats[3] = 16;
        }
        // The counter spent by the player's attack and its cap both restart at 50.
        stats[4] = (stats[6] = 50);
    }

    //spawns a new unit
    void init(final int px, final int py, final int[][] pframes, final int pflags, final int pclass, final byte[] ai_data) {
        this.mount = null;
        this.state[4] = 0;
        this.state[2] = (this.state[0] = (byte) px);
        this.state[3] = (this.state[1] = (byte) py);
        this.visible = false;
        this.path = null;
        this.world.tileToPixel(this.state[2], this.state[3], this.stats);
        this.state[8] = (byte) pclass;
        this.state[7] = -1;
        if (pframes != null) {
            this.flags = pflags;
            this.frames = pframes;
            this.state[11] = 2;
        }
        this.stats[2] = 0;
        int type = this.getType();
        // Types 2 to 6 are reported to the world's statistics on spawn.
        if (type >= 2 && type <= 6) this.world.updateStats(0, 0, 0, type);
    }

    /**
     * Sort key for drawing: modes below 2 use pixel y, others a tile key such as 100 + 100 * 5 - 3
     * = 597 for tile (3, 5); a type 8 in action 2 is lowered by 12.
     */
    int getPriority(final int mode) {
        int priority;
        if (mode < 2) {
            priority = stats[1];
        }
        else {
            priority = 100 + 100 * state[1] - state[0];
        }
        if (getType() == 8 && state[10] == 2) {
            priority -= 12;
        }
        return priority;
    }

    /**
     * A unit is visible when it has a row or no sprite and layer 3 of its tile has bit 0x80 set;
     * the result is kept in visible, which updateAction reads.
     */
    boolean updateVisible(final short[] clip) {
        boolean shown;
        if (state[7] >= 0 || frames == null) {
            shown = true;
        }
        else {
            shown = false;
        }
        if (shown) {
            shown = ((world.getTile(state[0], state[1], 3) & 0x80) != 0x0);
        }
        if (visible != shown) {
            visible = shown;
        }
        return shown;
    }

    /**
     * Index 0 and 1 give pixel x and y; any other index gives the direction.
     */
    int getCoord(final int index) {
        switch (index) {
            case 0: {
                return stats[0];
            }
            case 1: {
                return stats[1];
            }
            default: {
                return state[9];
            }
        }
    }

    /**
     * Hidden units draw nothing; the frame index is clamped to the row's last frame, since a path
     * may stretch the loop past it.
     */
    void draw(final Graphics graphics, final short[] clip) {
        if (state[7] < 0) {
            return;
        }
        final short[] screen = world.toScreen(stats[0], stats[1]);
        final int x = screen[0] + world.metrics[6];
        final int y = screen[1] + world.metrics[7];
        world.renderer.drawTiles(graphics, frames[state[7]], x, y, Math.min(state[6], frames[state[7]].length - 1), -1, clip);
        final int type = getType();
        if (type < 9 && mount != null) {
            mount.draw(graphics, clip);
        }
        if (damage != 0) {
            // The damage number rises one pixel per tick of damageTimer above the sprite.
            world.renderer.drawDigits(graphics, x + 8, y - 24 - damageTimer, "-".concat(String.valueOf(damage)), true, clip);
        }
        // Odd state[11] on type 0 adds frame 2 of the fourth-from-last row as an overlay.
        if (type == 0 && state[11] % 2 == 1) {
            final int[] overlay = frames[frames.length - 4];
            world.renderer.drawTiles(graphics, overlay, x, y, 2, 0, clip);
        }
        if (GameContext.showHealthBars && type < 6 && type > 0 && !isDone(false)) {
            final short[] bounds = { 0, 0, 0, 0 };
            world.renderer.computeUnionBounds(x, y, frames[state[7]][0], bounds, -1);
            graphics.setColor(0x1F7F1F);
            // The bar spans half the sprite width, centred, and fills in proportion to health,
            // e.g. width 40 gives a 20 pixel bar inset 10 each side, filled 10 pixels at 6 of 12
            // health.
            final int barWidth = (bounds[2] - bounds[0]) / 2;
            bounds[0] += barWidth >> 1;
            bounds[2] -= barWidth >> 1;
            final int fillWidth = barWidth * stats[3] / stats[5];
            graphics.fillRect(bounds[0], bounds[1] - 2, fillWidth, 2);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(bounds[0], bounds[1] - 3, barWidth, 3);
        }
    }

    /**
     * Empty hook that think calls each tick while idle or walking.
     */
    void onStep(final int key, final boolean advanced) {
    }

    void clearTarget() {
        state[7] = -1;
    }

    /**
     * Reads in the same order save writes, stats before state; state is filled into the existing
     * array, so its length must match the saved one, and any damage display is reset.
     */
    void load(final DataInputStream dataInputStream) throws Exception {
        stats = (short[])world.renderer.readArray(dataInputStream, 0, 2);
        dataInputStream.read(state);
        damageTimer = (damage = 0);
    }

    void save(final DataOutputStream dataOutputStream) throws Exception {
        world.renderer.writeArray(dataOutputStream, stats, 2);
        dataOutputStream.write(state);
    }

    /**
     * Fills four directions in preference order toward a target: dominant axis first, then the
     * other axis, its opposite, and finally away, e.g. dx 3 and dy -10 give 2, 1, 3, 0; equal
     * magnitudes favour x.
     */
    void computeDirections(final byte[] directions, final int targetX, final int targetY) {
        final int dx = targetX - stats[0];
        final int dy = targetY - stats[1];
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0) {
                directions[0] = 0;
                directions[3] = 2;
            }
            else {
                directions[0] = 2;
                directions[3] = 0;
            }
            if (dx > 0) {
                directions[1] = 1;
                directions[2] = 3;
            }
            else {
                directions[1] = 3;
                directions[2] = 1;
            }
        }
        else {
            if (dx > 0) {
                directions[0] = 1;
                directions[3] = 3;
            }
            else {
                directions[0] = 3;
                directions[3] = 1;
            }
            if (dy > 0) {
                directions[1] = 0;
                directions[2] = 2;
            }
            else {
                directions[1] = 2;
                directions[2] = 0;
            }
        }
    }

    /**
     * Types above 6 are immune; type 0 ignores hits while state[11] is positive and clamps damage
     * to its remaining health so the shown number never exceeds it.
     */
    void takeDamage(int amount) {
        final int type = getType();
        if (type > 6) {
            return;
        }
        if (type == 0) {
            if (state[11] > 0) {
                return;
            }
            if (amount > stats[3]) {
                amount = stats[3];
            }
            this.damage = (byte)amount;
            this.damageTimer = 0;
        }
        stats[3] -= (short)amount;
        // Sets bits 0 and 1 of the world's dirty mask, as movement and frame changes in think also
        // do.
        world.dirty |= 0x3;
        // At zero health the unit raises world event 2, reports its maximum health and type, and
        // enters action 3 facing its current direction.
        if (stats[3] <= 0) {
            world.triggerEvent(2);
            world.updateStats(stats[5], 1, getType(), 0);
            stats[3] = 0;
            setAction(getCoord(2), 3, 0);
        }
    }

    /**
     * Chooses the next action when an animation loop ends, per type; sprite-less units are left
     * alone.
     */
    private void updateAction(final int type) {
        if (frames == null) {
            return;
        }
        switch (type) {
            case 0: {
                // Type 0 regains one stats[4] point per finished loop, goes idle, then falls
                // through to the shared break.
                if (stats[4] < stats[6]) {
                    ++stats[4];
                }
                setAction(state[9], 0, 0);
            }
            case 6:
            case 7: {
                break;
            }
            case 8: {
                // Type 8 moves from 1 to 2, stays in 2 for 50 loops counted in state[4], moves to
                // 3 once no unit overlaps its box, and returns from 3 to idle.
                switch (state[10]) {
                    case 1: {
                        setAction(0, 2, 0);
                        state[4] = 0;
                        break;
                    }
                    case 2: {
                        if (state[4] < 50) {
                            ++state[4];
                            break;
                        }
                        if (world.findUnitAt(stats[0], stats[1], flags >> 16 & 0xff, flags >> 24 & 0xff, this, true) == null) {
                            setAction(0, 3, 0);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        setAction(0, 0, 0);
                        break;
                    }
                }
                break;
            }
            case 9: {
                // Type 9 vanishes after one loop and breaks the mount link on both units.
                clearTarget();
                if (mount != null) {
                    mount.mount = null;
                }
                mount = null;
                return;
            }
            default: {
                // Units that are not visible wander: one chance in twenty to walk a random way,
                // otherwise idle, then wait two loops.
                if (!visible) {
                    if (world.random(20) == 1) {
                        setAction(world.random(4), 1, 0);
                    }
                    else {
                        setAction(state[9], 0, 0);
                    }
                    state[11] = 2;
                    return;
                }
                // state[11] counts down loops to wait before chasing the player again.
                if (state[11] > 0) {
                    --state[11];
                    return;
                }
                final byte[] directions = {0, 0, 0, 0};
                computeDirections(directions, world.player.stats[0], world.player.stats[1]);
                if (type == 4 || type == 5) {
                    final int dx = world.player.stats[0] - stats[0];
                    final int dy = world.player.stats[1] - stats[1];
                    // Types 4 and 5 shoot when within 6 pixels of the player on either axis, or on
                    // a 1 in 16 chance, then pause 4 loops.
                    if (Math.abs(dx) < 6 || Math.abs(dy) < 6 || world.random(16) == 1) {
                        if (type == 4) {
                            world.spawnProjectile(stats[0], stats[1], directions[0], 0);
                        }
                        else {
                            world.spawnProjectile(stats[0], stats[1], -1, 1);
                        }
                        state[11] = 4;
                    }
                }
                final int speed = flags >> 10 & 0x3f;
                // Walks in the first preferred direction whose next step is free or blocked only
                // by the player or a hidden unit; if none qualifies, the current action stays.
                for (int i = 0; i < directions.length; ++i) {
                    final short[] next = world.step(stats[0], stats[1], speed, directions[i]);
                    final short nextX = next[0];
                    final short nextY = next[1];
                    final Unit blocker = world.findUnitAt(nextX, nextY, flags >> 16 & 0xff, flags >> 24 & 0xff, this, true);
                    if (blocker == null || blocker == world.player || blocker.state[7] < 0) {
                        setAction(directions[i], 1, 0);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns 1 only for types 1 to 5.
     */
    int isMoving() {
        final int type = getType();
        if (type > 0 && type < 6) {
            return 1;
        }
        return 0;
    }

    boolean think(final int event, final int key) {
        final int type = getType();
        // Type 10 moves in its direction for at most 28 ticks and is hidden on a tile whose layer
        // 1 is positive, on hitting the player, who takes 6 plus world.random(6) damage, or on
        // touching any type 8 unit.
        if (type == 10) {
            if (state[7] < 0 || frames == null) {
                return false;
            }
            if (state[11] < 28) {
                ++state[11];
                if (world.getTile(state[0], state[1], 1) > 0) {
                    clearTarget();
                    return false;
                }
                final short[] bounds = { (short)(stats[0] - 2), (short)(stats[1] - 2), (short)(stats[0] + 2), (short)(stats[1] + 2) };
                if (world.player.tryAttack(bounds, state[0], state[1], false, null)) {
                    world.player.takeDamage(6 + world.random(6));
                    clearTarget();
                    return false;
                }
                for (int j = 0; j < world.entityList.size(); ++j) {
                    final Unit unit = (Unit)world.entityList.elementAt(j);
                    if (unit.getType() == 8 && unit.tryAttack(bounds, state[0], state[1], false, null)) {
                        clearTarget();
                        return false;
                    }
                }
                final int speed = flags >> 10 & 0x3f;
                final short[] next = world.step(stats[0], stats[1], speed, state[9]);
                stats[0] = next[0];
                stats[1] = next[1];
                final short[] tile = world.pixelToTile(stats[0], stats[1], null);
                state[0] = (byte)tile[0];
                state[1] = (byte)tile[1];
                return false;
            }
            clearTarget();
            return false;
        }
        else {
            if (event >= 0) {
                // Sprited units of type 0 or below take no script events.
                if (type <= 0 && frames != null) {
                    return false;
                }
                if (state[8] > 0) {
                    // A positive state[8] picks the unit's own value and label sets; otherwise the
                    // default script runs with label set 0.
                    return world.runScript(world.valueSets[state[8]], event, world.resolveValue(-1, state[8], 0, false), world.resolveValue(-1, 0, 0, false), world.labelSets[state[8]], this);
                }
                return world.runScript(Unit.defaultScript, event, 1, world.resolveValue(-1, 0, 0, false), world.labelSets[0], this);
            }
            else {
                boolean looped = false;
                boolean nextAnimationFrame = false;
                boolean advanced = false;
                if (state[7] >= 0 && frames != null) {
                    if (damage != 0) {
                        if (damageTimer < 6) {
                            ++damageTimer;
                        }
                        else {
                            damageTimer = 0;
                            damage = 0;
                        }
                    }
                    final int frameDelay = flags & 0xF;
                    // A frame delay below 2 advances every tick; otherwise only when the world's
                    // first counter is a multiple, e.g. delay 3 advances on ticks 0, 3 and 6.
                    if (frameDelay < 2 || world.counters[0] % frameDelay == 0) {
                        int length = frames[state[7]].length;
                        // A longer path stretches the loop to the path's length.
                        if (path != null && length < path.length) {
                            length = path.length;
                        }
                        if (state[6] + 1 < length) {
                            ++state[6];
                            if (path != null && state[6] == path.length * 2 / 3) {
                                nextAnimationFrame = true;
                            }
                        }
                        else {
                            // Wrapping to frame 0 sets looped, which drives the action changes
                            // below.
                            state[6] = 0;
                            looped = true;
                        }
                        world.dirty |= 0x1;
                        advanced = true;
                    }
                }
                switch (state[10]) {
                    case 0: { // idle
                        if (looped) {
                            updateAction(type);
                            break;
                        }
                        break;
                    }
                    case 1: { // walk
                        if (frames != null) {
                            final int speed = flags >> 10 & 0x3f;
                            final short[] next = world.step(stats[0], stats[1], speed, state[9]);
                            final short nextX = next[0];
                            final short nextY = next[1];
                            Unit blocker = world.findUnitAt(nextX, nextY, flags >> 16 & 0xff, flags >> 24 & 0xff, this, true);
                            // A blocked type 0 returns true when the blocker has no sprite or its
                            // event 4 handler returns true; another unit blocked by the player
                            // turns to attack it, and one blocked by anything else reverses
                            // direction, e.g. 1 becomes 3, and waits two loops.
                            if (blocker != null && blocker != this) {
                                if (type == 0) {
                                    if (blocker.frames == null) {
                                        return true;
                                    }
                                    if (blocker.think(4, 0)) {
                                        return true;
                                    }
                                }
                                else if (blocker == world.player) {
                                    final byte[] directions = {0, 0, 0, 0};
                                    computeDirections(directions, world.player.stats[0], world.player.stats[1]);
                                    setAction(directions[0], 2, 0);
                                }
                                else {
                                    setAction((getCoord(2) + 2) % 4, 1, 0);
                                    state[11] = 2;
                                }
                                // Sprite-less blockers do not stop units other than type 0, so
                                // those still move.
                                if (blocker.frames == null) {
                                    blocker = null;
                                }
                            }
                            if (blocker == null) {
                                stats[0] = nextX;
                                stats[1] = nextY;
                                final short[] tile = world.pixelToTile(stats[0], stats[1], null);
                                state[0] = (byte)tile[0];
                                state[1] = (byte)tile[1];
                                if (type == 0) {
                                    // Only type 0 moves the camera.
                                    world.updateCamera(stats[0], stats[1], false, false);
                                }
                                world.dirty |= 2;
                            }
                        }
                        if (looped && type != 0) {
                            updateAction(type);
                        }
                        break;
                    }
                    case 2: { // attack
                        if (looped) {
                            // Types 1 to 5 deal getStrength damage once per loop if the player is
                            // within their box grown by 4 pixels.
                            if (type != 0) {
                                if (type <= 5) {
                                    final int reachX = (flags >> 16 & 0xff) + 4;
                                    final int reachY = (flags >> 24 & 0xff) + 4;
                                    final short[] reach = { (short)(stats[0] - reachX), (short)(stats[1] - reachY), (short)(stats[0] + reachX), (short)(stats[1] + reachY) };
                                    if (world.player.tryAttack(reach, state[0], state[1], false, null)) {
                                        world.player.takeDamage(getStrength());
                                    }
                                }
                                updateAction(type);
                            }
                            else if (key == 0) {
                                updateAction(type);
                            }
                            else if (type == 0) {
                                if (stats[4] > 0) {
                                    --stats[4];
                                    world.onEnergyUsed();
                                }
                                else {
                                    world.renderer.onEnergyEmpty();
                                    setAction(state[9], 0, 0);
                                }
                            }
                        }
                        break;
                    }
                    case 3: { // dying
                        if (looped) {
                            // When dying ends, type 6 changes its tile, type 8 resets through
                            // updateAction, and the rest run event 2 (type 0 excepted) and are
                            // hidden unless that script changed the action.
                            if (type == 6) {
                                world.changeTile(state[0], state[1], 0, 3);
                            }
                            if (type == 8) {
                                updateAction(type);
                            }
                            else {
                                if (type != 0) {
                                    think(2, 0);
                                }
                                if (state[10] == 3) {
                                    clearTarget();
                                }
                            }
                            break;
                        }
                        break;
                    }
                }
                // Only idle and walking units reach onStep.
                if (state[10] < 2) {
                    onStep(key, advanced);
                }
                // When the stats[2] countdown reaches zero it raises event 8, and that result
                // becomes the result of think.
                if (stats[2] > 0) {
                    --stats[2];
                    if (stats[2] <= 0) {
                        return think(8, 0);
                    }
                }
                return false;
            }
        }
    }

    /**
     * Type 6 turns keys 2 and 3 into actions 4 and 5; type 8 clears state[8] and enters action 1
     * whatever the key.
     */
    void handleInput(final int key) {
        switch (getType()) {
            case 6: {
                switch (key) {
                    case 2: {
                        setAction(0, 4, 0);
                        return;
                    }
                    case 3: {
                        setAction(0, 5, 0);
                        return;
                    }
                }
                break;
            }
            case 8: {
                state[8] = 0;
                setAction(0, 1, 0);
                break;
            }
        }
    }
}
