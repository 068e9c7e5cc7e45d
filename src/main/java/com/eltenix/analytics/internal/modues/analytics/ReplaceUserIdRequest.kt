/*
 * Validates the previous and new user ids and passes both validated names to the sink's
 * replaceUserId. When validation returns null, the let block is skipped and the cancellation is
 * reported. A null sink only logs the not-initialized error.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.ValidatorRules

internal class ReplaceUserIdRequest(
    private val facade: AnalyticsFacade,
    private val prevUserId: String?,
    private val userId: String?
) : () -> Unit {
    override fun invoke() {
        val delegate = facade.delegate
        if (delegate == null) {
            facade.logNotInitialized("replaceUserId")
        } else {
            val result = ValidatorRules.validateReplaceUserId("replaceUserId", prevUserId, userId)
            result?.let {
                delegate.replaceUserId(it.prevUserName, result.userName)
            } ?: ValidatorRules.notifyThatMethodExecutionWasCanceled("replaceUserId")
        }
    }
}
