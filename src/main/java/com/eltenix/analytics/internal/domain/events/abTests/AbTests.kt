/*
 * Holds the value types that pass between the A/B services: markers, suitable experiment ids and
 * the audience state an experiment is checked against.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.helpfultools.VersionInfo

internal data class ExperimentMarker(val experimentId: Long, val group: String)

internal data class SuitableExperiment(val id: Long)

internal data class AudienceState(
    val screenInches: Double,
    val userProperties: String?,
    val language: String,
    val appVersion: VersionInfo?,
    val level: Long
)
