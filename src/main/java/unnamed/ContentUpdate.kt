/*
 * Pairs a content id with its update time in epoch seconds.
 */
package unnamed

class ContentUpdate(val contentId: String, val updateAt: EpochSeconds)
