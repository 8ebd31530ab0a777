/*
 * Fetches a title's full volume list one page at a time and hands the gathered entries to a
 * callback. loadAllPages starts loadPages at offset zero. Each successful response adds its
 * entries to one shared list and, while the running count is below the reported total, requests
 * the next page from that count. A null response or reaching the total delivers the list, and any
 * error goes straight to the error callback.
 */
package unnamed

class BookPageLoader(val titleId: String) {

    /**
     * 保持している全冊数分の VolumePage リクエストを連続的に投げ、指定された onSuccess に volumes を渡す。
     */
    fun loadPages(
        list: MutableList<BookEntry> = mutableListOf(),
        index: Int = 0,
        offset: Int = 0,
        onSuccess: (List<BookEntry>) -> Unit,
        onError: (ApiError) -> Unit)
    {
        var suffixOffset = offset
        PageFetcher(
            ContentListRequest(
                titleId = titleId,
                offset = suffixOffset
            )
        ).requestVolumeList(
            onSuccess = { response ->
                when {
                    response == null -> {
                        onSuccess(list)
                    }
                    else -> {
                        // For example, with index 0, selectCount 20 and totalCount 45, the next
                        // pages start at 20 and 40, and 40 plus 5 reaches 45, which ends the loop.
                        val totalCountByThisRequest = response.selectCount + index
                        list.addAll(response.bookEntries)
                        suffixOffset = totalCountByThisRequest
                        when {
                            totalCountByThisRequest >= response.totalCount -> {
                                onSuccess(list)
                            }
                            else -> {
                                loadPages(list, totalCountByThisRequest, suffixOffset, onSuccess, onError)
                            }
                        }
                    }
                }
            },
            onError = {
                onError(it)
            }
        )
    }

    fun loadAllPages(
        successCallback: (List<BookEntry>) -> Unit,
        errorCallback: (ApiError) -> Unit)
    {
        loadPages(
            onSuccess = successCallback,
            onError   = errorCallback
        )
    }
}
