/*
 * Puts an UpdateLastBackgroundTimeTask on the incoming queue, so the background-time update waits
 * until that task runs.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.queue.QueueManager

internal class ScheduleUpdateBackgroundTimeTask(
    private val analytics: AnalyticsModule
) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming(UpdateLastBackgroundTimeTask(analytics))
    }
}
