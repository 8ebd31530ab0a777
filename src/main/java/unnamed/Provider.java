/*
 * Supplies a PingHost on demand through its single provide method.
 */
package unnamed;

public interface Provider
{

    public abstract PingHost provide();
}
