/*
 * Queues a tutorial-step report. Without a delegate it only logs.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class TutorialAction(
    private val holder: AnalyticsFacade,
    private val step: Int
) : () -> Unit {
    override fun invoke() {
        val delegate = holder.delegate
        if (delegate == null) {
            holder.logNotInitialized("tutorial")
            return
        }
        // The validated step, which may differ from the raw one, is used both as the exclusion
        // argument and as the value sent. A null result sends nothing.
        ValidatorRules.validateTutorial(step)?.let { validStep ->
            if (!Validator.isExcluded("tr", validStep)) {
                delegate.sendTutorialStep(validStep)
            }
        }
    }
}
