/*
 * Passes the delegate's device ID to the callback. Without a delegate it answers an empty string
 * and then logs.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class GetDeviceIdAction(
    private val holder: AnalyticsFacade,
    private val callback: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        val delegate = holder.delegate
        if (delegate == null) {
            callback.invoke("")
            holder.logNotInitialized("getDeviceId")
            return
        }
        delegate.requestDeviceId(callback)
    }
}
