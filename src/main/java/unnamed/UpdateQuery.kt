/*
 * Pairs the ContentValues of an update with an InClause used as its selection.
 */
package unnamed

import android.content.ContentValues

data class UpdateQuery(val values: ContentValues, val selection: InClause)
