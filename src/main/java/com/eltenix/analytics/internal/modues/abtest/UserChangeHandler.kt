package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.domain.User

/** Обработчик изменения пользователя
 * @param prevUser - предыдущий пользователь
 * Помимо прямой задачи, сбрасывает маркер эксперимента,
 * eventProvider
 * и временно обработанные эксперименты
 */
class UserChangeHandler(private val logic: AbTestLogic) : Function1<User, Unit>{
    override fun invoke(prevUser: User) {
        // Nothing is reset while no listener is set or the user is not counted.
        if (logic.listener != null && logic.userState.isUserCounting) {
            logic.listener?.let {
                // Clears every per-user trace (timer, audience marks, provider, cached marker,
                // active experiment) before rebuilding state for the new user.
                logic.tasks.activationTask.stopTask()
                logic.audienceChecked = false
                logic.audience.removeAudienceCheckMarks()
                logic.provider.experimentMarker = null
                logic.provider.eventProvider = null
                logic.markerStorage.cacheExperimentMarker(null)
                logic.audience.clearTemporaryProcessedExperiments()
                logic.markerStorage.stopActiveExperiment()
                logic.experimentState.createExperimentState()
                logic.audience.resetAudienceState()
                logic.clearExperimentsFlags()
                // After the reset, a marker found for the new user is applied directly and no new
                // offer is requested.
                val sm = logic.markerStorage.tryLoadExperimentMarker()
                if (sm != null) {
                    logic.applyExperimentMarker(sm)
                } else if (logic.markerStorage.isUserHasInvolvedGroup(prevUser)) {
                    logic.remoteParams.clearRemoteConfigParameters()
                    logic.listener?.onPrepareToChange()
                    logic.listener?.onChanged(DTDRemoteConfigChangeResult.Success)
                    logic.requestExperiments()
                } else {
                    logic.requestExperiments()
                }
            }
        }
    }
}
