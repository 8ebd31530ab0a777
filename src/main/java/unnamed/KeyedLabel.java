package unnamed;

import android.content.Context;

/**
 * A <code>KeyedLabel</code> holds a <code>String</code> label together with a
 * key and a digest.
 */
public class KeyedLabel {

    /** Tag used for tracing. */
    public static final String logTag = "ll0";

    /**
     * Creates a <code>KeyedLabel</code>, deriving the digest from the given key.
     *
     * @param keyData
     *            the key
     * @param digest
     *            the source of the digest
     * @param labelText
     *            the label
     * @param labelContext
     *            the context, only traced
     */
    public KeyedLabel(final String keyData, final RpState digest, final String labelText,
            final Context labelContext) {
        // The context is passed to tracing only and is not stored.
        AppLogger.traceConstructor(logTag, BrowserUtils.getCurrentMethodName(), this, keyData, digest, labelText, labelContext);
        this.key = keyData;
        // Only the value produced by AesKeyManager.encrypt is kept, so this constructor and the
        // one taking an encrypted digest store the same form.
        this.digest = AesKeyManager.encrypt(digest.toJson());
        this.label = labelText;
    }

    /**
     * Creates a <code>KeyedLabel</code>.
     *
     * @param keyData
     *            the key
     * @param encryptedDigest
     *            the digest
     * @param labelText
     *            the label
     */
    public KeyedLabel(final String keyData, final String encryptedDigest, final String labelText) {
        AppLogger.traceConstructor(logTag, BrowserUtils.getCurrentMethodName(), this, keyData, encryptedDigest, labelText);
        this.key = keyData;
        // Stored as given without encryption, so callers pass a value already encrypted the way
        // the other constructor does it.
        this.digest = encryptedDigest;
        this.label = labelText;
    }

    /**
     * Returns the label.
     *
     * @return the text of the label
     */
    public String getLabel() {
        AppLogger.traceEntry(logTag, BrowserUtils.getCurrentMethodName(), this);
        AppLogger.traceExit(logTag, BrowserUtils.getCurrentMethodName(), this, this.label);

        return this.label;
    }

    /**
     * Returns the digest.
     *
     * @return the digest in a <code>String</code> form
     */
    public String getDigest() {
        AppLogger.traceEntry(logTag, BrowserUtils.getCurrentMethodName(), this);
        AppLogger.traceExit(logTag, BrowserUtils.getCurrentMethodName(), this, this.digest);
        return this.digest;
    }

    /** The key. */
    public final String key;
    /** The digest. */
    public final String digest;
    /** The label. */
    public final String label;
}
