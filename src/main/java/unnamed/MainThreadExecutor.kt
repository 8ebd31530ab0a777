package unnamed

/** The presenters' name for [MainThreadRunner]: the same main-thread queue. */
typealias MainThreadExecutor = MainThreadRunner
