package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CoroutineRunner {
    val coroutineScope: CoroutineScope =
        CoroutineScope(GI.b().plus(nr0.b(null, 1, null)))

    /**
     * Launches in the scope passed in, not in coroutineScope.
     */
    fun launchBlock(scope: CoroutineScope, block: Runnable) {
        scope.launch { block.run() }
    }
}
