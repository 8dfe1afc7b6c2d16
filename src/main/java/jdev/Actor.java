package jdev;

import java.util.Vector;

/**
 * The player or another figure on the map. state: [0..1] tile, [2..3] target tile, [8] register
 * index, [9] facing, [10] action, [13] script id, [14..19] loot, [22] reach, [32] base reach.
 */
public final class Actor {
    private ResourceTable resources;
    byte[] state = new byte[48];
    short[] position = new short[2];
    // its frames; null: gone or never shown
    short[][] sprite;
    // tiles still to walk, short[2] each
    Vector path = new Vector();
    int attributes;
    short[] icon;
    // one higher than the frame it is drawn with
    byte variant;
    boolean collidable;
    boolean scripted;
    boolean forcedMove;
    boolean inputEnabled;
    boolean menuEnabled;
    boolean actionFinished;
    // frames since the action started
    int actionTime;
    int level;
    int levelOffset;
    byte[][] skillLevels;
    byte boostPower;
    byte boostTurns;
    int chargeTimer;
    int spellKind;
    int buffTimer;
    // slot: [0] item id, [2] count, [3] kind
    byte[][] inventory;
    int itemCount;
    int itemLimit;
    int money;

    Actor(ResourceTable resources) {
        this.resources = resources;
    }

    final void setAction(int dir, int face, int action) {
        this.state[9] = (byte)face;
        this.state[10] = (byte)action;
        this.actionTime = 0;
        this.actionFinished = false;
    }

    final boolean isIdle() {
        return (this.state[10] == 0) && (this.path.size() == 0);
    }

    final void initSprite(int x, int y, short[][] frames, int header, int frame, short spriteId) {
        this.position[0] = (short)x;
        this.position[1] = (short)y;
        this.sprite = frames;
        this.variant = (byte)(frame + 1);
    }

    final void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    final void placeAt(int tx, int ty, boolean keepPath) {
        this.state[2] = this.state[0] = (byte)tx;
        this.state[3] = this.state[1] = (byte)ty;
        this.resources.tileToPixel(tx, ty, this.position);
        if (!keepPath) {
            this.path.removeAllElements();
        }
    }

    // box: {x0, y0, x1, y1}
    final boolean intersects(short[] box) {
        return (this.position[0] - 7 <= box[2]) && (this.position[0] + 7 >= box[0]) && (this.position[1] - 7 <= box[3]) && (this.position[1] + 7 >= box[1]);
    }

    // kind 4 is money, id the amount; other kinds go into the first empty slot
    final boolean collect(short id, short kind, short count, boolean force) {
        if (kind == 4) {
            this.money += id;
            return true;
        }
        for (int slot = 0; slot < this.inventory.length; ++slot) {
            if (this.inventory[slot][2] <= 0) {
                if (!this.resources.dispatcher.adjustItemCount(slot, kind, count, force)) {
                    return false;
                }
                this.inventory[slot][0] = (byte)id;
                this.inventory[slot][2] = (byte)count;
                this.inventory[slot][3] = (byte)kind;
                return true;
            }
        }
        return false;
    }

    final boolean checkCondition(int byKind, int key, int required) {
        return this.resources.evaluateRegister(key, true, byKind != 0) >= required;
    }
}
