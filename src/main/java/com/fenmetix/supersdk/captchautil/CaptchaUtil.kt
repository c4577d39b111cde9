/*
 * Holds two helpers for the captcha plugin: one appends URL-encoded query parameters to a URL, and
 * the other finishes an activity and then kills the app's own process.
 */
package com.fenmetix.supersdk.captchautil

import android.app.Activity
import com.fenmetix.libsupersdk.util.LogUtil
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object CaptchaUtil {

    /**
     * 将参数拼接到URL之后
     *
     */
    fun getWithParams(url: String, params: Map<String, String>?): String {
        val sb: StringBuffer
        try {
            sb = StringBuffer()
            sb.append(url)
            if (params != null && !params.isEmpty()) {
                sb.append("?")
                for (key in params.keys) {
                    sb.append(key).append("=")
                            .append(URLEncoder.encode(params[key], "UTF-8")).append("&")
                }
                // Removes the trailing ampersand the loop leaves, so "u?a=1&b=2&" becomes
                // "u?a=1&b=2"; null or empty params skip this and return the URL unchanged.
                sb.setLength(sb.length - 1)
            }
            return sb.toString()
        } catch (e: UnsupportedEncodingException) {
            LogUtil.d("HttpUtil URLEncoder Error: $e")
            return ""
        }

    }

    fun killApp(activity: Activity) {
        activity.finish()
        android.os.Process.killProcess(android.os.Process.myPid())
    }


}
