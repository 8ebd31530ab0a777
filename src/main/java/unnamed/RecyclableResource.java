/*
 * Resource contract that reports its type, value and size, and offers a recycle call.
 */
package unnamed;

public interface RecyclableResource {
    Class getType();

    Object get();

    int getSize();

    void recycle();
}
