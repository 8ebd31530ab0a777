/*
 * Builds a parameterised SQL IN condition with one ? placeholder per value and those values as
 * bind arguments; an empty list yields empty SQL.
 */
package unnamed

class InClause(column: String, values: List<String>) {

    val sql: String
    val args: Array<String>

    init {
        if (values.isEmpty()) {
            sql = ""
            args = emptyArray()
        } else {
            sql = "$column IN (${values.joinToString(separator = ",") { "?" }})"
            args = values.toTypedArray()
        }
    }
}
