/*
 * Queues an ad-impression report as a no-argument function. When run, it reads the facade's
 * current delegate. With no delegate it logs and stops; otherwise it validates all four values and
 * sends the validated data, unless the "adrv" exclusion check says to skip it.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class AdImpressionAction(
    private val holder: AnalyticsFacade,
    private val adNetwork: String,
    private val revenue: Double,
    private val adUnit: String,
    private val placement: String
) : () -> Unit {
    override fun invoke() {
        val delegate = holder.delegate
        if (delegate == null) {
            holder.logNotInitialized("adImpression")
            return
        }
        val validate = ValidatorRules.validateAdImpression(adNetwork, revenue, adUnit, placement)
        if (validate != null && !Validator.isExcluded(
                "adrv",
                null
            )
        ) {
            delegate.sendAdImpression(validate)
        }
    }
}
