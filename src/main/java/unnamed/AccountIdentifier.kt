/*
 * Detects whether the account differs from the one last recorded. It stores a SHA-256 hex digest
 * of an identifier in preferences under "account_hash" and compares later digests against it.
 * saveAccountHash records the digest.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.util.PreferenceHelper
import java.security.MessageDigest

class AccountIdentifier {
    /**
     * Emits uppercase hex, high nibble first: a byte 0xFF gives "FF", so 32 digest bytes give 64
     * characters.
     */
    private fun sha256Hex(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val hi = (b.toInt() shr 4) and 0xF
            val lo = b.toInt() and 0xF
            sb.append("0123456789ABCDEF"[hi])
            sb.append("0123456789ABCDEF"[lo])
        }
        return sb.toString()
    }

    fun isAccountChanged(identifier: String): Boolean {
        val prefs = PreferenceHelper(MyApplication.getInstance())
        val saved = prefs.loadString("account_hash")
        val current = sha256Hex(identifier)
        // False while nothing is saved, so no change is reported before the first save.
        return saved != current && saved != null
    }

    fun saveAccountHash(identifier: String) {
        val prefs = PreferenceHelper(MyApplication.getInstance())
        val saved = prefs.loadString("account_hash")
        val current = sha256Hex(identifier)
        if (saved != current) prefs.save("account_hash", current)
    }
}
