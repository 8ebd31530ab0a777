package unnamed;

/**
 * Each call returns a new, separate ThreadLocal, so calls never share values.
 */
public abstract class ThreadLocalFactory {
  // The label is not used; a plain ThreadLocal is always returned.
  public static final <T> ThreadLocal<T> create(Label label) {
    return new ThreadLocal<T>();
  }
}
