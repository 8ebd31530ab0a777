package unnamed

/** How the volume screen shows its volumes; prefValue is what PreferenceKeys.volumeViewMode stores. */
enum class ViewMode(val prefValue: Int) {
    Block(0),
    List(1);

    fun value(): Int = prefValue
}
