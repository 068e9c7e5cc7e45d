/*
 * Represents a people-properties event under code "pl". It serialises typed PeopleParam values
 * into a flat JSON object and prints a text dump for logging. Unlike the array form in PeopleJson,
 * parameters here become keys of a single "parameters" object. The timestamp is fixed at
 * construction and excluded from equals and hashCode, which compare level, sessionId, parameters
 * and inProgress.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.Event
import org.json.JSONArray
import org.json.JSONObject

internal class PropertiesEvent(
    val level: Long,
    val sessionId: Long,
    val parameters: Map<String, PeopleParam>?,
    val inProgress: List<String>?
) : Event {
    val timestamp: Long = System.currentTimeMillis()

    override val code = "pl"

    override fun getJson(): String {
        val json = JSONObject()
        with(json) {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)
            // A null map is written as an explicit JSON null and an empty map as {}, so the
            // "parameters" key is always present.
            if (parameters == null) {
                accumulate("parameters", JSONObject.NULL)
            } else {
                val paramsObject = JSONObject()
                parameters.forEach { param ->
                    val key = param.key
                    when (val value = param.value) {
                        is StringParam -> paramsObject.accumulate(key, value.value)
                        is LongParam -> paramsObject.accumulate(key, value.value)
                        is GenderParam -> paramsObject.accumulate(key, value.gender.value)
                        is BooleanParam -> paramsObject.accumulate(key, value.value)
                        is DoubleParam -> paramsObject.accumulate(key, value.value)
                        is NullParam -> paramsObject.accumulate(key, JSONObject.NULL)
                    }
                }
                accumulate("parameters", paramsObject)
            }
            // inProgress is omitted when null or empty, so an empty list adds no "inProgress" key.
            inProgress?.let {
                if (it.isNotEmpty()) {
                    val progressArray = JSONArray()
                    inProgress.forEach { item -> progressArray.put(item) }
                    accumulate("inProgress", progressArray)
                }
            }
        }
        return json.toString()
    }

    override fun toString(): String = StringBuffer().run {
        append("\n\t code: ").append(code).append('\n')
        append("\t timestamp: ").append(timestamp).append('\n')
        append("\t level: ").append(level).append('\n')
        append("\t sessionId: ").append(sessionId).append('\n')
        parameters?.let { params ->
            if (params.isNotEmpty()) {
                append("\t parameters: \n")
                // Entries are joined by ",\n" and print their raw value(), so a NullParam shows as
                // null.
                append(
                    params.map {
                        "\t\tkey: ${it.key} value: ${it.value.value()}"
                    }.joinToString(",\n")
                )
            }
        }
        inProgress?.let {
            // The leading newline ends the last parameter line, which the join leaves
            // unterminated.
            if (it.isNotEmpty()) append("\n\t inProgress: ").append(inProgress).append('\n')
        }
        // Inside run the receiver is the StringBuffer, so this calls its toString rather than
        // recursing into the event's own.
        toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PropertiesEvent) return false
        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (parameters != other.parameters) return false
        if (inProgress != other.inProgress) return false
        return true
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + (parameters?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }
}
