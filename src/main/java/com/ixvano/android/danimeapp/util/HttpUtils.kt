/*
 * Builds URLs with query strings. appendQueryToUrl adds each map entry as key=value, passing only
 * the value through encodeUrl, so keys are appended unencoded. encodeUrl uses URLEncoder with
 * UTF-8 and can also escape the characters URLEncoder leaves as they are.
 */
package com.ixvano.android.danimeapp.util

import android.text.TextUtils

import com.ixvano.android.danimeapp.log.Log

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * HTTP関連ユーティリティ.
 *
 */
object HttpUtils {
    /**
     * クエリ文字列をURLに付加する.
     *
     * @param url
     * URL
     * @param queryParams
     * クエリ文字列格納マップ
     * @return クエリ文字列が付加された後のURL
     */
    @JvmStatic
    fun appendQueryToUrl(url: String?, queryParams: Map<String, String>): String {
        if (url.isNullOrEmpty()) {
            return ""
        } else if (queryParams.isEmpty()) {
            return url
        }
        val urlBuilder = StringBuilder(url)
        // "?" goes before the first pair only when the URL has no query yet, e.g. "a/b?x=1" plus
        // {y: "c d"} gives "a/b?x=1&y=c%20d".
        var firstParamFlg = !url.contains("?")
        for ((key, value) in queryParams) {
            if (firstParamFlg) {
                urlBuilder.append("?")
            } else {
                urlBuilder.append("&")
            }
            urlBuilder.append(key)
            urlBuilder.append("=")
            urlBuilder.append(encodeUrl(value, true))
            firstParamFlg = false
        }
        return urlBuilder.toString()
    }

    /**
     * URL文字列エンコード.
     *
     * @param input
     * 入力文字列
     * @param escapes
     * エスケープ文字判定
     * @return 変換結果文字列
     */
    @JvmStatic
    fun encodeUrl(input: String?, escapes: Boolean): String? {
        if (TextUtils.isEmpty(input)) {
            // Null or empty input is returned unchanged, so null in gives null out.
            return input
        }

        try {
            var encoded = URLEncoder.encode(input, "UTF-8")

            if (!escapes) {
                return encoded
            }

            /*
             * URLEncorderの仕様では、
             * "a"から"z"、"A"から"Z"、"0"から"9"、"."、"-"、"*"、"_" はそのまま、
             * スペースは"+"、それ以外は16進数に変換されると定義されている。
             * 上記定義に加え、'-'を"%2d"に、'.'を"%2e"に、'*'を"%2a"にエスケープし、
             * スペースを"%20"にする。
             */
            encoded = encoded.replace("-", "%2d")
            encoded = encoded.replace(".", "%2e")
            encoded = encoded.replace("*", "%2a")
            // This replacement affects only spaces, because a literal "+" in the input was already
            // encoded as "%2B". For example, "a.b c" becomes "a%2eb%20c".
            encoded = encoded.replace("+", "%20")

            return encoded
        } catch (e: UnsupportedEncodingException) {
            // UTF-8でのエンコード処理で失敗することはないはず.
            Log.w("failed.", e)
            return null
        }
    }
}
