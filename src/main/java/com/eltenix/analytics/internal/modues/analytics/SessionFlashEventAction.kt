/*
 * Sends a SessionEvent carrying the session manager's current ID through the module's
 * sendFlashEvent. It skips when the "al" check excludes it or no session ID exists. Unlike the
 * facade actions, it needs no delegate.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.SessionEvent
import com.eltenix.analytics.internal.validator.Validator

internal class SessionFlashEventAction(private val owner: AnalyticsModule) : () -> Unit {
    override fun invoke() {
        if (!Validator.isExcluded("al", null)) {
            owner.sessionManager.sessionId?.let { sessionId ->
                owner.eventSender.sendFlashEvent(
                    SessionEvent(
                        sessionId
                    )
                )
            }
        }
    }
}
