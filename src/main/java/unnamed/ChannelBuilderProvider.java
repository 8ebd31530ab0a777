package unnamed;

import io.grpc.ManagedChannelProvider;

/**
 * Provides {@link ChannelBuilder}s for channel targets.
 */
public final class ChannelBuilderProvider extends ManagedChannelProvider {
  /** Always available. */
  @Override
  public boolean b() {
    return true;
  }

  /** Priority depends on the class loader check. */
  @Override
  public int c() {
    return io.grpc.h.a(ChannelBuilderProvider.class.getClassLoader()) ? 8 : 3;
  }

  /** Creates a builder for the given target. */
  @Override
  public ChannelBuilder a(String target) {
    return ChannelBuilder.forTarget(target);
  }
}
