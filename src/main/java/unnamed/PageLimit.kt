/*
 * Serializable value holding a page-count limit; getDefault builds one with a limit of 100.
 */
package unnamed

import java.io.Serializable

class PageLimit(limit: Int) : Serializable{
    /**
     * ページ数用リミット
     */
    val limit : Int = limit

    companion object {

        /**
         * 既定値でページ制限インスタンスの生成を行う。
         * @return [PageLimit] ページ制限インスタンス
         */
        fun getDefault(): PageLimit {
            return PageLimit(100)
        }
    }
}
