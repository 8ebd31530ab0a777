/*
 * Callback for native code, with a boolean-returning hook for each kind of navigation-document
 * problem, such as a missing table of contents or nameless items.
 */
package jp.welvimex.android.mars.core;

import unnamed.JniCallback;

@JniCallback
public interface NavErrorHandler {
  boolean onTocNotFound();
  boolean onNoListAfterHeading();
  boolean onSpanElementWithoutSublistExists();
  boolean onTreatSpanWithAAsLink();
  boolean onUnexpectedXhtmlNamespace();
  boolean onNamelessItemExists();
  boolean onEmptyItemExists();
  boolean onUnrecognizedChildElement();
  boolean onAElementWithoutHrefExists();
}
