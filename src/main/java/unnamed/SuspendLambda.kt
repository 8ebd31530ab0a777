package unnamed

abstract class SuspendLambda(override val arity: Int, completion: Continuation<Any?>?) :
    BaseContinuation(completion), FunctionWithArity {
    /**
     * A lambda that is not bound to a completion prints as a lambda; a bound one uses the
     * continuation's own text.
     */
    override fun toString(): String =
        if (completion == null)
            Reflection.renderLambdaToString(this) // not bound to a completion: rendered as a lambda
        else
            super.toString()
}
