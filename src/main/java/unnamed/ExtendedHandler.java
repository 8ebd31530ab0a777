/*
 * Adds no members; it only ties Sink2 under another type name.
 */
package unnamed;

public interface ExtendedHandler extends Sink2 {}
