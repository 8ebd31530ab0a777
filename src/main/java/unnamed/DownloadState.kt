/*
 * Turns a purchase state, download status, progress and error code into one of four serializable
 * states. Each state carries the lowercase status name used by analytics. States are built through
 * create, which checks purchase before status.
 */
package unnamed

import java.io.Serializable
import java.util.Locale

sealed class DownloadState(val downloadType: String) : Serializable {

    companion object {
        fun create(
            purchaseState: PurchaseState,
            downloadStatus: DownloadStatus,
            progress: Float,
            errorCode: String?,
        ): DownloadState {

            val downloadType = downloadStatus.toFaDownloadType()

            // An unpurchased item is None whatever its status, yet still carries that status name,
            // e.g. "downloading".
            if (purchaseState == PurchaseState.NOPURCHASE) {
                return None(downloadType)
            }

            // Waiting counts as Downloading with the given progress, and deleting counts as None.
            return when (downloadStatus) {
                DownloadStatus.NO_DOWNLOAD,
                DownloadStatus.DELETING_DOWNLOAD,
                    -> {
                    None(downloadType)
                }

                DownloadStatus.WAIT_DOWNLOAD,
                DownloadStatus.DOWNLOADING,
                    -> {
                    Downloading(downloadType, progress)
                }

                DownloadStatus.COMPLETE_DOWNLOAD -> {
                    Completed(downloadType)
                }

                DownloadStatus.FAIL_DOWNLOAD -> {
                    // A missing error code becomes an empty string, so Failed always holds a
                    // non-null code.
                    Failed(downloadType, errorCode ?: "")
                }
            }
        }
    }

    fun isNoneOrFailed(): Boolean {
        return this is None || this is Failed
    }

    /**
     * Each subclass overrides this with the same string it passes up as downloadType, so both
     * properties match.
     */
    abstract val faDownloadType: String

    data class None(override val faDownloadType: String) : DownloadState(faDownloadType)

    data class Downloading(override val faDownloadType: String, val progress: Float) :
        DownloadState(faDownloadType)

    data class Completed(override val faDownloadType: String) : DownloadState(faDownloadType)

    data class Failed(override val faDownloadType: String, val errorCode: String) : DownloadState(faDownloadType)
}

/** The download status as the analytics events name it, for example "complete_download". */
private fun DownloadStatus.toFaDownloadType(): String = name.lowercase(Locale.US)
