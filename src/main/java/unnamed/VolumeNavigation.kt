/*
 * Immutable value holder whose five fields are all required at construction.
 */
package unnamed

class VolumeNavigation(
    val contentUrl: String,
    val latestViewPosition: String,
    val finished: Boolean,
    val prevVolumeId: String,
    val nextVolumeId: String
)
