package unnamed;

/**
 * The application's hook for scrambled (encrypted) book files, handed to EpubBook2.createFileProvider.
 */
public interface FileScrambleListener {
}
