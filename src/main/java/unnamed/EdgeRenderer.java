package unnamed;

import android.graphics.Rect;

/**
 * Draws a page's texture into rectangles through a Renderer (a four-vertex strip whose positions
 * are the rectangle scaled by the source's scale and mapped from view pixels to clip space): the
 * whole page, or its left or right half at the edge of a page curl.
 */
public class EdgeRenderer {
    public Renderer target;
    public VertexBuffer2 vertices;
    public IndexBuffer2 indices;
    public int viewWidth;
    public int viewHeight;

    public void setTarget(Renderer target) {
        clearTarget();
        this.target = target;
        indices = target.createBuffer(4);
        for (int i = 0; i < 4; i++) {
            indices.put(i, i);
        }
        indices.upload();
        vertices = target.createTexture(4);
    }

    public void clearTarget() {
        if (vertices != null) {
            vertices.destroy();
            vertices = null;
        }
        if (indices != null) {
            indices.destroy();
            indices = null;
        }
        target = null;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /** Draws the part of rect between the fractions from and to of its width, with the given colour. */
    public final void drawPart(Rect rect, float scale, float from, float to, int color) {
        if (target == null || viewWidth < 1 || viewHeight < 1) {
            return;
        }
        float left = rect.left + rect.width() * from;
        float right = rect.left + rect.width() * to;
        float[][] corners = {{left, rect.top, from, 0}, {left, rect.bottom, from, 1},
                {right, rect.top, to, 0}, {right, rect.bottom, to, 1}};
        for (int i = 0; i < 4; i++) {
            vertices.seek(i);
            vertices.putPosition(corners[i][0] * scale * 2 / viewWidth - 1, 1 - corners[i][1] * scale * 2 / viewHeight, 0);
            vertices.putTexCoord(corners[i][2], corners[i][3]);
            vertices.putColor(color);
        }
        vertices.upload();
        indices.bind();
        vertices.bind();
        target.save();
        target.drawImage(PrimitiveMode.TRIANGLE_STRIP, 0, 4);
    }

    public void drawRect(Rect rect, float scale, float density) {
        drawPart(rect, scale, 0f, 1f, 0xFFFFFFFF);
    }

    public void drawLeft(Rect rect, float scale, float density) {
        drawPart(rect, scale, 0f, 0.5f, 0xFFFFFFFF);
    }

    public void drawRight(Rect rect, float scale, float density) {
        drawPart(rect, scale, 0.5f, 1f, 0xFFFFFFFF);
    }

    public void initialize(Renderer renderer) {
        setTarget(renderer);
    }

    public void release() {
        clearTarget();
    }

    public void resize(int width, int height) {
        setViewSize(width, height);
    }
}
