/*
 * Boots the MIDlet in a headless emulator with an in-memory record store, then waits until the
 * Screen and its resources exist and keeps both in static fields. Both tests act on that one
 * running MIDlet. The first plays the opening scene with two FIRE presses, then checks the quest
 * state and drawn pixels. The second checks that the pound key makes the phone show a message.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * The MIDlet as the phone starts it: the opening scene, then play.
 */
public class StartTest {
    private static Screen screen;
    private static ResourceTable resources;

    @BeforeClass
    public static void start() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "jdev.CatMID"});
        // The screen sets current before its resources, so both are waited for.
        GameTest.await(() -> (Screen.current != null) && (Screen.current.resources != null));
        StartTest.screen = Screen.current;
        StartTest.resources = StartTest.screen.resources;
    }

    private static int pixelAt(short[] position) {
        int[] rgb = new int[1];
        // Reads one pixel of the drawn frame at the screen origin plus the actor's position.
        StartTest.screen.frame.getRGB(rgb, 0, 1, StartTest.screen.originX() + position[0], StartTest.screen.originY() + position[1], 1, 1);
        // Drops the alpha byte, so only the colour is compared.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void openingSceneAcceptsTheQuestAndShowsTheLevel() {
        // FIRE is pressed only once the panel is shown and its effect has settled.
        GameTest.await(() -> (StartTest.screen.inputMode == 4) && (EffectHandler.phase == 0));
        StartTest.screen.keyPressed(StartTest.screen.getKeyCode(Canvas.FIRE));
        GameTest.await(() -> StartTest.resources.activeScript == 0);
        StartTest.screen.keyPressed(StartTest.screen.getKeyCode(Canvas.FIRE));
        // Input returns to the player when the opening scene ends.
        GameTest.await(() -> StartTest.resources.player.inputEnabled);
        Actor giver = (Actor)StartTest.resources.actors.elementAt(0);
        assertEquals(2, StartTest.resources.registers[0][0]);
        assertSame(StartTest.screen.spriteFrames[4][3], giver.icon);
        assertEquals(2, giver.variant);
        assertTrue(ActionDispatcher.charged);
        assertTrue(StartTest.resources.camera.following);

        short[] floor = new short[2];
        short[] rock = new short[2];
        StartTest.resources.tileToPixel(5, 5, floor);
        // Tile (5, 5) is pixel (88, 88) and (6, 3) is (104, 56).
        StartTest.resources.tileToPixel(6, 3, rock);
        // player, enemy, floor, a map object: colours 229, 900, 131, 666
        GameTest.await(() -> (StartTest.pixelAt(StartTest.resources.player.position) == 0x3838FC) && (StartTest.pixelAt(((Actor)StartTest.resources.actors.elementAt(1)).position) == 0xFC0000) && (StartTest.pixelAt(floor) == 0x1C541C) && (StartTest.pixelAt(rock) == 0xA8A8A8));
    }

    @Test
    public void poundAsksThePhoneToOpenThePortal() {
        String[] shown = new String[1];
        // Keeps the text of the latest message the emulator shows.
        Message.addListener((level, title, text, error) -> shown[0] = text);
        // KEY_POUND is already a key code. FIRE is a game action, so it goes through getKeyCode.
        StartTest.screen.keyPressed(Canvas.KEY_POUND);
        GameTest.await(() -> (shown[0] != null) && shown[0].endsWith("http://portal.example/gamecms/go/jpgd"));
    }
}
