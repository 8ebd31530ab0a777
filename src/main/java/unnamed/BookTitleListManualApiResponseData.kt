package unnamed

/**
 * The parsed answer of the book title list API: its titles in the order the server sent them.
 */
class BookTitleListManualApiResponseData(val items: List<BookTitleListItem>)
