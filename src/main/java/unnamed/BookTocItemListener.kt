package unnamed

/** The screen hosting a table-of-contents list: told which entry the user picked. */
interface BookTocItemListener {
    fun onTocItemSelected(bookTocItem: BookTocItem)
}
