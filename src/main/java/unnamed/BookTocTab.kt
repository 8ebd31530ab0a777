package unnamed

/** The tabs of the table-of-contents screens. */
enum class BookTocTab {
    Toc
}
