/*
 * Downloads the bytes at a fixed URL with a GET request through HttpClient.requestThread and hands
 * the outcome to a DownloadCallback. The callback gets the body only when the status is OK, the
 * body is non-empty and its length equals the reported content length; every other outcome logs a
 * warning and passes null.
 */
package unnamed;

import android.content.Context;

import com.ixvano.android.danimeapp.http.HttpClient;
import com.ixvano.android.danimeapp.log.Log;

public class FileDownloader {

    public final Context context;
    public final String url;

    public FileDownloader(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void download(final DownloadCallback callback) {

        HttpClient http = new HttpClient(context);
        http.setMethod(HttpClient.METHOD_GET);
        http.setTimeout(60000);
        http.setHttpMaxRedirects(10);

        http.requestThread(url, "binary/data", new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(HttpClient.Response response) {

                if (response.isOK()) {

                    byte[] data = response.getBody();
                    if (data == null || data.length < 1) {
                        Log.w("download succeed. but body is empty.");
                        callback.onResult(null);
                        return;
                    }

                    // Comparing with the reported content length rejects a partial body: a header
                    // of 1000 with 800 bytes received yields null.
                    if (response.getContentLength() != data.length) {
                        Log.w("download succeed. but body size is mismatch");
                        callback.onResult(null);
                        return;
                    }

                    Log.v("download succeed.");
                    callback.onResult(data);

                } else {

                    Log.w("download failed. status=" + response.getStatusCode());
                    callback.onResult(null);

                }
            }
        });
    }

    public interface DownloadCallback {
        void onResult(byte[] data);
    }

}
