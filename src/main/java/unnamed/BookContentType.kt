package unnamed

/** The kind of book, which decides the table of contents the viewer shows. */
enum class BookContentType { COMIC, LIGHT_NOVEL }
