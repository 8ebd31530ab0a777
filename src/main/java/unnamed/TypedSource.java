/*
 * Adds no members to Sink2; it only names the type.
 */
package unnamed;

public interface TypedSource extends Sink2 {
}
