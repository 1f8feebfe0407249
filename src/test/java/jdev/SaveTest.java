/*
 * Checks the game menu's items box and the save, continue and end-game flows, plus the screens
 * opened from it during play. The tests run in a fixed order because record stores live on across
 * tests in the one JVM. The first test needs no saved game to exist yet. The third test writes
 * store "game0" and then reads it back itself through Continue.
 */
package jdev;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaveTest extends MidletHarness {

    @Test
    @Order(1)
    void continueWithoutASavedGameSaysSo() {
        toMainMenu();
        // Without a save, loadGame returns false. Picking Continue (DOWN, SELECT) shows the "No
        // saved game" box and leaves grid null.
        assertFalse(ctx().loadGame());
        tap(DOWN);
        tap(SELECT);
        answer("No saved game", SELECT);
        waitFor(() -> screen() == MENU && menu() != null);
        assertNull(ctx().grid);
    }

    @Test
    @Order(2)
    void itemsListsTheHeldItemsUnderTheHeading() {
        GameContext g = freshGame();
        gameMenu(0);
        waitFor(() -> box() != null);
        // Game menu item 0 opens the items box. With nothing held, it has only the heading line,
        // marked by a leading #.
        assertArrayEquals(new String[] { "#Items" }, box());
        assertNotNull(field(canvas, "iconCells"), "the portrait");
        tap(SELECT);
        g.player.state[15] = 4;
        g.player.state[16] = 3;
        g.player.state[19] = 6;
        g.player.state[20] = 1;
        gameMenu(0);
        waitFor(() -> box() != null);
        // Coin 3 comes from slots 15/16 and Gem 1 from slots 19/20. The empty pair 17/18 adds no
        // line.
        assertArrayEquals(new String[] { "#Items", "Coin 3", "Gem 1" }, box());
        tap(SELECT);
    }

    @Test
    @Order(3)
    void saveThenContinueRestoresTheGame() throws Exception {
        GameContext g = freshGame();
        Unit rat = unitAt(g, 14, 2);
        rat.takeDamage(100);
        waitFor(() -> rat.state[7] < 0);
        place(g, 6, 6, 1);
        tap('5');
        waitFor(() -> g.grid[6][7] == 3);
        place(g, 5, 5, 1);
        g.player.stats[3] = 60;
        g.player.stats[4] = 20;
        g.player.state[12] = 1;
        g.player.state[15] = 4;
        g.player.state[16] = 2;
        // Passing true writes variable 1 as 1. The read form used later confirms that it survived
        // the reload.
        g.resolveValue(-1, 1, 1, true);
        int score = g.getScore();
        gameMenu(1);
        answer("Game saved", SELECT);
        RecordStore rs = RecordStore.openRecordStore("game0", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        gameMenu(5);
        answer("End this game?", SELECT);
        waitFor(() -> screen() == MENU && menu() != null);
        // Continue restores the cell (5,5), health 60, state[12], the coin count, the score, the
        // variable, dead units, debris and revealed cells. Energy is only bounded between 20 and
        // 50 because it regenerates once play resumes.
        tap(DOWN);
        tap(SELECT);
        answer("The cellar", SELECT);
        waitFor(() -> screen() == PLAY);
        assertEquals(5, (int) g.player.state[0]);
        assertEquals(5, (int) g.player.state[1]);
        assertEquals(60, (int) g.player.stats[3]);
        assertTrue(g.player.stats[4] >= 20 && g.player.stats[4] < 50);
        assertEquals(1, (int) g.player.state[12]);
        assertEquals(2, (int) g.player.state[16]);
        assertEquals(score, g.getScore());
        assertEquals(1, g.resolveValue(-1, 1, 0, false));
        assertTrue(unitAt(g, 14, 2).state[7] < 0, "the dead stay gone");
        assertTrue(unitAt(g, 7, 6).state[7] < 0);
        assertEquals(3, g.grid[6][7], "the debris stays");
        assertNotEquals(0, g.getTile(5, 8, 3) & 0x80, "the revealed cells stay");
    }

    @Test
    @Order(4)
    void endGameAsksAndNoReturnsToPlay() {
        GameContext g = freshGame();
        gameMenu(5);
        // SOFT2 answers no, so play goes on and the grid is kept. SELECT answers yes, which clears
        // the grid.
        answer("End this game?", SOFT2);
        waitFor(() -> screen() == PLAY);
        assertNotNull(g.grid);
        gameMenu(5);
        answer("End this game?", SELECT);
        waitFor(() -> screen() == MENU && menu() != null);
        assertNull(g.grid);
    }

    @Test
    @Order(5)
    void aboutHelpHighScoresAndCancelReturnToPlay() {
        freshGame();
        // Game menu items 2, 3 and 4 open screens 2, 3 and 4, and each one returns to play. SOFT1
        // opens the menu and SOFT2 closes it with no choice made.
        gameMenu(2);
        waitFor(() -> screen() == 2);
        tap(SELECT);
        waitFor(() -> screen() == PLAY);
        gameMenu(3);
        waitFor(() -> screen() == 3);
        tap(SOFT2);
        waitFor(() -> screen() == PLAY);
        gameMenu(4);
        waitFor(() -> screen() == 4);
        sleep(500);
        tap(SOFT2);
        waitFor(() -> screen() == PLAY);
        tap(SOFT1);
        waitFor(() -> menu() != null);
        tap(SOFT2);
        waitFor(() -> menu() == null && screen() == PLAY);
    }
}
