/*
 * Drives the canvas from its splash screen to the main menu by reading its private fields: the
 * frame counter falls on its own, a key press drops it to 1, and the six menu entries wrap at both
 * ends.
 */
package jdev;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StartTest extends MidletHarness {

    @Test
    void splashCountsDownThenTitleAndMenuWrapAround() {
        assertEquals((byte) 0, field(canvas, "screenState"));
        int count = (Integer) field(canvas, "frameCounter");
        sleep(600);
        assertTrue((Integer) field(canvas, "frameCounter") < count, "the countdown runs");
        canvas.keyPressed('1');
        assertEquals(1, field(canvas, "frameCounter"), "a key cuts it short");
        canvas.keyReleased('1');
        waitFor(() -> screen() == 1);
        toMainMenu();
        assertArrayEquals(new String[] { "New game", "Continue", "About", "Help", "High scores", "Exit" }, menu());
        assertEquals(0, field(canvas, "selection"));
        tap(UP);
        assertEquals(5, field(canvas, "selection"));
        tap(DOWN);
        // Down from entry 5 wraps to 0, and the second down reaches 1.
        tap(DOWN);
        assertEquals(1, field(canvas, "selection"));
        tap(UP);
    }
}
