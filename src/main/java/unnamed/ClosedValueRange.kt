package unnamed

/**
 * Represents a range of comparable values, where each value is not less than [start] and does not
 * exceed the [endInclusive].
 */
interface ClosedValueRange<T : Comparable<T>> {
    /** start bound */
    public val start: T

    /** end bound */
    public val endInclusive: T

    /**
     * Returns `true` if the specified [value] belongs to this range.
     */
    fun containsValue(value: T): Boolean = value >= start && value <= endInclusive

    /**
     * Checks whether the range is empty.
     *
     * The range is empty if its start value is greater than the end value.
     */
    fun isEmptyRange(): Boolean = start > endInclusive
}
