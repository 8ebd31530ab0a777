/*
 * Drives a PlayReadyMediaDrm object through reflection. initReflection looks up the constructor,
 * methods and public request fields, the constructor then creates the DRM object, and each
 * instance method invokes one looked-up Method on it. Every call unwraps
 * InvocationTargetException, rethrowing IllegalStateException, plus NotProvisionedException or
 * ResourceBusyException where the method declares them, as they are and wrapping anything else in
 * IllegalStateException. Key and provision requests are copied into ExoMediaDrm types, and library
 * events reach an EventCallback through a dynamic Proxy. Static helpers test whether the library
 * class loads and run its one-time setup.
 */
package unnamed;

import android.content.Context;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.os.Handler;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.inisoft.playready.android.PlayReadyMediaDrm;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

public class PlayReadyDrmWrapper {
    /**
     * Cached result of the class lookup in isPlayReadyAvailable; null until the first call fills
     * it.
     */
    public static Boolean playReadyAvailable;

    public Class drmClass;
    @SuppressWarnings("unchecked")
    public Constructor drmConstructor;
    public Method setEventListenerMethod;
    public Class onEventListenerClass;

    public Class onKeyStatusListenerClass;
    public Class onExpirationListenerClass;
    public Method setKeyStatusListenerMethod;
    public Method setExpirationListenerMethod;
    public Method releaseMethod;
    public Method closeMethod;
    public Method setPropertyBytesMethod;
    public Method getPropertyBytesMethod;
    public Method setPropertyStringMethod;
    public Method getPropertyStringMethod;
    public Method openSessionMethod;
    public Method closeSessionMethod;
    public Method getProvisionRequestMethod;
    public Method provideProvisionResponseMethod;
    public Method getKeyRequestMethod;
    public Method provideKeyResponseMethod;
    public Method restoreKeysMethod;
    public Method getLicenseMethod;
    public Method deleteLicenseMethod;
    public Method cleanupMethod;
    public Method deleteStorageFileMethod;
    public Field keyRequestTypeField;
    public Field keyRequestDataField;
    public Field keyRequestUrlField;
    public Field provisionDataField;
    public Field provisionUrlField;
    public Field provisionPropertiesField;
    /**
     * The library object that every instance method calls into, created right after initReflection
     * fills the Method fields.
     */
    public Object drmInstance;

    @SuppressWarnings("unchecked")
    public PlayReadyDrmWrapper() throws IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // initReflection must run first because drmConstructor is null until it does; a missing
        // method or field fails construction with NoSuchMethodException or NoSuchFieldException.
        initReflection();
        drmInstance = drmConstructor.newInstance();
    }

    /**
     * Gets events from setOnEventListener with this wrapper in place of the library object; the
     * other arguments are those of the library listener's onEvent.
     */
    public interface EventCallback {
        void onEvent(PlayReadyDrmWrapper wrapper, byte[] sessionId, int event, int extra, byte[] data);
    }

    /**
     * Lets the anonymous InvocationHandler in setOnEventListener read the enclosing instance's
     * drmClass.
     */
    public static Class getDrmClass(PlayReadyDrmWrapper wrapper) {
        return wrapper.drmClass;
    }

    /**
     * Finds the library's static setup(Context, String) by name and calls it with a null receiver.
     * IllegalStateException and IOException thrown by setup pass through unchanged, any other
     * throwable becomes IllegalStateException, and a missing class or method or an access failure
     * becomes UnsatisfiedLinkError.
     */
    public static void setupPlayReady(Context context, String assetsPath) throws IOException {
        try {
            Method m = Class.forName("com.inisoft.playready.android.PlayReadyMediaDrm").getMethod("setup", android.content.Context.class, String.class);
            try {
                m.invoke(null, context, assetsPath);
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                if (t instanceof IllegalStateException) {
                    throw (IllegalStateException) t;
                } else if (t instanceof IOException) {
                    throw (IOException) t;
                }
                throw new IllegalStateException("Unhandled exception " + t, t);
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new UnsatisfiedLinkError("Failed to load PlayReadyMediaDrm");
        }
    }

    /**
     * Matches by exact Class identity through sameClasses, with no subtype or boxing match, so
     * int.class never equals Integer.class.
     */
    public static boolean matchesParameterTypes(Class[] parameterTypes, Class[] expectedTypes) {
        return sameClasses(parameterTypes, expectedTypes);
    }

    /**
     * Two null arrays match and a null against a non-null does not. Otherwise lengths must be
     * equal and each index must hold the identical Class, e.g. {byte[].class, int.class} matches
     * itself but not {byte[].class, long.class}.
     */
    public static boolean sameClasses(Class[] a, Class[] b)
    {
        if(a == null && b == null)
            return true;
        else if((a != null && b == null) || (a == null))
            return false;

        if(a.length != b.length)
            return false;

        for(int i = 0; i < a.length; i++)
            if(a[i] != b[i])
                return false;

        return true;
    }

    /**
     * synchronized guards the lazy fill of playReadyAvailable; the class lookup runs once and its
     * result, true or false, is kept.
     */
    public synchronized static boolean isPlayReadyAvailable() {
        if (playReadyAvailable == null) {
            try {
                Class.forName("com.inisoft.playready.android.PlayReadyMediaDrm");
                playReadyAvailable = true;
            } catch (ClassNotFoundException e) {
                playReadyAvailable = false;
            }
        }

        // playReadyAvailable is set by this point, so unboxing is sound; && skips
        // PlayReadyCryptoProxy.isAvailable when the class failed to load, and otherwise calls it
        // every time.
        return playReadyAvailable && PlayReadyCryptoProxy.isAvailable();
    }

    @SuppressWarnings("unchecked")
    public ExoMediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType, Map optionalParameters) throws NotProvisionedException {
        try {
            // Arguments go to the library's getKeyRequest unchanged; the returned request is read
            // through the public fields found in initReflection.
            Object keyRequest = getKeyRequestMethod.invoke(drmInstance, scope, init, mimeType, keyType, optionalParameters);
            byte[] data = (byte[]) keyRequestDataField.get(keyRequest);
            keyRequestTypeField.getInt(keyRequest);
            String url = (String) keyRequestUrlField.get(keyRequest);
            return new ExoMediaDrm.KeyRequest(data, url);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            // The library's own exception sits inside InvocationTargetException and is unwrapped
            // so callers see its real type.
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            } else if (t instanceof NotProvisionedException) {
                throw (NotProvisionedException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    /**
     * Same unwrap pattern as the other pass-throughs: only IllegalStateException from the library
     * escapes as it is.
     */
    public void cleanup() {
        try {
            cleanupMethod.invoke(drmInstance);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    public void deleteStorageFile(int flags) {
        try {
            // flags is boxed to Integer by invoke and unboxed to the library's int parameter.
            deleteStorageFileMethod.invoke(drmInstance, flags);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    /**
     * Builds a Proxy that implements the library's OnEventListener, created with that interface's
     * class loader, and registers it on drmInstance. Every call on the proxy returns null; only
     * onEvent with parameter types exactly (PlayReadyMediaDrm, byte[], int, int, byte[]) reaches
     * drmCallback, and any other signature is logged and dropped.
     */
    public void setOnEventListener(final EventCallback drmCallback) {
        try {
            Object callback = Proxy.newProxyInstance(onEventListenerClass.getClassLoader(), new Class[]{
                    onEventListenerClass
            }, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("onEvent")) {
                        Class[] parameterTypes = method.getParameterTypes();
                        if (matchesParameterTypes(parameterTypes, new Class[]{
                                getDrmClass(PlayReadyDrmWrapper.this), byte[].class, int.class, int.class, byte[].class
                        })) {
                            // args[0], the library object, is replaced by this wrapper; args[2]
                            // and args[3] arrive boxed and are unboxed by the int casts.
                            drmCallback.onEvent(PlayReadyDrmWrapper.this, (byte[]) args[1], (int) args[2], (int) args[3], (byte[]) args[4]);
                        } else {
                            MediaLog.warn("DrmProxy", "invalid callback parameters");
                        }
                    }

                    return null;
                }
            });
            // The proxy is only active once the library holds it through this registration.
            setEventListenerMethod.invoke(drmInstance, callback);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    /**
     * Wraps whatever the library returns in MediaLicenseProxy. InvocationTargetException is a
     * ReflectiveOperationException, so it has to be caught before the broader catch below.
     */
    public MediaLicenseProxy getLicense(byte[] sessionId, byte[] drmOptions) {
        try {
            Object verifiedLicense = getLicenseMethod.invoke(drmInstance, sessionId, drmOptions);
            return new MediaLicenseProxy(verifiedLicense);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        } catch (NullPointerException | ReflectiveOperationException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        }
    }

    /**
     * Calls getPropertyString
     */
    public String getPropertyString(String propertyName){
        try {
             // The library result is cast to String before being returned.
             return (String) getPropertyStringMethod.invoke(drmInstance, propertyName);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    /**
     * Calls setPropertyString
     * @param key - string depicting property
     * @param value - representing value of property
     */
    public void setPropertyString(String key, String value){
        try {
            // Key and value go to the library unchanged.
            setPropertyStringMethod.invoke(drmInstance, key,value);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    public void setPropertyByteArray(String key, byte[] value) {
        try {
            // The byte array goes to the library unchanged.
            setPropertyBytesMethod.invoke(drmInstance, key, value);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    public void closeSession(byte[] sessionId) {
        try {
            // Passing an explicit Object[] as the varargs array makes sessionId the single
            // argument.
            closeSessionMethod.invoke(drmInstance, new Object[]{sessionId});
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    public void deleteLicense(byte[] sessionId, byte[] drmOptions) {
        try {
            // sessionId and drmOptions go to the library in that order, matching the lookup in
            // initReflection.
            deleteLicenseMethod.invoke(drmInstance, sessionId, drmOptions);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    public byte[] getPropertyByteArray(String propertyName) {
        try {
            // The library result is cast to byte[] before being returned.
            return (byte[]) getPropertyBytesMethod.invoke(drmInstance, propertyName);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    /**
     * Returns the library's session id; NotProvisionedException and ResourceBusyException from the
     * library are rethrown as themselves so callers can react to each, e.g. by provisioning.
     */
    public byte[] openSession() throws NotProvisionedException, ResourceBusyException {
        try {
            return (byte[]) openSessionMethod.invoke(drmInstance);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            } else if (t instanceof NotProvisionedException) {
                throw (NotProvisionedException) t;
            } else if (t instanceof ResourceBusyException) {
                throw (ResourceBusyException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    public void close() {
        try {
            // Closes the library object through its close method.
            closeMethod.invoke(drmInstance);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    public void provideProvisionResponse(byte[] response) {
        try {
            // The response bytes go to the library unchanged.
            provideProvisionResponseMethod.invoke(drmInstance, response);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    @SuppressWarnings("unchecked")
    public ExoMediaDrm.ProvisionRequest getProvisionRequest() {
        try {
            Object provisionRequest = getProvisionRequestMethod.invoke(drmInstance);
            byte[] data = (byte[]) provisionDataField.get(provisionRequest);
            String url = (String) provisionUrlField.get(provisionRequest);
            Map properties = (Map) provisionPropertiesField.get(provisionRequest);

            // ExoPlayer's provision request carries no request properties.
            return new ExoMediaDrm.ProvisionRequest(data, url);
        } catch (NullPointerException | IllegalAccessException | ClassCastException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    public byte[] provideKeyResponse(byte[] scope, byte[] response) {
        try {
            // The library result is cast to byte[] and returned unchanged.
            return (byte[]) provideKeyResponseMethod.invoke(drmInstance, scope, response);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        try {
            // sessionId and keySetId go to the library in that order.
            restoreKeysMethod.invoke(drmInstance, sessionId, keySetId);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof IllegalStateException) {
                throw (IllegalStateException) t;
            }
            throw new IllegalStateException("Unhandled exception " + t, t);
        }
    }

    @SuppressWarnings("unchecked")
    public final void initReflection() throws NoSuchFieldException, NoSuchMethodException {
        Class masterClass = PlayReadyMediaDrm.class;
        drmClass = masterClass;
        drmConstructor = masterClass.getConstructor();

        onEventListenerClass = PlayReadyMediaDrm.OnEventListener.class;
        setEventListenerMethod = masterClass.getMethod("setOnEventListener", onEventListenerClass);

        onKeyStatusListenerClass = PlayReadyMediaDrm.OnKeyStatusChangeListener.class;
        onExpirationListenerClass = PlayReadyMediaDrm.OnExpirationUpdateListener.class;
        // Both listener setters take an android.os.Handler as their second parameter.
        setKeyStatusListenerMethod = masterClass.getMethod("setOnKeyStatusChangeListener", onKeyStatusListenerClass, android.os.Handler.class);
        setExpirationListenerMethod = masterClass.getMethod("setOnExpirationUpdateListener", onExpirationListenerClass, android.os.Handler.class);
        releaseMethod    = masterClass.getMethod("release");
        closeMethod = masterClass.getMethod("close");
        setPropertyBytesMethod = masterClass.getMethod("setPropertyByteArray", String.class, byte[].class);
        getPropertyBytesMethod = masterClass.getMethod("getPropertyByteArray", String.class);
        setPropertyStringMethod = masterClass.getMethod("setPropertyString", String.class, String.class);
        getPropertyStringMethod = masterClass.getMethod("getPropertyString", String.class);
        openSessionMethod = masterClass.getMethod("openSession");
        closeSessionMethod = masterClass.getMethod("closeSession", byte[].class);
        getProvisionRequestMethod = masterClass.getMethod("getProvisionRequest");
        provideProvisionResponseMethod = masterClass.getMethod("provideProvisionResponse", byte[].class);
        // The parameter list must match the argument order used in getKeyRequest: scope, init,
        // mimeType, keyType, optionalParameters.
        getKeyRequestMethod = masterClass.getMethod("getKeyRequest", byte[].class, byte[].class, String.class, int.class, Map.class);
        provideKeyResponseMethod = masterClass.getMethod("provideKeyResponse", byte[].class, byte[].class);
        restoreKeysMethod = masterClass.getMethod("restoreKeys", byte[].class, byte[].class);
        getLicenseMethod = masterClass.getMethod("getLicense", byte[].class, byte[].class);
        deleteLicenseMethod = masterClass.getMethod("deleteLicense", byte[].class, byte[].class);
        cleanupMethod = masterClass.getMethod("cleanup");
        deleteStorageFileMethod = masterClass.getMethod("deleteStorageFile", int.class);

        Class keyRequestClass = PlayReadyMediaDrm.KeyRequest.class;
        // Public fields of the library's key request class, read in getKeyRequest.
        keyRequestTypeField = keyRequestClass.getField("requestType");
        keyRequestDataField = keyRequestClass.getField("data");
        keyRequestUrlField = keyRequestClass.getField("defaultUrl");

        Class provisionRequestClass = PlayReadyMediaDrm.ProvisionRequest.class;
        // Public fields of the library's provision request class, read in getProvisionRequest.
        provisionDataField = provisionRequestClass.getField("data");
        provisionUrlField = provisionRequestClass.getField("defaultUrl");
        provisionPropertiesField = provisionRequestClass.getField("requestProperties");
    }
}
