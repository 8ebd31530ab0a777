/*
 * Abstract Wrapped subclass whose implementers return an inner Wrapped from unwrap.
 */
package unnamed;

public abstract class WrapperBase extends Wrapped {

  public abstract Wrapped unwrap();
}
