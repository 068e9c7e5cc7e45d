/*
 * Holds the module's helpers: persisted settings, the session, the server config, the history
 * mark, periodic timers, user rows, the event buffer and its sender. Each helper holding an
 * AnalyticsModule reads its siblings through it, so they share one settings file and one database.
 * Events go into EventStorage, and EventSender later reads them in id order, posts them, and
 * deletes exactly what it sent. Timers reschedule tasks on QueueManager's timer thread using
 * intervals from the current config.
 */
package com.eltenix.analytics.internal.modues.analytics

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.Event
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.sqlite.DbTable
import com.eltenix.analytics.internal.validator.Validator
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** What the library keeps across launches, each value under its property's name. */
internal class Settings(context: Context) {
    /**
     * One preferences file holds every setting, keyed by the Kotlin property name.
     */
    val prefs = context.getSharedPreferences("eltenix", Context.MODE_PRIVATE)!!
    var refererSent by pref(false)
    var trackingEnabled by pref(true)
    var restoreHistory by pref(false)
    var historyMark by pref("")
    var userId by pref("")
    var lastBackgroundTime by pref(0L)

    /**
     * Reading returns the stored value, or the default when the key is absent. Writes go through
     * SharedPreferences.apply, which updates memory at once and saves to disk later.
     */
    private fun <T> pref(default: T) = object : ReadWriteProperty<Any, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any, property: KProperty<*>) = (prefs.all[property.name] ?: default) as T

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            prefs.edit().apply {
                // Booleans and Longs keep their own type; anything else is stored as its toString
                // text.
                when (value) {
                    is Boolean -> putBoolean(property.name, value)
                    is Long -> putLong(property.name, value)
                    else -> putString(property.name, value.toString())
                }
            }.apply()
        }
    }
}

internal class Session {
    /**
     * Written and read from different threads, so each read sees the latest write.
     */
    @Volatile
    var sessionId: Long? = null

    fun isActive() = sessionId != null
}

internal class ConfigManager(private val analytics: AnalyticsModule) {
    /**
     * Holds a default ConfigEntry until the first applyConfig.
     */
    var config = ConfigEntry()
        private set

    /**
     * The user's tracking switch, kept in settings; it is separate from the server's
     * config.trackingEnabled.
     */
    var trackingAvailable: Boolean
        get() = analytics.settings.trackingEnabled
        set(value) {
            analytics.settings.trackingEnabled = value
        }

    fun applyConfig(config: ConfigEntry) {
        // Compared before the old config is replaced; only a change of the server's switch starts
        // the enable or disable task.
        val switched = config.trackingEnabled != this.config.trackingEnabled
        this.config = config
        // Shared, global validator state: each applied config replaces the exclusions.
        Validator.exclusions = config.exclusions
        if (switched) {
            if (config.trackingEnabled) EnableTrackingTask(analytics)() else ScheduleDisableTrackingTask(analytics)()
        }
    }

    fun checkIfNeedRemoveUsersData(config: ConfigEntry) = config.removeInactiveUsers
}

/** A new history mark from the server means the app must send its transaction history again. */
internal class HistoryManager(private val analytics: AnalyticsModule) {
    /**
     * Any difference from the saved mark counts as a reset, including the first config compared
     * with a fresh install.
     */
    fun isHistoryNeedReset(config: ConfigEntry) = config.historyMark != analytics.settings.historyMark

    fun resetHistoryMark() {
        // Copies the mark of the config currently applied, so applyConfig must run first.
        // restoreHistory stays true until sendSubscriptionHistory records the receipts.
        analytics.settings.historyMark = analytics.configManager.config.historyMark
        analytics.settings.restoreHistory = true
    }
}

internal class Timers(private val analytics: AnalyticsModule) {
    /**
     * At most one scheduled future per name, so resetting a timer replaces it instead of adding
     * another.
     */
    private val running = mutableMapOf<String, ScheduledFuture<*>>()

    private fun reset(name: String, seconds: Long, task: () -> Unit) {
        // cancel(false) lets a run already in progress finish.
        running.remove(name)?.cancel(false)
        // The first run waits one full period: with an interval of 60, runs come at 60 s, 120 s
        // and so on. scheduleAtFixedRate rejects a period of zero or less.
        running[name] = QueueManager.timer.scheduleAtFixedRate({ task() }, seconds, seconds, TimeUnit.SECONDS)
    }

    fun resetRequestTimer() =
        reset("request", analytics.configManager.config.requestInterval) { QueueManager.runIncoming(SendBufferedEventsTask(analytics)) }

    fun resetAliveTimer() = reset("alive", analytics.configManager.config.aliveInterval, DispatchPendingTask(analytics))

    fun resetTimers() {
        resetRequestTimer()
        resetAliveTimer()
        reset("accrual", analytics.configManager.config.accrualInterval, ScheduleCurrencyAccrualTask(analytics))
        // Intervals are read from the config at reset time; a later config change takes effect
        // only on the next reset.
        reset("background", analytics.configManager.config.backgroundInterval, ScheduleUpdateBackgroundTimeTask(analytics))
    }

    fun stop() {
        running.values.forEach { it.cancel(false) }
        running.clear()
    }
}

internal class UserStorage(db: SQLiteDatabase, private val settings: Settings) {
    private val table = DbTable(db, "users") { User() }

    /**
     * Loaded at construction from the saved userId; a missing row is created then.
     */
    var current = find(settings.userId)
        private set

    /**
     * Every stored user except the current one, ordered by SessionIdComparator.
     */
    val inactiveUsers get() = table.all().filter { it.idKey != current.idKey }.sortedWith(SessionIdComparator())

    /**
     * Creates and saves a row when none matches, so looking up an unknown id always adds a user.
     */
    private fun find(userId: String) = table.all().firstOrNull { it.userId == userId } ?: User(userId = userId).also { table.save(it) }

    fun save(user: User) = table.save(user)

    fun remove(user: User) = table.delete(user)

    fun switchTo(userId: String) {
        // The userId is saved first, so the choice survives a restart.
        settings.userId = userId
        current = find(userId)
    }

    fun replace(prevUserId: String, userId: String) {
        // The current user is checked first; when no row has prevUserId, the call does nothing.
        val user = if (current.userId == prevUserId) current else table.all().firstOrNull { it.userId == prevUserId } ?: return
        user.userId = userId
        table.save(user)
        // Settings are updated only when the renamed row is the current user, so startup still
        // finds the right row.
        if (user === current) settings.userId = userId
    }

    /**
     * The body that every request to the server starts from.
     */
    fun identity() = JSONObject().put("userId", current.userId).put("eltenixId", current.eltenixId)
}

/** The buffer of recorded events, a plain (id, json) table. */
internal class EventStorage(private val db: SQLiteDatabase, private val analytics: AnalyticsModule) {
    init {
        // Has its own fixed schema, separate from DbTable, because rows hold only ready-made JSON.
        db.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)")
    }

    fun addEvent(event: Event) {
        db.insert("events", null, ContentValues().apply { put("json", event.getJson()) })
        // Once the buffer reaches eventsCount, every further insert queues another send check
        // until the buffer shrinks: with 10, the 10th, 11th and later inserts each queue one.
        if (DatabaseUtils.queryNumEntries(db, "events") >= analytics.configManager.config.eventsCount) {
            QueueManager.runIncoming(SendEventsIfEnoughTask(analytics))
        }
    }

    /**
     * Oldest first, as (row id, json) pairs.
     */
    fun events(): List<Pair<Long, String>> = db.rawQuery("SELECT _id, json FROM events ORDER BY _id", null).use { c ->
        generateSequence { if (c.moveToNext()) c.getLong(0) to c.getString(1) else null }.toList()
    }

    /**
     * Inclusive; rows inserted after a read have larger ids and survive.
     */
    fun removeUpTo(id: Long) = db.delete("events", "_id <= ?", arrayOf(id.toString()))
}

/** Sends the buffer as packages to the server; the A/B module gates it and marks its packages. */
internal class EventSender(private val analytics: AnalyticsModule) : IEventController {
    override var experimentMarker: ExperimentMarker? = null
    override var eventProvider: ((EventObject) -> Unit)? = null
    /**
     * Sending starts enabled; only the A/B module's stopReportSending turns it off.
     */
    private var sending = true

    override fun isReportSendingEnable() = sending

    override fun stopReportSending() {
        sending = false
    }

    override fun startReportSending() {
        sending = true
    }

    /** Nothing to hold: the provider sees an event before it is buffered, so it waits there while sending is stopped. */
    override fun freezeEvent(eventObject: EventObject) {}

    override fun clearFreezedEvent() {}

    /** While tracking is off the buffer is dropped, not sent. */
    fun sendBufferedEvents() {
        val storage = analytics.eventStorage
        if (!analytics.configManager.trackingAvailable) {
            // Everything buffered is deleted, not kept for later.
            storage.removeUpTo(Long.MAX_VALUE)
            return
        }
        if (!sending) return
        // People changes are recorded first, so their properties event goes out in this same
        // batch.
        analytics.services.peopleService.flush()
        val events = storage.events()
        // Rows are deleted only after a successful post, and only up to the last id sent; a failed
        // post keeps the buffer for the next attempt.
        if (events.isNotEmpty() && send(events.map { it.second })) storage.removeUpTo(events.last().first)
    }

    fun sendFlashEvent(event: Event) {
        // Posted at once, bypassing the buffer; a failed send is only logged and never retried.
        if (analytics.configManager.trackingAvailable) send(listOf(event.getJson()))
    }

    private fun send(events: List<String>) = try {
        // With no marker the value is null, and org.json removes the key instead of storing null.
        val marker = experimentMarker?.let { JSONObject().put("id", it.experimentId).put("group", it.group) }
        analytics.client.post("/events", analytics.userStorage.identity().put("marker", marker).put("events", JSONArray(events.map { JSONObject(it) })))
        true
    } catch (e: Exception) {
        Logger.error("The events are not sent", e)
        false
    }
}
