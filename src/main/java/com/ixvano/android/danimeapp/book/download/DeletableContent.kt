/*
 * Identifies one downloaded book to delete by content id and content type, with equality and
 * hashing based on both fields. createOrNull logs and returns null when the type is missing, which
 * lets deleteSeries skip such items.
 */
package com.ixvano.android.danimeapp.book.download

import com.ixvano.android.danimeapp.log.Log
import unnamed.ContentType

class DeletableContent(val contentId: String, val contentType: ContentType) {

	fun isReflow(): Boolean {
		return contentType == ContentType.REFLOW
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) {
			return true
		}
		if (other !is DeletableContent) {
			return false
		}
		if (contentId != other.contentId) {
			return false
		}
		return contentType == other.contentType
	}

	override fun hashCode(): Int {
		// Combines the same two fields that equals compares, so equal instances hash alike.
		return contentId.hashCode() * 31 + contentType.hashCode()
	}

	override fun toString(): String {
		return "BookDownloadDeletableContent(contentId=$contentId, contentType=$contentType)"
	}

	companion object {
		fun create(contentId: String, contentType: ContentType): DeletableContent {
			return DeletableContent(contentId, contentType)
		}
		fun createOrNull(contentId: String, contentType: ContentType?): DeletableContent? {
			return if (contentType == null) {
				Log.e("contentType is null (contentId=$contentId)")
				null
			} else {
				DeletableContent(contentId, contentType)
			}
		}
	}
}
