/*
 * Parses to Float only when NumberValidator.floatPattern matches, otherwise returns null.
 */
package unnamed

fun String.parseFloatOrNull(): Float? {
    return try {
        if (NumberValidator.floatPattern.matches(this)) this.toFloat() else null
    } catch (nfe: NumberFormatException) {
        null
    }
}
