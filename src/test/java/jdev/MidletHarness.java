package jdev;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.jupiter.api.BeforeAll;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host and drives its canvas
 * with key events, reading the canvas's private state by reflection.
 */
abstract class MidletHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;
    static final int MENU = 100, PLAY = 101;

    static SpriteRenderer canvas;

    @BeforeAll
    static void startMidlet() throws Exception {
        if (canvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "jdev.CatMID" });
        waitFor(() -> CatMID.instance != null && current() instanceof SpriteRenderer);
        canvas = (SpriteRenderer) current();
    }

    static Displayable current() {
        return Display.getDisplay(CatMID.instance).getCurrent();
    }

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int screen() {
        return (Byte) field(canvas, "screenState");
    }

    static GameContext ctx() {
        return (GameContext) field(canvas, "context");
    }

    /** Lines of the open text box, or null. */
    static String[] box() {
        return (String[]) field(canvas, "wrappedLines");
    }

    static String boxText() {
        String[] lines = box();
        return lines == null ? null : String.join("", lines);
    }

    static String[] menu() {
        return (String[]) field(canvas, "choices");
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, () -> "timed out on screen " + screen() + ", box " + boxText()
                    + ", showing " + current());
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A short press, polled by the loop on its next tick. */
    static void tap(int key) {
        waitFor(() -> !(Boolean) field(canvas, "paused"));
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        sleep(150);
    }

    static void hold(int key, int ms) {
        canvas.keyPressed(key);
        sleep(ms);
        canvas.keyReleased(key);
        sleep(150);
    }

    /** Waits for a text box holding the text, closes it with select and waits for it to go. */
    static void answer(String text, int key) {
        waitFor(() -> boxText() != null && boxText().contains(text));
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        waitFor(() -> box() == null || !boxText().contains(text));
    }

    static void toMainMenu() {
        if (screen() == PLAY) {
            gameMenu(5);
            answer("End this game?", SELECT);
        }
        waitFor(() -> {
            if (screen() == 0) {
                canvas.keyPressed('1');
                canvas.keyReleased('1');
            }
            return screen() == MENU && menu() != null && ctx() != null;
        });
    }

    /** From the main menu, ending a running game first: item 0 starts scene 0. */
    static GameContext freshGame() {
        toMainMenu();
        tap(SELECT);
        answer("The cellar", SELECT);
        waitFor(() -> screen() == PLAY);
        return ctx();
    }


    /** Opens the game menu during play and picks an item. */
    static void gameMenu(int item) {
        waitFor(() -> {
            if (menu() == null && !ctx().isBusy()) {
                tap(SOFT1);
                sleep(300);
            }
            return menu() != null;
        });
        for (int i = 0; i < item; i++) {
            tap(DOWN);
        }
        tap(SELECT);
    }

    /** The colour of a pixel of the canvas as paint draws it now. */
    static int pixel(int x, int y) {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(canvas.getWidth(),
                canvas.getHeight());
        canvas.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Puts the player on a cell's centre, facing a direction, and lets the camera follow. */
    static void place(GameContext g, int col, int row, int dir) {
        g.player.state[0] = (byte) col;
        g.player.state[1] = (byte) row;
        g.tileToPixel(col, row, g.player.stats);
        g.player.setAction(dir, 0, 0);
        g.updateCamera(g.player.stats[0], g.player.stats[1], true, true);
        sleep(150);
    }

    /** The first unit of scene 0 standing on a cell. */
    static Unit unitAt(GameContext g, int col, int row) {
        for (int i = 1; i < g.entityList.size(); i++) {
            Unit u = (Unit) g.entityList.elementAt(i);
            if (u.state[2] == col && u.state[3] == row) {
                return u;
            }
        }
        return null;
    }
}
