package unnamed

/**
 * The error that keeps books from being opened or listed: the book database cannot be read
 * (InvalidDatabase). Null when the database answers.
 */
class ReadingInfoCache {

    fun getLastError(): DaniMeError? {
        val cursor = Database.query("SELECT COUNT(*) FROM book_contents")
        if (cursor != null) {
            cursor.close()
            return null
        }
        return DaniMeError(
            ErrorCategory2.AppInternalError,
            ErrorCategory.BookLibraryDatabaseError,
            ErrorReason.InvalidDatabase,
            com.ixvano.android.danimeapp.R.string.dialog_message_error_invalid_database
        )
    }

    fun checkError(): DaniMeError? = getLastError()
}
