/*
 * Movement directions a signal location can serve; incoming JSON selects one by its exact constant
 * name.
 */
package de.tortavex.trafficos.predict;

public enum Orientation {
    STRAIGHT,
    TURN_RIGHT,
    TURN_LEFT,
    OTHER,
    STRAIGHT_TURNS,
    STRAIGHT_LEFT,
    STRAIGHT_RIGHT,
    LEFT_RIGHT;

}
