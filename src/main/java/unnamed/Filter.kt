package unnamed

/** The owned-only filter of one title, read from and written to title_setting. */
class Filter(private val titleId: String) {

    var checkedState: CheckedState =
        CheckedState.fromValue(TitleSettingDao().findByTitleId(titleId)?.isOwnedData)
        private set

    /** Stores the filter, adding the title's row when it has none yet. */
    fun setCheckedState(state: CheckedState) {
        checkedState = state
        val dao = TitleSettingDao()
        if (dao.hasTitleSetting(titleId)) {
            dao.updateOwnedFlag(titleId, state)
        } else {
            dao.insert(TitleProgress(titleId, SortMethodState.fromValue(null).value, state.value))
        }
    }
}
