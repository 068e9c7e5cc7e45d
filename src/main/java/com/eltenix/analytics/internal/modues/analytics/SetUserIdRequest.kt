/*
 * Validates the user id and passes the validated value to the sink's setUserId. If validation
 * returns null, the let block is skipped and the call is reported canceled. A null sink only logs
 * the not-initialized error.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SetUserIdRequest(
    private val facade: AnalyticsFacade,
    private val userId: String?
) : () -> Unit {
    override fun invoke() {
        val delegate = facade.delegate
        if (delegate == null) {
            facade.logNotInitialized("SetUserId")
        } else {
            val result = ValidatorRules.validateUserId("SetUserId", userId)
            result?.let {
                delegate.setUserId(it)
            } ?: ValidatorRules.notifyThatMethodExecutionWasCanceled("SetUserId")
        }
    }
}
