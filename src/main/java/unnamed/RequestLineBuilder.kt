package unnamed

import java.net.Proxy

/*
 * リクエストライン（1 行目）を構築するヘルパ。
 *
 * HTTP/1.1 では:
 *  - 通常は `GET /path?query HTTP/1.1`
 *  - HTTP プロキシ経由では絶対 URL 形式
 *    `GET http://example.com/path?query HTTP/1.1`
 */
object RequestLineBuilder {

    /**
     * 指定の [request] と [proxyType] に応じて、リクエストラインを構築する。
     * HTTPS でないリクエストで [proxyType] が HTTP なら絶対 URL、それ以外はパス + クエリ。
     */
    fun buildRequestLine(request: HttpRequest, proxyType: Proxy.Type): String {
        val sb = StringBuilder()
        sb.append(request.method())
        sb.append(' ')
        if (shouldUseAbsoluteUrl(request, proxyType)) {
            sb.append(request.url())
        } else {
            sb.append(pathWithQuery(request.url()))
        }
        sb.append(" HTTP/1.1")
        return sb.toString()
    }

    /**
     * HTTPS でないリクエストが HTTP プロキシ経由で送られるときは true（つまり絶対 URL を使う）。
     */
    fun shouldUseAbsoluteUrl(ij: HttpRequest, type: Proxy.Type): Boolean {
        return !ij.isHttps() && type == Proxy.Type.HTTP
    }

    /**
     * 絶対 URL からパス + クエリ部分だけを抜き出す。
     */
    fun pathWithQuery(url: RequestUrl): String {
        val path = url.path()
        val query = url.query()
        // With a null query the '?' is omitted. An empty query still yields "path?".
        return if (query != null) "$path?$query" else path
    }
}
