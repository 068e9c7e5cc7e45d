/*
 * Passes the requested tracking flag to the sink's setTrackingEnabled. With no sink set, the
 * not-initialized error is logged and the flag is dropped.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class SetTrackingAvailabilityRequest(
    private val facade: AnalyticsFacade,
    private val available: Boolean
) : () -> Unit {
    override fun invoke() {
        val delegate = facade.delegate
        if (delegate == null) {
            facade.logNotInitialized("setTrackingAvailability")
        } else {
            delegate.setTrackingEnabled(available)
        }
    }
}
