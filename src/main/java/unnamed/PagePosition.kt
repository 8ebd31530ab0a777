/*
 * Wraps a page position kept as a single immutable string.
 */
package unnamed

class PagePosition(val position: String)
