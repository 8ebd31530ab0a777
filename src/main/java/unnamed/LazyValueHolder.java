package unnamed;

import androidx.annotation.NonNull;

import jp.welvimex.android.chogazo.core.error.CgvError;

public abstract class LazyValueHolder implements BookSource {

    public Book value;

    @NonNull
    public abstract Book computeValue() throws CgvError;

    /**
     * Computes once and caches; setting value to null forces a recompute on the next call.
     */
    /** The package metadata of the book, when its source has one; null by default. */
    public HolderProvider getMetadata() {
        return null;
    }

    public final Book getValue() throws CgvError {
        if (value == null) {
            value = computeValue();
        }
        return value;
    }
}
