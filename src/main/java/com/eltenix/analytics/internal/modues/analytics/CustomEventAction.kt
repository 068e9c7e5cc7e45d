/*
 * Queues a custom event. When a delegate exists, it validates the name together with the
 * parameters taken from the public parameters object. It then sends the validator's name and
 * params, unless the event name is excluded.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class CustomEventAction(
    private val holder: AnalyticsFacade,
    private val eventName: String,
    private val parameters: DTDCustomEventParameters
) : () -> Unit {
    override fun invoke() {
        val delegate = holder.delegate
        if (delegate == null) {
            holder.logNotInitialized("customEvent")
            return
        }

        val validate = ValidatorRules.validateCustomEvent(eventName, parameters.getParams())
        if (validate != null && !Validator.isExcluded("ce", eventName)) {
            delegate.sendCustomEvent(validate.name, validate.params)
        }
    }
}
