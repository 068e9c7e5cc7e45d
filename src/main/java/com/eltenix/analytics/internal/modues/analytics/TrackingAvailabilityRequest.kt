/*
 * Passes the sink's tracking flag to the callback. Before initialization the callback receives
 * true, unlike the false that the restore-history request returns, and then the error is logged.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class TrackingAvailabilityRequest(
    private val facade: AnalyticsFacade,
    private val callback: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        val delegate = facade.delegate
        if (delegate == null) {
            callback(true)
            facade.logNotInitialized("getTrackingAvailability")
        } else {
            delegate.getTrackingEnabled(callback)
        }
    }
}
