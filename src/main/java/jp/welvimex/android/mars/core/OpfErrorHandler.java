/*
 * Callback for native code, with a boolean-returning hook for each kind of OPF problem, such as
 * itemrefs to missing items.
 */
package jp.welvimex.android.mars.core;

import unnamed.JniCallback;

@JniCallback
public interface OpfErrorHandler {
  boolean onUnknownGlobalDirection();
  boolean onItemrefToNonExistentItem();
  boolean onInvalidMetadataViewportValue();
  boolean onItemMediaTypeNotSpecified();
  boolean onItemResourceNotFound();
  boolean onUniqueIdentifierNotSpecified();
  boolean onUniqueIdentifierNotFound();
}
