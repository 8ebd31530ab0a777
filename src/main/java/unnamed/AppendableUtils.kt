/*
 * Appends any value to an Appendable, preferring the given transform, then the native CharSequence
 * or Char appends, and otherwise toString().
 */
package unnamed

object AppendableUtils {

  @JvmStatic
  fun appendValue(appendable: Appendable, o: Any?, transform: ((Any?) -> CharSequence)?) {
    if (transform != null) {
      appendable.append(transform(o))
    } else if (o == null || o is CharSequence) {
      appendable.append(o as CharSequence?)
    } else if (o is Char) {
      appendable.append(o)
    } else {
      appendable.append(o.toString())
    }
  }
}
