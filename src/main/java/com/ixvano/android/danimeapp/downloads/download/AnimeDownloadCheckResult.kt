/*
 * Lists the outcomes of the pre-download check, and AnimeDownloadEnvironment.canInitDownload
 * returns exactly one of them.
 */
package com.ixvano.android.danimeapp.downloads.download

enum class AnimeDownloadCheckResult {
    NOT_ENOUGH_CAPACITY,     // 空き容量が不足しているためダウンロードができない
    MAX_DOWNLOAD_LIMIT,      // 最大ダウンロード数に達しているためダウンロードができない
    ALREADY_DOWNLOADING,     // 既にダウンロードしようとしているためダウンロードができない
    ALREADY_DOWNLOADED,      // ダウンロード済のためダウンロードができない
    SD_CARD_NOT_MOUNTED,     // SDカードがマウントできていないのでダウンロードができない
    DOWNLOADABLE,            // ダウンロードができる
}
