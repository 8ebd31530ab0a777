/*
 * Decides whether a content may start downloading by running checks in a fixed order and returning
 * the first one that fails: storage mounted, free space, already queued, already stored, then the
 * queue limit. Queue sizes and states come from AnimeDownloadInfoSearcher queries.
 */
package com.ixvano.android.danimeapp.downloads.download

import com.ixvano.android.danimeapp.downloads.DeviceStorage
import com.ixvano.android.danimeapp.downloads.Downloads

class AnimeDownloadEnvironment {

    private val searcher = AnimeDownloadInfoSearcher()
    /**
     * DL前環境チェック
     * 容量の空きチェックも兼ねる。
     *
     * @param contentId DL対象のコンテントID。
     * @param downloadSize DL対象のサイズ。
     * @param path 保存先のパス。
     * @return DL実行可否
     */
    fun canInitDownload(
        contentId: String,
        downloadSize: Long, path: String
    ): AnimeDownloadCheckResult {
        // 外部メディアがmountされていない場合はダウンロード不可
        if(!DeviceStorage.isExternalMediaMounted()) {
            return AnimeDownloadCheckResult.SD_CARD_NOT_MOUNTED
        }

        // 空き容量チェック
        // 残容量に余裕が無ければダウンロード不可
        val allDownloadSize =
            downloadSize + searcher.queryTotalBytesNotYetDownloads()
        // For a 500 MB item with 1 GB still pending, the path needs about 1.6 GB free, the extra
        // 100 MB being the SPACE_100MB buffer.
        if(!DeviceStorage.availableFor(allDownloadSize + SPACE_100MB, path)) {
            return AnimeDownloadCheckResult.NOT_ENOUGH_CAPACITY
        }

        // ダウンロード中かどうかのチェック
        if(searcher.isAlreadyDownloaded(contentId)) {
            return AnimeDownloadCheckResult.ALREADY_DOWNLOADING
        }

        // ダウンロード済みかどうかのチェック
        if(searcher.isAlreadyDownloadedContents(contentId)) {
            return AnimeDownloadCheckResult.ALREADY_DOWNLOADED
        }

        // 最大数チェック 注）FAILUREを含まない
        val runningCount = searcher.queryCountIgnoreFailure()
        // Reaching the limit exactly already blocks a download, while a -1 from a failed count
        // query passes this check.
        if(runningCount >= Downloads.MAX_DOWNLOADS) {
            return AnimeDownloadCheckResult.MAX_DOWNLOAD_LIMIT
        }

        return AnimeDownloadCheckResult.DOWNLOADABLE
    }

    companion object {
        // 空き容量バッファ サイズ[byte] 100MB
        private const val SPACE_100MB = 100 * 1024 * 1024
    }
}
