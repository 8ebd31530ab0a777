package unnamed

/** The volume order of one title, read from and written to title_setting. */
class SortStateStore(private val titleId: String) {

    var sortState: SortMethodState =
        SortMethodState.fromValue(TitleSettingDao().findByTitleId(titleId)?.volumeOrder)
        private set

    /** Stores the order, adding the title's row when it has none yet. */
    fun setSortState(state: SortMethodState) {
        sortState = state
        val dao = TitleSettingDao()
        if (dao.hasTitleSetting(titleId)) {
            dao.updateVolumeOrder(titleId, state)
        } else {
            dao.insert(TitleProgress(titleId, state.value, CheckedState.fromValue(null).value))
        }
    }
}
