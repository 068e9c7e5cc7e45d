/*
 * Queues a start-progression event. It validates a clone of the caller's parameters, then sends
 * them under the caller's event name, unless the shared "pe" exclusion applies.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class StartProgressionAction(
    private val holder: AnalyticsFacade,
    private val parameters: DTDStartProgressionEventParameters,
    private val eventName: String
) : () -> Unit {
    override fun invoke() {
        val delegate = holder.delegate
        if (delegate == null) {
            holder.logNotInitialized("startProgressionEvent")
            return
        }
        val cloneParams = parameters.clone()
        val validate = ValidatorRules.validateStartProgressionEvent(eventName, cloneParams)
        if (validate != null && !Validator.isExcluded("pe", eventName)) {
            // The validator here returns the parameters themselves. The event name sent is the
            // original one, unlike FinishProgressionAction, which sends a name from the validator.
            delegate.sendStartProgressionEvent(eventName, validate)
        }
    }
}
