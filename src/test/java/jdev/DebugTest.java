package jdev;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.jupiter.api.Test;

class DebugTest extends MidletHarness {
    @Test
    void debug() {
        GameContext g = freshGame();
        g.player.state[12] = 0;
        g.player.state[11] = 0;
        g.player.takeDamage(1000);
        waitFor(() -> current() instanceof Form);
        ((TextField) field(canvas, "inputField")).setString("");
        canvas.commandAction((Command) field(canvas, "okCommand"), current());
        waitFor(() -> screen() == 4);
        for (int i = 0; i < 5; i++) { System.out.println("paused " + field(canvas, "paused") + " " + screen() + " " + field(canvas, "heldKey")); sleep(200); }
        tap(SELECT);
        for (int i = 0; i < 5; i++) { System.out.println("paused " + field(canvas, "paused") + " " + screen() + " " + menu()); sleep(200); }
    }
}
