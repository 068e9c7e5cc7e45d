/*
 * Passes the delegate's current level to the callback. Without a delegate it answers 0 at once and
 * then logs.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class GetCurrentLevelAction(
    private val holder: AnalyticsFacade,
    private val callback: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        val delegate = holder.delegate
        if (delegate == null) {
            // The callback is called before logging, so the caller gets an answer even when the
            // SDK is not initialized.
            callback.invoke(0)
            holder.logNotInitialized("getCurrentLevel")
            return
        }
        delegate.getCurrentLevel(callback)
    }
}
