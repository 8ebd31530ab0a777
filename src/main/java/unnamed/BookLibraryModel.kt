package unnamed

/** The series list's data (series, sort, archive task) behind BookLibraryState: LibraryListController. */
typealias BookLibraryModel = LibraryListController
