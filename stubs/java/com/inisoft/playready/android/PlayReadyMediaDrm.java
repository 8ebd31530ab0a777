// Stand-in for com.inisoft.playready.android.PlayReadyMediaDrm, the software PlayReady DRM of a
// proprietary SDK that no registry serves. Only the members that the player's reflection wrapper
// (unnamed.PlayReadyDrmWrapper) looks up are declared. The engine's native library is absent, so
// setup() fails and no instance can be made; the player then keeps to the platform MediaDrm.
package com.inisoft.playready.android;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * Every member but the nested types throws: setup with UnsatisfiedLinkError, and the constructor
 * and each instance method with IllegalStateException, so no instance method is ever reached.
 * KeyRequest and ProvisionRequest are plain field holders, and only OnEventListener declares a
 * method.
 */
public class PlayReadyMediaDrm {
    private static final String UNAVAILABLE = "the software PlayReady engine is not available";

    public interface OnEventListener {
        void onEvent(PlayReadyMediaDrm drm, byte[] sessionId, int event, int extra, byte[] data);
    }

    public interface OnKeyStatusChangeListener {
    }

    public interface OnExpirationUpdateListener {
    }

    public static final class KeyRequest {
        public int requestType;
        public byte[] data;
        public String defaultUrl;
    }

    public static final class ProvisionRequest {
        public byte[] data;
        public String defaultUrl;
        public Map<String, String> requestProperties;
    }

    public static void setup(Context context, String assetsPath) {
        throw new UnsatisfiedLinkError(UNAVAILABLE);
    }

    public PlayReadyMediaDrm() {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public void setOnEventListener(OnEventListener listener) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public void setOnKeyStatusChangeListener(OnKeyStatusChangeListener listener, Handler handler) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public void setOnExpirationUpdateListener(OnExpirationUpdateListener listener, Handler handler) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public void release() {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public void close() {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public void setPropertyByteArray(String name, byte[] value) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public byte[] getPropertyByteArray(String name) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public void setPropertyString(String name, String value) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public String getPropertyString(String name) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public byte[] openSession() {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public void closeSession(byte[] sessionId) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public ProvisionRequest getProvisionRequest() {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public void provideProvisionResponse(byte[] response) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType, Map optionalParameters) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public byte[] provideKeyResponse(byte[] scope, byte[] response) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public MediaLicense getLicense(byte[] sessionId, byte[] options) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public void deleteLicense(byte[] sessionId, byte[] options) {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public void cleanup() {
        throw new IllegalStateException(UNAVAILABLE);
    }

    public void deleteStorageFile(int flags) {
        throw new IllegalStateException(UNAVAILABLE);
    }
}
