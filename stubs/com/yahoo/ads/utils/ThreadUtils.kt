// Stand-in for the SDK core's ThreadUtils, which is not to be had.
package com.yahoo.ads.utils

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    fun postOnUiThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
