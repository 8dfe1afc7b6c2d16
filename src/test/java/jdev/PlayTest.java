/*
 * Tests of play through GameTest's helpers. Each test starts play, presses keys, advances frames
 * with steps, then checks the player's tile bytes, pixel position, action byte in state[10],
 * inventory, or the dispatcher's spawn list. handleActorCommand puts the player on a chosen tile
 * first. The static ActionDispatcher.charged flag is set by hand where a test depends on it, since
 * it is shared by every instance.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PlayTest extends GameTest {
    /**
     * Compares state bytes 0 and 1 as one pair, so a failure shows both coordinates; the expected
     * values are cast to byte like the state.
     */
    private void assertTile(Actor actor, int x, int y) {
        assertArrayEquals(new byte[]{(byte)x, (byte)y}, new byte[]{actor.state[0], actor.state[1]});
    }

    @Test
    public void arrowsWalkOntoFloorOnly() {
        this.play();
        this.press(Canvas.RIGHT);
        this.steps(5);
        assertTile(this.player, 3, 2);
        // Pixel equals 16 * tile + 8, so tile (3, 2) gives (56, 40).
        assertArrayEquals(new short[]{56, 40}, this.player.position);
        this.press(Canvas.UP);
        this.steps(5);
        this.press(Canvas.UP);
        this.steps(5);
        // Two UP presses end on row 1, one row above row 2, so only one of them moved the player.
        assertTile(this.player, 3, 1);
        // next to the enemy: it turns and stays
        this.resources.dispatcher.handleActorCommand(1, 0, (byte)3, (byte)5);
        this.press(Canvas.RIGHT);
        this.steps(5);
        assertTile(this.player, 3, 5);
        // The turn to the right shows only in state[9], which becomes 1; the tile stays (3, 5).
        assertEquals(1, this.player.state[9]);
    }

    @Test
    public void strikeBeatsTheEnemyInFrontAndDropsItsLoot() {
        this.play();
        this.resources.dispatcher.handleActorCommand(1, 0, (byte)3, (byte)5);
        this.press(Canvas.RIGHT);
        this.steps(1);
        // Cleared first so that the strike is what sets it.
        ActionDispatcher.charged = false;
        this.press(Canvas.FIRE);
        this.steps(1);
        // Action 48 starts on the first frame of the strike.
        assertEquals(48, this.player.state[10]);
        assertTrue(ActionDispatcher.charged);
        this.steps(World.ACTION_FRAMES);
        assertNull(this.enemy.sprite);
        assertEquals(1, this.resources.dispatcher.spawns.size());
        short[] loot = (short[])this.resources.dispatcher.spawns.elementAt(0);
        // The loot lands on the enemy's tile (4, 5): 16 * 4 + 8 = 72 and 16 * 5 + 8 = 88.
        assertArrayEquals(new short[]{72, 88}, new short[]{loot[1], loot[2]});
    }

    @Test
    public void pickupTakesEveryPieceUnderThePlayer() {
        this.play();
        this.resources.dispatcher.handleActorCommand(1, 0, (byte)3, (byte)5);
        // The first piece uses the loot layout, with pixels at indexes 1 and 2, on the player's
        // own (56, 88); its 30 goes to money.
        this.resources.dispatcher.spawns.addElement(new short[]{30, 56, 88, 4, 1});
        // Set at (60, 90), off the tile centre, yet still taken. It fills inventory slot 3 as {5,
        // 0, 1, 6}.
        this.resources.dispatcher.spawns.addElement(new short[]{5, 60, 90, 6, 1});
        // Set so the pickup can be seen to use the charge up.
        ActionDispatcher.charged = true;
        this.press(Canvas.FIRE);
        this.steps(1);
        assertEquals(0, this.resources.dispatcher.spawns.size());
        assertEquals(30, this.player.money);
        assertArrayEquals(new byte[]{5, 0, 1, 6}, this.player.inventory[3]);
        assertEquals(4, this.player.itemCount);
        assertFalse(ActionDispatcher.charged);
    }

    @Test
    public void fireIsRefusedOnARugAndPickupWithAnActorInFront() {
        this.play();
        // Tile (2, 7) is the rug: FIRE starts no action and gives no charge.
        this.resources.dispatcher.handleActorCommand(1, 0, (byte)2, (byte)7);
        ActionDispatcher.charged = false;
        this.press(Canvas.FIRE);
        this.steps(1);
        assertEquals(0, this.player.state[10]);
        assertFalse(ActionDispatcher.charged);

        this.resources.dispatcher.handleActorCommand(1, 0, (byte)3, (byte)5);
        this.press(Canvas.RIGHT);
        this.steps(1);
        this.resources.dispatcher.spawns.addElement(new short[]{30, 56, 88, 4, 1});
        ActionDispatcher.charged = true;
        this.press(Canvas.FIRE);
        this.steps(1);
        // With the enemy in front the piece stays and the charge is kept.
        assertEquals(1, this.resources.dispatcher.spawns.size());
        assertTrue(ActionDispatcher.charged);
    }

    @Test
    public void digitUsesItsSlotOnceTheActionEnds() {
        this.play();
        this.press(Canvas.KEY_NUM1);
        this.steps(1);
        // Key 1 maps to slot 0 and starts action 43 on the next frame.
        assertEquals(43, this.player.state[10]);
        assertEquals(2, this.player.inventory[0][2]);
        // A second press while action 43 runs does not use the slot again; byte 2 is still 2 after
        // the action ends.
        this.press(Canvas.KEY_NUM1);
        this.steps(World.ACTION_FRAMES);
        assertEquals(2, this.player.inventory[0][2]);
        assertTrue(this.player.actionFinished);
        assertTrue(this.player.isIdle());
        // the last of a stack: one slot less held
        this.press(Canvas.KEY_NUM2);
        // One frame more than an action lasts, so each NUM2 press comes after the previous action
        // has ended.
        this.steps(World.ACTION_FRAMES + 1);
        this.press(Canvas.KEY_NUM2);
        this.steps(World.ACTION_FRAMES + 1);
        assertEquals(0, this.player.inventory[1][2]);
        assertEquals(2, this.player.itemCount);
        // a passive action stays
        this.press(Canvas.KEY_NUM3);
        this.steps(World.ACTION_FRAMES + 1);
        // Action 13 from slot 2 stays set with actionFinished false after the same wait.
        assertEquals(13, this.player.state[10]);
        assertFalse(this.player.actionFinished);
    }
}
