/*
 * Defines the event shape and builds each event's JSON from its fields plus the common code,
 * timestamp, session and level.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

internal interface Event {
    val code: String
    fun getJson(): String
}

internal class EventData(val values: Map<String, Long>)

/** One event of any code: its timestamp, session and level, and the fields that code records. */
internal open class SimpleEvent(
    override val code: String,
    val sessionId: Long,
    val level: Int,
    val fields: Map<String, Any?> = emptyMap()
) : Event {
    /**
     * The time is taken when the event object is created, not when it is sent.
     */
    val timestamp: Long = System.currentTimeMillis()

    /**
     * Fields with null values are dropped. The four common keys are put afterwards, so they
     * overwrite any field with the same name.
     */
    override fun getJson(): String = JSONObject(fields.filterValues { it != null }).apply {
        put("code", code)
        put("timestamp", timestamp)
        put("sessionId", sessionId)
        put("level", level)
    }.toString()
}

/**
 * Session events carry level 0.
 */
internal class SessionEvent(sessionId: Long) : SimpleEvent("al", sessionId, 0)

/**
 * A source entry is added only when encryptedSource is non-null; it then replaces any source in
 * properties, because the right-hand side of + wins.
 */
internal class ReferrerEvent(properties: Map<String, String> = emptyMap(), encryptedSource: String? = null) :
    SimpleEvent("rf", 0, 0, properties + listOfNotNull(encryptedSource?.let { "source" to it }))
