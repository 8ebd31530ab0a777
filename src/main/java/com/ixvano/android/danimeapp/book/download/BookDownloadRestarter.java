/*
 * Finishes deletions that were interrupted earlier. It empties the temporary book directory, then
 * reloads every content whose status is still DELETING_DOWNLOAD and deletes each one again. A
 * content that deletes successfully is set back to NO_DOWNLOAD. One that fails keeps its deleting
 * status, so the next restartPendingDeletes call tries it again.
 */
package com.ixvano.android.danimeapp.book.download;

import com.ixvano.android.danimeapp.log.Log;

import java.util.List;

import unnamed.BookDeleteManager;
import kotlin.collections.CollectionsKt;
import unnamed.ContentInfo3;
import unnamed.DownloadStatus;
import unnamed.DownloadStatusRepository;
import unnamed.TempBookFile;

/**
 * 削除途中のダウンロードコンテンツの削除を再開するクラス.
 */
public final class BookDownloadRestarter {

    public final DownloadStatusRepository repository;

    /**
     * コンストラクタ.
     */
    public BookDownloadRestarter() {
        this.repository = new DownloadStatusRepository();
    }

    /**
     * 一時ファイルを削除し、削除中状態のまま残っているコンテンツの削除を再開します。
     */
    public void restartPendingDeletes() {
        // 一時ファイルを削除する
        TempBookFile tempBookFile = new TempBookFile();
        // Temp files are cleared before the status query, whether or not any pending deletes
        // exist.
        tempBookFile.clearTempDir();

        List<ContentInfo3> list = repository.selectByStatus(
                DownloadStatus.DELETING_DOWNLOAD);
        restartDeletes(list);
    }

    /**
     * 削除を再開する
     * @param infoList 削除するコンテンツ群の情報
     */
    public void restartDeletes(List<ContentInfo3> infoList) {
        // An empty list does nothing. Otherwise each item is handled in turn, and one failure does
        // not stop the rest.
        for (ContentInfo3 downloadInfo : infoList) {
            String contentId = downloadInfo.getContentId();
            // 削除処理を再開
            boolean deleted = new BookDeleteManager().deleteContent(
                    DeletableContent.Companion.create(contentId, downloadInfo.getDataType()));
            if (deleted) {
                Log.v("restartBookDownloadDelete success:" + contentId);
                // The status is reset only after deleteContent reports success. The update result
                // is only logged, so a failed update leaves the row in DELETING_DOWNLOAD for the
                // next run.
                boolean i = new DownloadStatusRepository().updateStatuses(
                        CollectionsKt.listOf(contentId),
                        DownloadStatus.NO_DOWNLOAD,
                        "");
                Log.v("restartBookDownloadDelete updateResult:" + i);
            } else {
                Log.v("restartBookDownloadDelete failed:" + contentId);
            }
        }
    }
}
