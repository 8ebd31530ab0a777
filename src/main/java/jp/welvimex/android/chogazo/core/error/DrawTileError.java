/*
 * Load error that also records the rectangle of the tile being drawn, keeping the Rect reference
 * it is given.
 */
package jp.welvimex.android.chogazo.core.error;

import android.graphics.Rect;

public class DrawTileError extends LoadError {

  public final Rect tileRect;

  /**
   * Copies code, message and cause from the given load error, so the original cause chain
   * survives.
   */
  public DrawTileError(LoadError loadError, Rect tileRect) {
    this(loadError.errorCode, loadError.message, tileRect, loadError.getCause());
  }

  public DrawTileError(int errorCode, String message, Rect tileRect, Throwable throwable) {
    super(errorCode, message, throwable);
    this.tileRect = tileRect;
  }
}
