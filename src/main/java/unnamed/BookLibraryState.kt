package unnamed

/**
 * The series list's state (its series, sort, filter, archive task) that BookLibraryActivity keeps
 * in the BookLibrary session and hands to the list fragments: LibraryListController.
 */
typealias BookLibraryState = LibraryListController
