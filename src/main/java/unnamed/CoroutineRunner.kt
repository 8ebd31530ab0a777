/*
 * Holds a main-dispatcher scope whose SupervisorJob stops one failed child from cancelling its
 * siblings, and launches Runnables into whatever scope is passed in.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class CoroutineRunner {
    val coroutineScope: CoroutineScope =
        CoroutineScope(Dispatchers.Main.plus(SupervisorJob()))

    fun launchBlock(scope: CoroutineScope, block: Runnable) {
        scope.launch { block.run() }
    }
}
