/*
 * Tile-drawing error subtype whose constructors copy code, message, tile rectangle and cause from
 * an existing load or tile error.
 */
package jp.welvimex.android.chogazo.core.error;

import android.graphics.Rect;

public class DrawBaseTileError extends DrawTileError {

  public DrawBaseTileError(LoadError loadError, Rect tileRect) {
    super(loadError, tileRect);
  }

  public DrawBaseTileError(DrawTileError drawTileError) {
    super(drawTileError.errorCode, drawTileError.message, drawTileError.tileRect,
        drawTileError.getCause());
  }
}
