/*
 * Logs that enough events are buffered and has the event sender send them; no count is checked
 * here.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.logger.Logger

internal class SendEventsIfEnoughTask(
    private val analytics: AnalyticsModule
) : () -> Unit {
    override fun invoke() {
        Logger.debug("There are enough events for dispatching")
        analytics.eventSender.sendBufferedEvents()
    }
}
