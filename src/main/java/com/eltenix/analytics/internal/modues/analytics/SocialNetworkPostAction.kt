/*
 * Queues a social-network post report. When a delegate exists, it validates the network and
 * message and sends the result. Without a delegate it only logs.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SocialNetworkPostAction(
    private val holder: AnalyticsFacade,
    private val network: DTDSocialNetwork,
    private val message: String
) : () -> Unit {
    override fun invoke() {
        val delegate = holder.delegate
        if (delegate == null) {
            holder.logNotInitialized("socialNetworkPost")
            return
        }
        val validate = ValidatorRules.validateSocialNetworkPost(network, message)
        // Unlike most actions, the exclusion check receives the validated post data itself as its
        // second argument, not a name or null.
        if (validate != null && !Validator.isExcluded("sp", validate)) {
            delegate.sendSocialNetworkPost(validate)
        }
    }
}
