// Stand-in for com.inisoft.playready.android.PlayReadyMediaCrypto, the software PlayReady
// decryptor of a proprietary SDK that no registry serves. It declares the members that
// unnamed.PlayReadyCryptoProxy looks up; the engine is absent, so none can be made.
package com.inisoft.playready.android;

import android.media.MediaCryptoException;

import java.nio.ByteBuffer;
import java.util.UUID;

public class PlayReadyMediaCrypto {
    /** A constant the proxy reads to load the class. */
    public static final int d = 0;

    public PlayReadyMediaCrypto(UUID uuid, byte[] sessionId) throws MediaCryptoException {
        throw new MediaCryptoException("the software PlayReady engine is not available");
    }

    public int decrypt(byte[] key, byte[] iv, int[] clearBytes, int[] encryptedBytes, int subSampleCount,
                       ByteBuffer input, int inputOffset, ByteBuffer output, int outputOffset) {
        throw new IllegalStateException("the software PlayReady engine is not available");
    }

    public void release() {
    }
}
