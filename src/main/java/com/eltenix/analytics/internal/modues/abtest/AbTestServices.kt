/*
 * Holds the A/B state and the steps that move an experiment from the server to the user.
 * Experiments stored from the server, minus the refused ids, become states. Those that fit the
 * user's audience are marked as checked, and an event that matches a checked state's trigger adds
 * its id to the suitable list. The first suitable id is offered to the server, and an accepted
 * marker's group becomes the remote-config params. The suitable list is a single list owned by
 * AbTestRemoteConfigService and shared with SuitableExperimentsService. Timeouts fire on
 * QueueManager.timer but run their handler on the incoming queue.
 */
package com.eltenix.analytics.internal.modues.abtest

import android.content.SharedPreferences
import com.eltenix.analytics.internal.backend.BackendClient
import com.eltenix.analytics.internal.backend.repository.AudienceStateSink
import com.eltenix.analytics.internal.backend.repository.Experiment
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.involvedExperiments
import com.eltenix.analytics.internal.core.UserService
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.AudienceState
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiment
import com.eltenix.analytics.internal.domain.events.people.PropertiesEvent
import com.eltenix.analytics.internal.helpfultools.ParamsHolder
import com.eltenix.analytics.internal.helpfultools.VersionUtils
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** A time limit: valid from launch until it runs out or is stopped; running out queues onTimeout. */
internal class TimeoutTask(val holdUpTime: Double) {
    /**
     * Null whenever no timer is pending or it has been stopped.
     */
    private var future: ScheduledFuture<*>? = null

    /**
     * True only while a scheduled timer has not yet fired or been cancelled; false after stopTask,
     * after firing and before any launch.
     */
    val isTimeoutValid get() = future?.isDone == false

    fun launchTask(onTimeout: () -> Unit) {
        // A relaunch cancels the earlier timer, so only one is ever pending.
        stopTask()
        // Seconds become milliseconds, e.g. 10.0 → 10000 and 0.25 → 250. The timer thread only
        // re-queues onTimeout, so the handler runs on the incoming queue.
        future = QueueManager.timer.schedule({ QueueManager.runIncoming(onTimeout) }, (holdUpTime * 1000).toLong(), TimeUnit.MILLISECONDS)
    }

    fun stopTask() {
        // cancel(false) does not interrupt a timer that has already started; if onTimeout was
        // already queued, it still runs.
        future?.cancel(false)
        future = null
    }
}

internal class TaskService(activationHoldUpTime: Double, configHoldUpTime: Double) {
    val activationTask = TimeoutTask(activationHoldUpTime)
    val configTask = TimeoutTask(configHoldUpTime)
}

/** The experiments the server sent, the processed and refused ones (stored across launches) and the suitable ones. */
internal class AbTestRemoteConfigService(private val prefs: SharedPreferences) {
    /**
     * Loaded once from prefs; null until a remote config has been stored.
     */
    private var remoteConfig = prefs.getString("remoteConfig", null)?.let { RemoteConfig(JSONObject(it)) }
    /**
     * Experiments are stored as a bare JSON array and wrapped in an object so that RemoteConfig's
     * parsing can be reused.
     */
    var experiments = prefs.getString("experiments", null)?.let { RemoteConfig(JSONObject().put("experiments", JSONArray(it))).experiments } ?: emptyList()
        private set
    private val refused = ids("refused")
    /**
     * processed is mutable and saved by SuitableExperimentsService, which updates it directly.
     */
    val processed = ids("processed")

    /** The experiments an event made suitable, in the order they are offered; a refused one leaves them. */
    val suitableExperiments = mutableListOf<Long>()

    /** The experiments that may still be offered. */
    var states: List<Experiment> = emptyList()
        private set

    /**
     * Null while no remote config has been received or stored.
     */
    val abTestsProjectVersion get() = remoteConfig?.version

    fun getUserProperties() = remoteConfig

    fun applyRemoteConfig(config: RemoteConfig) {
        // Every change calls save, which rewrites all four stored keys.
        remoteConfig = config
        save()
    }

    fun applyExperiments(list: List<Experiment>) {
        // states is not rebuilt here; it keeps the old list until createExperimentState runs
        // again.
        experiments = list
        save()
    }

    fun createExperimentState() {
        // Drops refused ids and must be called again whenever experiments or refused change.
        states = experiments.filter { it.id !in refused }
    }

    /**
     * An endTime of 0 means the experiment has no end; any other value is kept only while it is
     * later than now in milliseconds.
     */
    fun deleteExpiredExperiments() = applyExperiments(experiments.filter { it.endTime == 0L || it.endTime > System.currentTimeMillis() })

    /** Forgets refusals of experiments that the server neither runs nor has the user in. */
    fun deleteInactiveExperimentsState(list: List<InvolvedExperiment>) {
        // A refused id is kept while the involved list or the current experiments still contains
        // it.
        refused.removeAll { id -> list.none { it.id == id } && experiments.none { it.id == id } }
        save()
    }

    fun markAsRefused(id: Long) {
        // The id is also removed from the suitable list and states is rebuilt, so a refused
        // experiment cannot be offered again.
        refused += id
        suitableExperiments -= id
        save()
        createExperimentState()
    }

    private fun ids(key: String) = prefs.getStringSet(key, emptySet())!!.map { it.toLong() }.toMutableSet()

    /**
     * apply writes asynchronously; the in-memory values are already current.
     */
    fun save() {
        prefs.edit().putString("remoteConfig", remoteConfig?.json?.toString())
            .putString("experiments", JSONArray(experiments.map { it.json }).toString())
            .putStringSet("refused", refused.map { it.toString() }.toSet())
            .putStringSet("processed", processed.map { it.toString() }.toSet()).apply()
    }
}

/** Which experiments fit the user's audience, which an event made suitable, and which are done with. */
internal class SuitableExperimentsService(private val state: AbTestRemoteConfigService, private val userService: UserService) {
    /**
     * Kept in memory only, so every launch has to check audiences again.
     */
    private val checked = mutableSetOf<Long>()
    val suitableExperiments get() = state.suitableExperiments

    fun updateActiveAudienceState(audienceState: AudienceState, properties: PropertiesEvent, sink: AudienceStateSink?) {
        // The sink's app version wins, and the app's own version is used only when the sink is
        // null or has none.
        val current = audienceState.copy(appVersion = sink?.appVersion ?: userService.appData.appVersion)
        // checked only grows here; ids that stop fitting stay until removeAudienceCheckMarks
        // clears all of them.
        checked += state.states.filter { fits(it, current) }.map { it.id }
    }

    private fun fits(experiment: Experiment, state: AudienceState): Boolean {
        val rules = experiment.audience
        val minVersion = rules.optString("minAppVersion")
        // Missing keys accept every user: minLevel 0, maxLevel Long.MAX_VALUE, and an empty
        // language or minAppVersion. For example, {"minLevel":2,"maxLevel":5} passes level 3 and
        // fails level 6. When minAppVersion is set and the app version is null, the -1 fallback
        // fails the check.
        return state.level >= rules.optLong("minLevel", 0) && state.level <= rules.optLong("maxLevel", Long.MAX_VALUE) &&
                rules.optString("language").let { it.isEmpty() || it == state.language } &&
                (minVersion.isEmpty() || (state.appVersion?.let { VersionUtils.comparator.compare(it.version, minVersion) } ?: -1) >= 0)
    }

    private fun triggeredBy(experiment: Experiment, event: EventObject?): Boolean {
        // An experiment without a trigger counts as triggered by any event, even a null one.
        val trigger = experiment.trigger ?: return true
        // An empty name in the trigger matches any event name, including null.
        return event != null && trigger.optString("code") == event.code &&
                trigger.optString("name").let { it.isEmpty() || it == event.name }
    }

    /**
     * Returns ids in states order that have passed the audience check, are not processed, are not
     * already suitable and are triggered by this event.
     */
    fun searchSuitableExperiments(event: EventObject?) = state.states.filter {
        it.id in checked && it.id !in state.processed && it.id !in suitableExperiments && triggeredBy(it, event)
    }.map { it.id }

    fun addSuitableExperiments(ids: List<Long>) {
        // New ids go after the existing ones, so receiveAbBackendOffers keeps offering the
        // earliest first.
        suitableExperiments += ids
    }

    fun markAsProcessed(ids: List<Long>) {
        // processed is saved before the ids leave the suitable list.
        state.processed += ids
        state.save()
        suitableExperiments -= ids.toSet()
    }

    fun markAsProcessed(id: Long) = markAsProcessed(listOf(id))

    fun removeAudienceCheckMarks() = checked.clear()

    /** For a new user: no experiment is suitable yet. */
    fun resetAudienceState() = suitableExperiments.clear()

    /**
     * Empties the stored processed set as well as the one in memory.
     */
    fun clearTemporaryProcessedExperiments() {
        state.processed.clear()
        state.save()
    }
}

/** The offered experiment's marker: cached while the offer is pending, stored per user once applied. */
internal class InvolvedExperimentsService(private val prefs: SharedPreferences, private val userService: UserService) {
    /**
     * The marker of the offer that is pending; it is stored only when activateExperimentMarker
     * runs.
     */
    var cacheExperimentMarker: ExperimentMarker? = null
        private set
    var isActiveExperimentStarted = false
        private set

    fun cacheExperimentMarker(marker: ExperimentMarker?) {
        cacheExperimentMarker = marker
    }

    /**
     * One key per stored user, so each user keeps its own marker; a user not stored yet has idKey
     * -1.
     */
    private fun key(user: User) = "marker${user.idKey}"

    /**
     * Split with limit 2 so a group name containing colons stays whole, e.g. "7:B" gives (7, "B")
     * and "7:a:b" gives (7, "a:b").
     */
    private fun storedMarker(user: User) =
        prefs.getString(key(user), null)?.split(':', limit = 2)?.let { ExperimentMarker(it[0].toLong(), it[1]) }

    /**
     * The current user's stored marker wins over the cached one.
     */
    fun tryLoadExperimentMarker() = storedMarker(userService.user) ?: cacheExperimentMarker

    fun isMarkedExperimentFound() = tryLoadExperimentMarker() != null

    fun isUserHasInvolvedGroup(user: User) = storedMarker(user) != null

    fun startActiveExperiment() {
        isActiveExperimentStarted = true
    }

    fun stopActiveExperiment() {
        isActiveExperimentStarted = false
    }

    fun activateExperimentMarker() {
        // Writes nothing while no marker is cached.
        cacheExperimentMarker?.let { prefs.edit().putString(key(userService.user), "${it.experimentId}:${it.group}").apply() }
    }

    fun clearExperimentMarker() {
        cacheExperimentMarker = null
        isActiveExperimentStarted = false
        // Removes only the current user's stored marker; the markers of other users stay.
        prefs.edit().remove(key(userService.user)).apply()
    }
}

/** The remote-config values that AbTestManager.config returns: the accepted group's. */
internal class UserConfigService(private val state: AbTestRemoteConfigService) {
    /**
     * Its params are the map that getUserConfig returns.
     */
    private val holder = ParamsHolder()

    fun getUserConfig() = holder.params

    fun clearRemoteConfigParameters() {
        holder.params = mapOf()
    }

    fun toRemoteConfigParameters(marker: ExperimentMarker): Boolean {
        // On a missing experiment or group, the params stay unchanged and false is returned. For
        // example, marker (7, "B") with group B {"color":"red"} gives params {color=red}.
        holder.params = state.experiments.firstOrNull { it.id == marker.experimentId }?.group(marker.group) ?: return false
        return true
    }
}

/** Asks the server for the remote config and for an offer, and hands the answers to the handlers. */
internal class AbTestConfigService(
    private val client: BackendClient,
    private val userService: UserService,
    private val suitable: SuitableExperimentsService
) {
    /**
     * Set by Eltenix.initialize before anything is requested.
     */
    lateinit var logic: AbTestLogic

    fun receiveABConfig() {
        try {
            // Any failure in the request, the parsing or the receiver is logged rather than
            // thrown.
            RemoteConfigReceiver(logic)(RemoteConfig(client.post("/remote-config", userService.identity())))
        } catch (e: Exception) {
            Logger.error("[A/B-Test Module] The remote config is not received", e)
        }
    }

    fun receiveAbBackendOffers() {
        // Without a suitable experiment no request is made; otherwise only the first suitable id
        // is offered.
        val experiment = SuitableExperiment(suitable.suitableExperiments.firstOrNull() ?: return)
        try {
            // A missing involved array yields an empty list, because involvedExperiments treats
            // null as length 0.
            val answer = client.post("/offer", userService.identity().put("experimentId", experiment.id))
            InvolvedExperimentsCallback(logic)(involvedExperiments(answer.optJSONArray("involved")), experiment)
        } catch (e: Exception) {
            ExperimentMarkerErrorHandler(logic)(e)
        }
    }
}
