// Stand-in for the SDK core's YASAdsWebView, which is not to be had: a WebView with JavaScript on.
package com.yahoo.ads.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import com.yahoo.ads.utils.ThreadUtils
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled")
open class YASAdsWebView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
    }

    /** Evaluates function(arg, ...) on the UI thread, each argument as a JavaScript literal. */
    fun callJavascript(function: String, vararg args: Any?) {
        val script = args.joinToString(",", "$function(", ")") {
            if (it == null || it is Number || it is Boolean) it.toString() else JSONObject.quote(it.toString())
        }
        ThreadUtils.postOnUiThread { evaluateJavascript(script, null) }
    }
}
