/*
 * Given the encrypted referrer source, it stores a referrer event, flushes buffered events and
 * marks the referrer as sent. The flag is set only after the first two calls return.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.ReferrerEvent

internal class ReferrerSentAction(private val owner: AnalyticsModule) :
    (String) -> Unit {
    override fun invoke(encryptedSource: String) {
        owner.eventStorage.addEvent(ReferrerEvent(encryptedSource = encryptedSource))
        owner.eventSender.sendBufferedEvents()
        owner.settings.refererSent = true
    }
}
