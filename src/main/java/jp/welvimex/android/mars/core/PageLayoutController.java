/*
 * Builds the page rectangles that two compositors render, based on a layout mode, a scale and a
 * display mode. Each compositor gets a listener and a ReaderPosition source, and each source hands
 * out its live page list together with the current scale and the viewer's density. Changing the
 * mode, the scale or the display mode rebuilds both lists through updatePages. That method picks
 * from page indexes 0 to 2 and, in the single modes, chooses the primary or secondary side by the
 * viewer's right-to-left setting. The rendered flag is cleared on a mode change and set again when
 * either compositor starts rendering.
 */
package jp.welvimex.android.mars.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.DisplayMode;
import unnamed.ReaderPosition;
import unnamed.TraceLogger;

/**
 * 複数ページのレイアウトに関するデータを保持します。
 */
public class PageLayoutController {
    /**
     * Single modes place pages on one compositor only, while dual modes split an adjacent pair of
     * page indexes, 0 and 1 or 1 and 2, between primary and secondary.
     */
    public enum LayoutMode {
        SINGLE_ALL,
        SINGLE_CENTER_ONLY,
        DUAL_LEFT,
        DUAL_RIGHT,
        ;

        /**
         * Returns a new array on each call, so a caller may change it without affecting other
         * callers.
         */
        public static LayoutMode[] all() {
            return new LayoutMode[]{SINGLE_ALL, SINGLE_CENTER_ONLY, DUAL_LEFT, DUAL_RIGHT};
        }
    }
    public final ViewerCore viewer;
    public final Compositor primaryCompositor;
    public final Compositor secondaryCompositor;
    /**
     * Both listeners are instances of the same inner class and write the shared rendered flag, so
     * either compositor starting to render marks the layout as rendered.
     */
    public final CompositorListener primaryListener = new RenderListener();
    public final CompositorListener secondaryListener = new RenderListener();
    public final ReaderPosition primarySource;
    public final ReaderPosition secondarySource;
    /**
     * Copy-on-write lists let callers of getItems iterate them while updatePages clears and
     * refills them, since an iterator sees the contents as they were when it was created.
     */
    public final CopyOnWriteArrayList primaryPages = new CopyOnWriteArrayList();
    public final CopyOnWriteArrayList secondaryPages = new CopyOnWriteArrayList();
    /**
     * Null until the first setMode call, and while it is null updatePages leaves both page lists
     * empty.
     */
    public LayoutMode mode;
    public boolean rendered;
    public float scale = 1;
    public DisplayMode displayMode = DisplayMode.SHOW_IF_BOTH_REFLOWABLE;
    public PageLayoutController(ViewerCore viewer) {
        this.viewer = viewer;
        // The boolean picks the primary (true) or secondary (false) handle, and both listeners are
        // attached before any source exists that could restart a compositor.
        primaryCompositor = viewer.createCompositorHandle(true);
        secondaryCompositor = viewer.createCompositorHandle(false);
        primaryCompositor.setCompositorListener(primaryListener);
        secondaryCompositor.setCompositorListener(secondaryListener);
        // The source reads the scale, the density and the list at call time instead of copying
        // them, so later setScale or updatePages calls show through without building a new source;
        // reset restarts only its own compositor.
        primarySource = new ReaderPosition() {
            @Override
            public void reset() {
                primaryCompositor.start();
            }
            @Override
            public float getOffset() {
                return scale;
            }
            @Override
            public float getSpan() {
                return viewer.getDensity();
            }
            @Override
            public List getItems() {
                return primaryPages;
            }
        };
        secondarySource = new ReaderPosition() {
            @Override
            public void reset() {
                secondaryCompositor.start();
            }
            @Override
            public float getOffset() {
                return scale;
            }
            @Override
            public float getSpan() {
                return viewer.getDensity();
            }
            @Override
            public List getItems() {
                return secondaryPages;
            }
        };
    }
    public void destroy() {
        primaryCompositor.destroy();
        secondaryCompositor.destroy();
    }
    public LayoutMode getMode() {
        return mode;
    }
    public void setMode(LayoutMode mode) {
        // Setting the current mode again does nothing: nothing is detached, nothing is rebuilt and
        // the rendered flag keeps its value.
        if (mode == this.mode) {
            return;
        }
        TraceLogger.logDebug("mode=%s", mode);
        this.mode = mode;
        // Each of the three spread indexes is detached first, and the switch then calls
        // setMaxTileSize with the same indexes, on the same compositors, that updatePages fills
        // for the new mode.
        viewer.detachSpreadFromCompositor(0);
        viewer.detachSpreadFromCompositor(1);
        viewer.detachSpreadFromCompositor(2);
        switch (mode) {
            case SINGLE_ALL:
                // Right-to-left reading uses the primary compositor in the single modes and
                // left-to-right uses the secondary; updatePages and PageSwipeController.drawPages
                // make the same choice.
                if (viewer.isRightToLeft()) {
                    primaryCompositor.setMaxTileSize(0);
                    primaryCompositor.setMaxTileSize(1);
                    primaryCompositor.setMaxTileSize(2);
                } else {
                    secondaryCompositor.setMaxTileSize(0);
                    secondaryCompositor.setMaxTileSize(1);
                    secondaryCompositor.setMaxTileSize(2);
                }
                break;
            case SINGLE_CENTER_ONLY:
                if (viewer.isRightToLeft()) {
                    primaryCompositor.setMaxTileSize(1);
                } else {
                    secondaryCompositor.setMaxTileSize(1);
                }
                break;
            case DUAL_LEFT:
                primaryCompositor.setMaxTileSize(0);
                secondaryCompositor.setMaxTileSize(1);
                break;
            case DUAL_RIGHT:
                primaryCompositor.setMaxTileSize(1);
                secondaryCompositor.setMaxTileSize(2);
                break;
            default:
                throw new IllegalArgumentException("mode=" + mode);
        }
        // rendered is cleared only after the rebuild, and it becomes true again only when a
        // listener's onStartRendering runs.
        updatePages();
        rendered = false;
    }
    public ReaderPosition getPrimarySource() {
        return primarySource;
    }
    public ReaderPosition getSecondarySource() {
        return secondarySource;
    }
    /**
     * Passing true gives SINGLE_ALL (pages 0 to 2), and false gives SINGLE_CENTER_ONLY (page 1
     * only).
     */
    public void setSingleMode(boolean mode) {
        setMode(mode ? LayoutMode.SINGLE_ALL : LayoutMode.SINGLE_CENTER_ONLY);
    }
    public boolean isRendered() {
        return rendered;
    }
    public void setScale(float scale) {
        this.scale = scale;
        updatePages();
    }
    public void refresh() {
        updatePages();
    }
    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        updatePages();
    }
    /**
     * A page the viewer has not loaded is never visible. Otherwise SHOW always shows it and NONE
     * never does. SHOW_IF_BOTH_REFLOWABLE shows it exactly when the viewer's own isPageVisible
     * returns false for that index, and any other value throws.
     */
    public final boolean isPageVisible(int pageIndex) {
        if (!viewer.isPageLoaded(pageIndex)) {
            return false;
        }
        switch (displayMode) {
            case SHOW:
                return true;
            case NONE:
                return false;
            case SHOW_IF_BOTH_REFLOWABLE:
                return !viewer.isPageVisible(pageIndex);
            default:
                throw new IllegalStateException();
        }
    }
    public final void addVisiblePage(List target, int pageIndex) {
        if (!isPageVisible(pageIndex)) {
            return;
        }
        // Rects are added in call order; for example, DUAL_LEFT with both pages visible gives page
        // 0's rect in primaryPages and page 1's rect in secondaryPages.
        target.add(viewer.getPageRect(pageIndex));
    }
    public final void updatePages() {
        // Both lists are cleared before the null check, so with no mode set, or with no visible
        // pages, getItems returns empty lists.
        primaryPages.clear();
        secondaryPages.clear();
        if (mode == null) {
            return;
        }
        switch (mode) {
            case SINGLE_ALL:
                // Example: in a right-to-left book every visible page among 0, 1 and 2 goes into
                // primaryPages in that order, and secondaryPages stays empty.
                List pages = viewer.isRightToLeft() ? primaryPages : secondaryPages;
                addVisiblePage(pages, 0);
                addVisiblePage(pages, 1);
                addVisiblePage(pages, 2);
                break;
            case SINGLE_CENTER_ONLY:
                if (viewer.isRightToLeft()) {
                    addVisiblePage(primaryPages, 1);
                } else {
                    addVisiblePage(secondaryPages, 1);
                }
                break;
            case DUAL_LEFT:
                addVisiblePage(primaryPages, 0);
                addVisiblePage(secondaryPages, 1);
                break;
            case DUAL_RIGHT:
                addVisiblePage(primaryPages, 1);
                addVisiblePage(secondaryPages, 2);
                break;
            default:
                throw new IllegalStateException();
        }
    }
    public class RenderListener implements CompositorListener {
        @Override
        public void onStartRendering() {
            rendered = true;
        }
        @Override
        public void onFinishRendering() {
        }
    }
}
