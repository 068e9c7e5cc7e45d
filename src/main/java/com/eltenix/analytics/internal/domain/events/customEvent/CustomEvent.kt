/*
 * Builds a custom analytics event tagged with code "ce" and records the wall-clock time when the
 * object is created. getJson renders it as a JSON string, and toString gives a tab-indented text
 * dump. The optional parameters and inProgress entries are written only when they are non-null and
 * non-empty. Equality and hashing use level, sessionId, name, parameters and inProgress, so two
 * events that differ only in timestamp compare equal.
 */
package com.eltenix.analytics.internal.domain.events.customEvent

import com.eltenix.analytics.internal.domain.events.Event
import org.json.JSONArray
import org.json.JSONObject

internal class CustomEvent(
    val level: Int,
    val sessionId: Long,
    val name: String,
    val parameters: Map<String, Any>?,
    val inProgress: List<String>?
) : Event {

    override val code: String = "ce"
    /**
     * Set once at construction, not when getJson runs, so serialising the same event again gives
     * the same timestamp.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
        val json = JSONObject()

        with(json) {
            // Every key here is added once to a fresh object, so accumulate acts as a plain put;
            // adding a key a second time would turn its value into an array.
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)
            accumulate("name", name)

            parameters?.let {
                // An empty map is skipped rather than written as an empty object, so parameters =
                // {} adds no "parameters" key.
                if (it.isNotEmpty()) {
                    val paramsObject = JSONObject()
                    parameters.forEach{
                            param ->
                        paramsObject.accumulate(param.key, param.value)
                    }
                    accumulate("parameters", paramsObject)
                }
            }
            inProgress?.let {
                if (it.isNotEmpty()) {
                    val progressArray = JSONArray()
                    inProgress.forEach {
                        item -> progressArray.put(item)
                    }
                    accumulate("inProgress", progressArray)
                }
            }
        }
        return json.toString()
    }

    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("\n\t code: ").append(code).append('\n')
        buffer.append("\t timestamp: ").append(timestamp).append('\n')
        buffer.append("\t level: ").append(level).append('\n')
        buffer.append("\t sessionId: ").append(sessionId).append('\n')
        buffer.append("\t name: ").append(name).append('\n')
        parameters?.let {
            if (it.isNotEmpty()) {
                buffer.append("\t parameters: \n")
                // Entries with an empty key are left out of this text dump, although getJson still
                // writes them.
                it.forEach { param ->
                    if (param.key.isNotEmpty()) buffer.append("\t\t").append("parameter key: ").append(param.key).append(" value: ")
                        .append(param.value).append(" \n")
                }
            }
        }
        inProgress?.let {
            if (it.isNotEmpty()) buffer.append("\t inProgress: ").append(inProgress).append('\n')
        }
        return buffer.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomEvent) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (name != other.name) return false
        if (parameters != other.parameters) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = level
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (parameters?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }
}
