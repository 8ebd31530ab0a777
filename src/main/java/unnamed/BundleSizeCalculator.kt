package unnamed

import android.os.Bundle
import android.os.Parcel

/**
 * Measures how many bytes a saved-state Bundle takes once parcelled, so callers can drop a state
 * too large for the binder transaction.
 */
class BundleSizeCalculator {
    fun calculate(bundle: Bundle): Long {
        val parcel = Parcel.obtain()
        return try {
            parcel.writeBundle(bundle)
            parcel.dataSize().toLong()
        } finally {
            parcel.recycle()
        }
    }
}
