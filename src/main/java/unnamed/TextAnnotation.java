package unnamed;

/**
 * A reader annotation (highlight or note): its id, its location in the book, its kind and its colour.
 */
public final class TextAnnotation {
    public final String id;
    public final String location;
    public final String note;
    public final int color;

    public TextAnnotation(String id, String location, String note, int color) {
        this.id = id;
        this.location = location;
        this.note = note;
        this.color = color;
    }
}
