/*
 * Pairs a content ID with its update time.
 */
package unnamed

class ContentUpdateInfo(
        val contentId: String,
        val updateAt: EpochSeconds)
