/*
 * Asks the sink whether transaction history must be restored and passes the answer to the
 * callback. Without a sink, the callback receives false and then the not-initialized error is
 * logged.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class RestoreHistoryRequiredRequest(
    private val facade: AnalyticsFacade,
    private val callback: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        val delegate = facade.delegate
        if (delegate == null) {
            callback(false)
            facade.logNotInitialized("isRestoreTransactionHistoryRequired")
        } else {
            delegate.isRestoreTransactionHistoryRequired(callback)
        }
    }
}
