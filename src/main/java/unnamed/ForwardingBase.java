/*
 * Abstract CallFactory implementation that declares no members of its own.
 */
package unnamed;

public abstract class ForwardingBase implements CallFactory {
}
