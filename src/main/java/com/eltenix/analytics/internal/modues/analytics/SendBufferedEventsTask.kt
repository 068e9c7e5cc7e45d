/*
 * Calls the module's own sendBufferedEvents rather than calling the event sender directly.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class SendBufferedEventsTask(
    private val analytics: AnalyticsModule
) : () -> Unit {
    override fun invoke() {
        analytics.sendBufferedEvents()
    }
}
