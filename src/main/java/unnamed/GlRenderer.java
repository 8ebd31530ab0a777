package unnamed;

import android.content.Context;

/**
 * The drawing tools of the comic page renderer, made on its GL surface: a canvas for textures, a
 * painter for rectangles and a batch for texture uploads.
 */
public class GlRenderer {
    public final Context context;
    private Canvas2 canvas;
    private Painter painter;
    private TextureBatch textureBatch;

    public GlRenderer(Context context) {
        this.context = context;
    }

    public void setup(GlRenderer2 gl) {
        canvas = new Canvas2(gl);
        painter = new Painter(canvas);
        textureBatch = new TextureBatch();
    }

    public void release() {
        canvas = null;
        painter = null;
        textureBatch = null;
    }

    public Canvas2 getCanvas() {
        return canvas;
    }

    /** The canvas that draws textures such as the load indicator. */
    public Canvas2 getTextureDrawer() {
        return canvas;
    }

    public Painter getPainter() {
        return painter;
    }

    public TextureBatch getTextureBatch() {
        return textureBatch;
    }
}
