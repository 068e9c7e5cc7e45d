/*
 * Maps column kinds to their SQLite type and to a reader that turns a cursor cell into a typed
 * ColumnValue, which DbTable uses on both load and save. Integer and Long columns both read into
 * LongValue; Int columns read into IntValue.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.Cursor

internal class ColumnInfo(val name: String, val type: ColumnType)

/** A column's SQL type and how a cell of it is read back. */
internal sealed class ColumnType(val sql: String, val read: (Cursor, Int) -> ColumnValue)

internal object IntegerColumnType : ColumnType("INTEGER", { c, i -> ColumnValue.LongValue(c.getLong(i)) })
internal object LongColumnType : ColumnType("INTEGER", { c, i -> ColumnValue.LongValue(c.getLong(i)) })
internal object IntColumnType : ColumnType("INTEGER", { c, i -> ColumnValue.IntValue(c.getInt(i)) })
/**
 * A NULL text cell reads back as an empty string.
 */
internal object TextColumnType : ColumnType("TEXT", { c, i -> ColumnValue.StringValue(c.getString(i) ?: "") })
/**
 * Booleans are stored as integers; any nonzero value reads as true.
 */
internal object BooleanColumnType : ColumnType("INTEGER", { c, i -> ColumnValue.BooleanValue(c.getInt(i) != 0) })

internal sealed class ColumnValue {
    data class LongValue(val value: Long) : ColumnValue()
    data class IntValue(val value: Int) : ColumnValue()
    data class StringValue(val value: String) : ColumnValue()
    data class BooleanValue(val value: Boolean) : ColumnValue()
}
