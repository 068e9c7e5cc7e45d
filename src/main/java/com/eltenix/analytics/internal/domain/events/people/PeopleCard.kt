/*
 * Holds one user's property card as a database model. toList flattens the card into named column
 * values, serialising properties through PeopleJson and changedKeys as a JSON string array.
 * updateData writes column values back onto the fields. PeopleCardSchema lists six columns, where
 * "_id" corresponds to idKey, which toList does not emit. Equality and hashing cover every
 * constructor field.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.BooleanColumnType
import com.eltenix.analytics.internal.storage.sqlite.ColumnInfo
import com.eltenix.analytics.internal.storage.sqlite.ColumnValue
import com.eltenix.analytics.internal.storage.sqlite.IntegerColumnType
import com.eltenix.analytics.internal.storage.sqlite.TextColumnType
import org.json.JSONArray

internal class PeopleCard(
    override var idKey: Long = -1,
    var userId: Long = -1,
    var json: String = "",
    var properties: MutableMap<String, PeopleParam> = mutableMapOf(),
    var changedKeys: MutableList<String> = mutableListOf(),
    var updated: Boolean = false,
    var cleared: Boolean = false
): DbModel() {

    companion object {
        /**
         * Shared by all cards; getModelColumnsTypes builds a fresh column list from it on every
         * call.
         */
        val SCHEMA = PeopleCardSchema()
    }

    override fun getModelColumnsTypes(): List<ColumnInfo> = SCHEMA.columns()

    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", ColumnValue.LongValue(userId)),
        EventParam("json", ColumnValue.StringValue(PeopleJson.toJson(properties))),
        EventParam("changedKeys", ColumnValue.StringValue(changedKeys.let {
            // Encodes changedKeys as a JSON array string, for example ["age","name"]; an empty
            // list becomes "[]".
            val arr = JSONArray()
            it.forEach { str -> arr.put(str) }
            arr.toString()
        })),
        EventParam("updated", ColumnValue.BooleanValue(updated)),
        EventParam("cleared", ColumnValue.BooleanValue(cleared)),
    )

    override fun updateData(eventParams: List<EventParam>) {
        // Starts from the current state, so the "json" entry holds the serialised properties
        // rather than the json field; unless eventParams supplies its own "json", the field is
        // refreshed from properties.
        val list = toList()
        // For each incoming parameter, the first entry with the same name and a different value is
        // overwritten; names that toList does not produce are ignored.
        eventParams.forEach { param ->
            list.firstOrNull { it.name == param.name && it.value != param.value }?.value = param.value
        }
        // Each cast assumes the incoming value has the same ColumnValue type as its column, and a
        // mismatch throws ClassCastException. changedKeys and properties are not read back here.
        list.containsName("userId")?.let { userId = (it.value as ColumnValue.LongValue).value }
        list.containsName("json")?.let { json = (it.value as ColumnValue.StringValue).value }
        list.containsName("updated")?.let { updated = (it.value as ColumnValue.BooleanValue).value }
        list.containsName("cleared")?.let { cleared = (it.value as ColumnValue.BooleanValue).value }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeopleCard) return false
        if (idKey != other.idKey) return false
        if (userId != other.userId) return false
        if (json != other.json) return false
        if (properties != other.properties) return false
        if (changedKeys != other.changedKeys) return false
        if (updated != other.updated) return false
        if (cleared != other.cleared) return false
        return true
    }

    override fun toString() = "PeopleCard(idKey=$idKey, userId=$userId, json=$json, properties=$properties, changedKeys=$changedKeys, updated=$updated, cleared=$cleared)"

    override fun hashCode(): Int {
        var result = idKey.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + json.hashCode()
        result = 31 * result + properties.hashCode()
        result = 31 * result + changedKeys.hashCode()
        result = 31 * result + if (updated) 1 else 0
        result = 31 * result + if (cleared) 1 else 0
        return result
    }

    class PeopleCardSchema {
        fun columns(): List<ColumnInfo> = listOf(
            ColumnInfo("_id", IntegerColumnType),
            ColumnInfo("userId", IntegerColumnType),
            ColumnInfo("json", TextColumnType),
            ColumnInfo("changedKeys", TextColumnType),
            ColumnInfo("updated", BooleanColumnType),
            ColumnInfo("cleared", BooleanColumnType),
        )
    }
}
