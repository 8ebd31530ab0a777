package unnamed;

/**
 * Kinds of file the licence store keeps.
 */
public enum FileType {
    SERVICE_FILE,
    CONTENT_FILE,
    LICENSE_FILE,
    POLICY_FILE,
    ANDROID_DEVICE_FILE,
    APPDEFINED_DEVICE_FILE,
    HUK_FILE,
    HIF_FILE
}
