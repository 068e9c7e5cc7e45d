/*
 * Parses the server's config JSON into a ConfigEntry, keeping the default for every key the server
 * leaves out.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONArray
import org.json.JSONObject

/** What the server configures; intervals are in seconds. */
internal data class ConfigEntry(
    val exclusions: Map<String, List<String>> = emptyMap(),
    val eventsCount: Int = 40,
    val requestInterval: Long = 60,
    val aliveInterval: Long = 60,
    val accrualInterval: Long = 60,
    val backgroundInterval: Long = 30,
    val trackingEnabled: Boolean = true,
    val historyMark: String = "",
    val removeInactiveUsers: Boolean = false
) {
    companion object {
        /**
         * run makes a default ConfigEntry the receiver, so every opt call falls back to its
         * default. For example, {"eventsCount":10} gives eventsCount 10 and requestInterval 60.
         * Each exclusions key maps to its array of strings, and getJSONArray throws if a value
         * there is not an array.
         */
        fun fromJson(json: JSONObject) = ConfigEntry().run {
            ConfigEntry(
                json.optJSONObject("exclusions")?.let { ex -> ex.keys().asSequence().associateWith { strings(ex.getJSONArray(it)) } } ?: exclusions,
                json.optInt("eventsCount", eventsCount),
                json.optLong("requestInterval", requestInterval),
                json.optLong("aliveInterval", aliveInterval),
                json.optLong("accrualInterval", accrualInterval),
                json.optLong("backgroundInterval", backgroundInterval),
                json.optBoolean("trackingEnabled", trackingEnabled),
                json.optString("historyMark", historyMark),
                json.optBoolean("removeInactiveUsers", removeInactiveUsers)
            )
        }

        /**
         * Reads the array's elements in order as strings.
         */
        private fun strings(array: JSONArray) = List(array.length()) { array.getString(it) }
    }
}
