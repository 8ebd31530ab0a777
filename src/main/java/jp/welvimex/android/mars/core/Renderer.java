/*
 * Renderer contract: start and destroy it, attach a compositor listener, and cap the tile size.
 */
package jp.welvimex.android.mars.core;

public interface Renderer {

  void start();

  void setCompositorListener(CompositorListener listener);

  void setMaxTileSize(int maxTileSize);

  void destroy();
}
