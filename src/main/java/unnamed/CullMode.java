package unnamed;

/**
 * Which triangle faces GlRenderer2 culls.
 */
public enum CullMode {
    NONE,
    CW,
    CCW
}
