/*
 * Gathers every content whose status is DOWNLOADING or WAIT_DOWNLOAD and hands them to the shared
 * BookDownloadManager queue in one resumeQueue call. Nothing is sent when both queries return no
 * rows.
 */
package com.ixvano.android.danimeapp.book.download;

import com.ixvano.android.danimeapp.log.Log;

import java.util.ArrayList;
import java.util.List;

import unnamed.ContentInfo3;
import unnamed.DownloadStatus;
import unnamed.DownloadStatusRepository;

/**
 * ダウンロード再開リクエストクラスです。
 */
public final class BookDownloadResumer {

    public final DownloadStatusRepository repository;

    /**
     * コンストラクタです。
     */
    public BookDownloadResumer() {
        this.repository = new DownloadStatusRepository();
    }

    /**
     * ダウンロード中・ダウンロード待ちのコンテンツのダウンロードを再開します。
     */
    public void resumeDownloads() {
        List<ContentInfo3> list = new ArrayList<>();
        // Downloading items are added before waiting ones, so they come first in the list passed
        // to resumeQueue.
        list.addAll(
                repository
                        .selectByStatus(DownloadStatus.DOWNLOADING)
        );
        list.addAll(
                repository
                        .selectByStatus(DownloadStatus.WAIT_DOWNLOAD)
        );

        if (list.isEmpty()) {
            Log.v("Nothing resume download target.");
            return;
        }

        Log.v("Resume request. size:" + list.size());
        BookDownloadManager.Companion.getInstance().resumeQueue(list);
    }

}
