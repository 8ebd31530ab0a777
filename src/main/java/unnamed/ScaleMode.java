package unnamed;

/** Scaling mode. */
public enum ScaleMode
{
    /**
     * Ordinals follow declaration order, so reordering these values changes what ordinal()
     * returns.
     */
    CENTER,
    WIDTH,
    HEIGHT;
}
