/*
 * Decides whether a URL may be launched. Only https URLs whose host equals, or falls under, an
 * entry in Env.ALLOW_DOMAINS pass, and each rejection is logged with its reason.
 */
package com.ixvano.android.danimeapp.util

import android.net.Uri
import android.text.TextUtils

import com.ixvano.android.danimeapp.Env
import com.ixvano.android.danimeapp.log.Log

/**
 * ランチャーユーティリティ.
 *
 */
object LaunchUtils {
    /**
     * 許可ドメインかを判定する.
     *
     * @param url
     * URL文字列
     * @return 対象ドメイン:true
     */
    @JvmStatic
    fun isAllowDomain(url: String): Boolean {
        if (TextUtils.isEmpty(url)) {
            Log.w("check allow domain. url is empty.")
            return false
        }
        val uri = Uri.parse(url)
        if ("https" != uri.scheme) {
            Log.w("check allow domain. disallowed scheme. url=[$url]")
            return false
        }
        val host = uri.host
        if (host != null) {
            for (domain in Env.ALLOW_DOMAINS) {
                if (matchesDomain(host, domain)) {
                    return true
                }
            }
        }
        Log.w("check allow domain. disallowed domain. url=[$url]")
        return false
    }

    /**
     * ホストがドメインそのもの、またはそのサブドメインかを判定する.
     */
    private fun matchesDomain(host: String, domain: String): Boolean {
        if (domain.isEmpty()) {
            return false
        }
        // An entry with a leading dot matches by suffix alone, so ".example.com" accepts
        // "a.example.com" but not "example.com" itself.
        if (domain.startsWith(".")) {
            return host.endsWith(domain)
        }
        // "example.com" accepts itself and "a.example.com" but not "badexample.com", because the
        // suffix must start at a dot.
        return host == domain || host.endsWith(".$domain")
    }
}
