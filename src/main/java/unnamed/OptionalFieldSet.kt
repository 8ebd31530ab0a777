/*
 * Stores up to ten optional int fields with a bitmask recording which were set, so getters can
 * return a per-field default for unset slots.
 */
package unnamed

// Bit i of presentMask marks fields[i] as set.
class OptionalFieldSet {
    companion object {
        private const val SLOT_COUNT = 10
    }

    var presentMask = 0
    val fields = IntArray(SLOT_COUNT)

    /**
     * Keys outside 0 to 9 are ignored silently. Returns this so calls can be chained.
     */
    fun setField(key: Int, value: Int): OptionalFieldSet {
        if (key >= 0 && key < fields.size) {
            presentMask = presentMask or (1 shl key)
            fields[key] = value
        }
        return this
    }

    /**
     * Reads the slot without checking presentMask, so an unset slot yields 0.
     */
    fun getValueAt(key: Int) = fields[key]

    fun getFieldOne(): Int {
        return if ((presentMask and (1 shl 1)) != 0) {
            getValueAt(1)
        } else -1
    }

    fun getFieldSeven(): Int {
        return if ((presentMask and (1 shl 7)) != 0) {
            getValueAt(7)
        } else 65535
    }

    fun getFieldFour(): Int {
        return if ((presentMask and (1 shl 4)) != 0) {
            getValueAt(4)
        } else Int.MAX_VALUE
    }

    fun getFieldFiveOr(value: Int): Int {
        return if ((presentMask and (1 shl 5)) != 0) {
            getValueAt(5)
        } else value
    }

    fun hasField(key: Int): Boolean {
        return (presentMask and (1 shl key)) != 0
    }

    /**
     * For example, setting fields 1 and 7 gives mask 130 and a count of 2.
     */
    fun fieldCount(): Int = Integer.bitCount(presentMask)

    /**
     * Only fields set in src are copied; fields already set here and absent from src are kept.
     */
    fun copyFrom(src: OptionalFieldSet) {
        for (index in 0 until SLOT_COUNT) {
            if (!src.hasField(index)) continue
            setField(index, src.getValueAt(index))
        }
    }
}
