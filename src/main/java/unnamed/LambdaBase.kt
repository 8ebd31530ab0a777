/*
 * Reports the arity given at construction. toString goes through Li0.f when there is no completion
 * and otherwise defers to the superclass.
 */
package unnamed

public abstract class LambdaBase(
    private val arity: Int,
    completion: NC<Any?>?
) : OC(completion), sS<Any?> {
    override fun getArity(): Int = arity

    override fun toString(): String =
        if (completion == null)
            Li0.f(this) // this is lambda
        else
            super.toString() // this is continuation
}
