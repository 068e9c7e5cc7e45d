/*
 * On the incoming queue, acts on the current suitable experiments and does nothing if there are
 * none. While the activation timeout is valid, it asks the backend for offers. After the timeout,
 * and only if shouldRefuseOnTimeout is set, it reports Failure, marks them all processed and calls
 * refuseExperiments.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class SuitableExperimentsDispatch(private val logic: AbTestLogic) : Function0<Unit> {
    override fun invoke() {
        QueueManager.runIncoming {
            val goodExperiments = logic.suitableExperimentsService.suitableExperiments
            if (goodExperiments.isNotEmpty()) {
                if (logic.taskService.activationTask.isTimeoutValid) {
                    logic.abTestConfigService.receiveAbBackendOffers()
                } else {
                    if (logic.shouldRefuseOnTimeout) {
                        val e =
                            Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${logic.taskService.activationTask.holdUpTime} seconds")
                        logic.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)
                        // Marks the whole suitable list as processed here, whereas
                        // InvolvedExperimentsCallback marks a single experiment id.
                        logic.suitableExperimentsService.markAsProcessed(goodExperiments)
                        Logger.info("[A/B-Test Module] Suitable experiments [${goodExperiments}] marked as refused")
                        refuseExperiments(logic)
                    }
                }
            }
        }
    }
}
