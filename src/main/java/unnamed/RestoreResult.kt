package unnamed

import java.net.URL

/**
 * The "data" of a purchase restore response: whether the receipt was accepted, and the page to
 * open next.
 */
class RestoreResult(val receiptStatus: Boolean, val changeTypeUri: URL)
