/*
 * Reaches an optional media decryption class only through reflection, so the rest of the code
 * still loads when that class is absent at run time. isAvailable probes for the class once and
 * caches the answer. The constructor looks up the constructor, the decrypt method and the release
 * method, then creates an instance for the given scheme UUID and session ID. decrypt and release
 * forward to that instance and turn reflection failures into IllegalStateException.
 */
package unnamed;

import com.inisoft.playready.android.PlayReadyMediaCrypto;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.UUID;

public class PlayReadyCryptoProxy
{
    /**
     * Null until the first isAvailable call; after that it holds the cached probe result, shared
     * by all instances.
     */
    public static Boolean available;
    public Object drmInstance;
    public Constructor drmConstructor;
    public Method decryptMethod;
    public Method releaseMethod;
    
    public PlayReadyCryptoProxy(final UUID uuid, final byte[] sessionId) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        this.loadMethods();
        this.drmInstance = this.drmConstructor.newInstance(uuid, sessionId);
    }
    
    /**
     * Synchronized so that concurrent first calls probe only once and all see the same cached
     * answer. A missing class is recorded as false instead of being thrown.
     */
    public static synchronized boolean isAvailable() {
        if (PlayReadyCryptoProxy.available == null) {
            try {
                if (false) {
                    throw (ClassNotFoundException) null;
                }
                // Reading a static field forces PlayReadyMediaCrypto to be loaded
                final int d = PlayReadyMediaCrypto.d;
                PlayReadyCryptoProxy.available = true;
            }
            catch (ClassNotFoundException | NoClassDefFoundError ex) {
                PlayReadyCryptoProxy.available = false;
            }
        }
        return PlayReadyCryptoProxy.available;
    }
    
    /**
     * Looks up the constructor taking a UUID and session bytes, the nine-argument decrypt and the
     * no-argument release. Any failure is logged and reported as false, and fields already found
     * stay set.
     */
    public final boolean loadMethods() {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            final int d = PlayReadyMediaCrypto.d;
            this.drmConstructor = PlayReadyMediaCrypto.class.getConstructor(UUID.class, byte[].class);
            this.decryptMethod = PlayReadyMediaCrypto.class.getMethod("decrypt", byte[].class, byte[].class, int[].class, int[].class, Integer.TYPE, ByteBuffer.class, Integer.TYPE, ByteBuffer.class, Integer.TYPE);
            this.releaseMethod = PlayReadyMediaCrypto.class.getMethod("release", new Class[0]);
            return true;
        }
        catch (ClassNotFoundException | NoClassDefFoundError | NoSuchMethodException ex) {
            MediaLog.debug("CryptoProxy", "Failed to load PlayReadyMediaDrm: " + ex);
            return false;
        }
    }
    
    public void decrypt(final byte[] key, final byte[] iv, final int[] clearBytes, final int[] encryptedBytes, final int subSampleCount, final ByteBuffer input, final int inputOffset, final ByteBuffer output, final int outputOffset) {
        try {
            this.decryptMethod.invoke(this.drmInstance, key, iv, clearBytes, encryptedBytes, subSampleCount, input, inputOffset, output, outputOffset);
        }
        catch (NullPointerException | IllegalAccessException ex) {
            throw new IllegalStateException("failed to invoke DRM method", ex);
        }
        catch (InvocationTargetException ex) {
            // State and argument errors from the decryptor are rethrown unchanged, so callers see
            // the original type; anything else is wrapped.
            final Throwable targetException = ex.getTargetException();
            if (targetException instanceof IllegalStateException) {
                throw (IllegalStateException)targetException;
            }
            if (targetException instanceof IllegalArgumentException) {
                throw (IllegalArgumentException)targetException;
            }
            throw new IllegalStateException("unhandled exception " + targetException, targetException);
        }
    }
    
    public void release() {
        try {
            this.releaseMethod.invoke(this.drmInstance, new Object[0]);
        }
        catch (NullPointerException | IllegalAccessException ex) {
            throw new IllegalStateException("failed to invoke DRM method", ex);
        }
        catch (InvocationTargetException ex) {
            // Unlike decrypt, release wraps every failure, argument errors included.
            final Throwable targetException = ex.getTargetException();
            throw new IllegalStateException("unhandled exception " + targetException, targetException);
        }
    }
}
