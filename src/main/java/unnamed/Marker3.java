/*
 * Marker type that adds no members to Sink2; implementing it only tags a sink.
 */
package unnamed;

public interface Marker3 extends Sink2 {
}
