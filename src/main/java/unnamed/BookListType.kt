package unnamed

/** The tabs of the book library: all books, or the archived ones. */
enum class BookListType {
    All,
    Archive
}
