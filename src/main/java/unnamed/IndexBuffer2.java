package unnamed;

/**
 * A 16-bit index buffer made by Renderer.createBuffer.
 */
public interface IndexBuffer2 {
    int capacity();

    void put(int i, int index);

    void upload();

    void bind();

    void destroy();
}
