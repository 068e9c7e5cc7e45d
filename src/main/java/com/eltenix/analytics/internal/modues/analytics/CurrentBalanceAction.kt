/*
 * Queues a current-balance report. The balances map is wrapped in EventData and validated. The
 * result is sent as a generic event through sendEvent, unless the "cb" check excludes it or
 * validation returns null.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.EventData
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class CurrentBalanceAction(
    private val holder: AnalyticsFacade,
    private val balances: Map<String, Long>
) : () -> Unit {
    override fun invoke() {
        val delegate = holder.delegate
        if (delegate == null) {
            holder.logNotInitialized("currentBalance")
            return
        }
        val event = ValidatorRules.validateCurrentBalance(EventData(balances))
        // The exclusion check runs before the null check here, the reverse of the other actions.
        // Both must pass before anything is sent.
        if (!Validator.isExcluded("cb", null) && event != null) {
            delegate.sendEvent(event)
        }
    }
}
