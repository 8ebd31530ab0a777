package unnamed

import android.net.Uri
import java.net.URL

/** The decoded value of the first query parameter [name] of this URL, or null. */
fun URL.getQueryParameter(name: String): String? = Uri.parse(toString()).getQueryParameter(name)
