// Stand-in for com.google.ads.interactivemedia.pal.NonceLoader (Google PAL SDK), which no served
// artifact gives. Ad services are not rebuilt: loading a nonce manager always fails, so callers go
// on without a nonce.
package com.google.ads.interactivemedia.pal;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class NonceLoader {
    public NonceLoader(Context context, ConsentSettings consentSettings) {
    }

    public Task<NonceManager> loadNonceManager(NonceRequest request) {
        return Tasks.forException(new UnsupportedOperationException("PAL nonces are not available"));
    }
}
