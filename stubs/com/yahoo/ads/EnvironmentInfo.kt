// Stand-in for the SDK core's EnvironmentInfo, which is not to be had.
package com.yahoo.ads

import android.content.Context

class EnvironmentInfo(context: Context)
