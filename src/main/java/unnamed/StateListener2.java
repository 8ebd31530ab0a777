package unnamed;

import java.util.EventListener;

public interface StateListener2 extends EventListener {
    void onEnabledChanged(boolean enabled);

    void onVisibilityChanged(boolean visible);

    /** The reader started laying out or loading a book (isDrawing: the page is being drawn). */
    void onAnalysisStart(boolean isDrawing);

    void onAnalysisFinish(boolean isDrawing);
}
