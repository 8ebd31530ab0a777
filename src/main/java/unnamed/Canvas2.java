package unnamed;

import android.graphics.Rect;

/**
 * Draws textured rectangles (page tiles, the load indicator, error images) with GlRenderer2, in
 * view pixels.
 */
public class Canvas2 {
    public final GlRenderer2 gl;
    public VertexBuffer quad;
    public int mode;

    public Canvas2(GlRenderer2 gl) {
        this.gl = gl;
    }

    /** 0 draws textures as they are; any other mode tints them with the fill colour. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void clear(int color) {
        gl.setClearColor(color);
        gl.clear();
    }

    /**
     * Draws textureRect of a texW x texH texture into displayRect (page pixels), placed at (pX, pY)
     * and scaled by scale. Returns false when the texture is not loaded.
     */
    public boolean drawTile(int textureId, int texW, int texH, Rect textureRect, Rect displayRect, float pX, float pY, float scale) {
        if (textureId == 0) {
            return false;
        }
        gl.setTextureId(textureId);
        gl.setTextureRegion(texW, texH, textureRect.left, textureRect.top, textureRect.right, textureRect.bottom);
        drawQuad(pX + displayRect.left * scale, pY + displayRect.top * scale,
                displayRect.width() * scale, displayRect.height() * scale);
        return true;
    }

    /** Draws src of a texture at (x, y) at its own size times scale. */
    public boolean drawTexture(int textureId, int texW, int texH, Rect src, float x, float y, float scale) {
        if (textureId == 0) {
            return false;
        }
        gl.setTextureId(textureId);
        gl.setTextureRegion(texW, texH, src.left, src.top, src.right, src.bottom);
        drawQuad(x, y, src.width() * scale, src.height() * scale);
        return true;
    }

    public final void drawQuad(float x, float y, float width, float height) {
        if (quad == null) {
            quad = new VertexBuffer(4);
        }
        float[][] corners = {{0, 0}, {0, 1}, {1, 0}, {1, 1}};
        for (int i = 0; i < 4; i++) {
            quad.setPosition(i, x + corners[i][0] * width, y + corners[i][1] * height, 0);
            quad.setTexCoord(i, corners[i][0], corners[i][1]);
            quad.setColor(i, 0xFFFFFFFF);
        }
        quad.upload();
        gl.setTintColor(mode == 0 ? 0xFFFFFFFF : gl.fillColor);
        gl.draw(PrimitiveMode.TRIANGLE_STRIP, quad, 0, 4);
        gl.reset();
    }
}
