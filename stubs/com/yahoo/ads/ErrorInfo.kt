// Stand-in for the SDK core's ErrorInfo, which is not to be had.
package com.yahoo.ads

data class ErrorInfo(val who: String, val description: String, val errorCode: Int)
