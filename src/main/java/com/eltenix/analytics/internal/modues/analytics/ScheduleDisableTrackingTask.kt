/*
 * Puts a DisableTrackingTask on the incoming queue, so tracking is turned off only when the queue
 * runs it.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.queue.QueueManager

internal class ScheduleDisableTrackingTask(
    private val analytics: AnalyticsModule
) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming(DisableTrackingTask(analytics))
    }
}
