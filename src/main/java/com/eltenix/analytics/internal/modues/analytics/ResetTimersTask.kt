/*
 * Resets the request and alive timers, but only while the config says tracking is available and
 * the session manager reports an active session; otherwise it does nothing.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class ResetTimersTask(
    private val analytics: AnalyticsModule
) : () -> Unit {
    override fun invoke() {
        if (analytics.configManager.trackingAvailable) {
            if (analytics.sessionManager.isActive()) {
                analytics.timers.resetRequestTimer()
                analytics.timers.resetAliveTimer()
            }
        }
    }
}
