// Stand-in for the SDK core's ThreadUtils, which is not to be had.
package com.yahoo.ads.utils

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    private val uiHandler by lazy { Handler(Looper.getMainLooper()) }

    fun postOnUiThread(runnable: Runnable) {
        uiHandler.post(runnable)
    }
}
