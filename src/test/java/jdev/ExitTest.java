/*
 * Checks that choosing the main menu item one step up ends the MIDlet and leaves the canvas
 * flagged to exit.
 */
package jdev;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ExitTest extends MidletHarness {

    @Test
    void exitQuits() {
        toMainMenu();
        tap(UP);
        tap(SELECT);
        waitFor(() -> CatMID.instance == null);
        assertTrue((Boolean) field(canvas, "exitRequested"));
    }
}
