/*
 * Puts a ResetTimersTask on the incoming queue; its availability and session checks happen only
 * when it runs.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.queue.QueueManager

internal class ScheduleTimerResetTask(
    private val analytics: AnalyticsModule
) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming(ResetTimersTask(analytics))
    }
}
