// Stand-in for the SDK core's Logger, which is not to be had: writes to android.util.Log.
package com.yahoo.ads

import android.util.Log

class Logger private constructor(private val tag: String) {
    fun d(message: String, throwable: Throwable? = null) {
        Log.d(tag, message, throwable)
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }

    companion object {
        fun getInstance(cls: Class<*>): Logger = Logger(cls.simpleName)
    }
}
