package unnamed;

/** Functional interface to provide a {@link String}. */
public interface StringSupplier {
  /**
   * This is the single abstract method, so a lambda or method reference can implement the
   * interface.
   */
  String get();
}
