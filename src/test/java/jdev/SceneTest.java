/*
 * Tests actor and scene commands of the dispatcher on an extra actor built by makeGhost, and the
 * ordering of its scheduled events. Actor commands make, place and move an actor. Scene commands
 * walk an actor, wait for the walk, and play an action, blocking until they finish.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class SceneTest extends GameTest {
    private final ActionDispatcher dispatcher = this.resources.dispatcher;

    // the ghost of sprite table entry 5, with script id 4, put on (8, 2)
    private Actor makeGhost() {
        // Command 1 makes the actor under script id 4. The -1 is stored in state[8].
        this.dispatcher.handleActorCommand(5, 1, (byte)4, (byte)-1);
        // Command 2 places id 4 on (8, 2), which is pixel (136, 40).
        this.dispatcher.handleActorCommand(4, 2, (byte)8, (byte)2);
        // New actors are appended, so the last element is the ghost.
        return (Actor)this.resources.actors.lastElement();
    }

    @Test
    public void actorCommandsMakePlaceAndMove() {
        Actor ghost = this.makeGhost();
        assertEquals(3, this.resources.actors.size());
        assertEquals(-1, ghost.state[8]);
        assertFalse(ghost.collidable);
        // Placing sets both tile pairs, bytes 0 to 1 and 2 to 3.
        assertArrayEquals(new byte[]{8, 2, 8, 2}, new byte[]{ghost.state[0], ghost.state[1], ghost.state[2], ghost.state[3]});
        assertArrayEquals(new short[]{136, 40}, ghost.position);
        this.dispatcher.handleActorCommand(4, 3, (byte)9, (byte)8);
        // Command 3 moves it to (9, 8): 16 * 9 + 8 = 152 and 16 * 8 + 8 = 136.
        assertArrayEquals(new short[]{152, 136}, ghost.position);
        this.dispatcher.handleActorCommand(0, 0, (byte)3, (byte)5);
        assertArrayEquals(new short[]{56, 88}, this.player.position);
    }

    @Test
    public void waitReturnsOnceTheWalkerStandsOnItsTarget() {
        Actor ghost = this.makeGhost();
        this.dispatcher.handleSceneCommand(4, 0, (byte)8, (byte)8);
        // Starting a walk marks a script as running.
        assertTrue(this.resources.scriptActive);
        // Blocks until the ghost stands on (8, 8), then clears scriptActive.
        this.dispatcher.handleSceneCommand(4, 1, (byte)0, (byte)0);
        assertArrayEquals(new short[]{136, 136}, ghost.position);
        assertEquals(8, ghost.state[1]);
        assertEquals(0, ghost.state[10]);
        assertFalse(this.resources.scriptActive);
    }

    @Test
    public void playedActionIsWaitedForAndUndone() {
        Actor ghost = this.makeGhost();
        int start = this.resources.frameCounters[0];
        this.dispatcher.handleSceneCommand(4, 2, (byte)3, (byte)43);
        // The call returns only after frame counter 0 has advanced by at least one action's
        // length.
        assertTrue(this.resources.frameCounters[0] - start >= World.ACTION_FRAMES);
        assertEquals(0, ghost.state[9]);
        assertEquals(0, ghost.state[10]);
    }

    @Test
    public void eventsQueueByEndTimeAndExpire() {
        Vector events = this.dispatcher.events;
        // Given end times 50, 10, 30 and 30, the queue is kept sorted by end time.
        this.dispatcher.scheduleEvent(8, 8, 0, 42, 50, null);
        this.dispatcher.scheduleEvent(8, 8, 0, 42, 10, null);
        this.dispatcher.scheduleEvent(8, 8, 0, 42, 30, null);
        this.dispatcher.scheduleEvent(8, 8, 0, 42, 30, null);
        this.steps(10);
        // After ten frames the event ending at 10 is at the head, marked expired with -1; the next
        // is still live with 0.
        assertEquals(-1, ((ScheduledEvent)events.elementAt(0)).params[3]);
        assertEquals(0, ((ScheduledEvent)events.elementAt(1)).params[3]);
        // the finished one is taken again
        this.dispatcher.scheduleEvent(8, 8, 0, 42, 25, null);
        assertEquals(4, events.size());
        short[] ends = new short[4];
        for (int i = 0; i < 4; ++i) {
            ends[i] = ((ScheduledEvent)events.elementAt(i)).timing[1];
        }
        int now = this.resources.frameCounters[0];
        // A new end is the frame counter plus the delay, cast to short like the timing array, and
        // sorts between 30 and 50.
        assertArrayEquals(new short[]{30, 30, (short)(now + 25), 50}, ends);
    }
}
