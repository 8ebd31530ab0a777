// Stand-in for com.google.ads.interactivemedia.pal.NonceManager (Google PAL SDK), which no served
// artifact gives. Ad services are not rebuilt: the stand-in loader never makes one.
package com.google.ads.interactivemedia.pal;

public final class NonceManager {
    private final String nonce;

    NonceManager(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}
