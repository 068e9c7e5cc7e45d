package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.ColumnInfo

/** A row of a generic table: the first column is the row id (idKey), toList gives the others. */
internal abstract class DbModel {
    /**
     * Stored in the "_id" column, the first column.
     */
    abstract var idKey: Long
    abstract fun getModelColumnsTypes(): List<ColumnInfo>
    abstract fun toList(): List<EventParam>
    /**
     * Sets only the fields whose names appear in the list.
     */
    abstract fun updateData(eventParams: List<EventParam>)
}
