package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * The base of the modal panels in resources.handlers, which have the keys while inputMode is 4.
 */
abstract class EffectHandler {
    // frames in which a newly opened panel ignores keys
    static int phase;
    protected ResourceTable resources;

    EffectHandler(ResourceTable resources) {
        this.resources = resources;
    }

    // the key pressed since the last frame, 0 for none
    protected final int takeKey() {
        int key = this.resources.screen.key;
        this.resources.screen.key = 0;
        if (EffectHandler.phase > 0) {
            --EffectHandler.phase;
            return 0;
        }
        return key;
    }

    // a box with the register's five values
    protected final void drawRegister(int index, int colour) {
        Graphics g = this.resources.screen.graphics;
        Screen.fill(g, colour, 8, 64, this.resources.screen.getWidth() - 16, 48);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 5; ++i) {
            g.drawString(String.valueOf(this.resources.registers[index][i]), 16 + 30 * i, 80, Graphics.TOP | Graphics.LEFT);
        }
    }

    // the last panel ends: the keys go back to play
    protected final void close() {
        this.resources.handlers.removeAllElements();
        this.resources.screen.inputMode = 0;
    }
}
