package unnamed

/**
 * The first part of a billing error code (see [ErrorInfo.buildCode]).
 */
enum class BillingErrorType(val code: String) {
    BillingError("B"),
    RestoreError("R")
}
