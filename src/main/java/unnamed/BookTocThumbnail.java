package unnamed;

import java.io.Serializable;

/**
 * The encoded thumbnail image of a comic's table-of-contents entry.
 */
public class BookTocThumbnail implements Serializable {
    private final byte[] imageData;

    public BookTocThumbnail(byte[] imageData) {
        this.imageData = imageData;
    }

    public byte[] getImageData() {
        return imageData;
    }
}
