/*
 * Package-private callback for native code, signalling when rendering starts and finishes.
 */
package jp.welvimex.android.mars.core;

import unnamed.JniCallback;

@JniCallback
interface CompositorListener {
  void onStartRendering();

  void onFinishRendering();
}
