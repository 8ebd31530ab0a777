/*
 * Casts the chain to ti0, copies it with prepared, and runs a on the copy with the original's i().
 */
package unnamed

object RequestInterceptorImpl : BY {
    override fun a(chain: BY.a_2): yk0 {
        // Any other chain type throws ClassCastException.
        val realChain = chain as ti0

        val prepared = realChain.e().u(realChain)
        // チェインの複製
        // 61 は 2 番目の値以外を既定値のまま引き継ぐビットマスク
        val copiedChain = ti0.d(realChain, 0, prepared, null, 0, 0, 0, 61, null)

        return copiedChain.a(realChain.i())
    }
}
