/*
 * Keeps per-sample decryption settings in public fields and mirrors them into one platform
 * MediaCodec.CryptoInfo, which getCryptoInfo exposes. setSampleInfo copies every value at once,
 * and addClearBytes can then grow the clear byte count of the first subsample. Encryption patterns
 * go through PatternHolder, which exists only from SDK 24, where CryptoInfo.Pattern was added.
 */
package unnamed;

import android.media.MediaCodec;

public final class CryptoInfoHolder {

  public int subSampleCount;
  public byte[] iv;
  public byte[] key;
  public int mode;
  public int[] clearBytes;
  public int[] encryptedBytes;

  public int skipBlocks;
  public int encryptBlocks;
  public final MediaCodec.CryptoInfo cryptoInfo;
  public final PatternHolder patternHolder;

  
  public CryptoInfoHolder() {
    cryptoInfo = new MediaCodec.CryptoInfo();
    // Left null below SDK 24; setSampleInfo checks the same level before it touches the holder.
    patternHolder = com.google.android.exoplayer2.util.Util.SDK_INT >= 24 ? new PatternHolder(cryptoInfo) : null;
  }

  
  public MediaCodec.CryptoInfo getCryptoInfo() {
    return cryptoInfo;
  }

  

  /**
   * Changes only entry 0. If there is no array yet, a one-element array is created and attached to
   * cryptoInfo. An array from setSampleInfo is the same object cryptoInfo holds, so the increment
   * shows there too. Adding 5 and then 3 leaves 8. Zero returns early and allocates nothing.
   */
  public void addClearBytes(int count) {
    if (count == 0) {
      return;
    }
    if (clearBytes == null) {
      clearBytes = new int[1];
      cryptoInfo.numBytesOfClearData = clearBytes;
    }
    clearBytes[0] += count;
  }

  
  public void setSampleInfo(
      int subSampleCount,
      int[] clearBytes,
      int[] encryptedBytes,
      byte[] key,
      byte[] iv,
      int mode,
      int encryptBlocks,
      int skipBlocks) {
    this.subSampleCount = subSampleCount;
    this.clearBytes = clearBytes;
    this.encryptedBytes = encryptedBytes;
    this.key = key;
    this.iv = iv;
    this.mode = mode;
    this.encryptBlocks = encryptBlocks;
    this.skipBlocks = skipBlocks;
    cryptoInfo.numSubSamples = subSampleCount;
    cryptoInfo.numBytesOfClearData = clearBytes;
    cryptoInfo.numBytesOfEncryptedData = encryptedBytes;
    cryptoInfo.key = key;
    cryptoInfo.iv = iv;
    cryptoInfo.mode = mode;
    // Encryption patterns are only available from API 24.
    if (com.google.android.exoplayer2.util.Util.SDK_INT >= 24) {
      ((PatternHolder) com.google.android.exoplayer2.util.b.a(patternHolder))
          .updatePattern(encryptBlocks, skipBlocks);
    }
  }

  public static final class PatternHolder {

    public final MediaCodec.CryptoInfo cryptoInfo;
    public final MediaCodec.CryptoInfo.Pattern pattern;

    public PatternHolder(MediaCodec.CryptoInfo cryptoInfo) {
      this.cryptoInfo = cryptoInfo;
      pattern = new MediaCodec.CryptoInfo.Pattern(0, 0);
    }

    /**
     * Reuses the one Pattern object, resetting it and attaching it again on each call, so no new
     * Pattern is made per sample.
     */
    public final void updatePattern(int encryptBlocks, int skipBlocks) {
      pattern.set(encryptBlocks, skipBlocks);
      cryptoInfo.setPattern(pattern);
    }
  }
}
