/*
 * Two values naming a layout direction: left-to-right or right-to-left.
 */
package unnamed;

public enum LayoutDirection
{
    LEFT_TO_RIGHT,

    RIGHT_TO_LEFT;

    private LayoutDirection() {}


}
