/*
 * Two layout directions: left to right and top to bottom.
 */
package unnamed;

public enum Orientation2
{
    LEFT_TO_RIGHT,
    TOP_TO_BOTTOM
}
