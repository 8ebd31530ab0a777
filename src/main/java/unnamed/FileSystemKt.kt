package unnamed

import java.io.IOException

/**
 * Recursively create `dir` and all of its parent directories if they do not already exist.
 * Throws [IOException] if `mustCreate` is set and nothing needs to be created.
 */
fun FileSystem.createDirectories(dir: Path, mustCreate: Boolean) {
    val directories = ArrayDeque<Path>()
    var nullableDir: Path? = dir

    // Walks up to the nearest existing directory or the root. addFirst puts parents first: for
    // a/b/c with only a existing, the order is a/b then a/b/c.
    while (nullableDir != null && !isDirectory(nullableDir)) {
        directories.addFirst(nullableDir)
        nullableDir = nullableDir.parent
    }

    // dir is already a directory.
    if (mustCreate && directories.isEmpty()) {
        throw IOException("$dir already exists.")
    }

    for (createDir in directories) {
        createDirectory(createDir)
    }
}

/** Returns whether the file located by this path exists. */
fun FileSystem.exists(path: Path) = metadataOrNull(path) != null
