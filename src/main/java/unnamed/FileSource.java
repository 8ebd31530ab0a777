package unnamed;

/**
 * The file an EPUB book is read from, handed to EpubBook2.createFileProvider.
 */
public interface FileSource {
}
