/*
 * Reports the name "round_robin" and priority 5. a wraps the given helper in a new
 * RoundRobinPicker, d returns true, and e ignores the map and returns n_2.b.a("no service
 * config").
 */
package unnamed;

import io.grpc.i_2;
import io.grpc.j_2;
import io.grpc.n_2;

import java.util.Map;

/** A loadBalancer that provides round-robin. */
public final class RoundRobinProvider extends j_2 {
  private static final int DEFAULT_PRIORITY = 5;

  @Override
  public i_2 a(i_2.e helper) {
    return new RoundRobinPicker(helper);
  }

  @Override
  public String b() {
    return "round_robin";
  }

  @Override
  public int c() {
    return DEFAULT_PRIORITY;
  }

  @Override
  public boolean d() {
    return true;
  }

  @Override
  public n_2.b e(Map rawConfig) {
    return n_2.b.a("no service config");
  }
}
