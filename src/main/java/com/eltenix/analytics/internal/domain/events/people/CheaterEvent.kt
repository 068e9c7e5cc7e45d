/*
 * Records whether the player at a given level and session is a cheater and serialises it under
 * code "ch", with all five fields always present in the JSON. The timestamp is fixed at
 * construction and, like code, is left out of equals and hashCode. Events with equal sessionId,
 * level and cheater therefore compare equal.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.Event
import org.json.JSONObject

internal class CheaterEvent(
    val sessionId: Long,
    val level: Int,
    val cheater: Boolean
) : Event {

    override val code = "ch"
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson() = JSONObject().apply {
        accumulate("code", code)
        accumulate("timestamp", timestamp)
        accumulate("sessionId", sessionId)
        accumulate("level", level)
        accumulate("cheater", cheater)
    }.toString()

    override fun toString() = StringBuffer().apply {
        append("\n\t code: ").append(code).append('\n')
        append("\t timestamp: ").append(timestamp).append('\n')
        append("\t sessionId: ").append(sessionId).append('\n')
        append("\t level: ").append(level).append('\n')
        append("\t cheater: ${cheater}\n")
    }.toString()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CheaterEvent) return false
        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (cheater != other.cheater) return false
        return true
    }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + level
        // Maps the flag to 1 or 0 so it folds into the 31-based hash like the other fields.
        result = 31 * result + if (cheater) 1 else 0
        return result
    }
}
