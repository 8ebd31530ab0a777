package unnamed;

import java.util.Locale;

import auth.error.AuthException;

/**
 * The service id under which licence files are kept. When the access code allows every service,
 * the wildcard id is registered and all files are kept under it.
 */
public class ServiceIdProvider {
    public static final ServiceIdProvider INSTANCE = new ServiceIdProvider();

    public volatile String registeredServiceId = null;

    public static ServiceIdProvider getInstance() {
        return INSTANCE;
    }

    public void registerServiceId(String serviceId) throws AuthException {
        if (serviceId == null || serviceId.length() == 0) {
            throw new AuthException(10, "service id is empty");
        }
        registeredServiceId = serviceId.toUpperCase(Locale.ENGLISH);
    }

    /** The registered id if there is one, else serviceId itself. */
    public String resolveServiceId(String serviceId) {
        String registered = registeredServiceId;
        return registered != null ? registered : serviceId;
    }

    public void clear() {
        registeredServiceId = null;
    }
}
