package unnamed;

/**
 * Implementations build one call for a method, using the given options and stream factory.
 */
public interface CallFactory {
  /**
   * Creates a call for the given method.
   *
   * @param method the method to call.
   */
  SessionListener createCall(MethodDescriptor method, io.grpc.b callOptions, StreamFactory factory);
}
