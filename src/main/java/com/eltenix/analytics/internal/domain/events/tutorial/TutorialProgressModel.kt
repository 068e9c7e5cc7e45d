/*
 * Holds one user's tutorial step as a database row model. `toList` exports `userId` and `step` as
 * named, typed parameters. `updateData` applies incoming changes to a fresh copy of that list and
 * then reads both fields back from it. The column layout comes from one factory shared through the
 * companion object: a leading long column, then `userId` as long and `step` as int.
 */
package com.eltenix.analytics.internal.domain.events.tutorial

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnInfo
import com.eltenix.analytics.internal.storage.sqlite.ColumnValue
import com.eltenix.analytics.internal.storage.sqlite.IntColumnType
import com.eltenix.analytics.internal.storage.sqlite.LongColumnType

internal class TutorialProgressModel(
    override var idKey: Long,
    var userId: Long,
    var step: Int
) : DbModel() {

    override fun getModelColumnsTypes(): List<ColumnInfo> {
        return columnsFactory.createColumns()
    }

    override fun toList(): MutableList<EventParam> {
        return mutableListOf(
            EventParam("userId", ColumnValue.LongValue(userId)),
            EventParam("step", ColumnValue.IntValue(step))
        )
    }

    override fun updateData(eventParams: List<EventParam>) {
        // Changes are applied to this temporary list and not to the fields, so the fields are only
        // assigned in the two read-back steps below.
        val oldParameters = this.toList()
        eventParams.forEach {
            // A match needs the same name and a different value, so incoming params that already
            // equal the current value, or whose names are unknown, change nothing.
            val oldParam =
                oldParameters.find { oldParam -> oldParam.name == it.name && oldParam.value != it.value }
            oldParam?.run { value = it.value }
        }

        // Looks up the param by name and casts its value, so an incoming `userId` that is not a
        // `LongValue` makes this cast throw; `step` likewise needs an `IntValue`.
        oldParameters.containsName("userId")?.run { userId = (value as ColumnValue.LongValue).value }
        oldParameters.containsName("step")?.run { step = (value as ColumnValue.IntValue).value }
    }


    /**
     * Builds a new column list on each call; the order is key column, `userId`, `step`.
     */
    private class ColumnsFactory {
        fun createColumns(): List<ColumnInfo> {
            return listOf(
                ColumnInfo("", LongColumnType),
                ColumnInfo("userId", LongColumnType),
                ColumnInfo("step", IntColumnType)
            )
        }
    }

    companion object {
        private val columnsFactory: ColumnsFactory = ColumnsFactory()
    }
}
