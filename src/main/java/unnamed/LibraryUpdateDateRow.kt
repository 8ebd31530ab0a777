package unnamed

/** One row of book_library_update_date: the library's update time as stored. */
class LibraryUpdateDateRow(val updatedAt: String)
