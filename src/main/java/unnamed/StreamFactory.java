/*
 * Named factory that opens a SessionListener for a method and call options.
 */
package unnamed;

import unnamed.CallOptions;

public abstract class StreamFactory {
  public abstract String getName();
  public abstract SessionListener newStream(MethodDescriptor method, CallOptions callOptions);
}
