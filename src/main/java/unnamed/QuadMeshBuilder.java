/*
 * Writes the four corners of a unit square, with z always 0. Positions and texture coordinates use
 * the same corner order, (0,0), (0,1), (1,0), (1,1), so texture coordinate i maps to position i.
 */
package unnamed;

public abstract class QuadMeshBuilder {
    public static void putPositions(VertexBuffer buffer) {
        buffer.setPosition(0, 0, 0, 0);
        buffer.setPosition(1, 0, 1, 0);
        buffer.setPosition(2, 1, 0, 0);
        buffer.setPosition(3, 1, 1, 0);
    }

    public static void putTexCoords(VertexBuffer buffer) {
        buffer.setTexCoord(0, 0, 0);
        buffer.setTexCoord(1, 0, 1);
        buffer.setTexCoord(2, 1, 0);
        buffer.setTexCoord(3, 1, 1);
    }
}
