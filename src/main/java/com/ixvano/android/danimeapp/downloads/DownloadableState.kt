/*
 * Three download outcomes; the constructor number is not kept as a property.
 */
package com.ixvano.android.danimeapp.downloads

internal enum class DownloadableState(value: Int) {
    DOWNLOADABLE (1),
    NEED_CONNECTED_TO_WIFI(2),
    NOT_DOWNLOADABLE(3);
}
