package unnamed;

/**
 * Factory for creating {@code Decoder}s.
 */
public interface Factory {
    /**
     * Create a decoder.
     *
     * @param source The data source.
     * @return A decoder for the source.
     */
    Decoder create(DataSource source, boolean decrypt);
}
