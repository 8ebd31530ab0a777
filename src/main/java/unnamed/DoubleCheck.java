/*
 * Wraps a provider so its value is computed at most once and then shared across threads. It uses a
 * volatile read first and a second check under the lock. After the first successful computation
 * the wrapped provider is released, and every later get returns the stored instance without
 * locking.
 */
package unnamed;

public final class DoubleCheck implements Provider
{
    public static final Object UNINITIALIZED;
    public volatile Provider provider;
    public volatile Object instance;
    
    static {
        UNINITIALIZED = new Object();
    }
    
    public DoubleCheck(final Provider provider) {
        this.instance = DoubleCheck.UNINITIALIZED;
        this.provider = provider;
    }
    
    public static Object checkAndReturn(final Object o, final Object o2) {
        // A recursive call from inside provider.get() on the same thread can store a value first;
        // the outer result is accepted only if it is that same object.
        if (o == DoubleCheck.UNINITIALIZED || o == o2) {
            return o2;
        }
        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + o + " & " + o2 + ". This is likely due to a circular dependency.");
    }
    
    public static Provider of(final Provider provider) {
        NullChecks.checkNotNull(provider);
        // A provider that already caches is returned as is rather than wrapped in a second lock.
        if (provider instanceof DoubleCheck) {
            return provider;
        }
        return new DoubleCheck(provider);
    }
    
    @Override
    public Object get() {
        Object checkAndReturn;
        final Object instance = checkAndReturn = this.instance;
        if (instance == DoubleCheck.UNINITIALIZED) {
            synchronized (this) {
                final Object instance2 = checkAndReturn = this.instance;
                if (instance2 == DoubleCheck.UNINITIALIZED) {
                    final Object result = this.provider.get();
                    checkAndReturn = checkAndReturn(this.instance, result);
                    this.instance = checkAndReturn;
                    // Clearing the provider lets it and whatever it references be garbage
                    // collected once the value is stored.
                    this.provider = null;
                }
            }
        }
        return checkAndReturn;
    }
}
