/*
 * Keeps GL texture ids in caller-owned int arrays, where 0 marks an empty slot. Upload creates an
 * id for an empty slot and fills that texture from a bitmap. Delete frees the id and resets the
 * slot to 0 so it can be filled again. GLES20 calls need a current GL context on the calling
 * thread.
 */
package unnamed;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Uploads tile bitmaps into GL textures and deletes them; a texture id of 0 means none. Runs on
 * the renderer's thread.
 */
public final class TileUtils {
    private TileUtils() {
    }

    public static void uploadTexture(int[] ids, int index, Bitmap bitmap) {
        // A nonzero slot keeps its id, and the new bitmap replaces that texture's image.
        if (ids[index] == 0) {
            GLES20.glGenTextures(1, ids, index);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[index]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping stops linear filtering at a tile's border from blending in texels from the
        // opposite edge.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    public static void deleteTexture(int[] ids, int index) {
        if (ids[index] != 0) {
            GLES20.glDeleteTextures(1, ids, index);
            // The reset makes a repeated delete do nothing and lets uploadTexture generate a fresh
            // id.
            ids[index] = 0;
        }
    }

    public static void deleteTextures(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            deleteTexture(ids, i);
        }
    }
}
