/*
 * Routes gameplay and script commands to the player, the other actors, timed sprite events,
 * dropped loot and numbered registers, all reached through the shared ResourceTable. Scheduled
 * events live in the events vector, kept sorted by timing[1] through insertEvent; scheduleEvent
 * reuses finished entries before creating new ones. Loot that dropLoot places goes into spawns as
 * five-short entries, which toggleAction later collects around the player. The static charged flag
 * alternates between the two branches of toggleAction and can be forced on by scene command 4. The
 * scene and register handlers can block, stepping the world or a handler frame by frame until
 * their wait condition clears, and several of them look up the first sprite of header type 53 for
 * actor icons.
 */
package jdev;

import java.util.Vector;

public final class ActionDispatcher {
    private Screen screen;
    private ResourceTable resources;
    /**
     * ScheduledEvent entries ordered by timing[1]; an entry whose params[3] is negative counts as
     * finished and can be reused.
     */
    protected Vector events;
    /**
     * Loot entries of five shorts: [0] value, [1] and [2] pixel position, [3] kind code, [4] the
     * final argument passed to collect (always 1 here).
     */
    protected Vector spawns = new Vector();
    /**
     * Indexed by the number of loot items placed so far; entry 0 is the actor's own tile.
     */
    protected byte[][] offsets;
    /**
     * Static, so it is shared by every dispatcher; toggleAction flips it after each completed
     * toggle and scene command 4 sets it when the action is 11.
     */
    static boolean charged = false;

    /**
     * Takes screen from the resource table, so resources.screen must already be set.
     */
    public ActionDispatcher(ResourceTable resources) {
        // tile offsets tried in turn when placing dropped loot
        this.offsets = new byte[5][];
        this.offsets[0] = new byte[]{0, 0};
        this.offsets[1] = new byte[]{0, 1};
        this.offsets[2] = new byte[]{1, 0};
        this.offsets[3] = new byte[]{0, -1};
        this.offsets[4] = new byte[]{-1, 0};
        this.resources = resources;
        this.screen = resources.screen;
    }

    /**
     * Picks a sprite whose 6-bit header type (bits 4 to 9) equals type, then recycles the first
     * finished event or creates one, and files it in time order through insertEvent.
     */
    protected final void scheduleEvent(int x, int y, int variant, int type, int duration, Actor owner) {
        int spriteIndex = 0;
        for (int i = 0; i < this.resources.spriteTables[1].length; ++i) {
            short spriteId = this.resources.spriteTables[1][i];
            int headerWord = this.screen.spriteHeaders[spriteId];
            int currentType = headerWord >> 4 & 63;
            if (currentType != type) {
                continue;
            }
            // If no entry matches, spriteIndex stays 0 and the first entry's sprite is used.
            spriteIndex = i;
            break;
        }
        boolean reused = false;
        int idx = 0;
        // Linear scan; only the first finished slot is taken, and later ones stay in place.
        while (idx < this.events.size()) {
            ScheduledEvent scheduledEvent = (ScheduledEvent)this.events.elementAt(idx);
            // Removing the entry before rescheduling it lets insertEvent put it back at the
            // position its new time calls for.
            if (scheduledEvent.params[3] < 0) {
                // reuse a finished event slot
                this.events.removeElementAt(idx);
                reused = true;
                short spriteId = this.resources.spriteTables[1][spriteIndex];
                short[][] frames = this.screen.spriteFrames[spriteId];
                int headerWord = this.screen.spriteHeaders[spriteId];
                // The slot's old position is passed as the index argument, whereas a new event
                // gets size plus one.
                scheduledEvent.schedule(x, y, frames, headerWord, type, variant, duration, owner, idx);
                this.insertEvent(scheduledEvent, true);
                break;
            }
            ++idx;
        }
        // Reached only when no entry has a negative params[3], including when the queue is empty.
        if (!reused) {
            ScheduledEvent scheduledEvent = new ScheduledEvent(this.resources);
            short spriteId = this.resources.spriteTables[1][spriteIndex];
            short[][] frames = this.screen.spriteFrames[spriteId];
            int headerWord = this.screen.spriteHeaders[spriteId];
            scheduledEvent.schedule(x, y, frames, headerWord, type, variant, duration, owner, this.events.size() + 1);
            this.insertEvent(scheduledEvent, true);
        }
    }

    /**
     * Alternates two behaviours through the charged flag: uncharged starts action 48, while
     * charged releases it, resets to action 0 and picks up nearby loot. It returns early, without
     * flipping the flag, for the listed query results, for player action 6 or 9, and when an actor
     * blocks the front tile.
     */
    public final void toggleAction(byte direction) {
        int result = this.resources.queryState(2, 0, false);
        // Any of these thirteen results from queryState(2, 0, false) blocks the toggle entirely.
        if (result == 0 || result == 1 || (result == 2) || (result == 3) || (result == 6) || (result == 29) || (result == 34) || (result == 35) || (result == 37) || (result == 38) || (result == 39) || (result == 40) || (result == 41)) {
            return;
        }
        else {
            byte action = this.resources.player.state[10];
            if ((action == 6) || (action == 9))
                return;

            else {
                // Cleared before either branch runs, so it happens even if the later probe aborts.
                this.resources.player.state[6] = 0;
                if (!ActionDispatcher.charged) {
                    this.resources.player.setAction(direction, direction, 48);
                }
                else {
                    // Works out the tile in front of the player from its pixel position and
                    // state[22] and state[9].
                    short[] targetCoords = this.resources.frontTile(this.resources.player.position[0], this.resources.player.position[1], this.resources.player.state[22], this.resources.player.state[9]);
                    short targetX = targetCoords[0];
                    short targetY = targetCoords[1];
                    // probeOnly is set around findActor so the lookup runs as a probe; it is
                    // cleared on both exits.
                    this.resources.probeOnly = true;
                    Actor target = this.resources.findActor(targetX, targetY, (this.resources.player.attributes >> 16) & 255, this.resources.player.attributes >>> 24, this.resources.player, true, null, 3);
                    // A blocking actor ends the call before the flag flip, so charged stays true
                    // and the next call tries the release again.
                    if (target != null) {
                        this.resources.probeOnly = false;
                        return;
                    }
                    else {
                        this.resources.probeOnly = false;
                        // Restores state[22] from the value held in state[32] before returning to
                        // action 0.
                        this.resources.player.state[22] = this.resources.player.state[32];
                        this.resources.player.setAction(direction, direction, 0);
                        int idx = 0;
                        // The index advances only when nothing is removed, because removeElementAt
                        // shifts the next entry into the current index.
                        while (idx < this.spawns.size()) {
                            short[] spawnEntry = (short[])this.spawns.elementAt(idx);
                            short spawnX = spawnEntry[1];
                            short spawnY = spawnEntry[2];
                            // A 15 by 15 pixel box centred on the loot: a spawn at (40, 60) gives
                            // bounds (33, 53) to (47, 67).
                            short[] bounds = new short[]{((short)(spawnX - 7)), ((short)(spawnY - 7)), ((short)(spawnX + 7)), ((short)(spawnY + 7))};
                            // The entry is dropped only when collect returns true, so loot the
                            // player cannot take stays on the ground.
                            if ((this.resources.player.intersects(bounds)) && (this.resources.player.collect(spawnEntry[0], spawnEntry[3], spawnEntry[4], true))) {
                                this.spawns.removeElementAt(idx);
                            }
                            else {
                                ++idx;
                            }
                        }
                    }
                }

                ActionDispatcher.charged = !ActionDispatcher.charged;
            }
        }
    }

    /**
     * Starts the action tied to the item code in item[3] on the given actor, first setting any
     * timer or power values that code needs.
     */
    public final boolean applyItem(Actor actor, byte[] item, byte direction) {
        // Readiness is read from the player's idle state, whatever actor is passed in.
        boolean ready = this.resources.player.isIdle();
        if (!ready) {
            return false;
        }

        // The actor's own current action must be 0, 1, 4 or 7.
        ready = (actor.state[10] == 0) || (actor.state[10] == 1) || (actor.state[10] == 4) || (actor.state[10] == 7);
        if (!ready) {
            return false;
        }

        // Each listed code maps to one setAction value; codes 12, 15 and 19 all use action 41 and
        // differ only in spellKind.
        switch (item[3]) {
            case 9: {
                actor.setAction(direction, direction, 43);
                break;
            }
            case 10: {
                // Scales with skill level skillLevels[1][1]: at level 2, power is 15 + 2 * 4 = 23
                // and turns are 2 + 2 = 4.
                actor.boostPower = ((byte)(15 + (actor.skillLevels[1][1] << 2)));
                actor.boostTurns = ((byte)(2 + actor.skillLevels[1][1]));
                actor.setAction(direction, direction, 20);
                break;
            }
            case 11: {
                actor.chargeTimer = 30;
                actor.setAction(direction, direction, 24);
                break;
            }
            case 12: {
                actor.spellKind = 1;
                actor.setAction(direction, direction, 41);
                break;
            }
            case 13: {
                actor.setAction(direction, direction, 40);
                break;
            }
            case 14: {
                actor.setAction(direction, direction, 14);
                break;
            }
            case 15: {
                actor.spellKind = 2;
                actor.setAction(direction, direction, 41);
                break;
            }
            case 16: {
                actor.setAction(direction, direction, 16);
                break;
            }
            case 17: {
                actor.setAction(direction, direction, 42);
                break;
            }
            case 18: {
                actor.setAction(direction, direction, 13);
                break;
            }
            case 19: {
                actor.spellKind = 3;
                actor.setAction(direction, direction, 41);
                break;
            }
            case 20: {
                actor.setAction(direction, direction, 15);
                break;
            }
            case 22: {
                actor.setAction(direction, direction, 6);
                break;
            }
            case 27: {
                actor.buffTimer = 25;
                actor.setAction(direction, direction, 10);
                break;
            }
            // Unlisted codes still return true even though no action starts, so true only means
            // the readiness checks passed.
            default: {
                return true;
            }
        }

        return true;
    }

    // keeps the event queue ordered by timing[1] (binary search insert)
    private boolean insertEvent(ScheduledEvent event, boolean ordered) {
        // Finished events are refused and left out of the queue; the result reports whether it was
        // inserted.
        if (event.params[3] < 0) {
            return false;
        }

        // An empty queue takes the event as its only element.
        if (this.events.size() == 0) {
            this.events.addElement(event);
            return true;
        }

        // Front and back are checked before the binary search, so the search only runs for times
        // strictly between the first and last entries.
        short newTime = event.timing[1];
        int minIndex = 0;
        int maxIndex = this.events.size() - 1;
        int midIndex = (maxIndex + minIndex) / 2;
        // Ties with the first entry go in front of it.
        if (newTime <= ((ScheduledEvent)this.events.elementAt(0)).timing[1]) {
            this.events.insertElementAt(event, 0);
            return true;
        }

        // Inside the search, minIndex always points at an earlier time and maxIndex at a later
        // one, so inserting at minIndex + 1 keeps the order.
        if (newTime < ((ScheduledEvent)this.events.elementAt(maxIndex)).timing[1]) {
            // Example with times [2, 5, 9] and newTime 6: mid 1 gives 6 > 5, so min becomes 1; the
            // gap is now 1, and the event goes in at index 2, giving [2, 5, 6, 9].
            while (maxIndex - minIndex > 1) {
                short midTime = ((ScheduledEvent)this.events.elementAt(midIndex)).timing[1];
                // An equal time ends the search so the new event goes straight after that matching
                // entry.
                if (newTime == midTime) {
                    minIndex = midIndex;
                    break;
                }

                if (newTime > midTime) {
                    minIndex = midIndex;
                }
                else {
                    maxIndex = midIndex;
                }

                midIndex = (minIndex + maxIndex) / 2;
            }

            this.events.insertElementAt(event, minIndex + 1);
            return true;
        }

        // A time at or after the last entry is appended, so equal times keep their insertion order
        // at the tail.
        this.events.insertElementAt(event, maxIndex + 1);
        return true;
    }

    /**
     * Returns 1 for actions 0, 4, 6 and 13 and 0 for all others, as a byte rather than a boolean.
     */
    static byte isPassiveAction(byte action) {
        switch (action) {
            case 0:
            case 4:
            case 6:
            case 13: {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Adds at most one loot entry to spawns, on the actor's tile, if that tile lies on the map,
     * has no type-10 object and has a usable floor. A roll of 100 picks which of the actor's loot
     * slots, state[14] to state[19], is used, and an empty slot means nothing drops.
     */
    final void dropLoot(Actor actor) {
        byte spawnCount = 0;
        short[] pixelXY = new short[2];
        if (actor.state[24] != 3) {
            this.resources.random(50);
        }

        // cycle < 1 limits this to a single pass, so only offsets[0] is ever used and spawnCount
        // ends at 0 or 1.
        for (int cycle = 0; (cycle < 1) && (spawnCount < 5); ++cycle) {
            int chance = this.resources.random(100);
            // Tile coordinates come from state[0] and state[1]; the map is indexed row first, as
            // tileMap[y][x].
            int tileX = actor.state[0] + this.offsets[spawnCount][0];
            int tileY = actor.state[1] + this.offsets[spawnCount][1];
            if ((tileX >= 0) && (tileX < this.resources.tileMap[0].length) && (tileY >= 0) && (tileY < this.resources.tileMap.length)) {
                // Floor id from layer 1, doubled; it must be at least 2 and have zero low four
                // bits in tileFlags[tileId - 1].
                int tileId = (this.resources.tileMap[tileY][tileX] >> this.resources.layerShifts[1] & this.resources.layerMasks[0]) << 1;
                int objIndex = this.resources.tileMap[tileY][tileX] >> this.resources.layerShifts[2] & this.resources.layerMasks[1];
                // Object index from layer 2, counted from 1; 0 means no object, otherwise the
                // object's sprite header type must not be 10.
                if ((objIndex <= 0) || ((this.screen.spriteHeaders[this.resources.spriteTables[0][objIndex - 1]] >> 4 & 63) != 10)) {
                    if ((tileId >= 2) && ((this.resources.tileFlags[tileId - 1] & 15) == 0)) {
                        short[] spawnData = new short[5];
                        // Roll buckets: at most 25 uses slot 14, 26 to 40 slot 15, 41 to 45 slot
                        // 16, 46 to 85 slot 17, 86 to 95 slot 18, and above 95 slot 19.
                        if (chance > 25) {
                            if (chance > 40) {
                                if (chance > 45) {
                                    if (chance > 85) {
                                        if (chance > 95) {
                                            // Every branch uses continue when its slot is zero or
                                            // less, which ends the single pass with no drop.
                                            if (actor.state[19] <= 0) {
                                                continue;
                                            }

                                            spawnData[3] = 5;
                                            spawnData[0] = ((short)(actor.state[19] - 1));
                                        }
                                        else {
                                            if (actor.state[18] <= 0) {
                                                continue;
                                            }

                                            spawnData[3] = 5;
                                            spawnData[0] = ((short)(actor.state[18] - 1));
                                        }
                                    }
                                    else {
                                        if (actor.state[17] <= 0) {
                                            continue;
                                        }

                                        spawnData[3] = 5;
                                        spawnData[0] = ((short)(actor.state[17] - 1));
                                    }
                                }
                                else {
                                    if (actor.state[16] <= 0) {
                                        continue;
                                    }

                                    // Kind depends on the slot value: below player level + 1 it is
                                    // 0, below 128 it is 6, otherwise 7; with player level 12, a
                                    // value of 10 gives kind 0.
                                    if (actor.state[16] < this.resources.player.level + 1) {
                                        this.resources.random(100);
                                        spawnData[3] = 0;
                                    }
                                    else if (actor.state[16] < 128) {
                                        spawnData[3] = 6;
                                    }
                                    else {
                                        spawnData[3] = 7;
                                    }

                                    // Slot values are stored minus one, so a slot of 10 drops
                                    // value 9.
                                    spawnData[0] = ((short)(actor.state[16] - 1));
                                }
                            }
                            else {
                                if (actor.state[15] <= 0) {
                                    continue;
                                }

                                if (actor.state[15] < this.resources.player.level + 1) {
                                    this.resources.random(100);
                                    spawnData[3] = 0;
                                }
                                else if (actor.state[15] < 128) {
                                    spawnData[3] = 6;
                                }
                                else {
                                    spawnData[3] = 7;
                                }

                                spawnData[0] = ((short)(actor.state[15] - 1));
                            }
                        }
                        else {
                            if (actor.state[14] <= 0) {
                                continue;
                            }

                            spawnData[3] = 4;
                            // Amount scales with the roll: slot 3 and chance 20 give 3 * 10 * 20 /
                            // 12 + 1 = 51.
                            spawnData[0] = ((short)((actor.state[14] * 10 * chance) / 12 + 1));
                        }

                        // Reached only after a slot yields loot; the pixel position comes from the
                        // tile through tileToPixel.
                        ++spawnCount;
                        this.resources.tileToPixel(tileX, tileY, pixelXY);
                        spawnData[1] = pixelXY[0];
                        spawnData[2] = pixelXY[1];
                        spawnData[4] = 1;
                        this.spawns.addElement(spawnData);
                    }
                }
            }
        }
    }

    /**
     * Updates only the player's itemCount for a change of delta in slot; the inventory array
     * itself is not changed here. Categories above 7 count once per occupied slot, so the count
     * rises only when an empty slot gains items and falls only when a slot would drop to zero or
     * below. Other categories count every change, with a delta of zero counted as a removal.
     */
    final boolean adjustItemCount(int slot, int category, int delta, boolean force) {
        if (category > 7) {
            if (delta > 0) {
                if (this.resources.player.inventory[slot][2] <= 0) {
                    ++this.resources.player.itemCount;
                }
            }
            else if ((delta < 0) && (this.resources.player.inventory[slot][2] + delta <= 0)) {
                --this.resources.player.itemCount;
            }
        }
        else if (delta > 0) {
            ++this.resources.player.itemCount;
        }
        else {
            --this.resources.player.itemCount;
        }

        // Over the limit, force keeps the higher count and reports success; otherwise the count is
        // clamped to itemLimit and false is returned.
        if (this.resources.player.itemCount > this.resources.player.itemLimit) {
            if (force) {
                return true;
            }

            this.resources.player.itemCount = this.resources.player.itemLimit;
            return false;
        }

        return true;
    }

    /**
     * Acts only for layer 2, drawing it with the argument 8 and then 2; other layers are ignored.
     */
    final void redraw(int layer) {
        if (layer == 2) {
            Screen.drawLayer(this.resources.screen.graphics, layer, 8, 0, null, false);
            Screen.drawLayer(this.resources.screen.graphics, layer, 2, 0, null, false);
        }
    }

    /**
     * Resolves actorId (1 means the player, above 1 means the first actor with a sprite whose
     * state[13] matches, 0 means none) and runs one placement or spawn command with the two byte
     * arguments.
     */
    final void handleActorCommand(int actorId, int command, byte first, byte second) {
        Actor actor = null;
        if (actorId > 1) {
            for (int i = 0; i < this.resources.actors.size(); ++i) {
                if ((((Actor)this.resources.actors.elementAt(i)).sprite == null) || (((Actor)this.resources.actors.elementAt(i)).state[13] != actorId)) {
                    continue;
                }
                actor = (Actor)this.resources.actors.elementAt(i);
                break;
            }
        }
        else if (actorId == 1) {
            actor = this.resources.player;
        }

        switch (command) {
            // Always moves the player to tile (first, second), whatever actorId was resolved.
            case 0: {
                this.resources.player.state[0] = first;
                this.resources.player.state[1] = second;
                this.resources.tileToPixel(first, second, this.resources.player.position);
                break;
            }
            // Here actorId is used as an index into spriteTables[1] rather than as an id to look
            // up.
            case 1: {
                Actor newActor = new Actor(this.resources);
                short spriteId = this.resources.spriteTables[1][actorId];
                int headerWord = this.screen.spriteHeaders[spriteId];
                short[][] frames = this.screen.spriteFrames[spriteId];
                // The new actor collides unless its sprite has no frames or header type 50.
                if ((frames != null) && ((headerWord >> 4 & 63) != 50)) {
                    newActor.setCollidable(true);
                }
                else {
                    newActor.setCollidable(false);
                }

                newActor.initSprite(0, 0, frames, headerWord, 0, spriteId);
                this.resources.actors.addElement(newActor);
                // state[13] takes first as the new actor's id, which later commands match on;
                // state[8] takes second, the value that register commands 0 and 7 match on.
                newActor.state[8] = second;
                newActor.state[13] = first;
                break;
            }
            // Updates both tile pairs, state[0..1] and state[2..3], so the actor does not move
            // from a stale tile; actorId must resolve to an actor.
            case 2: {
                actor.state[2] = first;
                actor.state[0] = first;
                actor.state[3] = second;
                actor.state[1] = second;
                this.resources.tileToPixel(first, second, actor.position);
                break;
            }
            // placeAt is called with false, and the action is then reset to 0 facing 0.
            case 3: {
                actor.placeAt(first, second, false);
                actor.setAction(0, 0, 0);
                break;
            }
        }
    }

    /**
     * Resolves the actor as handleActorCommand does and runs one cutscene command. Commands 1 and
     * 2 block, stepping the world until movement or the action and its events finish; the others
     * set walking, actions, camera, input or fade state and return at once.
     */
    final void handleSceneCommand(int actorId, int command, byte first, byte second) {
        Actor actor = null;
        if (actorId > 1) {
            for (int i = 0; i < this.resources.actors.size(); ++i) {
                if ((((Actor)this.resources.actors.elementAt(i)).sprite == null) || (((Actor)this.resources.actors.elementAt(i)).state[13] != actorId)) {
                    continue;
                }
                actor = (Actor)this.resources.actors.elementAt(i);
                break;
            }
        }
        else if (actorId == 1) {
            actor = this.resources.player;
        }

        boolean moving = false;
        int idx;
        switch (command) {
            case 0: {
                // forcedMove is set only when the actor's id is 1 and its current action is 11.
                if ((actor.state[13] == 1) && (actor.state[10] == 11)) {
                    this.resources.player.forcedMove = true;
                }

                this.resources.scriptActive = true;
                this.resources.world.walkTo(actor, first, second);
                break;
            }
            // This case leaves only through the return inside the loop, so it never falls through
            // into case 2.
            case 1: {
                this.resources.scriptActive = true;
                if (actorId > 1) {
                    this.resources.npcScriptActive = true;
                    actor.scripted = true;
                }

                // run the world until nobody is moving any more
                while (true) {
                    // moving: an actor with a sprite that
                    // has a path or state[10] of 1, or the player likewise. This loop blocks the
                    // caller and steps the world each frame until nothing moves.
                    ++this.resources.frameCounters[0];
                    // Moving is recomputed from scratch each frame from every actor with a sprite
                    // and then from the player.
                    moving = false;
                    idx = 0;
                    while (idx < this.resources.actors.size()) {
                        Actor actor2 = (Actor)this.resources.actors.elementAt(idx);
                        if ((actor2.sprite != null) && ((actor2.path.size() != 0) || (actor2.state[10] == 1))) {
                            moving = true;
                            break;
                        }

                        ++idx;
                    }

                    if (this.resources.player.path.size() == 0) {
                        if (this.resources.player.state[10] == 1) {
                            moving = true;
                        }
                    }
                    else {
                        moving = true;
                    }

                    // The scripted flags are cleared only once everything is still, so actors stay
                    // under script control for the whole walk.
                    if (!moving) {
                        idx = 0;
                        while (idx < this.resources.actors.size()) {
                            Actor actor2 = (Actor)this.resources.actors.elementAt(idx);
                            if (actor2.sprite != null) {
                                actor2.scripted = false;
                            }

                            ++idx;
                        }

                        this.resources.player.scripted = false;
                        this.resources.player.forcedMove = false;
                        // Bit 2 of redrawFlags is set before the final flush so the screen is
                        // marked for redrawing.
                        this.resources.redrawFlags |= 2;
                        Screen.sleep(50);
                        this.screen.flush();
                        this.resources.npcScriptActive = false;
                        this.resources.scriptActive = false;
                        return;
                    }

                    // Steps with both flags false here, whereas the action wait in case 2 passes
                    // true first.
                    this.resources.world.step(false, false);
                }
            }
            case 2: {
                // Facing and action are saved so they can be restored once the played action has
                // finished.
                byte previousFacing = actor.state[9];
                byte previousAction = actor.state[10];
                this.resources.scriptActive = true;
                actor.actionFinished = false;
                actor.setAction(first, first, second);
                boolean eventsDone = false;
                // wait for the action to finish and for all scheduled events to expire
                while (((actor.state[10] == second) && !actor.actionFinished) || !eventsDone) {
                    // An event counts as pending unless its params[3] is exactly -1; the loop also
                    // goes on while the actor still shows action second and actionFinished is
                    // unset.
                    eventsDone = true;
                    idx = 0;
                    while (idx < this.events.size()) {
                        if (((ScheduledEvent)this.events.elementAt(idx)).params[3] != -1) {
                            eventsDone = false;
                            break;
                        }

                        ++idx;
                    }

                    this.resources.world.step(true, false);
                }

                this.resources.scriptActive = false;
                actor.actionFinished = false;
                // Puts back the saved facing and action, then pauses and flushes so the restored
                // pose is shown.
                actor.setAction(previousFacing, previousFacing, previousAction);
                Screen.sleep(20);
                this.screen.flush();
                break;
            }
            case 3: {
                short[] pixelCoords = new short[2];
                this.resources.tileToPixel(first, second, pixelCoords);
                // Uses actorId as the event type, with variant 0, duration 80 and no owner, at the
                // pixel centre of tile (first, second).
                this.scheduleEvent(pixelCoords[0], pixelCoords[1], 0, actorId, 80, null);
                break;
            }
            case 4: {
                if (actor != null) {
                    actor.setAction(first, first, second);
                    // Action 11 also sets the static charged flag, so the next toggleAction takes
                    // its release branch.
                    if (second == 11) {
                        ActionDispatcher.charged = true;
                    }

                    actor.actionFinished = false;
                    // When the action actually applied is 5, state[46] is set to 7.
                    if (actor.state[10] == 5) {
                        actor.state[46] = 7;
                    }
                }
                break;
            }
            // actorId 0 sets the camera focus to (first, second); actorId 1 switches following on
            // only when first is 1.
            case 5: {
                if (actorId == 0) {
                    this.resources.camera.focusX = first;
                    this.resources.camera.focusY = second;
                }

                if (actorId == 1) {
                    if (first == 1) {
                        this.resources.camera.following = true;
                    }
                    else {
                        this.resources.camera.following = false;
                    }
                }
                break;
            }
            // Each flag is on only when its byte is exactly 1; any other value turns it off.
            case 6: {
                if (first == 1) {
                    this.resources.player.inputEnabled = true;
                }
                else {
                    this.resources.player.inputEnabled = false;
                }

                if (second == 1) {
                    this.resources.player.menuEnabled = true;
                }
                else {
                    this.resources.player.menuEnabled = false;
                }

                break;
            }
            // Both arguments are shifted down by one before fade is called.
            case 7: {
                this.screen.fade(first - 1, second - 1);
            }
        }
    }

    /**
     * Runs register and icon commands; index picks a register row or an actor group through
     * state[8]. In a row, [0] holds a state, [1] a mode, [2] the base for evaluation, [3] the
     * argument given to checkCondition and [4] the running value that commitRegister is called
     * with. Commands 2, 4 and others not listed do nothing.
     */
    final void handleRegisterCommand(Actor target, int command, int index, int value, int extra) {
        switch (command) {
            // Every matching actor is updated, since the loop does not stop at the first match.
            case 0: {
                int i = 0;
                while (i < this.resources.actors.size()) {
                    Actor actor = (Actor)this.resources.actors.elementAt(i);
                    if ((actor.sprite == null) || (actor.state[8] != index)) {
                        ++i;
                        continue;
                    }

                    // Values 0 to 4 pick a frame of the first sprite with header type 53, or of
                    // entry 0 if none has it; larger values clear the icon.
                    if (value < 5) {
                        int spriteIndex = 0;
                        for (int j = 0; j < this.resources.spriteTables[1].length; ++j) {
                            short spriteId = this.resources.spriteTables[1][j];
                            int headerWord = this.resources.screen.spriteHeaders[spriteId];
                            int currentType = headerWord >> 4 & 63;
                            if (currentType != 53) {
                                continue;
                            }

                            spriteIndex = j;
                            break;
                        }

                        actor.icon = this.resources.screen.spriteFrames[this.resources.spriteTables[1][spriteIndex]][value];
                        ++i;
                        continue;
                    }

                    actor.icon = null;
                    ++i;
                }

                break;
            }
            case 1: {
                // Value 1 runs the trigger dialog to completion and then evaluates the register;
                // any other value just stores the state.
                if (value == 1) {
                    this.resources.activeTrigger = (byte)index;
                    this.resources.activeScript = -1;
                    this.screen.inputMode = 4;
                    // An EventTrigger is created only when no handler exists, and
                    // EffectHandler.phase is set to 3 along with it.
                    if (this.resources.handlers.size() == 0) {
                        EffectHandler.phase = 3;
                        EventTrigger trigger = new EventTrigger(this.resources);
                        this.resources.handlers.addElement(trigger);
                    }

                    // Blocks at about 50 ms per frame, ticking handlers[0] with the screen origin
                    // until the trigger sets activeTrigger back to -1.
                    while (this.resources.activeTrigger != -1) {
                        ++this.resources.frameCounters[0];
                        int originX = this.screen.originX();
                        int originY = this.screen.originY();
                        this.screen.clear();
                        EventTrigger trig = (EventTrigger)this.resources.handlers.elementAt(0);
                        trig.tick(originX, originY);
                        this.screen.flush();
                        Screen.sleep(50);
                    }

                    // activeScript was set to -1 above, so this loop runs only if the trigger
                    // started a script; handlers[0] must by then be a ScriptEvent.
                    while (this.resources.activeScript != -1) {
                        ++this.resources.frameCounters[0];
                        int originX = this.screen.originX();
                        int originY = this.screen.originY();
                        this.screen.clear();
                        ScriptEvent evt = (ScriptEvent)this.resources.handlers.elementAt(0);
                        evt.advance(originX, originY);
                        this.screen.flush();
                        Screen.sleep(50);
                    }

                    // Only registers in state 1 are evaluated: mode 1 adds the player's
                    // levelOffset to the base and passes false, false; mode 3 passes true, true;
                    // any other mode zeroes the value.
                    if (this.resources.registers[index][0] == 1) {
                        if (this.resources.registers[index][1] == 1) {
                            this.resources.registers[index][4] = this.resources.evaluateRegister(this.resources.registers[index][2] + this.resources.player.levelOffset, false, false);
                            this.resources.commitRegister(index);
                        }
                        else if (this.resources.registers[index][1] == 3) {
                            this.resources.registers[index][4] = this.resources.evaluateRegister(this.resources.registers[index][2], true, true);
                            this.resources.commitRegister(index);
                        }
                        else {
                            this.resources.registers[index][4] = 0;
                        }
                    }
                }
                else {
                    this.resources.registers[index][0] = ((byte)value);
                }
                break;
            }
            // Adds value to the running total only for registers in state 1 or 2, then commits it.
            case 3: {
                if ((this.resources.registers[index][0] == 1) || (this.resources.registers[index][0] == 2)) {
                    this.resources.registers[index][4] += value;
                    this.resources.commitRegister(index);
                }
                break;
            }
            // Registers not in state 1 or 2 leave the target's icon unchanged.
            case 5: {
                if ((this.resources.registers[index][0] != 1) && (this.resources.registers[index][0] != 2)) {
                    break;
                }

                int spriteIndex = 0;
                for (int j = 0; j < this.resources.spriteTables[1].length; ++j) {
                    short spriteId = this.resources.spriteTables[1][j];
                    int headerWord = this.resources.screen.spriteHeaders[spriteId];
                    int currentType = headerWord >> 4 & 63;
                    if (currentType != 53) {
                        continue;
                    }

                    spriteIndex = j;
                    break;
                }

                // Modes 1 and 3 show frame 4 when checkCondition passes and frame 3 when it fails;
                // other modes show frame state + 2, so state 1 gives frame 3 and state 2 gives
                // frame 4.
                if ((this.resources.registers[index][1] == 1) || (this.resources.registers[index][1] == 3)) {
                    target.icon = this.resources.player.checkCondition(extra, value, this.resources.registers[index][3]) ? this.resources.screen.spriteFrames[this.resources.spriteTables[1][spriteIndex]][4] : this.resources.screen.spriteFrames[this.resources.spriteTables[1][spriteIndex]][3];
                }
                else {
                    target.icon = this.resources.screen.spriteFrames[this.resources.spriteTables[1][spriteIndex]][this.resources.registers[index][0] + 2];
                }
                break;
            }
            case 6: {
                this.resources.registers[index][0] = ((byte)value);
                break;
            }
            // Variants are stored as value + 1; for index other than 1 only the first actor with a
            // sprite and a matching state[8] is changed.
            case 7: {
                if (index == 1) {
                    this.resources.player.variant = ((byte)(value + 1));
                }
                else {
                    int idx = 0;
                    while (idx < this.resources.actors.size()) {
                        Actor actor = (Actor)this.resources.actors.elementAt(idx);
                        if ((actor.sprite == null) || (actor.state[8] != index)) {
                            ++idx;
                            continue;
                        }

                        actor.variant = ((byte)(value + 1));
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
