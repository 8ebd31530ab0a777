/*
 * Lists the three horizontal alignments: centered, left and right.
 */
package unnamed;

public enum Alignment {
    CENTER,
    LEFT,
    RIGHT
}
