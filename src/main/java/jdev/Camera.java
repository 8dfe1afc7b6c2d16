package jdev;

/**
 * What the screen is centred on: the player while following, else the focus tile.
 */
final class Camera {
    int focusX;
    int focusY;
    boolean following;
}
