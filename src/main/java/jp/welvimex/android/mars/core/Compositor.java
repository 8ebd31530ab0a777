package jp.welvimex.android.mars.core;

/**
 * A native compositor that renders one spread into a texture (see ViewerCore.CompositorHandle).
 */
public interface Compositor {
    void setCompositorListener(CompositorListener listener);

    void setMaxTileSize(int spreadIndex);

    void start();

    void destroy();
}
