/*
 * Names six primitive kinds and maps each to its OpenGL draw-mode constant through getGlMode.
 */
package unnamed;

public enum PrimitiveMode {
  POINTS, LINES, LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN;

  private PrimitiveMode() {}

  public int getGlMode() {
    switch (this) {
      case POINTS:
        return 0; // GL_POINTS
      case LINES:
        return 1; // GL_LINES
      case LINE_STRIP:
        return 3; // GL_LINE_STRIP
      case TRIANGLES:
        return 4; // GL_TRIANGLES
      case TRIANGLE_STRIP:
        return 5; // GL_TRIANGLE_STRIP
      case TRIANGLE_FAN:
        return 6; // GL_TRIANGLE_FAN
      // Each of the six constants has a case above, so this throw is reached only by a constant
      // added without one.
      default:
        throw new IllegalArgumentException("Unknown primitive type");
    }
  }
}
