/*
 * Marker interface that adds no members to Sink2.
 */
package unnamed;

public interface ExtendedFrameSink extends Sink2 {}
