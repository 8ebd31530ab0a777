package unnamed

class TakeWhileCollector<T>(
    private val flag: Gi0,
    private val downstream: Collector<T>,
    private val predicate: suspend (T) -> Boolean,
) : Collector<T> {

    override suspend fun emit(value: T) {
        // Once the flag is set, the predicate is no longer called for later values.
        if (!flag.a) {
            if (predicate(value)) {
                return
            } // values are skipped while the predicate holds
            flag.a = true
        } // from the first failing value on, everything is passed on
        downstream.emit(value)
    }
}
