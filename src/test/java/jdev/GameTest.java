package jdev;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * A fresh level for each test, on the emulator's headless device, stepped by the test.
 */
abstract class GameTest {
    @BeforeClass
    public static void device() {
        Headless.main(new String[]{"--rms", "memory"});
    }

    final Screen screen = new Screen();
    final ResourceTable resources = new ResourceTable(this.screen);
    final Actor player = this.resources.player;
    final Actor giver = (Actor)this.resources.actors.elementAt(0);
    final Actor enemy = (Actor)this.resources.actors.elementAt(1);

    // a game action, or a key code where it is one of the digit keys
    final void press(int key) {
        this.screen.keyPressed((key >= Canvas.KEY_NUM0) ? key : this.screen.getKeyCode(key));
    }

    final void steps(int frames) {
        for (int i = 0; i < frames; ++i) {
            this.resources.world.step(true, true);
        }
    }

    // keys and menu on, as the opening scene leaves them
    final void play() {
        this.resources.dispatcher.handleSceneCommand(0, 6, (byte)1, (byte)1);
    }

    static void await(BooleanSupplier condition) {
        for (int i = 0; (i < 1000) && !condition.getAsBoolean(); ++i) {
            Screen.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
