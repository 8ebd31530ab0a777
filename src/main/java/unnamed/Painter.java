/*
 * Turns a rectangle into flat quads on Canvas2, one for FILL and four edge bands for STROKE, in
 * the color and stroke width last set.
 */
package unnamed;

import android.graphics.RectF;

/**
 * Draws plain rectangles (page backgrounds, link highlights) with GlRenderer2, in view pixels.
 */
public class Painter {
    public enum Style {
        FILL,
        STROKE
    }

    public final Canvas2 canvas;
    public int color;
    public float strokeWidth = 1f;

    public Painter(Canvas2 canvas) {
        this.canvas = canvas;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void drawRect(RectF rect, Style style) {
        canvas.gl.setTextureId(0);
        canvas.gl.setFillColor(color);
        if (style == Style.FILL) {
            canvas.drawQuad(rect.left, rect.top, rect.width(), rect.height());
            return;
        }
        // The four bands lie inside the rectangle, each strokeWidth thick, and overlap at the
        // corners; for rect (0,0,100,50) and width 2 they cover y 0–2, y 48–50, x 0–2 and x
        // 98–100.
        float w = strokeWidth;
        canvas.drawQuad(rect.left, rect.top, rect.width(), w);
        canvas.drawQuad(rect.left, rect.bottom - w, rect.width(), w);
        canvas.drawQuad(rect.left, rect.top, w, rect.height());
        canvas.drawQuad(rect.right - w, rect.top, w, rect.height());
    }
}
