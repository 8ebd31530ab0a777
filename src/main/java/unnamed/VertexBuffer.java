/*
 * Stores interleaved vertex data (position, texture coordinate, color) in a native-order direct
 * ByteBuffer and mirrors it in one OpenGL ES 2.0 array buffer. The setters write into the CPU copy
 * and mark it dirty. upload sends the whole buffer to the GPU only when it is dirty.
 * enableAttributes binds the buffer and points the shader's attributes into it, and
 * disableAttributes undoes that. destroy deletes the GPU buffer, after which upload does nothing
 * and enableAttributes throws.
 */
package unnamed;

import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VertexBuffer
{
    private static final int BYTES_PER_FLOAT = 4;

    private static final int POSITION_COMPONENT_COUNT = 3;
    private static final int TEXCOORD_COMPONENT_COUNT = 2;
    private static final int COLOR_COMPONENT_COUNT = 4;

    private static final int POSITION_OFFSET = 0;
    /**
     * Texture coordinates start at byte 12, right after the three position floats.
     */
    private static final int TEXCOORD_OFFSET = POSITION_OFFSET + POSITION_COMPONENT_COUNT * BYTES_PER_FLOAT;
    /**
     * Color starts at byte 20, after 12 bytes of position and 8 bytes of texture coordinates. The
     * four color bytes then bring the stride to 24.
     */
    private static final int COLOR_OFFSET = TEXCOORD_OFFSET + TEXCOORD_COMPONENT_COUNT * BYTES_PER_FLOAT;

    // color is stored as one unsigned byte per component
    private static final int VERTEX_STRIDE = POSITION_COMPONENT_COUNT * BYTES_PER_FLOAT
            + TEXCOORD_COMPONENT_COUNT * BYTES_PER_FLOAT
            + COLOR_COMPONENT_COUNT;

    /**
     * The number of vertices, fixed at construction, so valid indices run from 0 to count - 1.
     */
    public final int count;
    public final ByteBuffer buffer;

    /**
     * Holds one GL buffer name. It becomes null after destroy, which upload and enableAttributes
     * both check.
     */
    public int[] bufferIds;

    /**
     * Set by the constructor and every setter, and cleared by upload once the CPU copy has been
     * sent to the GPU.
     */
    public boolean dirty;

    public VertexBuffer(int count)
    {
        // A count of zero is allowed and gives an empty buffer.
        if (count < 0) {
            throw new IllegalArgumentException("Length cannot be negative.");
        }

        this.count = count;
        // The memory is direct and in native order so GL can read it as is. For example, 100
        // vertices take 100 * 24 = 2400 bytes, and allocateDirect starts them all at zero.
        buffer = ByteBuffer.allocateDirect(count * VERTEX_STRIDE).order(ByteOrder.nativeOrder());

        bufferIds = new int[1];
        GLES20.glGenBuffers(bufferIds.length, bufferIds, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
        // Reserves GPU storage of the same size with no initial data, using the dynamic-draw hint
        // because the contents are rewritten. upload later fills this storage with
        // glBufferSubData.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                count * VERTEX_STRIDE,
                null,
                GLES20.GL_DYNAMIC_DRAW);
        // Unbinds the buffer so that later GL calls do not act on it by accident.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Starts dirty so that the first upload sends the contents, which are zeros until set.
        dirty = true;
    }

    public void setPosition(int index, float x, float y, float z)
    {
        // For example, index 2 writes at byte 2 * 24 + 0 = 48. The cast to Buffer makes position
        // resolve to the Buffer method, which every runtime has.
        checkIndex(index);
        ((Buffer) buffer).position(index * VERTEX_STRIDE + POSITION_OFFSET);
        buffer.putFloat(x).putFloat(y).putFloat(z);
        dirty = true;
    }

    public void setTexCoord(int index, float u, float v)
    {
        // For example, index 2 writes u and v at byte 2 * 24 + 12 = 60.
        checkIndex(index);
        ((Buffer) buffer).position(index * VERTEX_STRIDE + TEXCOORD_OFFSET);
        buffer.putFloat(u).putFloat(v);
        dirty = true;
    }

    public void setColor(int index, int color)
    {
        // Writes red, green, blue and alpha in that order, one byte each from their 0-255 values.
        // For example, index 1 writes at byte 1 * 24 + 20 = 44.
        checkIndex(index);
        ((Buffer) buffer).position(index * VERTEX_STRIDE + COLOR_OFFSET);
        buffer.put((byte) Color.red(color))
                .put((byte) Color.green(color))
                .put((byte) Color.blue(color))
                .put((byte) Color.alpha(color));
        dirty = true;
    }

    public void upload()
    {
        // Skips the copy when nothing has changed since the last upload, or when the buffer has
        // been destroyed.
        if (dirty && bufferIds != null) {
            ((Buffer) buffer).position(0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
            // The position was reset to 0 above so GL reads from the start. The full capacity is
            // sent, not only the vertices that changed.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, buffer.capacity(), buffer);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            dirty = false;
        }
    }

    public void enableAttributes(ShaderProgram shaderProgram)
    {
        // Fails after destroy, because bufferIds is then null.
        if (bufferIds == null) {
            throw new IllegalStateException("Buffer not initialized or destroyed.");
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);

        // A location of -1, which GL uses for an attribute the shader lacks, is skipped here and
        // in the two branches below.
        if (shaderProgram.positionAttribute != -1) {
            GLES20.glEnableVertexAttribArray(shaderProgram.positionAttribute);
            // The last argument is a byte offset into the bound array buffer, not a client
            // pointer, which is why the buffer is bound above first.
            GLES20.glVertexAttribPointer(shaderProgram.positionAttribute,
                    POSITION_COMPONENT_COUNT,
                    GLES20.GL_FLOAT,
                    false,
                    VERTEX_STRIDE, POSITION_OFFSET);
        }

        if (shaderProgram.texCoordAttribute != -1) {
            GLES20.glEnableVertexAttribArray(shaderProgram.texCoordAttribute);
            GLES20.glVertexAttribPointer(shaderProgram.texCoordAttribute,
                    TEXCOORD_COMPONENT_COUNT,
                    GLES20.GL_FLOAT,
                    false,
                    VERTEX_STRIDE, TEXCOORD_OFFSET);
        }

        if (shaderProgram.colorAttribute != -1) {
            GLES20.glEnableVertexAttribArray(shaderProgram.colorAttribute);
            // Colors are read as four unsigned bytes, normalized so that 255 arrives in the shader
            // as 1.0.
            GLES20.glVertexAttribPointer(shaderProgram.colorAttribute,
                    COLOR_COMPONENT_COUNT,
                    GLES20.GL_UNSIGNED_BYTE,
                    true,
                    VERTEX_STRIDE, COLOR_OFFSET);
        }
    }

    /**
     * Must be given the same shader program that was passed to enableAttributes, so the same
     * locations get disabled. Afterwards no array buffer is left bound.
     */
    public void disableAttributes(ShaderProgram shaderProgram)
    {
        if (shaderProgram.positionAttribute != -1) {
            GLES20.glDisableVertexAttribArray(shaderProgram.positionAttribute);
        }

        if (shaderProgram.texCoordAttribute != -1) {
            GLES20.glDisableVertexAttribArray(shaderProgram.texCoordAttribute);
        }

        if (shaderProgram.colorAttribute != -1) {
            GLES20.glDisableVertexAttribArray(shaderProgram.colorAttribute);
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void destroy()
    {
        // A second call does nothing because bufferIds is already null. The CPU-side ByteBuffer is
        // not touched.
        if (bufferIds != null) {
            GLES20.glDeleteBuffers(1, bufferIds, 0);
            bufferIds = null;
        }
    }

    public final void checkIndex(int index)
    {
        // Valid indices are 0 to count - 1, so with a count of 0 every index throws.
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException(
                    "Index must be between 0 and " + (count - 1) + ", index=" + index);
        }
    }
}
