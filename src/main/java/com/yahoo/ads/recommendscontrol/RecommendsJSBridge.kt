/*
 * Connects the control's WebView page to the app. The page's script reads the control's settings
 * and visibility as JSON strings, and calls back with results, errors, clicks and its content
 * height. Every call goes straight to the RecommendsControl given at construction, so the bridge
 * holds no state beyond that control and the optional advertising id info.
 */
package com.yahoo.ads.recommendscontrol

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.yahoo.ads.ErrorInfo
import org.json.JSONObject

/**
 * The JavaScript interface of the control's page: hands the control's settings to the page's
 * script and the script's results to the app's handlers.
 */
internal class RecommendsJSBridge(
    private val control: RecommendsControl,
    private val advertiserIdInfo: AdvertisingIdClient.Info?
) {
    /** The control's settings as a JSON string. Null values are left out. */
    @JavascriptInterface
    fun getConfig(): String = JSONObject().apply {
        put("module", control.module)
        put("publisherUrl", control.publisherUrl)
        put("clientJSUrl", control.clientJSUrl)
        put("title", control.title)
        put("ctaLabel", control.ctaLabel)
        put("darkMode", control.darkMode)
        put("interests", control.interests)
        put("wiki", control.wiki)
        put("contextualData", control.contextualData)
        // Enums go out in their wire forms, for example AgeRange.R25_34 as "25-34" and
        // Gender.FEMALE as "F".
        put("ageRange", control.ageRange?.value)
        put("gender", control.gender?.abbreviation)
        // Extras become a nested object under the keys as stored, so UserParameterKeys.CITY shows
        // up as "cy".
        put("extras", control.extras?.let { JSONObject(it) })
        // aaid and limitAdTracking are both absent unless advertising id info was supplied.
        advertiserIdInfo?.let {
            put("aaid", it.id)
            put("limitAdTracking", it.isLimitAdTrackingEnabled)
        }
        put("environment", control.environmentInfo.toJSON())
    }.toString()

    @JavascriptInterface
    fun onSuccess(data: String) {
        control.successHandler(data)
    }

    @JavascriptInterface
    fun onError(description: String, errorCode: Int) {
        control.errorHandler(ErrorInfo(RecommendsControl.WHO, description, errorCode))
    }

    /** Opens the URL in a new task unless the app's clickHandler handled the click. */
    @JavascriptInterface
    fun onClick(url: String, sponsored: Boolean) {
        // A true result means the app handled the click itself, so only a false result opens the
        // URL.
        if (!control.clickHandler(url, sponsored)) {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
            // Activity, such as the application context.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            control.context.startActivity(intent)
        }
    }

    /** Sets the control's height from the content height in CSS pixels. */
    @JavascriptInterface
    fun setHeight(height: Int) {
        // CSS pixels times density gives device pixels, truncated by toInt: 150 at xhdpi (density
        // 2) is 300.
        control.setFixedHeight((height * control.resources.displayMetrics.density).toInt())
    }

    @JavascriptInterface
    fun getVisibility(): String = JSONObject().apply {
        put("fullyVisible", control.fullyVisible)
        // Without a rect, the page gets fullyVisible alone.
        control.globalVisibleRect?.let {
            put("globalVisibleRect", JSONObject().put("left", it.left).put("top", it.top).put("right", it.right).put("bottom", it.bottom))
        }
    }.toString()
}
