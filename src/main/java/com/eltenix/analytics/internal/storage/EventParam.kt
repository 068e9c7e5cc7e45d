/*
 * One named column value moved between a DbModel and DbTable, with a lookup that returns the first
 * param of a name or null.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.storage.sqlite.ColumnValue

internal class EventParam(val name: String, var value: ColumnValue)

internal fun List<EventParam>.containsName(name: String): EventParam? = firstOrNull { it.name == name }
