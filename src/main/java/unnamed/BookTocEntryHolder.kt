/*
 * Wraps a table-of-contents item and reads its title straight through from it.
 */
package unnamed

class BookTocEntryHolder(
    val bookTocItem: BookTocItem
) {
    val title: String
        get() {
            return bookTocItem.title
        }
}
