/*
 * Logs a debug line and triggers currency accrual on the module; ScheduleCurrencyAccrualTask puts
 * it on the queue.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.logger.Logger

internal class CurrencyAccrualTick(
    private val analytics: AnalyticsModule
) : () -> Unit {
    override fun invoke() {
        Logger.debug("Currency accrual timer tick")
        analytics.accrueCurrency()
    }
}
