/*
 * Subtype of Sink2 that declares no members of its own.
 */
package unnamed;

public interface ExtendedSource extends Sink2 {
}
