/*
 * Composite cache key joining a source key and a signature key, where both parts feed the digest,
 * equality and hash, so two keys match only when both parts match.
 */
package unnamed;

import java.security.MessageDigest;

public final class DataCacheKey implements BindingKey {
    public final BindingKey sourceKey;
    public final BindingKey signature;

    public DataCacheKey(BindingKey sourceKey, BindingKey signature) {
        this.sourceKey = sourceKey;
        this.signature = signature;
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        // Order matters: the source key goes into the digest before the signature, so swapping the
        // parts gives a different digest.
        sourceKey.updateDigest(messageDigest);
        signature.updateDigest(messageDigest);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DataCacheKey) {
            DataCacheKey other = (DataCacheKey) o;
            return sourceKey.equals(other.sourceKey)
                    && signature.equals(other.signature);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the two hashes in the usual way, e.g. part hashes 2 and 5 give 31 * 2 + 5 = 67.
        int result = sourceKey.hashCode();
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DataCacheKey{"
                + "sourceKey=" + sourceKey
                + ", signature=" + signature
                + '}';
    }
}
