package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. Every frame is drawn into an off-screen image that flush() puts on the
 * display; the game itself runs on this canvas' thread.
 */
public final class Screen extends Canvas implements Runnable {
    // the running game, for the static drawLayer
    static Screen current;
    Image frame;
    Graphics graphics;
    int[] spriteHeaders;
    short[][][] spriteFrames;
    int inputMode;
    ResourceTable resources;
    // the last key: a digit key code, else its game action; 0 once the game has read it
    int key;
    // 0 clear to 4 black: how many of every four rows are blacked out
    private int shade;

    Screen() {
        this.setFullScreenMode(true);
        this.frame = Image.createImage(this.getWidth(), this.getHeight());
        this.graphics = this.frame.getGraphics();
        Screen.current = this;
    }

    public final void run() {
        new ResourceTable(this).world.runScript(0);
        while (true) {
            this.resources.world.step(true, true);
        }
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == Canvas.KEY_POUND) {
            new Thread(new UrlOpener(this)).start();
        }
        else if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
            this.key = keyCode;
        }
        else {
            this.key = this.getGameAction(keyCode);
        }
    }

    protected final void paint(Graphics g) {
        g.drawImage(this.frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        for (int y = 0; y < this.getHeight(); ++y) {
            if (y % 4 < this.shade) {
                g.fillRect(0, y, this.getWidth(), 1);
            }
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    final void flush() {
        this.repaint();
        this.serviceRepaints();
    }

    final void clear() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
    }

    final int originX() {
        Camera camera = this.resources.camera;
        return this.getWidth() / 2 - (camera.following ? this.resources.player.position[0] : camera.focusX * ResourceTable.TILE + ResourceTable.TILE / 2);
    }

    final int originY() {
        Camera camera = this.resources.camera;
        return this.getHeight() / 2 - (camera.following ? this.resources.player.position[1] : camera.focusY * ResourceTable.TILE + ResourceTable.TILE / 2);
    }

    // levels: 0 clear, 1 black
    final void fade(int from, int to) {
        for (int step = 0; step <= 4; ++step) {
            this.shade = from * (4 - step) + to * step;
            this.flush();
            Screen.sleep(50);
        }
    }

    /**
     * Draws frame `frame` of each object of map layer `layer` whose header shares a bit with
     * flags; with `only` set, just the object on that actor's tile; flip mirrors it.
     */
    static void drawLayer(Graphics g, int layer, int flags, int frame, Actor only, boolean flip) {
        ResourceTable resources = Screen.current.resources;
        int originX = Screen.current.originX();
        int originY = Screen.current.originY();
        for (int y = 0; y < resources.tileMap.length; ++y) {
            for (int x = 0; x < resources.tileMap[y].length; ++x) {
                int spriteId = resources.layerSprite(layer, x, y);
                if ((spriteId < 0) || ((Screen.current.spriteHeaders[spriteId] & flags) == 0) || ((only != null) && ((only.state[0] != x) || (only.state[1] != y)))) {
                    continue;
                }
                Screen.drawFrame(g, Screen.current.spriteFrames[spriteId][frame], originX + x * ResourceTable.TILE + ResourceTable.TILE / 2, originY + y * ResourceTable.TILE + ResourceTable.TILE / 2, flip);
            }
        }
    }

    // a frame is {x offset, y offset, width, height, colour} around the point (x, y)
    static void drawFrame(Graphics g, short[] frame, int x, int y, boolean flip) {
        Screen.fill(g, frame[4], flip ? x - frame[0] - frame[2] : x + frame[0], y + frame[1], frame[2], frame[3]);
    }

    // colour: three decimal digits, red, green and blue from 0 to 9
    static void fill(Graphics g, int colour, int x, int y, int width, int height) {
        g.setColor(colour / 100 * 28, colour / 10 % 10 * 28, colour % 10 * 28);
        g.fillRect(x, y, width, height);
    }
}
