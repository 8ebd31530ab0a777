package unnamed;

/**
 * What the reader opens: an EPUB book (EpubBook2) or an image book (LazyValueHolder).
 */
public interface BookSource {
}
