/*
 * Reacts to a switch of user, given the previous user, but only when a remote config listener is
 * set and the user service reports the user as counting. It stops activation and clears audience
 * checks, the event controller's marker and provider, the cached marker, temporary processed
 * experiments and the active experiment, then rebuilds experiment and audience state. Finally it
 * applies a reloaded marker if one exists, or else requests experiments.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.domain.User

/** Обработчик изменения пользователя
 * @param prevUser - предыдущий пользователь
 * Помимо прямой задачи, сбрасывает маркер эксперимента,
 * eventProvider
 * и временно обработанные эксперименты
 */
internal class UserChangeHandler(private val logic: AbTestLogic) : Function1<User, Unit>{
    override fun invoke(prevUser: User) {
        // Runs directly, not wrapped in QueueManager.runIncoming.
        if (logic.remoteConfigListener != null && logic.userService.isUserCounting) {
            logic.remoteConfigListener?.let {
                logic.taskService.activationTask.stopTask()
                logic.audienceChecked = false
                logic.suitableExperimentsService.removeAudienceCheckMarks()
                logic.eventController.experimentMarker = null
                logic.eventController.eventProvider = null
                logic.involvedExperimentsService.cacheExperimentMarker(null)
                logic.suitableExperimentsService.clearTemporaryProcessedExperiments()
                logic.involvedExperimentsService.stopActiveExperiment()
                logic.abTestRemoteConfigService.createExperimentState()
                logic.suitableExperimentsService.resetAudienceState()
                logic.clearExperimentsFlags()
                val marker = logic.involvedExperimentsService.tryLoadExperimentMarker()
                if (marker != null) {
                    logic.applyExperimentMarker(marker)
                } else if (logic.involvedExperimentsService.isUserHasInvolvedGroup(prevUser)) {
                    logic.userConfigService.clearRemoteConfigParameters()
                    logic.remoteConfigListener?.onPrepareToChange()
                    logic.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Success)
                    logic.requestExperiments()
                } else {
                    logic.requestExperiments()
                }
            }
        }
    }
}
