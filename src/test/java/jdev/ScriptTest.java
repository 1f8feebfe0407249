package jdev;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ScriptTest extends MidletHarness {

    /**
     * Packs the event mask into the top byte, the opcode letter next, and operands a and b into
     * the low bytes, each cut to 8 bits; for example, op(1, 'S', 9, 7) gives 0x01530907.
     */
    static int op(int mask, char op, int a, int b) {
        return mask << 24 | op << 16 | (a & 0xFF) << 8 | (b & 0xFF);
    }

    static int var(int i) {
        return ctx().resolveValue(-1, i, 0, false);
    }

    /** Waits for a box holding the text and tells whether it has a portrait beside it. */
    static boolean withPortrait(String text) {
        // A non-null iconCells while the box is open means a portrait is drawn beside the text.
        waitFor(() -> boxText() != null && boxText().contains(text));
        return field(canvas, "iconCells") != null;
    }

    @Test
    void theTalkerMovesOnAndTakesTheKeyToFinishTheScene() {
        GameContext g = freshGame();
        place(g, 3, 3, 0);
        hold(DOWN, 300);
        // Walking down from (3,3) into the talker starts its script. Each later step needs the
        // previous box answered first.
        assertTrue(withPortrait("Welcome"));
        answer("Welcome", SELECT);
        waitFor(() -> var(1) == 1);
        answer("Psst", SELECT);
        hold(DOWN, 300);
        assertTrue(withPortrait("No key yet?"));
        answer("No key yet?", SELECT);
        // Putting key type 3 in slot 15/16 leads the talker to take the key and hand over a gem.
        // The scene then ends, with counters[4] at 1 and maximum health stats[5] at 120.
        g.player.state[15] = 3;
        g.player.state[16] = 1;
        hold(DOWN, 300);
        assertTrue(withPortrait("My key!"));
        answer("My key!", SELECT);
        waitFor(() -> boxText() != null && boxText().contains("Found 1 Gem"));
        assertFalse(g.player.applyEffect(3, -1, false), "the key is taken");
        assertTrue(g.player.applyEffect(6, -1, false), "the gem is given");
        answer("Found 1 Gem", SELECT);
        answer("The yard", SELECT);
        assertEquals(1, g.counters[4]);
        assertEquals(120, (int) g.player.stats[5]);
    }

    @Test
    void aQuestionAndAChoiceGateTheLeverThatOpensTheDoor() {
        GameContext g = freshGame();
        Unit door = unitAt(g, 10, 4);
        place(g, 9, 4, 1);
        hold(RIGHT, 300);
        answer("The door is locked", SELECT);
        place(g, 3, 5, 0);
        hold(DOWN, 300);
        // Refusing with SOFT2 jumps the script past its E, so no follow-up box opens.
        answer("Pull the lever?", SOFT2);
        sleep(300);
        assertNull(box(), "refusing skips past E");
        hold(DOWN, 300);
        answer("Pull the lever?", SELECT);
        waitFor(() -> boxText() != null && boxText().contains("Which way?"));
        assertArrayEquals(new String[] { "Up", "Down" }, (String[]) field(canvas, "options"));
        // The box's height leaves room for its wrapped lines plus three more lines for the
        // options.
        assertTrue((Short) field(canvas, "textHeight") >= (box().length + 3) * canvas.lineHeight, "room for the options");
        // The first option, "Up", opens nothing. Choosing "Down" gives "Clank!", sets the door's
        // state[10] to 4 and variable 0 to 1, and lets the player walk past column 10.
        tap(SELECT);
        sleep(300);
        assertEquals(0, (int) door.state[10], "the wrong way opens nothing");
        hold(DOWN, 300);
        answer("Pull the lever?", SELECT);
        waitFor(() -> boxText() != null && boxText().contains("Which way?"));
        tap(DOWN);
        tap(SELECT);
        answer("Clank!", SELECT);
        assertEquals(4, (int) door.state[10]);
        assertEquals(1, var(0));
        place(g, 9, 4, 1);
        hold(RIGHT, 800);
        assertTrue(g.player.state[0] >= 11, "the open door no longer blocks");
    }

    @Test
    void aTimerBringsEvent8Later() {
        GameContext g = freshGame();
        place(g, 3, 3, 0);
        hold(DOWN, 300);
        answer("Welcome", SELECT);
        // No box appears for 1.5 seconds after "Welcome". The "Psst" box arrives later, on its
        // own.
        sleep(1500);
        assertNull(box());
        answer("Psst", SELECT);
    }

    @Test
    void deathsRunTheScenesOwnScript() {
        GameContext g = freshGame();
        g.player.stats[4] = 20;
        // The rat's death runs the scene's script, which raises energy from 20 to 30.
        unitAt(g, 14, 2).takeDamage(100);
        assertEquals(30, (int) g.player.stats[4]);
    }

    @Test
    void aUnitWithoutAClassDoesNothing() {
        GameContext g = freshGame();
        Unit crate = unitAt(g, 7, 6);
        // A unit without a class has no script, so think returns false. Bumping into the crate
        // opens no box and the player stays at column 6.
        assertFalse(crate.think(8, 0));
        place(g, 6, 6, 1);
        hold(RIGHT, 400);
        sleep(300);
        assertNull(box());
        assertEquals(6, (int) g.player.state[0]);
    }

    @Test
    void instructionsRunOnlyForTheEventsInTheirMask() {
        toMainMenu();
        ctx().resolveValue(-1, 9, 0, true);
        ctx().resolveValue(-1, 10, 0, true);
        // The scripts run with event 1, so the instruction with mask 2 is skipped and the one with
        // mask 1|4 runs.
        ctx().runScript(new int[] { op(2, 'S', 9, 7), op(1 | 4, 'S', 10, 5) }, 1, 0, 0, null, null);
        assertEquals(0, var(9));
        assertEquals(5, var(10));
    }

    @Test
    void aFailedTestSkipsPastTheNextE() {
        toMainMenu();
        // The test I 0 1 compares the state with 1. With state 0 it fails, so only variable 13,
        // set after the E, changes. With state 1 variables 11 and 12 are both set, summing to 2.
        int[] p = { op(1, 'I', 0, 1), op(1, 'S', 11, 1), op(1, 'S', 12, 1), op(1, 'E', 0, 0), op(1, 'S', 13, 1) };
        for (int i = 11; i <= 13; i++) {
            ctx().resolveValue(-1, i, 0, true);
        }
        ctx().runScript(p, 1, 0, 0, null, null);
        assertEquals(0, var(11) + var(12));
        assertEquals(1, var(13));
        ctx().runScript(p, 1, 1, 0, null, null);
        assertEquals(2, var(11) + var(12));
    }

    @Test
    void rReturnsItsValueAndTheEndReturnsFalse() {
        toMainMenu();
        ctx().resolveValue(-1, 14, 0, true);
        // R 0 1 returns true before the following S runs. R 0 0 returns false. An R masked out for
        // event 1 falls off the end, which also gives false.
        assertTrue(ctx().runScript(new int[] { op(1, 'R', 0, 1), op(1, 'S', 14, 1) }, 1, 0, 0, null, null));
        assertEquals(0, var(14));
        assertFalse(ctx().runScript(new int[] { op(1, 'R', 0, 0) }, 1, 0, 0, null, null));
        assertFalse(ctx().runScript(new int[] { op(2, 'R', 0, 1) }, 1, 0, 0, null, null));
    }

    @Test
    void iTestsTheStateWithA0AndTheStageOtherwise() {
        toMainMenu();
        int[] p = { op(1, 'I', 0, 3), op(1, 'R', 0, 1), op(1, 'E', 0, 0), op(1, 'I', 1, 4), op(1, 'R', 0, 1) };
        assertTrue(ctx().runScript(p, 1, 3, 0, null, null));
        assertTrue(ctx().runScript(p, 1, 0, 4, null, null));
        assertFalse(ctx().runScript(p, 1, 4, 3, null, null));
    }
}
