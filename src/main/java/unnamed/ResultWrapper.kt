package unnamed

/**
 * Wraps a single ResultCode so it can travel as one object.
 */
class ResultWrapper(
    val result: ResultCode
)
