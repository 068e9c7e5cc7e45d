/*
 * Turns tracking off on the module, then has its event sender send the buffered events.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class DisableTrackingTask(
    private val analytics: AnalyticsModule
) : () -> Unit {
    override fun invoke() {
        analytics.setTrackingEnabled(false)
        analytics.eventSender.sendBufferedEvents()
    }
}
