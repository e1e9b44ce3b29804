// Stand-in for the SDK core's Events, which is not to be had: an in-memory publish and subscribe.
package com.yahoo.ads.events

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

object Events {
    private val receivers = ConcurrentHashMap<String, MutableSet<EventReceiver>>()

    fun subscribe(receiver: EventReceiver, topic: String) {
        receivers.computeIfAbsent(topic) { CopyOnWriteArraySet() }.add(receiver)
    }

    fun unsubscribe(receiver: EventReceiver, topic: String) {
        receivers[topic]?.remove(receiver)
    }

    /** Calls each receiver of the topic; a receiver may unsubscribe inside onEvent. */
    fun sendEvent(topic: String, data: Any?) {
        receivers[topic]?.forEach { it.onEvent(topic, data) }
    }
}
