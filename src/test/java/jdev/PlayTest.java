/*
 * Plays whole sessions through the harness and checks the results. Each test starts a fresh scene
 * with freshGame, or returns to the main menu. It moves the player with place or held keys. It
 * then reads GameContext fields, Unit state and stats arrays, and painted pixels to check
 * movement, fighting, enemy attacks, items, death, scene clearing and the menu screens. Every test
 * shares the one MIDlet and canvas that MidletHarness starts, so each one begins by ending any
 * running game.
 */
package jdev;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PlayTest extends MidletHarness {

    @Test
    void newGameLoadsSceneWithFogUnitsAndHud() {
        GameContext g = freshGame();
        assertEquals("The cellar", g.sceneName);
        // Thirteen entries: the player at index 0 and twelve scene units, which is why unitAt
        // scans from index 1.
        assertEquals(13, g.entityList.size());
        assertSame(g.player, g.entityList.elementAt(0));
        assertEquals(3, (int) g.player.state[0]);
        assertEquals(2, (int) g.player.state[1]);
        assertEquals((byte) -1, field(canvas, "progress"));
        assertEquals((byte) -1, field(canvas, "transitionDirection"));
        // Bit 0x80 of tile layer 3 marks a revealed cell: a cell next to the start (3,2) has it,
        // while the far cell (9,9) is still fogged.
        assertNotEquals(0, g.getTile(4, 3, 3) & 0x80);
        assertEquals(0, g.getTile(9, 9, 3) & 0x80);
        int h = canvas.getHeight();
        // Two HUD pixels seven rows above the bottom edge are checked: pure blue at x 36 and
        // yellow at x 77.
        assertEquals(0x0000FF, pixel(36, h - 7));
        assertEquals(0xF0F000, pixel(77, h - 7));
        short[] s = g.toScreen(g.player.stats[0], g.player.stats[1]);
        // Cells are 16 pixels wide, so the centre of (9,9) is 9*16+8 = 152. Once mapped by
        // toScreen and shifted by metrics[6] and metrics[7], the player's spot paints non-black
        // and the fogged cell paints black.
        assertNotEquals(0, pixel(s[0] + g.metrics[6], s[1] + g.metrics[7]));
        s = g.toScreen(9 * 16 + 8, 9 * 16 + 8);
        assertEquals(0, pixel(s[0] + g.metrics[6], s[1] + g.metrics[7]));
    }

    @Test
    void movingTurnsWalksRevealsAndIsBlocked() {
        GameContext g = freshGame();
        int x = g.player.stats[0];
        hold(RIGHT, 400);
        assertEquals(1, (int) g.player.state[9]);
        assertTrue(g.player.stats[0] > x);
        hold('2', 1500);
        assertEquals(2, (int) g.player.state[9]);
        assertEquals(1, (int) g.player.state[1]);
        // The centre of row 1 is 1*16+8 = 24, so y >= 23 shows that the wall above halts the
        // player within a pixel of that centre.
        assertTrue(g.player.stats[1] >= 23, "the top wall blocks");
        place(g, 7, 4, 0);
        Unit crate = unitAt(g, 7, 6);
        hold('8', 1000);
        // Walking down from (7,4), the player must stop at least 14 pixels above the crate's
        // centre at (7,6).
        assertTrue(g.player.stats[1] <= crate.stats[1] - 14, "the crate blocks");
        hold('6', 1000);
        assertTrue(g.metrics[0] > 0, "the camera follows");
        assertNotEquals(0, g.getTile(g.player.state[0] + 2, g.player.state[1], 3) & 0x80);
    }

    @Test
    void fightingHitsTheNearestCreatureAndCostsEnergy() {
        GameContext g = freshGame();
        // The archer is moved to (14,2), two cells right of where the player will stand. Both the
        // pixel centre (stats) and the cell (state) are set so they agree. The unit already there
        // first has its target cleared.
        Unit archer = unitAt(g, 15, 4);
        unitAt(g, 14, 2).clearTarget();
        archer.stats[0] = 14 * 16 + 8;
        archer.stats[1] = 2 * 16 + 8;
        archer.state[0] = 14;
        archer.state[1] = 2;
        place(g, 12, 2, 1);
        tap('5');
        // stats[3] is health and stats[5] its maximum, so the archer's health falling below the
        // maximum shows the single tap of '5' landed.
        assertTrue(archer.stats[3] < archer.stats[5], "the archer is hit");
        assertTrue(g.player.stats[4] < 50, "a hit costs energy");
        assertEquals(1, (int) g.player.state[9], "the hero turns to it");
        assertFalse(g.pendingList.isEmpty(), "the hit effect shows");
        int health = archer.stats[3];
        Unit bomber = unitAt(g, 13, 9);
        // The bomber is moved to (12,3), directly below the player and nearer than the archer,
        // with 1 health point, so the first strike of the held key kills it and later strikes go
        // to the archer.
        bomber.stats[0] = 12 * 16 + 8;
        bomber.stats[1] = 3 * 16 + 8;
        bomber.state[0] = 12;
        bomber.state[1] = 3;
        bomber.stats[3] = 1;
        sleep(150);
        hold('5', 600);
        assertTrue(bomber.isDone(false), "the nearer creature falls to the first strike");
        assertTrue(archer.stats[3] < health, "holding the key goes on hitting the next one");
        int energy = g.player.stats[4];
        sleep(1000);
        assertTrue(g.player.stats[4] > energy, "energy comes back while idle");
        // With only 2 energy, pressing '5' brings up the out-of-energy box. The key is released
        // only after the box is answered.
        g.player.stats[4] = 2;
        canvas.keyPressed('5');
        answer("Out of energy!", SELECT);
        canvas.keyReleased('5');
    }

    /** Whether a projectile of an archetype is in flight. */
    static boolean fired(GameContext g, int archetype) {
        // A projectile is a pending unit of type 10. Its archetype is recognised by comparing its
        // frames by reference with the canvas's animation set.
        for (int i = 0; i < g.pendingList.size(); i++) {
            Unit u = (Unit) g.pendingList.elementAt(i);
            if (u.getType() == 10 && u.frames == canvas.animations[archetype]) {
                return true;
            }
        }
        return false;
    }

    @Test
    void enemiesStrikeShootAndDropBombsWithHealthBars() {
        GameContext g = freshGame();
        Unit bomber = unitAt(g, 13, 9);
        Unit archer = unitAt(g, 15, 4);
        // The player is put near the bomber at (13,9) and then near the archer at (15,4), waiting
        // at each for archetype 2 and then archetype 1 to be in flight.
        place(g, 11, 9, 1);
        waitFor(() -> fired(g, 2));
        place(g, 12, 4, 1);
        waitFor(() -> fired(g, 1));
        Unit rat = unitAt(g, 14, 2);
        place(g, 14, 3, 2);
        rat.stats[0] = g.player.stats[0];
        rat.stats[1] = (short) (g.player.stats[1] - 16);
        g.player.stats[3] = g.player.stats[5];
        g.player.state[11] = 0;
        // state[11] is cleared on every poll, as other tests do before damage, until the unit one
        // cell (16 pixels) above lowers the player's full health.
        waitFor(() -> {
            g.player.state[11] = 0;
            return g.player.stats[3] < g.player.stats[5];
        });
        assertTrue(archer.visible && bomber.visible);
        short[] b = { 0, 0, 0, 0 };
        short[] s = g.toScreen(bomber.stats[0], bomber.stats[1]);
        // b receives the bomber's on-screen frame bounds. A white pixel a quarter of the way
        // across and 3 rows above its top is the health bar's frame.
        canvas.computeUnionBounds(s[0], s[1], bomber.frames[0][0], b, -1);
        assertTrue(pixel(b[0] + (b[2] - b[0]) / 4, b[1] - 3) == 0xFFFFFF, "the health bar frame");
    }

    @Test
    void itemsAreTakenTrapsFireAndCratesBreak() {
        GameContext g = freshGame();
        place(g, 2, 10, 1);
        hold(RIGHT, 300);
        answer("Found 1 Coin", SELECT);
        // Items sit in slot pairs of type and count: the coin is type 4 with count 1 in state[15]
        // and state[16].
        assertEquals(4, (int) g.player.state[15]);
        assertEquals(1, (int) g.player.state[16]);
        Unit trap = unitAt(g, 3, 8);
        place(g, 2, 8, 1);
        hold(RIGHT, 300);
        answer("A trap snaps shut", SELECT);
        assertTrue(trap.state[10] > 0);
        place(g, 6, 6, 1);
        tap('5');
        // grid is indexed [row][col]. Striking from (6,6) turns the crate cell (7,6) into 3, and
        // the crate's state[7] goes negative.
        waitFor(() -> g.grid[6][7] == 3);
        assertTrue(unitAt(g, 7, 6).state[7] < 0);
    }

    @Test
    void livesRunOutIntoTheNameFormAndHighScores() throws Exception {
        GameContext g = freshGame();
        g.player.state[11] = 0;
        g.player.takeDamage(1000);
        assertTrue(g.isBusy());
        // Damage of 1000 kills: the context turns busy and state[7] shows 16. The death then ends
        // in a respawn where state[12] is 2, blinking state[11] is 120, the column is 3 and health
        // is full.
        assertEquals(16, (int) g.player.state[7], "the dying row");
        waitFor(() -> g.player.state[12] == 2);
        assertEquals(120, (int) g.player.state[11], "back blinking");
        assertEquals(3, (int) g.player.state[0]);
        assertEquals(g.player.stats[5], g.player.stats[3]);
        // counters[1] seeds the score of 77. With state[12] at 0 the next death goes to the name
        // form instead of a respawn.
        g.counters[1] = 77;
        g.player.state[12] = 0;
        g.player.state[11] = 0;
        g.player.takeDamage(1000);
        waitFor(() -> current() instanceof Form);
        ((TextField) field(canvas, "inputField")).setString("");
        canvas.commandAction((Command) field(canvas, "okCommand"), current());
        waitFor(() -> screen() == 4);
        assertEquals("Player", ((String[]) field(canvas, "names"))[0]);
        assertEquals(77, ((int[]) field(canvas, "scores"))[0]);
        RecordStore rs = RecordStore.openRecordStore("sc", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        sleep(500);
        tap(SELECT);
        GameContext g2 = freshGame();
        g2.counters[1] = 500;
        g2.player.state[12] = 0;
        g2.player.state[11] = 0;
        g2.player.takeDamage(1000);
        waitFor(() -> current() instanceof Form);
        // A new Cancel command, not the canvas's own, still records nothing: 77 stays on top even
        // though this score is 500.
        canvas.commandAction(new Command("Cancel", Command.CANCEL, 1), current());
        waitFor(() -> current() == canvas);
        assertEquals(77, ((int[]) field(canvas, "scores"))[0], "cancel records nothing");
    }

    @Test
    void clearedScenesLeadOnAndTheLastIsAWin() {
        GameContext g = freshGame();
        // Holding key type 3 and gem type 6 (one each), with counters[3] at 99, finishes the first
        // scene. The next scene's title box then appears.
        g.player.state[15] = 3;
        g.player.state[16] = 1;
        g.player.state[17] = 6;
        g.player.state[18] = 1;
        g.counters[3] = 99;
        answer("The yard", SELECT);
        assertEquals(1, g.counters[4]);
        assertEquals(100, g.getScore());
        // Slot 15, which held the key, is emptied on the scene change while the gem in slot 17
        // stays. Every cell of the new scene is already revealed.
        assertEquals(0, (int) g.player.state[15], "scene-bound items are dropped");
        assertEquals(6, (int) g.player.state[17]);
        assertNotEquals(0, g.getTile(8, 6, 3) & 0x80, "all revealed");
        for (int i = 1; i < g.entityList.size(); i++) {
            ((Unit) g.entityList.elementAt(i)).takeDamage(100);
        }
        // Killing every unit of the second scene finishes the last scene. Play then goes straight
        // to the name form, with a score of 310.
        waitFor(() -> current() instanceof Form);
        assertEquals(100 + 200 + 8 + 1 + 1, g.getScore());
        canvas.commandAction(new Command("Cancel", Command.CANCEL, 1), current());
        waitFor(() -> current() == canvas);
    }

    @Test
    void aboutHelpAndHighScoresOpenAndGoBack() {
        toMainMenu();
        tap(DOWN);
        tap(DOWN);
        tap(SELECT);
        // From the main menu, screen 2 is closed with SELECT, while screen 3 (which scrolls with
        // DOWN) and screen 4 are closed with SOFT2.
        waitFor(() -> screen() == 2);
        tap(SELECT);
        waitFor(() -> screen() == MENU && menu() != null);
        tap(UP);
        tap(UP);
        tap(UP);
        tap(SELECT);
        waitFor(() -> screen() == 3);
        tap(DOWN);
        assertEquals(1, field(canvas, "selection"), "help scrolls");
        tap(SOFT2);
        waitFor(() -> screen() == MENU && menu() != null);
        tap(UP);
        tap(UP);
        tap(SELECT);
        waitFor(() -> screen() == 4);
        tap(SOFT2);
        waitFor(() -> screen() == MENU && menu() != null);
    }
}
