/*
 * Provides noop, a static method whose body is empty.
 */
package unnamed;

public abstract class Stubs {
  public static void noop() {}
}
