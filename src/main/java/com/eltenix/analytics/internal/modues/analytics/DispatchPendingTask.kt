/*
 * Puts a SessionFlashEventAction for the module on the incoming queue rather than running it
 * directly.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.queue.QueueManager

internal class DispatchPendingTask(
    private val analytics: AnalyticsModule
) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming(SessionFlashEventAction(analytics))
    }
}
