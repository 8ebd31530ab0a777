/*
 * Reconciles the contents table with the media files on disk, on a background thread. The task
 * reads every row from the provider, deletes each row whose video, audio or MPD file is missing,
 * and then passes the content ids it kept to ContextUtils.deleteOtherFiles. Observers registered
 * on the thread are forwarded to the task, which calls notifyStart before the pass and notifyEnd
 * after it. The pass holds a static lock that other code can share through getLockObject. The task
 * clears its Context at the end, so running it again does nothing.
 */
package com.ixvano.android.danimeapp.contents;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;

import androidx.annotation.NonNull;

import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentSyncThread extends Thread {
    /**
     * A single lock shared by every instance; getLockObject hands it out so other code can keep
     * from touching the same rows or files while a pass runs.
     */
    private static final Object sLock = new Object();
    private final ContentSyncTask mContentSyncTask;

    public ContentSyncThread(Context context) {
        mContentSyncTask = new ContentSyncTask(context);
    }

    public static Object getLockObject() {
        return sLock;
    }

    public void addObserver(ContentSyncObserver observer) {
        mContentSyncTask.addObserver(observer);
    }

    public void removeObserver(ContentSyncObserver observer) {
        mContentSyncTask.removeObserver(observer);
    }

    @Override
    public void run() {
        mContentSyncTask.run();
    }

    public class ContentSyncTask implements Runnable {
        /**
         * A copy-on-write list lets observers be added or removed from other threads while
         * notifyStart or notifyEnd is looping over them, without a
         * ConcurrentModificationException.
         */
        private final List<ContentSyncObserver> mObservers = new CopyOnWriteArrayList<>();
        private Context                  mContext;

        public ContentSyncTask(Context context) {
            mContext = context;
        }

        @NonNull
        private Map<String, ContentRecord> getContentMap(ContentResolver resolver) {
            Map<String, ContentRecord> map = new HashMap<>();
            Cursor cursor = resolver.query(Contents.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ContentRecord record = new ContentRecord.Reader(cursor).newRecord();
                        map.put(record.getContentId(), record);
                    } while (cursor.moveToNext());
                }
            }
            IOUtils.closeQuietly(cursor);
            return map;
        }

        private void load() {
            // The lock is held from the query through the file deletion, so code that syncs on
            // getLockObject never sees rows and files half reconciled.
            synchronized (sLock) {
                ContentResolver contentResolver = mContext.getContentResolver();
                ArrayList<String> idList = new ArrayList<>();
                for (Map.Entry<String, ContentRecord> entry : getContentMap(contentResolver).entrySet()) {
                    String key = entry.getKey();
                    File video = ContextUtils.getMp4FilePath(mContext, 1, key);
                    File audio = ContextUtils.getMp4FilePath(mContext, 0, key);
                    File mpd = ContextUtils.getMpdFilePath(mContext, key);
                    // An entry is kept only when all three files exist. If any one is missing, the
                    // row is deleted by its numeric _id appended to CONTENT_URI, and its key is
                    // left out of idList.
                    if (!(video.exists() && audio.exists() && mpd.exists())) {
                        Uri uri = ContentUris.withAppendedId(Contents.CONTENT_URI, entry.getValue().getId());
                        contentResolver.delete(uri, null, null);
                    } else {
                        idList.add(key);
                    }
                }
                // idList holds only the content ids whose files are complete, and that is what
                // deleteOtherFiles receives.
                ContextUtils.deleteOtherFiles(mContext, idList);
                // Dropping the context releases it once the pass is done, and the check in run()
                // then turns any later run into a no-op.
                mContext = null;
            }
        }

        private void notifyEnd() {
            for (ContentSyncObserver observer : mObservers) {
                observer.notifyEnd();
            }
        }

        private void notifyStart() {
            for (ContentSyncObserver observer : mObservers) {
                observer.notifyStart();
            }
        }

        public void addObserver(ContentSyncObserver observer) {
            mObservers.add(observer);
        }

        public void removeObserver(ContentSyncObserver observer) {
            mObservers.remove(observer);
        }

        @Override
        public void run() {
            // Background priority keeps the disk and provider work from competing with the UI
            // thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // When the context has already been cleared, nothing runs: no log lines, no observer
            // calls, no load.
            if (mContext != null) {
                Log.v("sync start.");
                notifyStart();
                load();
                notifyEnd();
                Log.v("sync finished.");
            }
        }
    }

    public interface ContentSyncObserver {
        void notifyEnd();

        void notifyStart();
    }
}
