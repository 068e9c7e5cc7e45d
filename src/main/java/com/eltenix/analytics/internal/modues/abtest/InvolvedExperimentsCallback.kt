/*
 * Handles the server's reply to an experiment offer on the incoming queue. An empty involved list
 * is a refusal: the listener gets Failure, the activation task is stopped, the suitable experiment
 * is marked refused and refuseExperiments runs. A non-empty list is accepted only while the
 * activation timeout is still valid. After the timeout the reply is dropped, unless
 * shouldRefuseOnTimeout is set, in which case the experiment is marked processed and refused.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiment
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

/** Обработчик колбэка с приглашением в эксперимент */
internal class InvolvedExperimentsCallback(private val logic: AbTestLogic) :
    Function2<List<InvolvedExperiment>, SuitableExperiment, Unit> {
    override fun invoke(involvedExp: List<InvolvedExperiment>, suitableExp: SuitableExperiment) {
        QueueManager.runIncoming {
            // The refusal path runs regardless of the timeout state.
            if (involvedExp.isEmpty()) {
                val e = Exception("[A/B-Test Module] Server refused to conduct the experiment")
                logic.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)
                logic.taskService.activationTask.stopTask()
                logic.abTestRemoteConfigService.markAsRefused(suitableExp.id)
                refuseExperiments(logic)
                Logger.error("[A/B-Test Module] Suitable experiments [${suitableExp.id}] marked as refused")
            } else {
                if (logic.taskService.activationTask.isTimeoutValid) {
                    // Only the first involved experiment becomes the marker, and any others in the
                    // list are ignored. The marker is cached before acceptExperiment is called.
                    involvedExp.firstOrNull()?.let { invExp ->
                        val marker = ExperimentMarker(invExp.id, invExp.group)
                        Logger.info("[A/B-Test Module] Offer accept experiment id:[${invExp.id}] group:[${invExp.group}]")
                        logic.involvedExperimentsService.cacheExperimentMarker(marker)
                        logic.acceptExperiment(marker)
                    }
                } else {
                    // When shouldRefuseOnTimeout is false, a late offer is discarded with no
                    // listener call.
                    if (logic.shouldRefuseOnTimeout) {
                        val e =
                            Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${logic.taskService.activationTask.holdUpTime} seconds")
                        logic.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)
                        logic.suitableExperimentsService.markAsProcessed(suitableExp.id)
                        Logger.info("[A/B-Test Module] Suitable experiments [${suitableExp.id}] marked as refused")
                        refuseExperiments(logic)
                    }
                }
            }
        }
    }
}
