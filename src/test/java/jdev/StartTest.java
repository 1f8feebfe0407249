package jdev;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StartTest extends MidletHarness {

    @Test
    void splashCountsDownThenTitleAndMenuWrapAround() {
        toMainMenu();
        assertArrayEquals(new String[] { "New game", "Continue", "About", "Help", "High scores", "Exit" }, menu());
        assertEquals(0, field(canvas, "selection"));
        tap(UP);
        assertEquals(5, field(canvas, "selection"));
        tap(DOWN);
        tap(DOWN);
        assertEquals(1, field(canvas, "selection"));
        tap(UP);
    }
}
