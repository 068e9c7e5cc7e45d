/*
 * Queues a finish-progression event. When a delegate exists, it validates a clone of the caller's
 * parameters under the given event name. It then sends the validated name and parameters, unless
 * the "pe" exclusion applies to that event name.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class FinishProgressionAction(
    private val holder: AnalyticsFacade,
    private val parameters: DTDFinishProgressionEventParameters,
    private val eventName: String
) : () -> Unit {
    override fun invoke() {
        val delegate = holder.delegate
        if (delegate == null) {
            holder.logNotInitialized("finishProgressionEvent")
            return
        }
        // The validator receives a clone, not the caller's parameters object, so the caller's
        // instance is never the one passed on for sending.
        val cloneParams = parameters.clone()
        val validate = ValidatorRules.validateFinishProgressionEvent(eventName, cloneParams)
        // StartProgressionAction uses the same "pe" key, so one exclusion entry for a name affects
        // both start and finish events.
        if (validate != null && !Validator.isExcluded("pe", eventName)) {
            delegate.sendFinishProgressionEvent(eventName = validate.eventName, validate.parameters)
        }
    }
}
