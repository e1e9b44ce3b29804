// Stand-in for the SDK core's EnvironmentInfo, which is not to be had.
package com.yahoo.ads

import android.content.Context
import android.os.Build
import org.json.JSONObject

class EnvironmentInfo(private val context: Context) {
    /** The app's package name and the device's OS version, model and locale. */
    fun toJSON(): JSONObject = JSONObject()
        .put("packageName", context.packageName)
        .put("osVersion", Build.VERSION.RELEASE)
        .put("model", Build.MODEL)
        .put("locale", context.resources.configuration.locales[0].toLanguageTag())
}
