/*
 * Turns public analytics calls into buffered JSON events and answers the getters from the current
 * user's stored state. Each call builds an Event and passes it to record, which drops it while
 * tracking is off, shows it to the A/B event provider, then stores it in EventStorage. The user is
 * read afresh from UserStorage on every access, so after setUserId all later calls act on the new
 * user. Sessions, timers and config handling live in the helper objects built here, each holding a
 * reference back to this module. Most work here is queued, so calls that touch the network
 * (requestConfig, sendBufferedEvents) block that queue while they run.
 */
package com.eltenix.analytics.internal.modues.analytics

import android.content.Context
import android.provider.Settings.Secure
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.backend.BackendClient
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.backend.repository.involvedExperiments
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.Event
import com.eltenix.analytics.internal.domain.events.EventData
import com.eltenix.analytics.internal.domain.events.ReferrerEvent
import com.eltenix.analytics.internal.domain.events.SimpleEvent
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentType
import com.eltenix.analytics.internal.domain.events.customEvent.CustomEvent
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialProgressModel
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialStepEvent
import com.eltenix.analytics.internal.helpfultools.VersionInfo
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.abtest.AbTestLogic
import com.eltenix.analytics.internal.modues.abtest.InactiveExperimentsCleaner
import com.eltenix.analytics.internal.modues.abtest.ResetExperimentsOnChange
import com.eltenix.analytics.internal.modues.abtest.ResetExperimentsOnStart
import com.eltenix.analytics.internal.modues.abtest.SuitableExperimentsDispatch
import com.eltenix.analytics.internal.modues.abtest.UserChangeHandler
import com.eltenix.analytics.internal.modues.abtest.UserDataReceiver
import com.eltenix.analytics.internal.modues.observers.EltenixIdCallback
import com.eltenix.analytics.internal.modues.observers.IdentifiersHolder
import com.eltenix.analytics.internal.storage.sqlite.Database
import com.eltenix.analytics.internal.storage.sqlite.DbTable
import com.eltenix.analytics.internal.validator.PaymentData
import com.eltenix.analytics.internal.validator.SocialNetworkPostData
import com.eltenix.analytics.internal.validator.ValidateAdImpressionData
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/** The analytics pipeline: records events into the buffer and answers the getters; runs on the queue. */
internal class AnalyticsModule(private val context: Context, val client: BackendClient) : AnalyticsSink {
    val settings = Settings(context)
    /**
     * Opened eagerly; the !! throws at construction if the helper returns no database.
     */
    val database = Database(context).writableDatabase!!
    val configManager = ConfigManager(this)
    val historyManager = HistoryManager(this)
    val timers = Timers(this)
    /**
     * Property initializers run in declaration order, so settings and database must stay above the
     * storages that read them in their constructors.
     */
    val userStorage = UserStorage(database, settings)
    val eventStorage = EventStorage(database, this)
    val eventSender = EventSender(this)
    val sessionManager = Session()
    /**
     * Must be assigned before requestConfig, removeUsers or sendBufferedEvents run, or they throw
     * UninitializedPropertyAccessException (inside requestConfig it is caught and logged).
     */
    lateinit var services: IServicesFactory
    var abTestLogic: AbTestLogic? = null
    var identifiers: IdentifiersHolder? = null

    private val tutorials = DbTable(database, "tutorials") { TutorialProgressModel(-1, -1, 0) }
    /**
     * Key is [currency, source, accrual type name]; amounts with the same key are summed until
     * accrueCurrency flushes them.
     */
    private val accruals = mutableMapOf<List<String>, Long>()
    /**
     * Start parameters of progressions begun but not yet finished, keyed by event name; a second
     * start under the same name overwrites the first.
     */
    private val progressions = mutableMapOf<String, DTDStartProgressionEventParameters>()

    private val user get() = userStorage.current
    /**
     * Zero when no session is active, so events recorded outside a session carry session id 0.
     */
    val currentSessionId get() = sessionManager.sessionId ?: 0
    /**
     * A snapshot copy, so later starts or finishes do not change lists already put into events.
     */
    val inProgress get() = progressions.keys.toList()

    /** The event provider sees the event before it is buffered, so a frozen event waits for the offer. */
    fun record(event: Event, name: String? = null) {
        // While tracking is off the event is dropped entirely; the provider does not see it
        // either.
        if (!configManager.trackingAvailable) return
        eventSender.eventProvider?.invoke(EventObject(event.code, name))
        eventStorage.addEvent(event)
    }

    /**
     * Every simple event gets the open progression names, or null when none are open, merged over
     * the given fields.
     */
    private fun record(code: String, fields: Map<String, Any?>, name: String? = null) =
        record(SimpleEvent(code, currentSessionId, user.level, fields + ("inProgress" to inProgress.ifEmpty { null })), name)

    /** Asks the server for its config and what it knows of the user, and hands each answer on. */
    fun requestConfig() {
        try {
            val appVersion = services.userService.appData.appVersion?.version
            // The request body is the user's identity plus the app version, which may be null.
            val answer = client.post("/config", userStorage.identity().put("appVersion", appVersion))
            // The config is applied before the user fields, so an exception here skips the eltenix
            // id and A/B updates below.
            ConfigEntryHandler(this)(ConfigEntry.fromJson(answer.getJSONObject("config")))
            // optLong gives 0 when the answer has no eltenixId, and that 0 is saved over any
            // earlier id.
            user.eltenixId = answer.optLong("eltenixId")
            userStorage.save(user)
            identifiers?.let { EltenixIdCallback(it)(user.eltenixId) }
            // The A/B steps run in this order: server user data first, then cleanup of experiments
            // the server no longer lists, then dispatch of suitable ones. An empty appVersion
            // string becomes null.
            abTestLogic?.let { logic ->
                UserDataReceiver(logic)(UserData(answer.optString("appVersion").ifEmpty { null }?.let { VersionInfo(it) }))
                InactiveExperimentsCleaner(logic)(involvedExperiments(answer.optJSONArray("involved")))
                SuitableExperimentsDispatch(logic)()
            }
        } catch (e: Exception) {
            Logger.error("The config is not received", e)
        }
    }

    /**
     * Each user is removed from the users table and its people card is deleted too.
     */
    fun removeUsers(users: List<User>) = users.forEach {
        userStorage.remove(it)
        services.peopleService.removeCard(it)
    }

    fun accrueCurrency() {
        // Nothing is recorded when no accrual arrived since the last flush.
        if (accruals.isEmpty()) return
        // E.g. two accruals of 5 for ("gold", "shop", X) and one of 3 for ("gem", "shop", X) give
        // one "ca" event with two entries, amounts 10 and 3.
        record("ca", mapOf("accruals" to accruals.map { (key, amount) ->
            mapOf("currency" to key[0], "source" to key[1], "type" to key[2], "amount" to amount)
        }))
        // Cleared even when record dropped the event because tracking is off.
        accruals.clear()
    }

    /**
     * Rows are matched by the user's row id, not the userId string.
     */
    private fun tutorial() = tutorials.all().firstOrNull { it.userId == user.idKey }

    /**
     * Zero when this user has no tutorial row yet.
     */
    override fun getTutorialStep() = tutorial()?.step ?: 0

    override fun sendTutorialStep(step: Int) {
        // Updates this user's existing row, or saves a new model whose -1 id makes DbTable insert
        // it.
        tutorials.save(tutorial()?.apply { this.step = step } ?: TutorialProgressModel(-1, user.idKey, step))
        record(TutorialStepEvent(user.level, currentSessionId, step, inProgress))
    }

    override fun sendLevelEvent(level: Int, event: EventData) {
        // The level is saved and A/B experiments are rechecked before the event is built, so the
        // "lu" event already carries the new level.
        setCurrentLevel(level)
        record("lu", mapOf("balance" to event.values))
    }

    override fun sendEvent(event: EventData) = record("cb", mapOf("balance" to event.values))

    /**
     * Real-money payments are recorded as "rp"; every other payment type is recorded as "sbs".
     */
    override fun sendCurrencyPayment(data: PaymentData, paymentType: PaymentType) = record(
        if (paymentType == PaymentType.REAL) "rp" else "sbs",
        mapOf("productId" to data.productId, "price" to data.price, "currency" to data.currency, "transactionId" to data.transactionId)
    )

    override fun sendSocialNetworkPost(data: SocialNetworkPostData) = record("sp", mapOf("network" to data.network, "reason" to data.message))

    override fun sendAdImpression(data: ValidateAdImpressionData) = record(
        "adrv", mapOf("network" to data.network, "revenue" to data.revenue, "unit" to data.unit, "placement" to data.placement)
    )

    /**
     * ANDROID_ID, or an empty string when the platform returns null.
     */
    override fun requestDeviceId(callback: (String) -> Unit) = callback(Secure.getString(context.contentResolver, Secure.ANDROID_ID) ?: "")

    override fun sendSocialNetworkConnect(network: String) = record("sc", mapOf("network" to network))

    override fun sendCurrencyAccrual(currencyName: String, amount: Long, source: String, accrualType: DTDAccrualType) {
        val key = listOf(currencyName, source, accrualType.name)
        accruals[key] = (accruals[key] ?: 0) + amount
    }

    override fun sendFinishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters) {
        // Finishing without a matching start still records the event, with null difficulty and
        // source.
        val start = progressions.remove(eventName)
        record("pe", mapOf(
            "name" to eventName, "difficulty" to start?.difficulty, "source" to start?.source,
            "success" to parameters.successfulCompletion, "duration" to parameters.duration
        ), eventName)
    }

    override fun sendStartProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters) {
        // Only remembered here; nothing is recorded until the matching finish.
        progressions[eventName] = parameters
    }

    override fun replaceUserId(prevUserId: String, userId: String) = userStorage.replace(prevUserId, userId)

    override fun sendSourcedEvent(name: String, source: String, amount: Long, event: EventData) =
        record("vp", mapOf("purchaseId" to name, "purchaseType" to source, "amount" to amount, "resources" to event.values))

    /**
     * Null parameter values are dropped before the event is built.
     */
    override fun sendCustomEvent(eventName: String, params: Map<String, Any?>) =
        record(CustomEvent(user.level, currentSessionId, eventName, params.filterValues { it != null }.mapValues { it.value!! }, inProgress), eventName)

    override fun sendSubscriptionHistory(receipts: List<JSONObject>) {
        record("sbsr", mapOf("receipts" to JSONArray(receipts)))
        // Cleared after recording, even if tracking is off and the event was dropped.
        settings.restoreHistory = false
    }

    override fun setReferralProperties(properties: Map<DTDReferralProperty, String>) =
        record(ReferrerEvent(properties.mapKeys { it.key.key }))

    override fun setTrackingEnabled(enabled: Boolean) {
        configManager.trackingAvailable = enabled
    }

    override fun setCurrentLevel(currentLevel: Int) {
        // Saved right away, so the level survives restarts and travels in later events.
        user.level = currentLevel
        userStorage.save(user)
        abTestLogic?.let { ResetExperimentsOnChange(it)() }
    }

    override fun getCurrentLevel(callback: (Int) -> Unit) = callback(user.level)

    override fun setUserId(userId: String) {
        // Captured before switching, because user reads the current user on each access.
        val prevUser = user
        // Setting the same id again does nothing, so no config request is sent.
        if (prevUser.userId == userId) return
        userStorage.switchTo(userId)
        abTestLogic?.let { UserChangeHandler(it)(prevUser) }
        // Runs synchronously on the caller's thread, so the new user's config is fetched before
        // this call returns.
        requestConfig()
    }

    override fun getSdkVersion(callback: (String) -> Unit) = callback(SdkInfo.version)

    /**
     * SHA-256 of the userId's UTF-8 bytes as lowercase hex: 32 bytes give 64 characters, each byte
     * formatted unsigned.
     */
    override fun getObfuscatedAccountId(callback: (String) -> Unit) = callback(
        MessageDigest.getInstance("SHA-256").digest(user.userId.toByteArray()).joinToString("") { "%02x".format(it) }
    )

    override fun getTrackingEnabled(callback: (Boolean) -> Unit) = callback(configManager.trackingAvailable)

    override fun getUserId(callback: (String) -> Unit) = callback(user.userId)

    override fun isRestoreTransactionHistoryRequired(callback: (Boolean) -> Unit) = callback(settings.restoreHistory)

    override fun sendBufferedEvents() = eventSender.sendBufferedEvents()

    /** A session starts with its first alive event and the timers. */
    override fun startActivity() {
        // Already in a session: repeated starts neither renew the id nor reset the timers.
        if (sessionManager.isActive()) return
        // The session id is the start time in milliseconds.
        sessionManager.sessionId = System.currentTimeMillis()
        user.sessionId = sessionManager.sessionId
        userStorage.save(user)
        // The pending dispatch task runs first, then the timers are rescheduled, then A/B start
        // checks run.
        DispatchPendingTask(this)()
        ScheduleTimerResetTask(this)()
        abTestLogic?.let { ResetExperimentsOnStart(it)() }
    }

    override fun stopActivity() {
        // Sent before the session id is cleared, so the people properties event made during the
        // flush still carries this session.
        eventSender.sendBufferedEvents()
        // Clearing the id makes the next startActivity begin a new session.
        sessionManager.sessionId = null
        ScheduleUpdateBackgroundTimeTask(this)()
    }
}
