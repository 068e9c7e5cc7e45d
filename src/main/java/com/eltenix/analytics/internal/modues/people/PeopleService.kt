/*
 * Stores per-user profile properties as PeopleCards, one row per user in the people table, and
 * records their changes as events. Every setter edits the current user's card, adds the touched
 * keys to changedKeys, marks the card updated and saves it. EventSender calls flush before each
 * send, which records one PropertiesEvent with the changed values (or null after clearUser) and
 * resets the flags. The card is cached until the current user's row id changes.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.people.BooleanParam
import com.eltenix.analytics.internal.domain.events.people.CheaterEvent
import com.eltenix.analytics.internal.domain.events.people.DoubleParam
import com.eltenix.analytics.internal.domain.events.people.LongParam
import com.eltenix.analytics.internal.domain.events.people.NullParam
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.people.PeopleJson
import com.eltenix.analytics.internal.domain.events.people.PeopleParam
import com.eltenix.analytics.internal.domain.events.people.PropertiesEvent
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.analytics.AnalyticsModule
import com.eltenix.analytics.internal.storage.sqlite.DbTable

/** Keeps one PeopleCard per user; its changes go out as one PropertiesEvent before events are sent. */
internal class PeopleService(private val analytics: AnalyticsModule) : PeopleRepository {
    private val table = DbTable(analytics.database, "people") { PeopleCard() }
    /**
     * The last card loaded; it is reused only while its userId equals the current user's row id.
     */
    private var cached: PeopleCard? = null

    private fun card(): PeopleCard {
        val userId = analytics.userStorage.current.idKey
        cached?.takeIf { it.userId == userId }?.let { return it }
        // The properties map is rebuilt from the row's JSON text on each load from the table.
        val stored = table.all().firstOrNull { it.userId == userId }?.apply { properties = PeopleJson.fromJson(json).toMutableMap() }
        // A new card stays unsaved until its first change.
        return (stored ?: PeopleCard(userId = userId)).also { cached = it }
    }

    private fun change(keys: List<String>, edit: PeopleCard.() -> Unit) {
        val card = card()
        card.edit()
        // Each key is added only once, so a key set twice is still listed once.
        keys.filter { it !in card.changedKeys }.forEach { card.changedKeys += it }
        card.updated = true
        table.save(card)
    }

    override fun setValue(key: String, value: PeopleParam) {
        change(listOf(key)) { properties[key] = value }
        // Setting the reserved cheater key to a Boolean also records a CheaterEvent right away,
        // apart from the flush.
        if (key == ReservedKey.Cheater.value && value is BooleanParam) {
            analytics.record(CheaterEvent(analytics.currentSessionId, analytics.userStorage.current.level, value.value))
        }
    }

    override fun getValue(key: String, completionHandler: (PeopleParam?) -> Unit) = completionHandler(card().properties[key])

    /** An absent (or unset) value takes the increment; two Longs stay a Long, other numbers add as Doubles. */
    override fun increment(key: String, value: PeopleParam) {
        // A key holding NullParam, as left by unset, counts as absent.
        val old = card().properties[key]?.takeIf { it !is NullParam }
        val oldNumber = old?.value() as? Number
        val add = value.value() as? Number
        // Nothing changes when the increment is not a number or the stored value is not one.
        if (add == null || (old != null && oldNumber == null)) {
            Logger.error("In the increment method an error has occurred: $key does not hold a number")
            return
        }
        setValue(key, when {
            oldNumber == null -> value
            // E.g. stored LongParam(3) plus LongParam(2) gives LongParam(5); stored LongParam(3)
            // plus DoubleParam(0.5) gives DoubleParam(3.5).
            old is LongParam && value is LongParam -> LongParam(old.value + value.value)
            else -> DoubleParam(oldNumber.toDouble() + add.toDouble())
        })
    }

    override fun unset(keys: List<String>) = change(keys) { keys.forEach { properties[it] = NullParam() } }

    /**
     * No keys are listed: cleared makes flush send null parameters, meaning all properties are
     * gone.
     */
    override fun clearUser() = change(emptyList()) {
        properties.clear()
        changedKeys.clear()
        cleared = true
    }

    fun getParameters(all: Boolean): Map<String, PeopleParam> =
        card().run { if (all) properties.toMap() else properties.filterKeys { it in changedKeys } }

    fun flush() {
        val card = card()
        if (!card.updated) return
        val parameters = if (card.cleared) null else getParameters(false)
        // Recorded through the module, so it is dropped while tracking is off, but the flags below
        // are still reset.
        analytics.record(PropertiesEvent(analytics.userStorage.current.level.toLong(), analytics.currentSessionId, parameters, analytics.inProgress))
        card.changedKeys.clear()
        card.updated = false
        card.cleared = false
        table.save(card)
    }

    /**
     * Matched by the user's row id; every card row of that user is deleted.
     */
    fun removeCard(user: User) = table.all().filter { it.userId == user.idKey }.forEach { table.delete(it) }
}
