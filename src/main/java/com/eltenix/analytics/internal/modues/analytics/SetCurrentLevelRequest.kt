package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SetCurrentLevelRequest(
    private val facade: AnalyticsFacade,
    private val level: Int
) : () -> Unit {
    override fun invoke() {
        val delegate = facade.delegate
        if (delegate == null) {
            facade.logNotInitialized("setCurrentLevel")
        } else {
            // The bounds passed are 1 and Int.MAX_VALUE - 1, so 0 or negative levels are rejected
            // and the call is reported canceled.
            if (Validator.inInterval("SetCurrentLevel", "The level argument value", level, 1, Int.MAX_VALUE - 1)) {
                delegate.setCurrentLevel(level)
            } else {
                ValidatorRules.notifyThatMethodExecutionWasCanceled("SetCurrentLevel")
            }
        }
    }
}
