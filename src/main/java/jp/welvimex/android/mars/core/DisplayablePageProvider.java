/*
 * Callback for native code that supplies a fallback page and a displayable page limit.
 */
package jp.welvimex.android.mars.core;

import unnamed.JniCallback;

@JniCallback
public interface DisplayablePageProvider {
  int getFallbackPage();
  int getDisplayableLimitPage();
}
