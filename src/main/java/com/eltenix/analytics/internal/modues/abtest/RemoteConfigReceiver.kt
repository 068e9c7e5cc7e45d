/*
 * Handles a remote config from the server on the incoming queue. It reports Success when the
 * conditions below hold, stores the config and its experiments when needed, and rebuilds
 * experiment state. It then reapplies user data and, if no marker is cached, reprocesses with no
 * event.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.queue.QueueManager

/** Обработчик получаемой конфигурации с сервера */
internal class RemoteConfigReceiver(private val logic: AbTestLogic) :
    Function1<RemoteConfig, Unit> {
    override fun invoke(config: RemoteConfig) {
        QueueManager.runIncoming {
            val cachedMarker = logic.involvedExperimentsService.tryLoadExperimentMarker()
            // Success is reported only when no marker is cached and either the config task's
            // timeout is still valid or its hold-up time is 0.0. A config arriving after a nonzero
            // timeout is therefore applied without onReceived.
            if (cachedMarker == null && (logic.taskService.configTask.isTimeoutValid || logic.taskService.configTask.holdUpTime == 0.0)) {
                logic.taskService.configTask.stopTask()
                logic.remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Success)
            }
            // Stops the task whether or not the Success branch ran.
            logic.taskService.configTask.stopTask()
            val projectVersion = logic.abTestRemoteConfigService.abTestsProjectVersion
            val hasInvolvedGroup = config.experiments.any { it.hasInvolvedGroup }
            // Storing happens when no project version exists yet, when the config's version
            // differs from the stored one, or when any experiment has an involved group. For
            // example, the same version with no involved group skips both apply calls.
            if (projectVersion == null) {
                logic.abTestRemoteConfigService.applyRemoteConfig(config)
                logic.abTestRemoteConfigService.applyExperiments(config.experiments)
            } else if (projectVersion != config.version || hasInvolvedGroup) {
                logic.abTestRemoteConfigService.applyRemoteConfig(config)
                logic.abTestRemoteConfigService.applyExperiments(config.experiments)
            }

            logic.abTestRemoteConfigService.createExperimentState()
            logic.applyUserData(null)

            // The marker is reloaded after the steps above instead of reusing cachedMarker.
            val marker = logic.involvedExperimentsService.tryLoadExperimentMarker()
            if (marker == null) {
                logic.processEvent(null)
            }
        }
    }
}
