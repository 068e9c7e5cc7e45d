/*
 * Runs the client side of A/B testing, using services taken from the factory and the event
 * controller's provider hook. `requestExperiments` loads config, checks the audience and may start
 * a config timeout. Routed events go to `processEvent`, which looks for matching experiments. On a
 * match it freezes the event, flushes and halts reporting, detaches the hook, starts an activation
 * timer and asks the backend for offers. `acceptExperiment`, `applyExperimentMarker` and
 * `applyConfig` turn an offer into remote config and an active marker. The discard, refuse, reset
 * and `stopActivity` paths clear parameters and markers and resume reporting. The shared `stopped`
 * flag, set when the config timer expires, blocks event processing and audience updates until
 * `clearExperimentsFlags`.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.internal.backend.repository.AudienceStateSink
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AudienceState
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.people.PropertiesEvent
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController

internal class ABTestModule(
    servicesFactory: IServicesFactory,
    override val eventController: IEventController,
    override val shouldRefuseOnTimeout: Boolean
) :
    AbTestLogic {
    override val abTestConfigService = servicesFactory.abTestConfigService
    override val abTestRemoteConfigService = servicesFactory.abTestRemoteConfigService
    override val involvedExperimentsService = servicesFactory.involvedExperimentsService
    override val suitableExperimentsService = servicesFactory.suitableExperimentsService
    override val userConfigService = servicesFactory.userConfigService
    override val taskService = servicesFactory.taskService
    private val reportService = servicesFactory.reportService
    override val userService = servicesFactory.userService
    private val projectService = servicesFactory.projectService
    private val peopleService = servicesFactory.peopleService

    /**
     * May be null; every callback below is guarded with `?.let`.
     */
    override var remoteConfigListener: DTDRemoteConfigListener? = null

    private var stopped: Boolean = false

    private var active: Boolean = true

    /**
     * Set to true after `applyUserData` pushes a new audience state.
     */
    override var audienceChecked: Boolean = false

    override val config: Map<String, Any>
        get() = userConfigService.getUserConfig()

    /**
     * The activation timer is stopped first so its refuse callback cannot run after this discard.
     * Unlike `refuseExperiments`, it also marks the given ids as processed and clears the
     * controller's marker.
     */
    fun discardSuitableExperiments(experimentIds: List<Long>) {
        taskService.activationTask.stopTask()
        suitableExperimentsService.markAsProcessed(experimentIds)

        eventController.experimentMarker = null

        userConfigService.clearRemoteConfigParameters()
        involvedExperimentsService.clearExperimentMarker()
        // Installs an `EventObjectForwarder` built around this module as the provider, in place of
        // the direct `processEvent` lambda.
        eventController.eventProvider = EventObjectForwarder(this)
        restoreEventFlow()
    }

    /**
     * A null `eventObject` is allowed; `subscribeEvents` passes null to run the search without an
     * event.
     */
    override fun processEvent(eventObject: EventObject?) {
        if (stopped) {
            return
        }

        if (involvedExperimentsService.isMarkedExperimentFound()) {
            return
        }
        val experimentIds = suitableExperimentsService.searchSuitableExperiments(eventObject)
        // Only acts while reporting is on and at least one experiment matched. Reporting is then
        // halted below, so later events cannot trigger this branch again until the flow is
        // restored.
        if (eventController.isReportSendingEnable() && experimentIds.isNotEmpty()) {
            Logger.info(
                "[A/B-Test Module] Suitable experiment is found!"
            )
            // Hands the triggering event to `freezeEvent` before the buffer is flushed and sending
            // stops.
            if (eventObject != null) {
                eventController.freezeEvent(eventObject)
            }
            reportService.sendBufferedEvents()
            eventController.stopReportSending()
            // Detaching the provider keeps further events from reaching `processEvent` while the
            // offer is pending.
            eventController.eventProvider = null
            suitableExperimentsService.addSuitableExperiments(experimentIds)
            // If the config timer is still running, a match counts as a received config, so the
            // timer is stopped and Success is reported.
            if (taskService.configTask.isTimeoutValid) {
                taskService.configTask.stopTask()
                remoteConfigListener?.let {
                    it.onReceived(DTDRemoteConfigReceiveResult.Success)
                }
            }
            remoteConfigListener?.let {
                it.onPrepareToChange()
            }
            // If the offer is not applied in time, this callback marks any loaded marker as
            // processed and then refuses the experiments.
            taskService.activationTask.launchTask {
                val involvedExperiment = involvedExperimentsService.tryLoadExperimentMarker()
                if (involvedExperiment != null) {
                    suitableExperimentsService.markAsProcessed(listOf(involvedExperiment.experimentId))
                    Logger.warning(
                        "[A/B-Test Module] Involved experiment [${involvedExperiment.experimentId}] was cancelled.\n\tReason: time is over"
                    )
                }
                refuseExperiments(this)
            }

            abTestConfigService.receiveAbBackendOffers()
        }
    }

    /**
     * Order: drop the frozen event, re-enable sending, then flush what was buffered meanwhile.
     */
    override fun restoreEventFlow() {
        eventController.clearFreezedEvent()
        eventController.startReportSending()
        reportService.sendBufferedEvents()
    }

    /**
     * Runs one search with no event before hooking the provider, so later events are routed to
     * `processEvent`.
     */
    fun subscribeEvents() {
        processEvent(null)
        eventController.eventProvider = { eventObject -> processEvent(eventObject) }
    }

    override fun requestExperiments() {
        // чистка от просроченного
        abTestRemoteConfigService.deleteExpiredExperiments()
        // The audience state is refreshed before the config request, with no sink.
        applyUserData(null)
        abTestConfigService.receiveABConfig()
        // A running config timer means a request is already timed, so no second timer is launched.
        if (taskService.configTask.isTimeoutValid) {
            return
        }

        // отслеживание таймаута
        if (taskService.configTask.holdUpTime > 0.0) {
            // On expiry, `stopped` blocks `processEvent` and `applyUserData`, and the listener
            // gets Failure.
            taskService.configTask.launchTask {
                stopped = true
                remoteConfigListener?.let {
                    it.onReceived(DTDRemoteConfigReceiveResult.Failure)
                }

                Logger.debug(
                    "[A/B-Test Module] ABTestLogic is stopped, because a config timer is expired"
                )
            }
        }
    }

    /**
     * Reattaches the provider only when none is set and no marked experiment exists, so a provider
     * that is already installed is kept.
     */
    override fun startActivity() {
        active = true
        if (involvedExperimentsService.isMarkedExperimentFound()) {
            return
        }
        if (eventController.eventProvider == null) {
            eventController.eventProvider = { eventObject -> processEvent(eventObject) }
        }
    }

    /**
     * A running activation timer means an offer is pending. It is cancelled, reporting resumes,
     * the parameters are cleared and every suitable experiment is marked processed.
     */
    override fun stopActivity() {
        active = false
        if (taskService.activationTask.isTimeoutValid) {
            taskService.activationTask.stopTask()
            restoreEventFlow()
            userConfigService.clearRemoteConfigParameters()
            suitableExperimentsService.markAsProcessed(suitableExperimentsService.suitableExperiments)
            // Failure is reported only when no marker was cached yet.
            if (involvedExperimentsService.cacheExperimentMarker == null) {
                remoteConfigListener?.let {
                    it.onChanged(DTDRemoteConfigChangeResult.Failure,
                        Exception("[A/B-Test Module] Offer refused, because application enter background"))
                }
            }
            involvedExperimentsService.clearExperimentMarker()
        }
        // Runs in every case, so the provider stays null until `startActivity`.
        eventController.eventProvider = null
    }

    /**
     * A loaded marker takes priority over the suitable list; with neither, only a warning is
     * logged.
     */
    override fun resetConfig() {
        val currentInvolvedExperiment = involvedExperimentsService.tryLoadExperimentMarker()
        val suitableExperiments = suitableExperimentsService.suitableExperiments
        when {
            currentInvolvedExperiment != null -> {
                discardSuitableExperiments(listOf(currentInvolvedExperiment.experimentId))
                Logger.warning("[A/B-Test Module] Involved experiment [${currentInvolvedExperiment.experimentId}] canceled!")
            }
            suitableExperiments.isNotEmpty() -> {
                discardSuitableExperiments(suitableExperiments)
                Logger.warning("[A/B-Test Module] Offer request aborted, suitable experiments [$suitableExperiments] canceled!")
            }
            else -> Logger.warning("[A/B-Test Module] Unable to reset configuration, no suitable experiment found")
        }
    }

    /**
     * Needs a cached marker and an experiment not yet active; otherwise it logs and returns.
     */
    override fun applyConfig() {
        val involvedExperiment =
            involvedExperimentsService.cacheExperimentMarker
        if (involvedExperiment == null) {
            Logger.warning("[A/B-Test Module] Current user is not involved into the experiment")
            return
        }

        if (involvedExperimentsService.isActiveExperimentStarted) {
            Logger.warning("[A/B-Test Module] Involved experiment is already active")
            return
        }

        // активация A/B-теста
        taskService.activationTask.stopTask()

        // Starts the experiment and activates the marker, then reloads it so the controller gets
        // the activated marker.
        involvedExperimentsService.startActiveExperiment()
        involvedExperimentsService.activateExperimentMarker()
        val marker = involvedExperimentsService.tryLoadExperimentMarker()
        eventController.experimentMarker = marker

        // The provider is cleared so that activated experiments no longer go through
        // `processEvent`.
        eventController.eventProvider = null
        restoreEventFlow()
    }

    override fun applyUserData(sink: AudienceStateSink?) {
        if (stopped) {
            return
        }

        // The level, people properties, screen size and language are read once per call and
        // combined into the audience state below.
        val level = userService.userLevel
        val peopleProperties = peopleService.getParameters(
            true
        )
        val propertiesEventData = PropertiesEvent(
            level,
            0,
            peopleProperties,
            null
        )

        val deviceResolution = projectService.deviceResolution
        val screenInches = deviceResolution.screenInches
        val deviceConstants = projectService.deviceConstants
        val language = deviceConstants.language

        fun updateExperimentValidatorState(userProperties: String?) {
            val audienceState = AudienceState(screenInches, userProperties, language, null, userService.userLevel)
            // Earlier audience check marks are removed before the new state is applied.
            suitableExperimentsService.removeAudienceCheckMarks()

            suitableExperimentsService.updateActiveAudienceState(audienceState, propertiesEventData, sink)
            audienceChecked = true
        }

        // Without stored user properties, the audience state is built with null properties.
        val abTestRemoteConfigServiceUserProperties = abTestRemoteConfigService.getUserProperties()
        if (abTestRemoteConfigServiceUserProperties == null) {
            updateExperimentValidatorState(null)
        } else {
            updateExperimentValidatorState(abTestRemoteConfigServiceUserProperties.properties)
        }
    }

    override fun applyExperimentMarker(experiment: ExperimentMarker) {
        // A false result means the experiment's parameters could not be applied. The experiment is
        // then discarded, and the listener gets Failure with the reason.
        val applied = userConfigService.toRemoteConfigParameters(experiment)
        if (applied) {
            remoteConfigListener?.let {
                it.onChanged(DTDRemoteConfigChangeResult.Success)
            }
        } else {
            val exception = Exception(
                "[A/B-Test Module] Involved experiment [" + experiment.experimentId + "] was cancelled.\n\tReason: remote configuration intersection error")
            discardSuitableExperiments(listOf(experiment.experimentId))
            remoteConfigListener?.let {
                it.onChanged(DTDRemoteConfigChangeResult.Failure, exception)
            }
        }
    }

    /**
     * The activation timer is launched before the marker is applied. If applying fails,
     * `discardSuitableExperiments` stops that timer again.
     */
    override fun acceptExperiment(experiment: ExperimentMarker) {
        eventController.stopReportSending()
        taskService.configTask.stopTask()
        taskService.activationTask.launchTask {
            val involvedExperiment =
                involvedExperimentsService.tryLoadExperimentMarker()
            if (involvedExperiment != null) {
                Logger.error(
                    "[A/B-Test Module] Involved experiment [" + involvedExperiment.experimentId + "] was cancelled.\n\tReason: time is over")
                suitableExperimentsService.markAsProcessed(listOf(involvedExperiment.experimentId))
            } else {
                Logger.error(
                    "[A/B-Test Module] Init activation task error: involved experiment is loose"
                )
            }
            refuseExperiments(this)
        }
        // Listener order: Success for the config, then a change warning, then the change result
        // from `applyExperimentMarker`.
        remoteConfigListener?.let {
            it.onReceived(DTDRemoteConfigReceiveResult.Success)
        }
        remoteConfigListener?.let {
            it.onPrepareToChange()
        }
        applyExperimentMarker(experiment)
    }

    override fun clearExperimentsFlags() {
        stopped = false
    }
}

/** Drops the offer and the experiment's parameters and lets events flow again. */
internal fun refuseExperiments(module: AbTestLogic) {
    // Called at the end of the activation timer callbacks, which have already marked the
    // experiment processed, so no tasks are stopped or ids marked here.
    module.userConfigService.clearRemoteConfigParameters()
    module.involvedExperimentsService.clearExperimentMarker()
    module.eventController.eventProvider = EventObjectForwarder(module)
    module.restoreEventFlow()
}
