package unnamed

import java.io.File

/**
 * Create a file tree walk with this file as root.
 *
 * @param direction Walk direction. Default is [FileWalkDirection.TOP_DOWN].
 */
public fun File.walk(direction: FileWalkDirection = FileWalkDirection.TOP_DOWN): UO =
    UO(this, direction)

/**
 * Create a file tree walk with this file as root and walking in [FileWalkDirection.BOTTOM_UP].
 */
public fun File.walkBottomUp(): UO = walk(FileWalkDirection.BOTTOM_UP)
