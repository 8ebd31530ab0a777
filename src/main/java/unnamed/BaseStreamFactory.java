/*
 * Abstract StreamFactory subclass that declares no members of its own.
 */
package unnamed;

public abstract class BaseStreamFactory extends StreamFactory {
}
