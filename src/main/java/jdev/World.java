/*
 * Advances the game one frame per step call. step bumps the frame counter, takes the pending key,
 * and lets handleKey act on it only while play owns the keys. It then moves every actor and the
 * player along their paths or finishes their timed actions, counts down their timers, marks
 * expired events, draws the whole picture, flushes it and sleeps 50 ms. handleKey starts walks
 * through walkTo, which fills the path that step consumes one tile centre at a time. runScript
 * plays a script's six-short records through the dispatcher, stepping a frame without input after
 * each one.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Steps the game a frame at a time: the keys, walking, timed actions and events, then the
 * picture. Also plays the level's scripts.
 */
final class World {
    // frames that an action runs unless it is passive
    static final int ACTION_FRAMES = 8;
    // pixels walked in a frame
    static final int SPEED = 4;
    // the game actions that walk, in the order of ResourceTable.DIRECTIONS
    static final int[] ARROWS = {Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT};
    private ResourceTable resources;
    /**
     * Scratch for the target pixel of the tile an actor is walking to, reused each frame.
     */
    private short[] pixel = new short[2];

    World(ResourceTable resources) {
        this.resources = resources;
    }

    final void step(boolean events, boolean input) {
        ++this.resources.frameCounters[0];
        Screen screen = this.resources.screen;
        Actor player = this.resources.player;
        // The key is cleared each frame whether or not handleKey runs, so a press made while a
        // script, panel or disabled input holds the keys is dropped.
        int key = screen.key;
        screen.key = 0;
        if (input && (screen.inputMode == 0) && !this.resources.scriptActive && player.inputEnabled) {
            this.handleKey(player, key);
        }

        // The extra pass at i == size handles the player, who is not in the actors list, after all
        // the others.
        for (int i = 0; i <= this.resources.actors.size(); ++i) {
            Actor actor = (i < this.resources.actors.size()) ? (Actor)this.resources.actors.elementAt(i) : player;
            // A null sprite means the actor is gone; it is neither moved nor drawn.
            if (actor.sprite == null) {
                continue;
            }

            if (actor.path.size() != 0) {
                short[] tile = (short[])actor.path.elementAt(0);
                this.resources.tileToPixel(tile[0], tile[1], this.pixel);
                actor.state[10] = 1;
                // At most SPEED pixels per axis per frame: from x 40 toward centre 56 takes four
                // frames of +4. Tile centres are 16 apart, a multiple of 4, so the actor lands on
                // the centre exactly.
                actor.position[0] += Math.max(-World.SPEED, Math.min(World.SPEED, this.pixel[0] - actor.position[0]));
                actor.position[1] += Math.max(-World.SPEED, Math.min(World.SPEED, this.pixel[1] - actor.position[1]));
                // The tile in state[0..1] changes only on arrival, so isFree and findActor see the
                // old tile while the actor is between centres.
                if ((actor.position[0] == this.pixel[0]) && (actor.position[1] == this.pixel[1])) {
                    actor.state[0] = (byte)tile[0];
                    actor.state[1] = (byte)tile[1];
                    actor.path.removeElementAt(0);
                    if (actor.path.size() == 0) {
                        actor.state[10] = 0;
                    }
                }
            }
            else if ((ActionDispatcher.isPassiveAction(actor.state[10]) == 0) && (++actor.actionTime >= World.ACTION_FRAMES)) {
                // Action 48 is the player's attack: it hits the first solid actor reach tiles
                // ahead in the facing direction whose team is in attribute bits 16-23 or 24-31.
                if ((actor == player) && (actor.state[10] == 48)) {
                    short[] front = this.resources.frontTile(player.position[0], player.position[1], player.state[22], player.state[9]);
                    Actor beaten = this.resources.findActor(front[0], front[1], (player.attributes >> 16) & 255, player.attributes >>> 24, player, true, null, 3);
                    if (beaten != null) {
                        this.resources.dispatcher.dropLoot(beaten);
                        // Clearing the sprite takes the beaten actor out of movement, collision,
                        // drawing and scripts.
                        beaten.sprite = null;
                    }
                }
                actor.state[10] = 0;
                actor.actionFinished = true;
            }

            // The timers count down every frame, walking or not, and stop at 0.
            if (actor.chargeTimer > 0) {
                --actor.chargeTimer;
            }
            if (actor.buffTimer > 0) {
                --actor.buffTimer;
            }
        }

        if (events) {
            for (int i = 0; i < this.resources.dispatcher.events.size(); ++i) {
                ScheduledEvent event = (ScheduledEvent)this.resources.dispatcher.events.elementAt(i);
                if (this.resources.frameCounters[0] >= event.timing[1]) {
                    // Expired events are only marked with frame -1, which draw skips; they stay in
                    // the queue.
                    event.params[3] = -1;
                }
            }
        }

        this.draw(screen, player);
        screen.flush();
        // The 50 ms sleep caps the game at about 20 frames a second.
        Screen.sleep(50);
    }

    private void handleKey(Actor player, int key) {
        // Key '1' gives slot 0. Game actions are codes below KEY_NUM1, so they and KEY_NUM0 give a
        // negative slot and skip the item branch.
        int slot = key - Canvas.KEY_NUM1;
        // Searches from the end, leaving dir at -1 when the key is no arrow.
        int dir = World.ARROWS.length - 1;
        while ((dir >= 0) && (World.ARROWS[dir] != key)) {
            --dir;
        }

        // FIRE goes first, then the digit keys, then the arrows.
        if (key == Canvas.FIRE) {
            this.resources.dispatcher.toggleAction(player.state[9]);
        }
        else if ((slot >= 0) && (slot < player.inventory.length)) {
            byte[] item = player.inventory[slot];
            // The item is spent only if the menu is on, the slot holds some and applyItem accepts
            // it. A slot brought to count 0 becomes free for collect.
            if (player.menuEnabled && (item[2] > 0) && this.resources.dispatcher.applyItem(player, item, player.state[9])) {
                this.resources.dispatcher.adjustItemCount(slot, item[3], -1, false);
                --item[2];
            }
        }
        else if ((dir >= 0) && (ActionDispatcher.isPassiveAction(player.state[10]) != 0)) {
            player.state[9] = (byte)dir;
            short[] tile = this.resources.frontTile(player.position[0], player.position[1], (byte)1, (byte)dir);
            if (this.isFree(tile[0], tile[1])) {
                this.walkTo(player, tile[0], tile[1]);
            }
        }
    }

    // floor (low four flag bits clear) that no collidable actor holds
    private boolean isFree(int tx, int ty) {
        int ground = this.resources.layerField(1, tx, ty);
        // Ground 0 has no floor. Ground 2 reads its flags from tileFlags[3], and any of the low
        // four bits set blocks the tile.
        if ((ground == 0) || ((this.resources.tileFlags[2 * ground - 1] & 15) != 0)) {
            return false;
        }
        // Only the actors list is checked; the player is not in it.
        for (int i = 0; i < this.resources.actors.size(); ++i) {
            Actor actor = (Actor)this.resources.actors.elementAt(i);
            if ((actor.sprite != null) && actor.collidable && (actor.state[0] == tx) && (actor.state[1] == ty)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Later layers cover earlier ones: ground, layer objects via redraw, loot, actors with their
     * icons, live events, then the status line.
     */
    private void draw(Screen screen, Actor player) {
        Graphics g = screen.graphics;
        int originX = screen.originX();
        int originY = screen.originY();
        screen.clear();
        for (int y = 0; y < this.resources.tileMap.length; ++y) {
            for (int x = 0; x < this.resources.tileMap[y].length; ++x) {
                int ground = this.resources.layerField(1, x, y);
                if (ground > 0) {
                    // Ground g is filled with the colour tileFlags[2g-2].
                    Screen.fill(g, this.resources.tileFlags[2 * ground - 2], originX + x * ResourceTable.TILE, originY + y * ResourceTable.TILE, ResourceTable.TILE, ResourceTable.TILE);
                }
            }
        }
        this.resources.dispatcher.redraw(2);

        for (int i = 0; i < this.resources.dispatcher.spawns.size(); ++i) {
            // A loot entry holds the pixel position in [1..2] and the kind in [3]; kind 4 is
            // money, as in Actor.collect.
            short[] loot = (short[])this.resources.dispatcher.spawns.elementAt(i);
            // money yellow, items white
            Screen.fill(g, (loot[3] == 4) ? 990 : 999, originX + loot[1] - 3, originY + loot[2] - 3, 6, 6);
        }
        for (int i = 0; i <= this.resources.actors.size(); ++i) {
            Actor actor = (i < this.resources.actors.size()) ? (Actor)this.resources.actors.elementAt(i) : player;
            if (actor.sprite != null) {
                // variant stores the frame index plus one, hence the minus one.
                Screen.drawFrame(g, actor.sprite[actor.variant - 1], originX + actor.position[0], originY + actor.position[1], false);
                if (actor.icon != null) {
                    // The icon is drawn one tile above the actor.
                    Screen.drawFrame(g, actor.icon, originX + actor.position[0], originY + actor.position[1] - ResourceTable.TILE, false);
                }
            }
        }
        for (int i = 0; i < this.resources.dispatcher.events.size(); ++i) {
            ScheduledEvent event = (ScheduledEvent)this.resources.dispatcher.events.elementAt(i);
            if (event.params[3] >= 0) {
                Screen.drawFrame(g, event.frames[event.params[3]], originX + event.params[0], originY + event.params[1], false);
            }
        }

        // money, items held of the limit, then each slot's count
        StringBuffer line = new StringBuffer().append(player.money).append(' ').append(player.itemCount).append('/').append(player.itemLimit);
        for (int i = 0; i < player.inventory.length; ++i) {
            line.append(' ').append(player.inventory[i][2]);
        }
        g.setColor(0xFFFFFF);
        g.drawString(line.toString(), 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    // along x, then along y
    final void walkTo(Actor actor, int tx, int ty) {
        // Any earlier path is replaced. Going from (2, 5) to (4, 3) yields (3, 5), (4, 5), (4, 4),
        // (4, 3); no tile on it is checked here.
        actor.path.removeAllElements();
        actor.state[2] = (byte)tx;
        actor.state[3] = (byte)ty;
        int x = actor.state[0];
        int y = actor.state[1];
        while ((x != tx) || (y != ty)) {
            if (x != tx) {
                x += (tx > x) ? 1 : -1;
            }
            else {
                y += (ty > y) ? 1 : -1;
            }
            actor.path.addElement(new short[]{(short)x, (short)y});
        }
    }

    // records of six: group (0 actor, 1 scene, 2 register), actor id, command, p1, p2, p3
    final void runScript(int index) {
        // Screen.run plays script 0 before its frame loop starts.
        short[] script = this.resources.scripts[index];
        for (int i = 0; i < script.length; i += 6) {
            int id = script[i + 1];
            // Parameter p3 reaches only the register commands.
            if (script[i] == 0) {
                this.resources.dispatcher.handleActorCommand(id, script[i + 2], (byte)script[i + 3], (byte)script[i + 4]);
            }
            else if (script[i] == 1) {
                this.resources.dispatcher.handleSceneCommand(id, script[i + 2], (byte)script[i + 3], (byte)script[i + 4]);
            }
            else {
                // Actor id 1 means the player; any other id selects the first live actor whose
                // script id (state[13]) matches, or null when none does.
                Actor target = (id == 1) ? this.resources.player : null;
                for (int j = 0; (target == null) && (j < this.resources.actors.size()); ++j) {
                    Actor actor = (Actor)this.resources.actors.elementAt(j);
                    if ((actor.sprite != null) && (actor.state[13] == id)) {
                        target = actor;
                    }
                }
                this.resources.dispatcher.handleRegisterCommand(target, script[i + 2], script[i + 3], script[i + 4], script[i + 5]);
            }
            // Each record is followed by a frame with events but without input, so the player
            // cannot act while a script plays.
            this.step(true, false);
        }
    }
}
