/*
 * Contract for a pool that hands out, takes back and clears reusable objects.
 */
package unnamed;

public interface ObjectPool2<T> {

    public T acquire();

    public void recycle(T obj);

    public T peek();

    public void flush();

    public void release();
    
}
