/*
 * Has the activity service in the module's services record the last background time.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class UpdateLastBackgroundTimeTask(
    private val analytics: AnalyticsModule
) : () -> Unit {
    override fun invoke() {
        analytics.services.activityService.updateLastBackgroundTime()
    }
}
