/*
 * A view that shows sponsored recommendations by loading a bundled HTML template into a WebView.
 * loadContent checks the module and publisher URL, then works in a background coroutine. It waits
 * up to five seconds for a configuration change event, then reads the template and the advertising
 * ID on the IO dispatcher. On the main thread it nests the WebView in an inner FrameLayout and
 * loads the template with a JavaScript bridge that is given this control. Later calls to
 * loadContent only ask the page to reload, and while the view is attached a pre-draw listener
 * keeps the visibility fields current.
 */
package com.yahoo.ads.recommendscontrol

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.yahoo.ads.Configuration
import com.yahoo.ads.EnvironmentInfo
import com.yahoo.ads.ErrorInfo
import com.yahoo.ads.Logger
import com.yahoo.ads.R
import com.yahoo.ads.events.EventReceiver
import com.yahoo.ads.events.Events
import com.yahoo.ads.utils.IOUtils
import com.yahoo.ads.utils.ThreadUtils
import com.yahoo.ads.webview.YASAdsWebView
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * A [ViewGroup] that displays sponsored recommended content. It embeds a WebView
 * to display results fetched from the remote server over the network.
 */
class RecommendsControl : FrameLayout {
    var successHandler: (String) -> Unit = { }
    /**
     * Called by loadContent when validation fails on the caller's thread, and when the template is
     * missing from a Default-dispatcher coroutine, so it can run off the main thread.
     */
    var errorHandler: (ErrorInfo) -> Unit = { }
    var clickHandler: (String, Boolean) -> Boolean = { _, _ -> false }

    /**
     * Set once in a constructor; the XML constructors leave it null when the attribute is absent,
     * and loadContent reports null or blank as an error.
     */
    internal val publisherUrl: String?
    internal val module: String?

    var ctaLabel: String? = null
    /**
     * Null means follow the system night mode. Setting it while a WebView exists reapplies
     * force-dark and tells the page; during construction no WebView exists yet, so the value is
     * only stored.
     */
    var darkMode: Boolean? = null
        set(value) {
            field = value
            recommendsWebView?.let {
                forceDark(it, true)
            }
        }

    var interests: String? = null
    var title: String? = null
    var wiki: String? = null
    var contextualData: String? = null
    var ageRange: AgeRange? = null
    var gender: Gender? = null

    var extras: Map<String, String>? = null

    /**
     * Becomes true on the first loadContent call, before the inputs are checked, and selects the
     * reload branch on every later call.
     */
    @Volatile
    private var loaded = false

    /**
     * Written by the pre-draw listener on each frame while attached; stays false until the first
     * draw.
     */
    internal var fullyVisible: Boolean = false
    private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    internal var globalVisibleRect: Rect? = null
    /**
     * The inner container whose height setFixedHeight changes; null until loadWebView has run.
     */
    internal var webViewFrameLayout: FrameLayout? = null

    internal var recommendsWebView: YASAdsWebView? = null
    /**
     * Kept so loadContent can unsubscribe the receiver when the wait times out and no event
     * arrived.
     */
    internal var subscriber: EventReceiver? = null

    /** URL of the client script: the extras override, then the configured value, then the default. */
    internal val clientJSUrl: String
        get() = extras?.get(READMO_JS_OVERRIDE_URL_KEY)
            ?: Configuration.getString(DOMAIN, READMO_JS_URL_KEY, null)
            ?: DEFAULT_READMO_JS_URL

    /**
     * Builds a new EnvironmentInfo on each read.
     */
    internal val environmentInfo: EnvironmentInfo
        get() = EnvironmentInfo(context)

    /**
     * Uses darkMode when set, otherwise the night bits of uiMode: if they equal UI_MODE_NIGHT_YES
     * the result is on. If the WebView lacks FORCE_DARK support nothing changes, and the page is
     * not told either.
     */
    internal fun forceDark(webView: WebView, notifyJS: Boolean) {
        val darkModeOn = if (darkMode == null) {
            (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        } else {
            darkMode!!
        }

        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            if (darkModeOn) {
                WebSettingsCompat.setForceDark(webView.settings, WebSettingsCompat.FORCE_DARK_ON)
            } else {
                WebSettingsCompat.setForceDark(webView.settings, WebSettingsCompat.FORCE_DARK_OFF)
            }

            if (notifyJS) {
                // Only the setter asks for this; loadWebView passes false because the page has not
                // been loaded yet.
                recommendsWebView?.callJavascript("darkMode", module, darkModeOn)
            }
        }
    }

    /**
     * If block does not resume the continuation within timeout milliseconds, withTimeout cancels
     * it and throws TimeoutCancellationException to the caller.
     */
    private suspend inline fun <T> suspendCancellableCoroutineWithTimeout(
        timeout: Long,
        crossinline block: (CancellableContinuation<T>) -> Unit
    ): T = withTimeout(timeout) {
        suspendCancellableCoroutine { block(it) }
    }

    /**
     * The lookup blocks, so it runs on IO; any exception is logged and turned into null, and
     * loading goes on without the ID.
     */
    internal suspend fun getAdvertiserInfo(): AdvertisingIdClient.Info? = withContext(Dispatchers.IO) {
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: Exception) {
            logger.d("AAID is not available.", e)
            null
        }
    }

    /**
     * Reads the raw template as UTF-8 text on IO; any failure gives null, which loadContent
     * reports as a fatal error.
     */
    internal suspend fun getRecommendsTemplate(): String? = withContext(Dispatchers.IO) {
        try {
            val stream = resources.openRawResource(R.raw.recommends_template)
            IOUtils.read(stream, "UTF-8")
        } catch (e: Exception) {
            logger.e("Unable to load recommends template", e)
            null
        }
    }

    /** Loads the recommendation content */
    fun loadContent() {
        if (loaded) {
            recommendsWebView?.callJavascript("Readmo.reload", module)
            return
        } else {
            loaded = true
        }

        // Each missing input gets its own error code, and nothing is built.
        if (publisherUrl.isNullOrBlank()) {
            errorHandler.invoke(ErrorInfo(WHO, "publisher url cannot be null or blank", ERROR_CODE_PUBLISHER_URL_REQUIRED))
            return
        }

        if (module.isNullOrBlank()) {
            errorHandler.invoke(ErrorInfo(WHO, "module cannot be null or blank", ERROR_CODE_MODULE_REQUIRED))
            return
        }

        CoroutineScope(Dispatchers.Default).launch {
            try {
                // The returned Boolean is unused; the wait only delays loading until the first
                // configuration change or five seconds, and loading continues either way.
                waitForLocationRequiresConsent()
            } catch (e: TimeoutCancellationException) {
                logger.d("Waiting for location requires consent timed out.")
                // On timeout the receiver never fired, so it is still subscribed and must be
                // removed here.
                subscriber?.let { Events.unsubscribe(it, "com.yahoo.ads.configuration.change") }
            }

            val recommendsTemplate = getRecommendsTemplate()
            // The timer covers only the advertising ID lookup, not the template read.
            val beginTimeStamp = System.currentTimeMillis()
            val advertiserIdInfo = getAdvertiserInfo()

            logger.d("fetch time for aaid = ${System.currentTimeMillis() - beginTimeStamp}ms")

            if (recommendsTemplate != null) {
                loadWebView(recommendsTemplate, advertiserIdInfo)
            } else {
                errorHandler.invoke(ErrorInfo(WHO, "Fatal error. Recommends template not available", ERROR_CODE_GENERIC))
            }
        }
    }

    internal suspend fun loadWebView(recommendsTemplate: String, advertiserIdInfo: AdvertisingIdClient.Info?) {
        // Views must be created and attached on the main thread, so the whole build switches to
        // Main.
        withContext(Dispatchers.Main) {
            val frameLayout = FrameLayout(context)
            val webView = YASAdsWebView(context)
            forceDark(webView, false)
            frameLayout.addView(
                webView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            // The outer layout wraps the content height, so the inner container's height, set
            // later by setFixedHeight, decides how tall the control is.
            addView(
                frameLayout,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
            // Fields are set before the bridge is added and the page loaded, so callbacks from the
            // page find the WebView and container.
            webViewFrameLayout = frameLayout
            recommendsWebView = webView
            webView.addJavascriptInterface(RecommendsJSBridge(this@RecommendsControl, advertiserIdInfo), "RecommendsJSBridge")
            // The template loads under BASE_URL as its origin; the bridge is registered first so
            // the page can reach it as soon as it runs.
            webView.loadDataWithBaseURL(BASE_URL, recommendsTemplate, "text/html", "UTF-8", null)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // A dead observer cannot take listeners, so registration is skipped and the visibility
        // fields stay unchanged.
        if (viewTreeObserver.isAlive) {
            preDrawListener = object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    val rect = Rect()
                    // Fully visible only if some part is on screen and the visible rect matches
                    // the full size: a 300x200 view showing 300x150 gives false.
                    fullyVisible = getGlobalVisibleRect(rect) && rect.width() == width && rect.height() == height
                    globalVisibleRect = rect
                    // Returning true lets the draw proceed; the listener only observes.
                    return true
                }
            }
            viewTreeObserver.addOnPreDrawListener(preDrawListener)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        preDrawListener?.let {
            viewTreeObserver.removeOnPreDrawListener(it)
        }
    }

    /**
     * Safe to call from any thread because the change is posted to the UI thread; before
     * loadWebView the container is null and the call does nothing.
     */
    internal fun setFixedHeight(height: Int) {
        webViewFrameLayout?.let { frameLayout ->
            ThreadUtils.postOnUiThread {
                val layoutParams = frameLayout.layoutParams
                layoutParams.height = height
                frameLayout.layoutParams = layoutParams
                // The parent is relaid out so its wrap-content height follows the new inner
                // height.
                requestLayout()
            }
        }
    }

    /** Waits up to five seconds for the next configuration change event. */
    internal suspend fun waitForLocationRequiresConsent(): Boolean =
        suspendCancellableCoroutineWithTimeout(5000L) { continuation ->
            val receiver = object : EventReceiver() {
                override fun onEvent(topic: String, data: Any?) {
                    // Unsubscribes on the first event so the receiver fires at most once.
                    Events.unsubscribe(this, "com.yahoo.ads.configuration.change")
                    // After a timeout the continuation is cancelled, so a late event must not
                    // resume it.
                    if (continuation.isActive) {
                        continuation.resume(true)
                    }
                }
            }
            subscriber = receiver
            Events.subscribe(receiver, "com.yahoo.ads.configuration.change")
        }

    /**
     * Construct an instance
     *
     * @param context of the current context
     * @param module identifier of the module
     * @param publisherUrl URL of the publisher
     */
    constructor(context: Context, module: String, publisherUrl: String) : super(context) {
        logger.d("Recommends Control Version: 1.2.0")
        // FrameLayout skips its own drawing by default; this turns drawing on.
        setWillNotDraw(false)

        this.publisherUrl = publisherUrl
        this.module = module
    }

    /**
     * Construct an instance
     *
     * @param context context of the current context
     * @param attrs xml attributes to construct the view
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        logger.d("Recommends Control Version: 1.2.0")
        setWillNotDraw(false)

        // Required attributes come from the recommends namespace; when missing they stay null and
        // loadContent reports them.
        publisherUrl = attrs?.getAttributeValue(NAMESPACE, PUBLISHER_URL_ATTR)
        module = attrs?.getAttributeValue(NAMESPACE, MODULE_ATTR)

        if (attrs != null) {
            parseOptionalAttributes(attrs)
        }
    }

    /**
     * Construct an instance
     *
     * @param context context of the current context
     * @param attrs xml attributes to construct the view
     * @param defStyle default style
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        logger.d("Recommends Control Version: 1.2.0")
        setWillNotDraw(false)

        publisherUrl = attrs?.getAttributeValue(NAMESPACE, PUBLISHER_URL_ATTR)
        module = attrs?.getAttributeValue(NAMESPACE, MODULE_ATTR)

        if (attrs != null) {
            parseOptionalAttributes(attrs)
        }
    }

    private fun parseOptionalAttributes(attrs: AttributeSet) {
        title = attrs.getAttributeValue(NAMESPACE, TITLE_ATTR)
        ctaLabel = attrs.getAttributeValue(NAMESPACE, CTA_LABEL_ATTR)

        // valueOf expects the constant name, such as R18_24, not its value 18-24; an unknown name
        // is logged and the field stays null.
        attrs.getAttributeValue(NAMESPACE, AGE_RANGE_ATTR)?.let {
            try {
                ageRange = AgeRange.valueOf(it)
            } catch (e: IllegalArgumentException) {
                logger.e("'$it' is not a valid value for age range.")
            }
        }

        attrs.getAttributeValue(NAMESPACE, GENDER_ATTR)?.let {
            try {
                gender = Gender.valueOf(it)
            } catch (e: IllegalArgumentException) {
                logger.e("'$it' is not a valid value for gender.")
            }
        }

        contextualData = attrs.getAttributeValue(NAMESPACE, CONTEXTUAL_DATA_ATTR)
        interests = attrs.getAttributeValue(NAMESPACE, INTERESTS_ATTR)
        wiki = attrs.getAttributeValue(NAMESPACE, WIKI_ATTR)

        attrs.getAttributeValue(NAMESPACE, DARK_MODE_ATTR)?.let {
            // toBoolean gives true only for the text true, in any letter case; any other text sets
            // false rather than leaving null.
            darkMode = it.toBoolean()
        }
    }

    class UserParameterKeys {
        companion object {
            /**
             * Short keys for user location parameters.
             */
            const val REGION = "re"
            const val POSTAL_CODE = "zi"
            const val CITY = "cy"
        }
    }

    /**
     * Each constant carries the age band text in value; UNKNOWN carries Unknown.
     */
    enum class AgeRange(internal val value: String) {
        R1_12("1-12"),

        R13_17("13-17"),

        R18_24("18-24"),

        R25_34("25-34"),

        R35_44("35-44"),

        R45_54("45-54"),

        R55_64("55-64"),

        R65_120("65-120"),

        UNKNOWN("Unknown")
    }

    /**
     * Each constant carries a one-letter abbreviation.
     */
    enum class Gender(internal val abbreviation: String) {
        MALE("M"),
        FEMALE("F"),
        UNKNOWN("U")
    }

    companion object {
        internal val logger: Logger = Logger.getInstance(RecommendsControl::class.java)

        private const val READMO_JS_URL_KEY = "readmoJavaScriptUrl"
        /**
         * A value in extras under this key takes precedence over the configured and default script
         * URLs.
         */
        const val READMO_JS_OVERRIDE_URL_KEY = "readmo.js.override.url"
        private const val DEFAULT_READMO_JS_URL = "https://s.yimg.com/dy/ads/sdk/readmo/v1/readmo.js"

        private const val NAMESPACE = "http://yahoo.com/ads/recommends"
        private const val TITLE_ATTR = "title"
        private const val CTA_LABEL_ATTR = "cta_label"
        private const val DARK_MODE_ATTR = "dark_mode"
        private const val PUBLISHER_URL_ATTR = "publisher_url"
        private const val MODULE_ATTR = "module"
        private const val AGE_RANGE_ATTR = "age_range"
        private const val GENDER_ATTR = "gender"
        private const val CONTEXTUAL_DATA_ATTR = "contextual_data"
        private const val INTERESTS_ATTR = "interests"
        private const val WIKI_ATTR = "wiki"

        private const val DOMAIN = "com.yahoo.ads.recommendscontrol"
        private const val BASE_URL = "https://recommends.yahoo.com"
        internal const val WHO = "RecommendsControl"

        /**
         * Negative error codes passed in ErrorInfo to errorHandler.
         */
        const val ERROR_CODE_GENERIC = -1000
        const val ERROR_CODE_NO_FILL = -1001
        const val ERROR_CODE_PUBLISHER_URL_REQUIRED = -1002
        const val ERROR_CODE_MODULE_REQUIRED = -1003
    }
}
