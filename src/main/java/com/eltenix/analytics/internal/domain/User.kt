/*
 * Maps a User to and from a generic table row. getModelColumnsTypes lists _id first, as DbModel
 * requires, and toList gives the other four columns in the same order. updateData changes only the
 * fields present in the given params. A null sessionId is written as -1, and any negative value
 * read back becomes null again.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnInfo
import com.eltenix.analytics.internal.storage.sqlite.ColumnValue
import com.eltenix.analytics.internal.storage.sqlite.IntColumnType
import com.eltenix.analytics.internal.storage.sqlite.LongColumnType
import com.eltenix.analytics.internal.storage.sqlite.TextColumnType

/** A stored user: the app's user id, the server's eltenix id, the last session (-1 stored for none) and level. */
internal class User(
    override var idKey: Long = -1,
    var userId: String = "",
    var eltenixId: Long = 0,
    var sessionId: Long? = null,
    var level: Int = 1
) : DbModel() {
    override fun getModelColumnsTypes() = listOf(
        ColumnInfo("_id", LongColumnType),
        ColumnInfo("userId", TextColumnType),
        ColumnInfo("eltenixId", LongColumnType),
        ColumnInfo("sessionId", LongColumnType),
        ColumnInfo("level", IntColumnType)
    )

    /**
     * idKey is left out because it is the row's _id column.
     */
    override fun toList() = listOf(
        EventParam("userId", ColumnValue.StringValue(userId)),
        EventParam("eltenixId", ColumnValue.LongValue(eltenixId)),
        EventParam("sessionId", ColumnValue.LongValue(sessionId ?: -1)),
        EventParam("level", ColumnValue.IntValue(level))
    )

    override fun updateData(eventParams: List<EventParam>) {
        // Each cast throws ClassCastException if a param holds a value of another column type.
        eventParams.containsName("userId")?.let { userId = (it.value as ColumnValue.StringValue).value }
        eventParams.containsName("eltenixId")?.let { eltenixId = (it.value as ColumnValue.LongValue).value }
        // For example, a stored -1 reads back as null and 42 reads back as 42.
        eventParams.containsName("sessionId")?.let { sessionId = (it.value as ColumnValue.LongValue).value.takeIf { id -> id >= 0 } }
        eventParams.containsName("level")?.let { level = (it.value as ColumnValue.IntValue).value }
    }
}

/** What the event provider sees of each recorded event. */
internal data class EventObject(val code: String, val name: String? = null)
