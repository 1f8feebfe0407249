/*
 * Hosts the game as a MIDlet: the constructor records the running instance so the static quit can
 * reach it, and startApp puts the sprite canvas on the display, rebuilding it if absent.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
    /**
     * Running MIDlet instance
     */
    static CatMID instance;
    /**
     * Canvas instance
     */
    private SpriteRenderer canvas = new SpriteRenderer();

    public CatMID() {
        instance = this;
    }

    public void startApp() {
        if(canvas == null) {
            canvas = new SpriteRenderer();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() { }

    public void destroyApp(final boolean unconditional) { }

    //shuts the MIDlet down and releases the running instance
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

}
