// Stand-in for the SDK core's EventReceiver, which is not to be had.
package com.yahoo.ads.events

abstract class EventReceiver {
    abstract fun onEvent(topic: String, data: Any?)
}
