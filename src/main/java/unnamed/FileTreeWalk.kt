/*
 * Lazily walks a file tree as a Sequence, yielding directories either before their entries
 * (TOP_DOWN) or after them (BOTTOM_UP). FileTreeIterator keeps a stack of WalkState objects, one
 * per open directory. gotoNext asks the top state for its next file, pops states that return null,
 * and pushes a new directory state for each subdirectory while fewer than maxDepth states are
 * open. onEnter returning false skips a directory entirely, onLeave runs when a directory state
 * finishes, and onFail receives directories whose listing comes back null. Each iterator() call
 * starts a new walk.
 */
package unnamed

import java.io.File
import java.io.IOException
import java.util.ArrayDeque

class FileTreeWalk(
        private val start: File,
        private val direction: FileWalkDirection = FileWalkDirection.TOP_DOWN,
        private val onEnter: ((File) -> Boolean)?,
        private val onLeave: ((File) -> Unit)?,
        private val onFail: ((File, IOException) -> Unit)?,
        private val maxDepth: Int = Int.MAX_VALUE
) : Sequence<File> {

    constructor(start: File, direction: FileWalkDirection) : this(start, direction, null, null, null)

    abstract class WalkState(val root: File) {
        abstract fun nextFile(): File?
    }

    abstract class DirectoryWalkState(rootDir: File) : WalkState(rootDir) {

    }

    private inner class FileTreeIterator : AbstractIterator<File>() {

        /**
         * Seeded from start; when start is neither a directory nor a file, the walk ends with no
         * elements.
         */
        private val state = ArrayDeque<WalkState>().also {
            if (start.isDirectory) {
                it.push(directoryState(start))
            } else if (start.isFile) {
                it.push(SingleFileState(start))
            } else {
                done()
            }
        }

        private fun directoryState(rootDir: File): DirectoryWalkState {
            return when (direction) {
                FileWalkDirection.TOP_DOWN -> TopDownDirectoryState(rootDir)
                FileWalkDirection.BOTTOM_UP -> BottomUpDirectoryState(rootDir)
            }
        }

        override fun computeNext() {
            val nextFile = gotoNext()
            if (nextFile != null)
                setNext(nextFile)
            else
                done()
        }

        private tailrec fun gotoNext(): File? {

            // An empty stack ends the walk.
            val topState = state.peek() ?: return null

            val file = topState.nextFile()

            if (file == null) {

                state.pop()
                return gotoNext()
            } else {

                // Depth rule: with maxDepth 1 and a directory start, one state is open, so 1 >= 1
                // and subdirectories are returned as plain entries without being entered. A
                // state's own root is returned rather than pushed again.
                if (file == topState.root || !file.isDirectory || state.size >= maxDepth) {
                    return file
                } else {
                    state.push(directoryState(file))
                    return gotoNext()
                }
            }
        }

        private inner class TopDownDirectoryState(rootDir: File) : DirectoryWalkState(rootDir) {
            private var rootVisited = false

            private var fileList: Array<out File>? = null

            private var fileIndex = 0

            /**
             * Returns root first unless onEnter vetoes it, lists children lazily on the next call,
             * and then returns them one per call. A null listing goes to onFail and counts as
             * empty, and onLeave runs once the entries run out.
             */
            override fun nextFile(): File? {
                if (!rootVisited) {
                    if (onEnter?.invoke(root) == false)
                        return null
                    rootVisited = true
                    return root
                } else if (fileList == null || fileIndex < fileList!!.size) {
                    if (fileList == null) {
                        fileList = root.listFiles()
                        if (fileList == null)
                            onFail?.invoke(root, AccessDeniedException(root, reason = "Cannot list files in a directory"))
                    }
                    if (fileList == null || fileList!!.isEmpty()) {
                        onLeave?.invoke(root)
                        return null
                    } else {
                        return fileList!![fileIndex++]
                    }
                } else {
                    onLeave?.invoke(root)
                    return null
                }
            }
        }

        private inner class BottomUpDirectoryState(rootDir: File) : DirectoryWalkState(rootDir) {

            private var rootVisited = false

            private var fileList: Array<out File>? = null

            private var fileIndex = 0

            private var failed = false

            /**
             * Lists children on the first call, returns all of them, then returns root last.
             * failed stops a null listing from being retried, and after onFail the root is still
             * returned before onLeave.
             */
            override fun nextFile(): File? {
                if (!failed && fileList == null) {
                    if (onEnter?.invoke(root) == false)
                        return null
                    fileList = root.listFiles()
                    if (fileList == null) {
                        onFail?.invoke(root, AccessDeniedException(root, reason = "Cannot list files in a directory"))
                        failed = true
                    }
                }
                if (fileList != null && fileIndex < fileList!!.size) {
                    return fileList!![fileIndex++]
                } else if (!rootVisited) {
                    rootVisited = true
                    return root
                } else {
                    onLeave?.invoke(root)
                    return null
                }
            }
        }

        private inner class SingleFileState(rootFile: File) : WalkState(rootFile) {

            private var visited = false

            override fun nextFile(): File? {
                if (visited) {
                    return null
                } else {
                    visited = true
                    return root
                }
            }
        }
    }

    override fun iterator(): Iterator<File> = FileTreeIterator()
}
