/*
 * Puts a CurrencyAccrualTick on the incoming queue instead of accruing currency directly when
 * invoked.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.queue.QueueManager

internal class ScheduleCurrencyAccrualTask(
    private val analytics: AnalyticsModule
) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming(CurrencyAccrualTick(analytics))
    }
}
