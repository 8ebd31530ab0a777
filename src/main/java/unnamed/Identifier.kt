/*
 * Wraps a string so that two instances are equal, and hash alike, exactly when their strings are
 * equal.
 */
package unnamed

class Identifier(val identifier: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Identifier) {
            return false
        }
        return identifier == other.identifier
    }

    override fun hashCode(): Int {
        return identifier.hashCode()
    }
}
