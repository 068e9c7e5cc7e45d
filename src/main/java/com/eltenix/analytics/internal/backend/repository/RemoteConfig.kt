package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.helpfultools.VersionInfo
import org.json.JSONArray
import org.json.JSONObject

/** The experiments the server runs, kept as the JSON it sent so that it can be stored as is. */
internal class RemoteConfig(val json: JSONObject) {
    /**
     * An absent version gives an empty string, not null.
     */
    val version: String = json.optString("version")
    /**
     * Kept as a string, and null when absent or not a JSON object.
     */
    val properties: String? = json.optJSONObject("properties")?.toString()
    val experiments = json.optJSONArray("experiments")?.let { a -> List(a.length()) { Experiment(a.getJSONObject(it)) } } ?: emptyList()
}

/** trigger: the event (code, and name if given) that makes it suitable; audience: minLevel, maxLevel, language, minAppVersion. */
internal class Experiment(val json: JSONObject) {
    /**
     * getLong throws when id is missing, so the whole RemoteConfig fails to build.
     */
    val id = json.getLong("id")
    val hasInvolvedGroup = json.optBoolean("hasInvolvedGroup")
    /**
     * Absent endTime gives 0, which deleteExpiredExperiments keeps as never expiring.
     */
    val endTime = json.optLong("endTime")
    val trigger: JSONObject? = json.optJSONObject("trigger")
    val audience: JSONObject = json.optJSONObject("audience") ?: JSONObject()

    /**
     * Null when there are no groups or no group of that name.
     */
    fun group(name: String) = json.optJSONObject("groups")?.optJSONObject(name)?.let { g -> g.keys().asSequence().associateWith { g.get(it) } }
}

internal data class InvolvedExperiment(val id: Long, val group: String)

/** Gives the audience state the app version it is checked with. */
internal interface AudienceStateSink {
    val appVersion: VersionInfo?
}

internal data class UserData(override var appVersion: VersionInfo?) : AudienceStateSink

/**
 * A null array gives an empty list; the !! is reached only when the length is above 0.
 */
internal fun involvedExperiments(array: JSONArray?) =
    List(array?.length() ?: 0) { array!!.getJSONObject(it).run { InvolvedExperiment(getLong("id"), getString("group")) } }
