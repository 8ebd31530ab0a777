package unnamed;

/**
 * A vertex buffer made by Renderer.createTexture: seek selects a vertex, the put methods fill it.
 */
public interface VertexBuffer2 {
    void seek(int index);

    void putPosition(float x, float y, float z);

    void putTexCoord(float u, float v);

    void putColor(int color);

    void upload();

    void bind();

    void destroy();
}
