/*
 * Robolectric tests drive a RecommendsControl end to end: loading the template into its WebView,
 * reading layout attributes, reporting bad input, dark mode, visibility tracking and clientJSUrl
 * precedence. The tests also call the JavaScript bridge the way the page's script would. Most
 * tests first go through loaded(), which starts loadContent and keeps firing configuration change
 * events until the WebView exists. The tests then read the outcome from Robolectric shadows: the
 * last loaded data, the last evaluated script and the last started activity. Because the WebView's
 * work is posted to the main looper, tests idle that looper before asserting.
 */
package com.yahoo.ads.recommendscontrol

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.LayoutInflater
import android.webkit.WebSettings
import android.widget.FrameLayout
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.yahoo.ads.Configuration
import com.yahoo.ads.ErrorInfo
import com.yahoo.ads.R
import com.yahoo.ads.webview.YASAdsWebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecommendsControlTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The configured readmo URL is kept in a process-wide object, so it is removed after each test
     * to let the default clientJSUrl show again.
     */
    @After
    fun clearConfiguration() {
        Configuration.set(null, "com.yahoo.ads.recommendscontrol", "readmoJavaScriptUrl")
    }

    /**
     * Polls the condition for up to 15 seconds and fails with "timed out" after that.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Idling the main looper runs the tasks the control has posted, which is what lets the
            // condition ever turn true.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A last idle runs whatever was posted in the same pass that made the condition true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Loads the page, ending the configuration wait with a change as soon as it begins. */
    private fun loaded(control: RecommendsControl = RecommendsControl(context, "sidekick", "https://example.com")): RecommendsControl {
        control.loadContent()
        await {
            // Sending a change on every poll makes the control stop waiting for configuration at
            // once, instead of waiting for its timeout.
            Configuration.set("on", "test", "change")
            control.recommendsWebView != null
        }
        return control
    }

    /**
     * Gets the very bridge instance the control registered under the name "RecommendsJSBridge".
     */
    private fun bridge(control: RecommendsControl) =
        shadowOf(control.recommendsWebView).getJavascriptInterface("RecommendsJSBridge") as RecommendsJSBridge

    /**
     * Holds the script string that callJavascript built, for example darkMode("sidekick",true).
     */
    private fun lastScript(control: RecommendsControl) = shadowOf(control.recommendsWebView).lastEvaluatedJavascript

    @Test
    fun loadContentPutsTheTemplateInAWebViewInsideAFrame() {
        val control = loaded()
        // The control's first child is a FrameLayout, and the WebView is the first child of that
        // frame.
        val frame = control.getChildAt(0) as FrameLayout
        assertTrue(frame.getChildAt(0) is YASAdsWebView)
        val load = shadowOf(control.recommendsWebView).lastLoadDataWithBaseURL
        val template = context.resources.openRawResource(R.raw.recommends_template).reader().readText()
        assertEquals("https://recommends.yahoo.com", load.baseUrl)
        // The page is the raw template, unchanged, loaded under the recommends base URL.
        assertEquals(template, load.data)
        assertEquals("text/html", load.mimeType)
        assertEquals("UTF-8", load.encoding)
    }

    @Test
    fun attributesComeFromTheLayout() {
        val control = LayoutInflater.from(context).inflate(R.layout.recommends_test, null) as RecommendsControl
        assertEquals("https://example.com/news", control.publisherUrl)
        assertEquals("sidekick", control.module)
        assertEquals("More for you", control.title)
        assertEquals("Read", control.ctaLabel)
        assertEquals(RecommendsControl.AgeRange.R25_34, control.ageRange)
        assertEquals(RecommendsControl.Gender.FEMALE, control.gender)
        assertEquals("sports", control.contextualData)
        assertEquals("tennis", control.interests)
        assertEquals("Tennis", control.wiki)
        assertEquals(true, control.darkMode)

        // Enum attribute values the control does not recognise leave ageRange and gender null.
        val unknown = LayoutInflater.from(context).inflate(R.layout.recommends_unknown_enums, null) as RecommendsControl
        assertNull(unknown.ageRange)
        assertNull(unknown.gender)
    }

    @Test
    fun blankPublisherUrlOrModuleIsReported() {
        val errors = mutableListOf<ErrorInfo>()
        // A publisher URL of only whitespace counts as blank, as does an empty module; each
        // control reports one error, in this order.
        listOf(RecommendsControl(context, "sidekick", " "), RecommendsControl(context, "", "https://example.com")).forEach {
            it.errorHandler = { error -> errors.add(error) }
            it.loadContent()
        }
        assertEquals(
            listOf(RecommendsControl.ERROR_CODE_PUBLISHER_URL_REQUIRED, RecommendsControl.ERROR_CODE_MODULE_REQUIRED),
            errors.map { it.errorCode }
        )
    }

    @Test
    fun secondLoadReloadsTheModule() {
        val control = loaded()
        // With the WebView already built, a second loadContent does not rebuild it and evaluates
        // Readmo.reload with the module quoted.
        control.loadContent()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Readmo.reload(\"sidekick\")", lastScript(control))
    }

    @Test
    fun darkModeForcesTheWebViewAndTellsThePage() {
        val control = loaded()
        val settings = control.recommendsWebView!!.settings
        control.darkMode = true
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WebSettings.FORCE_DARK_ON, settings.forceDark)
        // The boolean goes into the script unquoted and the module goes in as a quoted string.
        assertEquals("darkMode(\"sidekick\",true)", lastScript(control))

        control.darkMode = false
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WebSettings.FORCE_DARK_OFF, settings.forceDark)
        assertEquals("darkMode(\"sidekick\",false)", lastScript(control))

        RuntimeEnvironment.setQualifiers("+night")
        control.darkMode = null
        // No idle comes before this assertion, so forceDark changes on the assignment itself. With
        // darkMode null it follows the night qualifier.
        assertEquals(WebSettings.FORCE_DARK_ON, settings.forceDark)
    }

    @Test
    fun preDrawListenerTracksVisibilityWhileAttached() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val control = RecommendsControl(context, "sidekick", "https://example.com")
        // Layout params of 300 by 200 give the visible rect a width of 300 once it is laid out.
        activity.setContentView(control, FrameLayout.LayoutParams(300, 200))
        shadowOf(Looper.getMainLooper()).idle()
        val observer = activity.window.decorView.viewTreeObserver
        observer.dispatchOnPreDraw()
        assertTrue(control.fullyVisible)
        assertEquals(300, control.globalVisibleRect!!.width())

        (control.parent as FrameLayout).removeView(control)
        control.globalVisibleRect = null
        control.fullyVisible = false
        observer.dispatchOnPreDraw()
        assertNull(control.globalVisibleRect)
        assertFalse(control.fullyVisible)
    }

    @Test
    fun clientJSUrlPrefersExtrasThenConfigurationThenDefault() {
        val control = RecommendsControl(context, "sidekick", "https://example.com")
        // Extras take precedence over Configuration, and Configuration over the built-in default;
        // each step here adds a higher-precedence source.
        assertEquals("https://s.yimg.com/dy/ads/sdk/readmo/v1/readmo.js", control.clientJSUrl)
        Configuration.set("https://configured.test/readmo.js", "com.yahoo.ads.recommendscontrol", "readmoJavaScriptUrl")
        assertEquals("https://configured.test/readmo.js", control.clientJSUrl)
        control.extras = mapOf(RecommendsControl.READMO_JS_OVERRIDE_URL_KEY to "https://override.test/readmo.js")
        assertEquals("https://override.test/readmo.js", control.clientJSUrl)
    }

    @Test
    fun configurationChangeEndsTheWaitElseItTimesOut() {
        var start = System.currentTimeMillis()
        loaded()
        // With change events ending the wait, loading takes well under 4 seconds.
        assertTrue(System.currentTimeMillis() - start < 4000)

        start = System.currentTimeMillis()
        val control = RecommendsControl(context, "sidekick", "https://example.com")
        control.loadContent()
        // Without any change event, the WebView appears only after the wait runs out, which the
        // next line requires to take at least 5 seconds.
        await { control.recommendsWebView != null }
        assertTrue(System.currentTimeMillis() - start >= 5000)
    }

    @Test
    fun bridgeConfigCarriesWhatTheControlWasGiven() {
        val control = LayoutInflater.from(context).inflate(R.layout.recommends_test, null) as RecommendsControl
        control.extras = mapOf(
            RecommendsControl.UserParameterKeys.CITY to "Paris",
            RecommendsControl.READMO_JS_OVERRIDE_URL_KEY to "https://override.test/readmo.js"
        )
        // The inflated control is loaded so that its registered bridge serves the config; the
        // extras set above then feed both clientJSUrl and the extras object.
        val config = JSONObject(bridge(loaded(control)).getConfig())
        assertEquals("sidekick", config.getString("module"))
        assertEquals("https://example.com/news", config.getString("publisherUrl"))
        assertEquals("https://override.test/readmo.js", config.getString("clientJSUrl"))
        assertEquals("More for you", config.getString("title"))
        assertEquals("Read", config.getString("ctaLabel"))
        assertTrue(config.getBoolean("darkMode"))
        assertEquals("tennis", config.getString("interests"))
        assertEquals("Tennis", config.getString("wiki"))
        assertEquals("sports", config.getString("contextualData"))
        assertEquals("25-34", config.getString("ageRange"))
        assertEquals("F", config.getString("gender"))
        assertEquals("Paris", config.getJSONObject("extras").getString("cy"))
        assertEquals(context.packageName, config.getJSONObject("environment").getString("packageName"))
        // The control's own bridge has no advertising id info here, so aaid is left out.
        assertFalse(config.has("aaid"))

        // A bridge built directly with Info("ad-id", true) covers the case with an advertising id.
        val withId = JSONObject(RecommendsJSBridge(control, AdvertisingIdClient.Info("ad-id", true)).getConfig())
        assertEquals("ad-id", withId.getString("aaid"))
        assertTrue(withId.getBoolean("limitAdTracking"))
    }

    @Test
    fun bridgeReportsSuccessAndNoFillToTheHandlers() {
        val control = loaded()
        val results = mutableListOf<Any>()
        control.successHandler = { results.add(it) }
        control.errorHandler = { results.add(it) }
        bridge(control).onSuccess("{\"items\":3}")
        bridge(control).onError("no fill", RecommendsControl.ERROR_CODE_NO_FILL)
        // ErrorInfo compares by value, so this also checks that the who is "RecommendsControl" and
        // that the no-fill code is -1001.
        assertEquals(listOf("{\"items\":3}", ErrorInfo("RecommendsControl", "no fill", -1001)), results)
    }

    @Test
    fun unhandledClickOpensTheUrlAndAHandledOneDoesNot() {
        val control = loaded()
        val clicks = mutableListOf<Pair<String, Boolean>>()
        // The handler returns the sponsored flag, so it claims only sponsored clicks.
        control.clickHandler = { url, sponsored -> clicks.add(url to sponsored); sponsored }
        bridge(control).onClick("https://example.com/story", false)
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/story", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        bridge(control).onClick("https://example.com/ad", true)
        // The first click's activity was already taken at 295, so null here means the handled
        // click started nothing.
        assertNull(shadowOf(context).nextStartedActivity)
        assertEquals(listOf("https://example.com/story" to false, "https://example.com/ad" to true), clicks)
    }

    @Test
    fun pageSetsTheHeightInPixelsAndReadsTheVisibility() {
        // The xhdpi density of 2 turns the 150 CSS pixels below into 300 device pixels.
        RuntimeEnvironment.setQualifiers("xhdpi")
        val control = loaded()
        bridge(control).setHeight(150)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(300, control.webViewFrameLayout!!.layoutParams.height)

        control.fullyVisible = true
        control.globalVisibleRect = Rect(1, 2, 3, 4)
        val visibility = JSONObject(bridge(control).getVisibility())
        assertTrue(visibility.getBoolean("fullyVisible"))
        val rect = visibility.getJSONObject("globalVisibleRect")
        // The rect goes to the page field by field, in the order left, top, right, bottom.
        assertEquals(listOf(1, 2, 3, 4), listOf("left", "top", "right", "bottom").map { rect.getInt(it) })
    }
}
