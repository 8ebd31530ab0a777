/*
 * Uploads a short array once into a GL element array buffer when constructed, then lets draw code
 * bind it around indexed draws and unbind it afterwards. Construction and both calls need a
 * current GL context, as every GLES20 call does.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * A GL element array buffer of 16-bit indices.
 */
public class IndexBuffer {
    public final int[] bufferIds = new int[1];

    public IndexBuffer(short[] indices) {
        // Each index takes 2 bytes, so 3 indices need a 6-byte direct buffer in native byte order,
        // the form GL reads from.
        ShortBuffer data = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        // put leaves the position at the end, so it is set back to 0 for glBufferData to read from
        // the first index.
        data.put(indices).position(0);
        GLES20.glGenBuffers(1, bufferIds, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferIds[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length * 2, data, GLES20.GL_STATIC_DRAW);
        // Unbinding means later element-array use does not land on this buffer until bind is
        // called.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public void bind() {
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferIds[0]);
    }

    public void unbind() {
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
}
