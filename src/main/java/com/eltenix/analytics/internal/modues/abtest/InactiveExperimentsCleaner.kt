/*
 * Passes the list of involved experiments unchanged to deleteInactiveExperimentsState on the
 * logic's remote config service, directly rather than through QueueManager.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment

/** Функция удаляет состояние неактивных экспериментов
 */
internal class InactiveExperimentsCleaner(private val logic: AbTestLogic) :
    Function1<List<InvolvedExperiment>, Unit> {
    override fun invoke(list: List<InvolvedExperiment>) {
        logic.abTestRemoteConfigService.deleteInactiveExperimentsState(list)
    }
}
