package jdev;

/**
 * A timed effect sprite in the dispatcher's event queue.
 */
final class ScheduledEvent {
    private ResourceTable resources;
    // [0] start frame, [1] end frame
    short[] timing = new short[2];
    // [0..1] pixel position, [2] variant, [3] frame shown; -1 once finished
    short[] params = new short[4];
    short[][] frames;

    ScheduledEvent(ResourceTable resources) {
        this.resources = resources;
    }

    final void schedule(int x, int y, short[][] frames, int header, int type, int variant, int duration, Actor owner, int id) {
        this.frames = frames;
        this.timing[0] = (short)this.resources.frameCounters[0];
        this.timing[1] = (short)(this.resources.frameCounters[0] + duration);
        this.params[0] = (short)x;
        this.params[1] = (short)y;
        this.params[2] = (short)variant;
        this.params[3] = 0;
    }
}
