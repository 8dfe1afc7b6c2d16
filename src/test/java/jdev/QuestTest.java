/*
 * Tests register 0 driven through handleRegisterCommand for the giver actor. The quest field
 * aliases that register, so values written here feed the dispatcher and its results are read back.
 * Command 1 blocks while its panels wait for keys. answerPanels therefore runs it on a second
 * thread, and the test thread presses keys once each panel is ready.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class QuestTest extends GameTest {
    /**
     * A field initializer, run after GameTest's fields are set, so resources is already there.
     */
    private final int[] quest = this.resources.registers[0];

    // register command 1 opens the panels of register 0; each key is pressed once the panel it
    // is meant for has the keys
    private void answerPanels(int first, int second) throws InterruptedException {
        // Run apart because the command returns only after the panels are answered.
        Thread scene = new Thread(() -> this.resources.dispatcher.handleRegisterCommand(this.giver, 1, 0, 1, 0));
        scene.start();
        // Pressing before a handler exists and its phase reaches 0 would lose the key.
        GameTest.await(() -> (this.resources.handlers.size() != 0) && (EffectHandler.phase == 0));
        this.press(first);
        if (second != 0) {
            GameTest.await(() -> this.resources.activeScript == 0);
            this.press(second);
        }
        // Bounded wait. The checks after it prove the panels closed and input mode went back to 0.
        scene.join(5000);
        assertEquals(0, this.resources.handlers.size());
        assertEquals(0, this.screen.inputMode);
    }

    @Test
    public void fireAcceptsAndCountsTheSlotsThatHoldTheItem() throws InterruptedException {
        // mode 1: slots of item 2 (mode 3, counts of a kind, is played by the opening scene)
        this.quest[1] = 1;
        this.quest[2] = 2;
        this.answerPanels(Canvas.FIRE, Canvas.LEFT);
        // Accepted: index 0 becomes 1, and index 4 holds the count, 1, of slots holding item 2.
        assertArrayEquals(new int[]{1, 1, 2, 4, 1}, this.quest);
    }

    @Test
    public void anotherKeyDeclines() throws InterruptedException {
        this.answerPanels(Canvas.LEFT, 0);
        // A declined quest keeps every value of register 0, with index 0 still 0.
        assertArrayEquals(new int[]{0, 3, 9, 4, 0}, this.quest);
    }

    @Test
    public void progressIsClampedAtTheRequiredValue() {
        this.quest[0] = 1;
        this.resources.dispatcher.handleRegisterCommand(this.giver, 3, 0, 3, 0);
        assertEquals(3, this.quest[4]);
        assertEquals(1, this.quest[0]);
        this.resources.dispatcher.handleRegisterCommand(this.giver, 3, 0, 5, 0);
        // Progress 0 + 3 gave 3. Then 3 + 5 = 8 is clamped to the required 4 at index 3, and index
        // 0 moves from 1 to 2.
        assertEquals(4, this.quest[4]);
        assertEquals(2, this.quest[0]);
    }

    @Test
    public void iconShowsWhetherThePlayerHoldsEnough() {
        short[][] icons = this.screen.spriteFrames[4];
        this.resources.dispatcher.handleRegisterCommand(this.giver, 5, 0, 9, 1);
        // With index 0 at 0 no icon is set.
        assertEquals(null, this.giver.icon);
        this.quest[0] = 1;
        this.resources.dispatcher.handleRegisterCommand(this.giver, 5, 0, 9, 1);
        assertSame(icons[3], this.giver.icon);
        // Lowering the required count from 4 to 3 switches the icon from frame 3 to frame 4.
        this.quest[3] = 3;
        this.resources.dispatcher.handleRegisterCommand(this.giver, 5, 0, 9, 1);
        assertSame(icons[4], this.giver.icon);
    }
}
