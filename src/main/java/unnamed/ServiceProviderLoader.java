/*
 * Builds the ServiceProvider once, during class initialization, and keeps it in the static
 * provider field. INSTANCE is declared first, so it exists when the static block calls
 * loadProvider. The chosen factory receives the whole discovered list. A fallback is used when no
 * factory is found, when creation returns null, or when anything is thrown.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Loads the registered factories and creates the provider from the one with the highest priority,
 * falling back to a default provider when none can be used.
 */
public final class ServiceProviderLoader {
    public static final ServiceProviderLoader INSTANCE = new ServiceProviderLoader();
    public static final ServiceProvider provider;

    static {
        // Runs before loadProvider, so the flag is already requested while factories are
        // discovered.
        SystemProps.setBoolean("kotlinx.coroutines.fast.service.loader", true);
        provider = INSTANCE.loadProvider();
    }

    public final ServiceProvider loadProvider() {
        ServiceProvider result;
        try {
            // Looks up ReflectiveFactory implementations through that class's own class loader and
            // collects them into a list before choosing.
            List service = SequenceUtils.toList(IteratorUtils.asSequence(ServiceLoader.load(ReflectiveFactory.class, ReflectiveFactory.class.getClassLoader()).iterator()));
            // pick the factory with the highest priority
            Iterator iterator = service.iterator();
            Object best;
            if (!iterator.hasNext()) {
                best = null;
            } else {
                best = iterator.next();
                if (iterator.hasNext()) {
                    int bestPriority = ((ReflectiveFactory) best).getPriority();
                    do {
                        Object candidate = iterator.next();
                        int priority = ((ReflectiveFactory) candidate).getPriority();
                        // The strict comparison keeps the earlier factory on ties: priorities 1,
                        // 3, 3 select the first 3.
                        if (bestPriority < priority) {
                            best = candidate;
                            bestPriority = priority;
                        }
                    } while (iterator.hasNext());
                }
            }
            ReflectiveFactory factory = (ReflectiveFactory) best;
            if (factory != null) {
                result = ProviderFactory.createProvider(factory, service);
                if (result != null) {
                    return result;
                }
            }
            result = ProviderFactory.createFallbackProvider$default(null, null, 3, null);
        } catch (Throwable e) {
            result = ProviderFactory.createFallbackProvider$default(e, null, 2, null);
        }
        return result;
    }
}
