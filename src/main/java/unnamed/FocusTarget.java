/*
 * Distinguishes the ANCHOR target from the FOCUS target.
 */
package unnamed;

public enum FocusTarget
{
    ANCHOR, FOCUS
}
