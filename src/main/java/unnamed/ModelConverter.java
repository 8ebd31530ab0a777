/*
 * Builds a frame writer over a sink and a frame reader over a source, each taking a streaming
 * flag.
 */
package unnamed;

public interface ModelConverter {
 FrameWriter convertRequest(BufferedSink sink, boolean streaming);

 FrameReader convertResponse(BufferedSource source, boolean streaming);
}
