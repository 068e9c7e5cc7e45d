/*
 * Puts public analytics calls on the incoming queue and forwards them to the sink once one is set.
 * While the sink is still null, it logs an error instead. Both queued methods copy the delegate
 * into a local, so the null check and the later call use the same object. Payment resources are
 * widened to Long and validated, then dropped if validation returns null or the purchase id is
 * excluded.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.EventData
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class AnalyticsFacade {

    // Stays null until the SDK has been initialized
    var delegate: AnalyticsSink? = null

    val activityListener = ActivityCallbacks(this)

    @Suppress("NAME_SHADOWING")
    fun reportVirtualCurrencyPayment(purchaseId: String, purchaseType: String, amount: Int, resources: MutableMap<String, Int>) = QueueManager.runIncoming {
        // The local shadows the property, which is why the warning is suppressed; a later write to
        // the property does not change the object used in this run.
        val delegate = delegate
        if (delegate == null) {
            logNotInitialized("virtualCurrencyPayment")
        } else {
            // Example: resources {"gold": 5} become {"gold": 5L}; the amount is widened the same
            // way when it is validated and sent.
            val map: MutableMap<String, Long> = mutableMapOf()
            for ((key, value) in resources) {
                map[key] = value.toLong()
            }
            val data = EventData(map)
            val result = ValidatorRules.validateVirtualCurrencyPayment(purchaseId, purchaseType, amount.toLong(), data)
            result?.let {
                if (!Validator.isExcluded("vp", purchaseId)) {
                    delegate.sendSourcedEvent(
                        it.purchaseId, it.purchaseType, amount.toLong(), it.boundedResources
                    )
                }
            }
        }
    }

    fun dispatchBufferedEvents() = QueueManager.runIncoming {
        val delegate = delegate
        if (delegate == null)
            logNotInitialized("sendBufferedEvents")
        else
            delegate.sendBufferedEvents()
    }

    fun logNotInitialized(method: String) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
    }
}
