package unnamed;

/**
 * Told once when a capsule or package has been opened: the error (code 0 on success) and, on
 * success, the licence terms read.
 */
public interface LicenseCallback2 {
    void onResult(DrmError error, ReadResult result);
}
