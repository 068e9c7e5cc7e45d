/*
 * Receives a config entry and does not apply it directly; it puts an ApplyConfigTask carrying the
 * entry on the incoming queue.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.queue.QueueManager

internal class ConfigEntryHandler(private val analytics: AnalyticsModule) : (ConfigEntry) -> Unit {

    override fun invoke(config: ConfigEntry) {
        QueueManager.runIncoming(ApplyConfigTask(analytics, config))
    }
}
