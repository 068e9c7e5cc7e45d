/*
 * When a sink is set, validates the referral properties and forwards the result to the sink,
 * unless validation returns null or "rf" is excluded. The exclusion check is reached only after
 * validation succeeds. A null sink only logs the not-initialized error.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class ReferrerRequest (
    private val facade: AnalyticsFacade,
    private val referralProperties: MutableMap<DTDReferralProperty, String?>
) : () -> Unit {
    override fun invoke() {
        val delegate = facade.delegate
        if (delegate == null) {
            facade.logNotInitialized("referrer")
        } else {
            val validProperties = ValidatorRules.validateReferrer(referralProperties)
            validProperties?.let {
                if (!Validator.isExcluded("rf", null)) {
                    delegate.setReferralProperties(validProperties)
                }
            }
        }
    }
}
