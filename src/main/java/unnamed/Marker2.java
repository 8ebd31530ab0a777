package unnamed;

/**
 * A coloured marker over a range of the book, from startPosition to endPosition.
 */
public final class Marker2 {
    private final String startPosition;
    private final String endPosition;
    private final ArgbColor color;

    public Marker2(String startPosition, String endPosition, ArgbColor color) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.color = color;
    }

    public String getStartPosition() {
        return startPosition;
    }

    public String getEndPosition() {
        return endPosition;
    }

    public ArgbColor getColor() {
        return color;
    }
}
