/*
 * Validates the social network and sends a connect event for the validated value through the sink.
 * The "sc" exclusion check takes the validated network as its second argument and runs only when
 * validation returns a non-null value. A null sink only logs the not-initialized error.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SocialNetworkConnectRequest(
    private val facade: AnalyticsFacade,
    private val network: DTDSocialNetwork
) : () -> Unit {
    override fun invoke() {
        val delegate = facade.delegate
        if (delegate == null) {
            facade.logNotInitialized("socialNetworkConnect")
        } else {
            val validNetwork = ValidatorRules.validateSocialNetworkConnect(network)
            validNetwork?.let {
                if (!Validator.isExcluded("sc", it)) {
                    delegate.sendSocialNetworkConnect(it)
                }
            }
        }
    }
}
