package unnamed;

/**
 * Provides access to the attributes of a source.
 */
public interface AttributedSource extends BaseSource {
  /**
   * Returns the gRPC attributes associated with this source.
   */
  io.grpc.Attributes getAttributes();
}
