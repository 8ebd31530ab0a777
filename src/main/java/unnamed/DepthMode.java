package unnamed;

/**
 * How GlRenderer2 uses the depth buffer.
 */
public enum DepthMode {
    NONE,
    TEST_ONLY,
    TEST_AND_WRITE
}
