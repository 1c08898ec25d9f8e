/*
 * MIDlet entry point: it keeps itself in a static field for getDisplay, builds the game canvas
 * once on first start, and exitGame shuts the game down before notifying the platform.
 */
package SelmeTro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID
extends MIDlet {

    static CatMID instance;

    static IslandGameCanvas game = null;

    public CatMID() {
        instance = this;
    }

    @Override
    public void startApp() {
        // The null check stops a resumed MIDlet from building a second canvas.
        if (game == null) {
            game = new IslandGameCanvas(this);
            game.switchTo(game);
        }
    }

    static Display getDisplay() {
        return Display.getDisplay(instance);
    }

    @Override
    public void pauseApp() {
        //empty method
    }

    @Override
    public void destroyApp(boolean unconditional) {
        //empty method
    }

    public static void exitGame() {
        game.shutdown();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
