package unnamed

/**
 * Wraps a single ResultData so it can travel as one object.
 */
class ResultWrapper(
    val result: ResultData
)
