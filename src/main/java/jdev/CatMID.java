package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the game canvas current and starts its thread on the first startApp.
 */
public final class CatMID extends MIDlet {
    static CatMID instance;
    private Screen screen;

    protected final void startApp() {
        CatMID.instance = this;
        if (this.screen == null) {
            this.screen = new Screen();
            Display.getDisplay(this).setCurrent(this.screen);
            new Thread(this.screen).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
