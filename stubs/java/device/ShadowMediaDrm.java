// Stand-in for the device's DRM engine (android.media.MediaDrm), which the Robolectric host lacks
// (Robolectric has no MediaDrm shadow, and the engine's native calls give nothing). It is a
// Robolectric shadow, registered for the host in src/test/resources/robolectric.properties, with
// only the members that the player calls (ExoPlayer's FrameworkMediaDrm and ini/dcm/mediaplayer).
// It is a Widevine engine without keys:
// - each openSession gives a new session id; closeSession ends it;
// - getKeyRequest hands the init data (the PSSH box) on as the request body, and names no licence
//   server of its own;
// - provideKeyResponse takes no response as a licence: it holds no device key to check one with,
//   so it refuses each one (DeniedByServerException), a licence server's refusal included;
// - it is provisioned from the start (its certificate is built in): getProvisionRequest asks for
//   the origin's certificate from no server of its own, and provideProvisionResponse takes any
//   non-empty response ("unprovision" too) and leaves the engine provisioned;
// - properties: the ones the player sets ("origin") are kept, "systemId" is 0, others are absent.
package device;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    private static final AtomicInteger lastSessionId = new AtomicInteger();

    private final Set<ByteBuffer> sessions = new HashSet<>();
    private final Map<String, String> properties = new HashMap<>(Map.of("systemId", "0"));

    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return WIDEVINE.equals(uuid);
    }

    /** The engine part of the constructor: it takes Widevine only. */
    @Implementation
    protected void native_setup(Object mediaDrm, byte[] uuid, String appPackageName)
            throws UnsupportedSchemeException {
        ByteBuffer bytes = ByteBuffer.wrap(uuid);
        UUID scheme = new UUID(bytes.getLong(), bytes.getLong());
        if (!isCryptoSchemeSupported(scheme)) {
            throw new UnsupportedSchemeException("unsupported scheme " + scheme);
        }
    }

    @Implementation
    protected byte[] openSession() {
        byte[] sessionId = ByteBuffer.allocate(4).putInt(lastSessionId.incrementAndGet()).array();
        sessions.add(ByteBuffer.wrap(sessionId));
        return sessionId;
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
        sessions.remove(ByteBuffer.wrap(sessionId));
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        checkSession(scope);
        if (init == null || init.length == 0) {
            throw new IllegalArgumentException("no init data");
        }
        return request(MediaDrm.KeyRequest.class, init.clone(), "");
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        checkSession(scope);
        throw new DeniedByServerException("the key response is no licence this engine can check");
    }

    @Implementation
    protected MediaDrm.ProvisionRequest getProvisionRequest() {
        String origin = properties.get("origin");
        return request(MediaDrm.ProvisionRequest.class,
                (origin == null ? "" : origin).getBytes(StandardCharsets.UTF_8), "");
    }

    @Implementation
    protected void provideProvisionResponse(byte[] response) throws DeniedByServerException {
        if (response == null || response.length == 0) {
            throw new DeniedByServerException("empty provisioning response");
        }
    }

    @Implementation
    protected String getPropertyString(String name) {
        String value = properties.get(name);
        if (value == null) {
            throw new IllegalStateException("no property " + name);
        }
        return value;
    }

    @Implementation
    protected void setPropertyString(String name, String value) {
        properties.put(name, value);
    }

    private void checkSession(byte[] sessionId) {
        if (sessionId == null || !sessions.contains(ByteBuffer.wrap(sessionId))) {
            throw new IllegalStateException("session not opened");
        }
    }

    /** A KeyRequest or ProvisionRequest (which only the engine makes) with its data and default URL. */
    private static <T> T request(Class<T> type, byte[] data, String defaultUrl) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T request = constructor.newInstance();
            Field dataField = type.getDeclaredField("mData");
            dataField.setAccessible(true);
            dataField.set(request, data);
            Field urlField = type.getDeclaredField("mDefaultUrl");
            urlField.setAccessible(true);
            urlField.set(request, defaultUrl);
            return request;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
