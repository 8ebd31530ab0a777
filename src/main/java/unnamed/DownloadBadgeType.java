package unnamed;

/** The download badge on the footer and menu: running downloads, a failure, unplayed episodes, or none. */
public enum DownloadBadgeType {
    NO_IMAGE,
    PROGRESS,
    FAILURE,
    UNUSE
}
