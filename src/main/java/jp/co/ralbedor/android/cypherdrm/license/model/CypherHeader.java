/*
 * Holds header metadata for encrypted data: the cipher algorithm and mode, which default to AES
 * and CTS, an IV, a hash, and the header and core sizes.
 */
package jp.co.ralbedor.android.cypherdrm.license.model;

public class CypherHeader {
    private static final String DEFAULT_ALGORITHM = "AES";
    private static final String DEFAULT_MODE = "CTS";
    private int coreSize;
    private byte[] hash;
    private int headerSize;
    private byte[] iv;
    /**
     * Starts with the same literals as the DEFAULT_ constants above.
     */
    private String algorithm = "AES";
    private String mode = "CTS";

    public String getAlgorithm() {
        return this.algorithm;
    }

    public int getCoreSize() {
        return this.coreSize;
    }

    public byte[] getHash() {
        return this.hash;
    }

    public int getHeaderSize() {
        return this.headerSize;
    }

    public byte[] getIv() {
        return this.iv;
    }

    public String getMode() {
        return this.mode;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setCoreSize(int coreSize) {
        this.coreSize = coreSize;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    /**
     * Derives headerSize as hash length plus IV length plus i. For example, a 32-byte hash, a
     * 16-byte IV and i=8 give 56. setHash and setIv must run first, because a null array here
     * throws NullPointerException.
     */
    public void setHeaderFileSize(int i) {
        this.headerSize = this.hash.length + this.iv.length + i;
    }

    public void setHeaderSize(int headerSize) {
        this.headerSize = headerSize;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
