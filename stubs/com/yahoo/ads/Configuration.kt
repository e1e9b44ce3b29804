// Stand-in for the SDK core's Configuration, which is not to be had: values kept in memory.
package com.yahoo.ads

import com.yahoo.ads.events.Events
import java.util.concurrent.ConcurrentHashMap

object Configuration {
    private val values = ConcurrentHashMap<String, Any>()

    fun getString(domain: String, key: String, defaultValue: String?): String? =
        values["$domain/$key"] as? String ?: defaultValue

    /** Stores the value (null removes it) and sends the configuration change event. */
    fun set(value: Any?, domain: String, key: String) {
        val name = "$domain/$key"
        if (value == null) values.remove(name) else values[name] = value
        Events.sendEvent("com.yahoo.ads.configuration.change", name)
    }
}
