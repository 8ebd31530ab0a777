/*
 * Shows an image loaded through the shared ImageLoader, which looks it up by a cache key and a
 * URL. setImageUrl records the requested URL in a volatile field and shows a placeholder resource
 * when the loader reports no cached copy. It then starts a load whose callback checks that field
 * twice: once where the callback runs, and again inside a task posted to the view. A result for a
 * URL that has since been replaced is dropped, so it never overwrites the newer image.
 */
package com.ixvano.android.danimeapp.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.log.Log;

import unnamed.ImageLoader;

public class RemoteImageView extends AppCompatImageView {
    /**
     * Most recently requested URL, null until the first request. setImageUrl writes it and the
     * loader callback reads it, so it is volatile.
     */
    private volatile @Nullable String mUrl;

    public RemoteImageView(Context context) {
        super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageUrl(String key, String url, @DrawableRes final int defaultImageResId) {
        // Asking again for the URL already set returns without reloading or resetting the
        // placeholder. Only the URL is compared, so a different key with the same URL is skipped
        // too.
        if (mUrl != null && mUrl.equals(url)) {
            return;
        }

        // Set before the load starts so that a callback still running for an older URL sees the
        // mismatch.
        mUrl = url;

        ImageLoader imageLoader = ImageLoader.getInstance();

        // The placeholder is set only on a cache miss, so a cached image does not first flash the
        // default.
        if (!imageLoader.isCached(MyApplication.getInstance(), key, url)) {
            Log.w("image is not loaded yet, show default image");
            setImageResource(defaultImageResId);
        }

        imageLoader.load(MyApplication.getInstance(), key, url, bitmap -> {
            if (mUrl == null) {
                Log.v("mUrl is null");
                return;
            }

            if (!mUrl.equals(url)) {
                Log.v("url was changed, do nothing");
                return;
            }

            // Checked again inside the posted task because setImageUrl may run between the
            // callback and this task. All view updates happen here, on the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    if (mUrl == null || !mUrl.equals(url)) {
                        Log.v("url was changed, do nothing");
                        return;
                    }

                    // A null bitmap means the load failed, and the placeholder is restored.
                    if (bitmap == null) {
                        Log.w("image couldn't be loaded, show default image");
                        setImageResource(defaultImageResId);
                        return;
                    }

                    setImageBitmap(bitmap);
                }
            });
        });
    }
}
