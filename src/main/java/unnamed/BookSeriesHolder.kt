/*
 * Wraps a single BookSeries in a read-only holder object.
 */
package unnamed

class BookSeriesHolder(val bookSeries: BookSeries)
