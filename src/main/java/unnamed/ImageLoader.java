/*
 * Loads images by id and URL. A cached copy is served directly; otherwise a download starts unless
 * one for the URL is already pending. Callers for the same URL share one download: later callers
 * only queue their callbacks in the registry. When the bytes arrive they are cached, decoded once
 * and handed to every queued callback. The registry is only touched while holding the ImageLoader
 * monitor.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.IOUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImageLoader {
    public static ImageLoader sInstance;
    
    /**
     * The presence of a URL key here is what load treats as a download already in flight.
     */
    public final CallbackRegistry callbacks = new CallbackRegistry();

    public static synchronized ImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoader();
        }
        return sInstance;
    }

    /**
     * 캐시된 이미지를 모두 삭제한다.
     */
    public synchronized void deleteAll(Context context)
    {
        List<ImageCacheEntry> cachedFiles =
            ImageCacheEntry.listCachedFiles(context);

        // Pending downloads are unaffected, so they still write their bytes into the cache after
        // this returns.
        for (final ImageCacheEntry file: cachedFiles) {
            file.deleteFromCache();
        }
    }

    /**
     * {@code id}에 해당하는 캐시된 이미지를 삭제한다.
     */
    public synchronized void deleteById(Context context, String id)
    {
        List<ImageCacheEntry> cachedEntries =
            ImageCacheEntry.listCachedFilesIn(context, id);

        for (final ImageCacheEntry entry: cachedEntries) {
            entry.deleteFromCache();
        }
    }

    public synchronized boolean isCached(Context context, String id, String url)
    {
        // A null URL is reported as not cached instead of building an entry from it.
        if (url == null) {
            Log.w("url is null");
            return false;
        }

        ImageCacheEntry entry = new ImageCacheEntry(context, id, url);
        return entry.existsInCache();
    }

    public synchronized void load(Context context, String id, String url, ImageCallback callback)
    {
        if (url == null) {
            Log.w("url is null, do nothing");
            return;
        }

        ImageCacheEntry entry = new ImageCacheEntry(context, id, url);

        // Cache hits invoke the callback synchronously on the caller's thread, with the loader
        // lock still held.
        if (entry.existsInCache()) {
            callback.onFinishLoading(IOUtils.bytesToBitmap(entry.readBytes()));
        } else {
            if (callbacks.hasCallbacks(url)) {
                Log.v("already loading, wait for complete");
                // 데이터를 내려 받고 있으므로 기다린다.
                callbacks.addCallback(url, callback);
            } else {
                fetchFromNetwork(context, id, url, callback);
            }
        }
    }

    /**
     * Registers the callback before starting the download so that loads arriving meanwhile treat
     * the URL as pending; load and preload call this while holding the loader lock.
     */
    public final void fetchFromNetwork(final Context context, final String id,
        final String url, final ImageCallback callback)
    {
        Log.v("request image data, id = " + id + ", url = " + url);
        
        callbacks.addCallback(url, callback);

        FileDownloader downloader = new FileDownloader(context, url);
        downloader.download(new FileDownloader.DownloadCallback() {
            @Override
            public void onResult(byte[] result) {
                Log.v("response reached, url = " + url);
                // On failure the queued callbacks are dropped without being notified, so the next
                // load for this URL starts a fresh request.
                if (result == null) {
                    Log.w("result data is null");
                    synchronized (ImageLoader.this) {
                        callbacks.removeCallbacks(url);
                    }
                    return;
                }

                // Decoded once outside the lock and shared by every waiting callback.
                final Bitmap bitmap =
                    IOUtils.bytesToBitmap(result);

                synchronized (ImageLoader.this) {
                    ImageCacheEntry entry =
                        new ImageCacheEntry(context, id, url);
                    // Writing before removing the registry entry means a load blocked on the lock
                    // meanwhile finds the bytes cached when it proceeds.
                    entry.writeBytes(result);
                    if (callbacks.hasCallbacks(url)) {
                        List<ImageCallback> waitingCallbacks =
                            (List<ImageCallback>) callbacks.getCallbacks(url);
                        // Callbacks run with the loader lock held, so other threads' calls wait
                        // until every callback returns.
                        for (ImageCallback waiting: waitingCallbacks) {
                            waiting.onFinishLoading(bitmap);
                        }
                        callbacks.removeCallbacks(url);
                    }
                }
            }
        });
    }

    /**
     * 캐시된 이미지가 없으면 {@code id}의 이전 캐시를 삭제하고 이미지를 미리 내려 받는다.
     */
    public synchronized void preload(final Context context,
        final String id, final String url)
    {
        if (url == null) {
            Log.w("url is null, do nothing");
            return;
        }

        ImageCacheEntry entry = new ImageCacheEntry(context, id, url);
        if (entry.existsInCache()) {
            Log.v("cached image already exists, do nothing");
            return;
        }

        // 이전 데이터 캐시를 삭제한다.
        deleteById(context, id);

        // 새로운 데이터를 내려 받는다.
        fetchFromNetwork(context, id, url, new ImageCallback() {
            // A no-op callback is needed because addCallback ignores null, and without an entry
            // concurrent loads would start a second download.
            @Override
            public void onFinishLoading(Bitmap bitmap) { }
        });
    }

    public static interface ImageCallback {
        public void onFinishLoading(Bitmap bitmap);
    }

    /**
     * Plain HashMap with no locking of its own; it relies on callers holding the ImageLoader
     * monitor.
     */
    public class CallbackRegistry {
        public final Map callbackMap = new HashMap();

        public CallbackRegistry() { }

        // {@code url}의 수신 완료를 기다리는 콜백을 등록한다.
        public void addCallback(String url, Object callback)
        {
            // A null callback creates no entry, so it never marks a URL as pending.
            if (callback == null) {
                return;
            }

            List callbacks = (List) callbackMap.get(url);
            if (callbacks != null) {
                callbacks.add(callback);
            } else {
                // Copy-on-write lists let a callback list be iterated while adds happen.
                callbacks = new CopyOnWriteArrayList();
                callbacks.add(callback);
                callbackMap.put(url, callbacks);
            }
        }

        // {@code url}에 해당하는 정보를 가져오기 위해 네트워크에 접속했는지 여부를 반환한다.
        public boolean hasCallbacks(String url)
        {
            // Key presence, not list size, signals a pending fetch; lists are only ever removed
            // whole, never emptied.
            return callbackMap.containsKey(url);
        }

        public List getCallbacks(String url)
        {
            return (List) callbackMap.get(url);
        }

        public void removeCallbacks(String url)
        {
            callbackMap.remove(url);
        }
    }
}
