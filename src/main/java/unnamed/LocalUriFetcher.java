/*
 * Loads data for a content Uri through the subclass's openData and passes it to the callback. The
 * opened object is kept in data so that cleanup can later hand it to the subclass's close.
 */
package unnamed;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class LocalUriFetcher implements DataFetcher {
    public Object data;
    public final ContentResolver contentResolver;
    public final Uri uri;

    public abstract void close(Object data) throws IOException;

    public abstract Object openData(Uri uri, ContentResolver contentResolver) throws FileNotFoundException;

    public LocalUriFetcher(ContentResolver contentResolver, Uri uri) {
        this.contentResolver = contentResolver;
        this.uri = uri;
    }

    /**
     * Runs entirely in the calling thread. Only FileNotFoundException is turned into onLoadFailed;
     * any other exception from openData propagates to the caller.
     */
    @Override
    public final void loadData(Priority priority, DataFetcher.ActionRunner callback) {
        try {
            Object obj = openData(uri, contentResolver);
            this.data = obj;
            callback.onDataReady(obj);
        } catch (FileNotFoundException e) {
            // Level 3 is Log.DEBUG, so the failure is logged only when debug logging is enabled
            // for this tag.
            if (Log.isLoggable("LocalUriFetcher", 3)) {
                Log.d("LocalUriFetcher", "Failed to open Uri", e);
            }
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
        if (data != null) {
            try {
                close(data);
            } catch (IOException unused) {
            }
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}
