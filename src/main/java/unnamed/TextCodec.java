/*
 * Declares a type that adds no members of its own to Sink2.
 */
package unnamed;

public interface TextCodec extends Sink2 {
}
