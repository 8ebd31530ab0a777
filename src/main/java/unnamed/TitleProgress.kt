package unnamed

/**
 * One title_setting row: the volume order (SortMethodState.value) and the owned-only flag
 * (CheckedState.value) chosen for a title.
 */
class TitleProgress(
    val titleId: String,
    val volumeOrder: Int,
    val isOwnedData: Int
)
