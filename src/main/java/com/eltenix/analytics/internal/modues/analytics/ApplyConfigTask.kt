/*
 * Applies a received config entry to the analytics module. Whether history needs a reset is
 * checked before applyConfig runs, so the check sees state from before the new config. Inactive
 * users are removed if the config requires it, and the timers are reset last on every run.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.backend.ConfigEntry

internal class ApplyConfigTask(
    private val analytics: AnalyticsModule,
    private val config: ConfigEntry
) : () -> Unit {
    override fun invoke() {
        val needClearHistory = analytics.historyManager.isHistoryNeedReset(config)
        analytics.configManager.applyConfig(config)
        if (analytics.configManager.checkIfNeedRemoveUsersData(config)) {
            analytics.removeUsers(analytics.userStorage.inactiveUsers)
        }
        if (needClearHistory) {
            analytics.historyManager.resetHistoryMark()
        }
        analytics.timers.resetTimers()
    }
}
