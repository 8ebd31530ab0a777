/*
 * Drawing interface: enable toggle, blend, cull and paint modes, translate and scale, primitive
 * draws, clearing, and creating VertexBuffer2 and IndexBuffer2 objects by size.
 */
package unnamed;

public interface Renderer {
    void setEnabled(boolean enabled);

    void drawImage(PrimitiveMode mode, int start, int count);

    void translate(float x, float y, float z);

    void setBlendMode(int mode);

    void setCullMode(int mode);

    void setPaint(FilterType filterType);

    VertexBuffer2 createTexture(int size);

    void clear2();

    void scale(float x, float y, float z);

    void save();

    IndexBuffer2 createBuffer(int size);
}
