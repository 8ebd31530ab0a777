package unnamed

import android.os.Bundle
import android.os.Parcel

/** The size in bytes that a saved-state bundle takes when parcelled. */
class BundleSizeCalculator {
    fun calculate(bundle: Bundle): Long {
        val parcel = Parcel.obtain()
        try {
            parcel.writeBundle(bundle)
            return parcel.dataSize().toLong()
        } finally {
            parcel.recycle()
        }
    }
}
