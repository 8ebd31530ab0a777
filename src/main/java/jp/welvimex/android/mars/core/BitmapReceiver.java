/*
 * Callback, marked for calls from native code, that receives a created bitmap.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Bitmap;

import unnamed.JniCallback;

@JniCallback
public interface BitmapReceiver {
  void onBitmapCreated(Bitmap bitmap);
}
