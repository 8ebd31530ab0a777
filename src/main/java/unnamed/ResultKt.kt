/*
 * Wraps a throwable as a Result.Failure, and rethrows a failure's exception.
 */
package unnamed

fun failure(exception: Throwable): Any = Result.Failure(exception)

fun throwOnFailure(result: Any) {
    if (result is Result.Failure) throw result.exception
}
