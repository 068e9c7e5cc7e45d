package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.queue.QueueManager

/** Обработчик получаемой конфигурации с сервера */
internal class RemoteConfigReceiver(private val logic: AbTestLogic) :
    Function1<RemoteConfig, Unit> {
    override fun invoke(config: RemoteConfig) {
        QueueManager.runIncoming {
            // Success is reported only when no experiment marker is cached and the config arrived
            // in time; a hold-up time of 0.0 counts as in time.
            val sm1 = logic.involvedExperimentsService.tryLoadExperimentMarker()
            if (sm1 == null && (logic.taskService.configTask.isTimeoutValid || logic.taskService.configTask.holdUpTime == 0.0)) {
                logic.taskService.configTask.stopTask()
                logic.remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Success)
            }
            // Stops the config timer in every case, including a late arrival that reported
            // nothing.
            logic.taskService.configTask.stopTask()
            val pv = logic.abTestRemoteConfigService.abTestsProjectVersion
            val isInternalExp = config.experiments.any { it.hasInvolvedGroup }
            if (pv == null) {
                logic.abTestRemoteConfigService.applyRemoteConfig(config)
                logic.abTestRemoteConfigService.applyExperiments(config.experiments)
            } else if (pv != config.version || isInternalExp) {
                logic.abTestRemoteConfigService.applyRemoteConfig(config)
                logic.abTestRemoteConfigService.applyExperiments(config.experiments)
            }

            logic.abTestRemoteConfigService.createExperimentState()
            logic.applyUserData(null)

            // The marker is read again because applying user data may have changed it; events are
            // processed only when no experiment is active.
            val sm = logic.involvedExperimentsService.tryLoadExperimentMarker()
            if (sm == null) {
                logic.processEvent(null)
            }
        }
    }
}
