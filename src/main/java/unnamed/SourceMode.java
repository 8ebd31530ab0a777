/*
 * A three-way mode choice: source, transformed, or none.
 */
package unnamed;

public enum SourceMode {
    SOURCE,
    TRANSFORMED,
    NONE
}
