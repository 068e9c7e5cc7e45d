/*
 * Passes the user id from the sink to the callback. If no sink is set, the callback receives an
 * empty string before the not-initialized error is logged.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class GetUserIdRequest(
    private val facade: AnalyticsFacade,
    private val callback: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        val delegate = facade.delegate
        if (delegate == null) {
            callback("")
            facade.logNotInitialized("getUserId")
        } else {
            delegate.getUserId(callback)
        }
    }
}
