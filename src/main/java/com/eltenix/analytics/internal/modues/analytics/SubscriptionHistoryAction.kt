/*
 * Queues a subscription history report. When a delegate exists, it validates the receipt strings
 * and sends the validator's result, unless the "sbsr" check excludes it.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SubscriptionHistoryAction(
    private val holder: AnalyticsFacade,
    private val receipts: List<String>
) : () -> Unit {
    override fun invoke() {
        val delegate = holder.delegate
        if (delegate == null) {
            holder.logNotInitialized("subscriptionHistory")
            return
        }
        val data = ValidatorRules.validateSubscriptionHistory(receipts)
        if (data != null && !Validator.isExcluded("sbsr", null)) {
            delegate.sendSubscriptionHistory(data)
        }
    }
}
