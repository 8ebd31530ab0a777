/*
 * A time source with a single now() reading and a shared default instance.
 */
package unnamed;

public interface Clock
{
    Clock SYSTEM = DefaultClock.getInstance();

    long now();
}
