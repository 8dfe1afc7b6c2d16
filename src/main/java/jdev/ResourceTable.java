/*
 * Builds the running game from the text resource /level.txt: the constructor links itself to the
 * screen, creates the dispatcher and world, then readLevel pulls whole numbers through next() in
 * one fixed order. Once loaded, it answers the map and inventory queries of World and the
 * dispatcher. These cover tile centres, the tile ahead of a position, the packed layer values of a
 * map cell, actors standing on a tile, and item totals. Both map layers share one int per cell,
 * split by layerShifts and layerMasks, so the level data and layerField must agree on those
 * values.
 */
package jdev;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * The state of the running game, read from the level resource: the map, the sprites, the
 * registers, the player and the other actors, and the scripts.
 */
public final class ResourceTable {
    /**
     * Pixels per tile side; tile t spans pixels 16t to 16t+15.
     */
    static final int TILE = 16;
    // direction steps: up, right, down, left
    static final byte[][] DIRECTIONS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    Screen screen;
    ActionDispatcher dispatcher;
    World world;
    Camera camera = new Camera();
    Actor player;
    Vector actors = new Vector();
    Vector handlers = new Vector();
    /**
     * Only [0] is read here: layerSprite maps a layer object's 1-based index to a sprite id
     * through it.
     */
    short[][] spriteTables = new short[2][];
    int[][] tileMap;
    /**
     * layerShifts is indexed by layer number (1 or 2), layerMasks by layer number minus one.
     */
    int[] layerShifts;
    int[] layerMasks;
    /**
     * Two ints per ground id g: [2g-2] its colour and [2g-1] its flags, whose low four bits block
     * walking.
     */
    int[] tileFlags;
    /**
     * Five ints each; [0] is the state (1 once accepted, 2 once [4] reaches [3]).
     */
    int[][] registers;
    short[][] scripts;
    /**
     * [0] counts the frames stepped and times the scheduled events.
     */
    int[] frameCounters = new int[1];
    boolean probeOnly;
    int redrawFlags;
    boolean scriptActive;
    boolean npcScriptActive;
    /**
     * -1 while no quest panel is pending.
     */
    byte activeTrigger = -1;
    int activeScript = -1;
    private Random random = new Random();
    private InputStream in;

    ResourceTable(Screen screen) {
        this.screen = screen;
        screen.resources = this;
        this.dispatcher = new ActionDispatcher(this);
        // The event queue must exist before World.step or any script touches it.
        this.dispatcher.events = new Vector();
        this.world = new World(this);
        try {
            this.in = this.getClass().getResourceAsStream("/level.txt");
            this.readLevel();
            this.in.close();
        } catch (IOException e) {
            // A truncated file ends in an EOFException from next(), which is an IOException and so
            // lands here.
            throw new RuntimeException("level.txt: " + e);
        }
    }

    /**
     * Order matters: every field is a bare number in sequence, so reading one value too few or too
     * many shifts all the rest.
     */
    private void readLevel() throws IOException {
        int count = this.next();
        this.screen.spriteHeaders = new int[count];
        this.screen.spriteFrames = new short[count][][];
        for (int i = 0; i < count; ++i) {
            this.screen.spriteHeaders[i] = this.next();
            // Each frame is five shorts: x offset, y offset, width, height and colour.
            this.screen.spriteFrames[i] = new short[this.next()][];
            for (int j = 0; j < this.screen.spriteFrames[i].length; ++j) {
                this.screen.spriteFrames[i][j] = this.readShorts(5);
            }
        }
        this.spriteTables[0] = this.readShorts(this.next());
        this.spriteTables[1] = this.readShorts(this.next());
        // Three shifts and two masks, with no count before them.
        this.layerShifts = this.readInts(3);
        this.layerMasks = this.readInts(2);
        this.tileFlags = this.readInts(this.next());
        int width = this.next();
        // Width comes before height; rows are indexed [y][x].
        this.tileMap = new int[this.next()][width];
        // Layer 1 is read in full, row by row, before layer 2, and each value is OR-ed in at its
        // layer's shift. With shifts 0 and 8 and masks 255, ground 3 and object 2 pack to 3 | 2 <<
        // 8 = 515.
        for (int layer = 1; layer <= 2; ++layer) {
            for (int y = 0; y < this.tileMap.length; ++y) {
                for (int x = 0; x < width; ++x) {
                    this.tileMap[y][x] |= this.next() << this.layerShifts[layer];
                }
            }
        }
        this.registers = new int[this.next()][];
        for (int i = 0; i < this.registers.length; ++i) {
            this.registers[i] = this.readInts(5);
        }
        this.player = this.readActor();
        // Shifts bind tighter than |, and the two next() calls run left to right, so the first
        // number lands in bits 16-23 and the second in bits 24-31: the two teams the player's
        // attack hits.
        this.player.attributes |= this.next() << 16 | this.next() << 24;
        // The reach is stored twice: [22] the current one and [32] the base one.
        this.player.state[32] = this.player.state[22] = (byte)this.next();
        this.player.level = this.next();
        this.player.itemLimit = this.next();
        this.player.inventory = new byte[this.next()][4];
        for (int i = 0; i < this.player.inventory.length; ++i) {
            byte[] slot = this.player.inventory[i];
            slot[0] = (byte)this.next();
            slot[2] = (byte)this.next();
            slot[3] = (byte)this.next();
            // Only slots with a positive count are counted as held.
            if (slot[2] > 0) {
                ++this.player.itemCount;
            }
        }
        // Each actor has the readActor fields, then its register index and six loot values.
        for (int i = this.next(); i > 0; --i) {
            Actor actor = this.readActor();
            actor.state[8] = (byte)this.next();
            for (int j = 14; j <= 19; ++j) {
                actor.state[j] = (byte)this.next();
            }
            this.actors.addElement(actor);
        }
        this.scripts = new short[this.next()][];
        for (int i = 0; i < this.scripts.length; ++i) {
            // The number read is a record count; each record is six shorts.
            this.scripts[i] = this.readShorts(6 * this.next());
        }
    }

    // tile x, tile y, sprite, team, script id
    private Actor readActor() throws IOException {
        Actor actor = new Actor(this);
        int x = this.next();
        int y = this.next();
        int spriteId = this.next();
        // Placed at 0,0 with frame 0 (variant 1); placeAt then moves it to its tile centre.
        actor.initSprite(0, 0, this.screen.spriteFrames[spriteId], this.screen.spriteHeaders[spriteId], 0, (short)spriteId);
        actor.setCollidable(true);
        actor.placeAt(x, y, false);
        // The low byte is the team that findActor matches.
        actor.attributes = this.next();
        actor.state[13] = (byte)this.next();
        return actor;
    }

    private short[] readShorts(int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; ++i) {
            values[i] = (short)this.next();
        }
        return values;
    }

    private int[] readInts(int count) throws IOException {
        int[] values = new int[count];
        for (int i = 0; i < count; ++i) {
            values[i] = this.next();
        }
        return values;
    }

    // the next whole number; text from # to the end of its line is a comment
    private int next() throws IOException {
        int c;
        boolean comment = false;
        while (((c = this.in.read()) < 0) || comment || ((c != '-') && ((c < '0') || (c > '9')))) {
            if (c < 0) {
                // End of input while looking for a number is an error, but end of input inside a
                // number just ends it.
                throw new EOFException();
            }
            comment = (c == '#') || (comment && (c != '\n'));
        }
        boolean negative = c == '-';
        int value = negative ? 0 : c - '0';
        while (((c = this.in.read()) >= '0') && (c <= '9')) {
            value = value * 10 + c - '0';
        }
        return negative ? -value : value;
    }

    /**
     * Yields 0 to n-1; java.util.Random throws IllegalArgumentException unless n is positive.
     */
    final int random(int n) {
        return this.random.nextInt(n);
    }

    final void tileToPixel(int tx, int ty, short[] out) {
        // The centre of the tile: tile 3 gives 3 * 16 + 8 = 56.
        out[0] = (short)(tx * ResourceTable.TILE + ResourceTable.TILE / 2);
        out[1] = (short)(ty * ResourceTable.TILE + ResourceTable.TILE / 2);
    }

    final short[] frontTile(short px, short py, byte reach, byte dir) {
        // From pixel (56, 40) with reach 2 facing right (dir 1): tile (3, 2) plus 2 * (1, 0) gives
        // (5, 2).
        return new short[]{(short)(px / ResourceTable.TILE + reach * ResourceTable.DIRECTIONS[dir][0]), (short)(py / ResourceTable.TILE + reach * ResourceTable.DIRECTIONS[dir][1])};
    }

    // what map layer `layer` holds at the tile: the ground id on layer 1, objects on layer 2
    final int layerField(int layer, int tx, int ty) {
        return this.tileMap[ty][tx] >> this.layerShifts[layer] & this.layerMasks[layer - 1];
    }

    // the sprite of the object that map layer `layer` holds at the tile, -1 where there is none
    final int layerSprite(int layer, int tx, int ty) {
        int index = this.layerField(layer, tx, ty);
        // Field 0 means the cell is empty; field 2 gives spriteTables[0][1].
        return (index > 0) ? this.spriteTables[0][index - 1] : -1;
    }

    /**
     * The first actor but skip, with a sprite, collidable when solid, standing on the tile, of
     * team teamA or teamB; with found given, up to most such actors are also added to it.
     */
    final Actor findActor(short tx, short ty, int teamA, int teamB, Actor skip, boolean solid, Vector found, int most) {
        Actor first = null;
        for (int i = 0; i < this.actors.size(); ++i) {
            Actor actor = (Actor)this.actors.elementAt(i);
            // The team is the low byte of attributes.
            int team = actor.attributes & 255;
            if ((actor == skip) || (actor.sprite == null) || (solid && !actor.collidable) || (actor.state[0] != tx) || (actor.state[1] != ty) || ((team != teamA) && (team != teamB))) {
                continue;
            }
            if (first == null) {
                first = actor;
            }
            if (found == null) {
                break;
            }
            // found is only appended to, never cleared, and the actor returned is still the first
            // match.
            found.addElement(actor);
            if (found.size() >= most) {
                break;
            }
        }
        return first;
    }

    // the header type of the layer object `reach` tiles ahead of the player, -1 where none
    final int queryState(int layer, int reach, boolean flag) {
        short[] tile = this.frontTile(this.player.position[0], this.player.position[1], (byte)reach, this.player.state[9]);
        int spriteId = this.layerSprite(layer, tile[0], tile[1]);
        // The type is bits 4-9 of the sprite header: header 0x53 gives 5.
        return (spriteId < 0) ? -1 : this.screen.spriteHeaders[spriteId] >> 4 & 63;
    }

    // how much the player holds of item key (of item kind key when byKind): counts summed, or slots
    final int evaluateRegister(int key, boolean counts, boolean byKind) {
        int total = 0;
        for (int i = 0; i < this.player.inventory.length; ++i) {
            byte[] slot = this.player.inventory[i];
            // A slot with count 0 or less is empty. With slots (id 7, count 3) and (id 7, count
            // 2), key 7 gives 5 by counts and 2 by slots.
            if ((slot[2] > 0) && (slot[byKind ? 3 : 0] == key)) {
                total += counts ? slot[2] : 1;
            }
        }
        return total;
    }

    final void commitRegister(int i) {
        // [4] is the progress and [3] the target. With target 5 and progress 7, progress is
        // clamped to 5 and [0] set to 2; below the target nothing changes.
        if (this.registers[i][4] >= this.registers[i][3]) {
            this.registers[i][4] = this.registers[i][3];
            this.registers[i][0] = 2;
        }
    }
}
