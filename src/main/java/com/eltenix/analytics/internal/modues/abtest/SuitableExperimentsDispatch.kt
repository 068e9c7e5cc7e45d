package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

/**
 * Asks the backend for offers once suitable experiments exist, unless the activation timeout has
 * already run out.
 */
class SuitableExperimentsDispatch(private val logic: AbTestLogic) : Function0<Unit> {
    override fun invoke() {
        QueueManager.runIncoming {
            val goodExperiments = logic.audience.suitableExperiments
            // With no suitable experiments nothing happens and no failure is reported.
            if (goodExperiments.isNotEmpty()) {
                if (logic.tasks.activationTask.isTimeoutValid) {
                    logic.backend.receiveAbBackendOffers()
                } else {
                    if (logic.shouldRefuseOnTimeout) {
                        val e =
                            Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${logic.tasks.activationTask.holdUpTime} seconds")
                        logic.listener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)
                        // All suitable experiments are marked processed together, so none is
                        // offered again after the timeout.
                        logic.audience.markAsProcessed(goodExperiments)
                        Logger.info("[A/B-Test Module] Suitable experiments [${goodExperiments}] marked as refused")
                        refuseExperiments(logic)
                    }
                }
            }
        }
    }
}
