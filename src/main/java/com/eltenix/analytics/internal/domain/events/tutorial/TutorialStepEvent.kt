/*
 * Describes one tutorial step event: `level`, `sessionId`, `step` and an optional list of
 * in-progress items, plus a timestamp taken when the object is built. `getJson` writes these
 * fields into a JSON object and adds `inProgress` only when the list has items. `toString` gives
 * the same fields as tab-indented lines. `equals` and `hashCode` use `level`, `sessionId`, `step`
 * and `inProgress` only, so two events that differ just in timestamp count as equal.
 */
package com.eltenix.analytics.internal.domain.events.tutorial

import com.eltenix.analytics.internal.domain.events.Event
import org.json.JSONArray
import org.json.JSONObject

internal class TutorialStepEvent(
    val level: Int,
    val sessionId: Long,
    val step: Int,
    val inProgress: List<String>?
) : Event {
    /**
     * Set at construction, not at serialization, so repeated `getJson` calls on one event give the
     * same timestamp.
     */
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String {
        val json = JSONObject()
        // Each key is added once to a fresh object, so `accumulate` acts here like a plain put and
        // never builds an array.
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("step", step)
        // A null list and an empty list both leave the `inProgress` key out of the JSON.
        if (!inProgress.isNullOrEmpty()) {
            val array = JSONArray()
            for (item in inProgress) {
                array.put(item)
            }
            json.accumulate("inProgress", array)
        }
        return json.toString()
    }

    override val code: String
        get() = ""

    override fun toString(): String {
        val result = StringBuffer()
        result.append("\n\t code: ").append(code).append('\n')
        result.append("\t timestamp: ").append(timestamp).append('\n')
        result.append("\t level: ").append(level).append('\n')
        result.append("\t sessionId: ").append(sessionId).append('\n')
        result.append("\t step: ").append(step).append('\n')
        if (inProgress != null && inProgress.isNotEmpty()) {
            result.append("\t inProgress: ").append(inProgress).append('\n')
        }
        return result.toString()
    }

    /**
     * Timestamp is not compared, which keeps `equals` consistent with `hashCode` below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TutorialStepEvent) return false
        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (step != other.step) return false
        if (inProgress != other.inProgress) return false
        return true
    }

    /**
     * Standard 31-multiplier hash. For example, level 1, sessionId 5, step 3 and a null list give
     * 1, then 31·1+5=36, then 31·36+3=1119, then 31·1119+0=34689.
     */
    override fun hashCode(): Int {
        var result = level
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + step
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }
}
