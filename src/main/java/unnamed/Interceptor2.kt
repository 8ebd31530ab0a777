/*
 * Authentication hook that may answer a response with a new request; NONE always declines by
 * returning null.
 */
package unnamed

interface Interceptor2 {
    fun authenticate(route: Route?, response: Response): HttpRequest?

    companion object {
        val NONE: Interceptor2 = NullInterceptor()
        val DEFAULT: Interceptor2 = DefaultAuthenticator()
    }

    class NullInterceptor : Interceptor2 {
        override fun authenticate(route: Route?, response: Response): HttpRequest? = null
    }
}
