/*
 * Holds the library's version as one string constant.
 */
package unnamed;

public final class LibraryVersion { public static final String VERSION = "7.1.1"; }
