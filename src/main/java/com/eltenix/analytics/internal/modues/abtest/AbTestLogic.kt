/*
 * Sets out what the A/B module offers: AbTestLogic exposes its services and the steps of the
 * experiment flow, and AbTestApi is the smaller set the public manager uses. Eltenix builds an
 * ABTestModule as the AbTestLogic and passes it to AbTestManager.initialize with the facade's
 * activity listener. Both interfaces expose config as a map from String to non-null values.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.internal.backend.repository.AudienceStateSink
import com.eltenix.analytics.internal.core.UserService
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.managers.IEventController

internal interface AbTestLogic {
    val config: Map<String, Any>
    val taskService: TaskService
    val suitableExperimentsService: SuitableExperimentsService
    val involvedExperimentsService: InvolvedExperimentsService
    val abTestRemoteConfigService: AbTestRemoteConfigService
    val userConfigService: UserConfigService
    val abTestConfigService: AbTestConfigService
    val eventController: IEventController
    var remoteConfigListener: DTDRemoteConfigListener?
    val userService: UserService
    val shouldRefuseOnTimeout: Boolean
    var audienceChecked: Boolean

    fun startActivity()
    fun stopActivity()
    fun resetConfig()
    fun applyConfig()
    fun processEvent(eventObject: EventObject?)
    fun requestExperiments()
    fun applyExperimentMarker(experiment: ExperimentMarker)
    fun acceptExperiment(experiment: ExperimentMarker)
    fun applyUserData(sink: AudienceStateSink?)
    fun clearExperimentsFlags()
    fun restoreEventFlow()
}

internal interface AbTestApi {
    val config: Map<String, Any>
    fun resetConfig()
    fun applyConfig()
    fun startActivity()
    fun stopActivity()
    /**
     * Eltenix calls this during initialize with the ABTestModule and the facade's activity
     * listener.
     */
    fun initialize(abTestLogic: AbTestLogic, lifecycleRepository: ILifecycleRepository)
}
