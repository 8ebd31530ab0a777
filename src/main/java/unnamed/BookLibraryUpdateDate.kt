/*
 * Stores the library's update time as a decimal string of epoch seconds through
 * BookLibraryUpdateDateAccessor and turns it back into LibraryUpdateInfo on load. Each method
 * builds its own accessor, so the class holds no state of its own. Loading gives null when the
 * stored string is empty or not a whole number, and a failed save shows up only in the log.
 */
package unnamed

import com.ixvano.android.danimeapp.book.library.LibraryUpdateInfo
import com.ixvano.android.danimeapp.log.Log

/**
 * Library取得結果の更新日時を読み書きするクラス。
 */
class BookLibraryUpdateDate {

    /**
     * 本棚のコンテンツ再取得が必要な場合にtrueを返却する
     */
    fun isUpdateRequired(): Boolean {
        // The accessor's clearLibraryUpdateDate result is returned unchanged, and no other check
        // is made here.
        return BookLibraryUpdateDateAccessor().clearLibraryUpdateDate()
    }

    /**
     * ライブラリの更新日を読み出す
     */
    fun loadLibraryDate(): LibraryUpdateInfo? {
        val bookDatabaseDateAccessor = BookLibraryUpdateDateAccessor()
        val updateDate = bookDatabaseDateAccessor.getLatestLibraryUpdatedAt()

        // 異常
        if (updateDate.isEmpty()) {
            Log.v("BookLibraryUpdateDate loadLibraryDate: updateDate is empty")
            return null
        }
        Log.v("BookLibraryUpdateDate loadLibraryDate: updateDate = $updateDate")

        // A stored value such as "12a" makes toLongOrNull return null and ends in the error
        // branch, while "123" becomes EpochSeconds(123).
        val bookServerDate = updateDate.toLongOrNull()?.let { EpochSeconds(it) }
        if (bookServerDate == null) {
            Log.e("BookLibraryUpdateDate loadLibraryDate: bookDatabaseDate.convertBookServerDate() is failed")
            return null
        }
        return LibraryUpdateInfo(bookServerDate)
    }

    /**
     * ライブラリ更新日を保存する
     */
    fun saveLibraryDate(date: LibraryUpdateInfo) {
        val unixTimeStr = date.getUpdateDate().toSecondsString()
        Log.v("BookLibraryUpdateDate saveLibraryDate: save unix time = $unixTimeStr")

        // The caller gets no result from a failed save, because failure is only logged.
        if (BookLibraryUpdateDateAccessor().saveLibraryUpdateDate(unixTimeStr)) {
            Log.v("BookLibraryUpdateDate saveLibraryDate: result = success")
        } else {
            Log.e("BookLibraryUpdateDate saveLibraryDate: result = failure")
        }
    }
}
