/*
 * Holds a single EpochSeconds update date. create() builds one from a default-constructed
 * EpochSeconds.
 */
package com.ixvano.android.danimeapp.book.library

import unnamed.EpochSeconds

class LibraryUpdateInfo(private val updateDate: EpochSeconds) {
        fun getUpdateDate() = updateDate
        companion object UpdateInfoFactory {
            fun create(): LibraryUpdateInfo {
                val today = EpochSeconds()
                return LibraryUpdateInfo(today)
            }
        }
}
