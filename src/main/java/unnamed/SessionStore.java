package unnamed;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookies that a server set, sent back with later requests of the same client.
 */
public class SessionStore {
    public static final SessionStore INSTANCE = new SessionStore();

    public final Map<String, String> cookies = new LinkedHashMap<String, String>();

    public static SessionStore getInstance() {
        return INSTANCE;
    }

    public synchronized String get(String name) {
        return cookies.get(name);
    }

    public synchronized void put(String name, String value) {
        cookies.put(name, value);
    }

    /** Stores each "name=value; attributes" header value. */
    public synchronized void putAll(List<String> setCookieHeaders) {
        if (setCookieHeaders == null) {
            return;
        }
        for (String header : setCookieHeaders) {
            String pair = header.split(";", 2)[0];
            int eq = pair.indexOf('=');
            if (eq > 0) {
                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    /** The stored cookies as a Cookie header value, or null when there are none. */
    public synchronized String getSession() {
        if (cookies.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
