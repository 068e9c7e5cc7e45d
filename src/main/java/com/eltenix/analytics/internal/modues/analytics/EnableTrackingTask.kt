/*
 * Turns tracking on for the module, then has its event sender send the buffered events.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class EnableTrackingTask(
    private val analytics: AnalyticsModule
) : () -> Unit {
    override fun invoke() {
        analytics.setTrackingEnabled(true)
        analytics.eventSender.sendBufferedEvents()
    }
}
