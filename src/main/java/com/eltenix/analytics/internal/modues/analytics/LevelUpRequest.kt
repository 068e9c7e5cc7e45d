/*
 * Wraps the level values in EventData, validates them together with the level, and sends a level
 * event through the sink. Nothing is sent if the sink is null, validation returns null, or "lu" is
 * excluded. The exclusion check runs even when validation has already failed.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.EventData
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class LevelUpRequest(
    private val facade: AnalyticsFacade,
    private val level: Int,
    private val values: Map<String, Long>
) : () -> Unit {
    override fun invoke() {
        val delegate = facade.delegate
        if (delegate == null) {
            facade.logNotInitialized("levelUp")
        } else {
            val eventData = EventData(values)
            val data = ValidatorRules.validateLevelUp(level, eventData)
            if (!Validator.isExcluded("lu", null)) {
                data?.let { delegate.sendLevelEvent(level, it) }
            }
        }
    }
}
