package unnamed;

/**
 * Draws the viewer's frame through the Renderer that the native viewer hands over.
 */
public interface RenderListener {
    /** What a render attempt did; the ordinal goes back to native code. */
    enum RenderResult {
        RENDERED,
        SKIPPED
    }

    void onRendererCreated(Renderer renderer);

    void onRendererDestroyed();

    void requestRender();

    RenderResult onAttemptToRender();
}
