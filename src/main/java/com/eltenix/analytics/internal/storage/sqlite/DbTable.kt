/*
 * Opens the library's database and maps DbModel objects to table rows. Each DbTable creates its
 * own table on construction from a blank model's column list, loads every row into fresh models
 * via updateData, and saves a model by inserting or updating depending on its row id.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam

/**
 * Schema version 1 with empty callbacks: each table creates itself with CREATE TABLE IF NOT
 * EXISTS.
 */
internal class Database(context: Context) : SQLiteOpenHelper(context, "eltenix.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {}
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

/** One table for any DbModel: its first column is the row id, the others come from toList. */
internal class DbTable<T : DbModel>(private val db: SQLiteDatabase, private val name: String, private val create: () -> T) {
    /**
     * The model's first column is taken to be the row id, which the table declares itself as _id.
     */
    private val columns = create().getModelColumnsTypes().drop(1)

    init {
        // An existing table is left as it is, so columns added to a model later do not reach a
        // table already created.
        db.execSQL("CREATE TABLE IF NOT EXISTS $name (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                columns.joinToString("") { ", ${it.name} ${it.type.sql}" } + ")")
    }

    fun all(): List<T> = db.query(name, null, null, null, null, null, "_id").use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map { row ->
            create().apply {
                // The row id comes from the first result column, which is _id because the table
                // declares it first.
                idKey = row.getLong(0)
                // The other cells are looked up by column name, then handed to the model as
                // EventParams.
                updateData(columns.map { EventParam(it.name, it.type.read(row, row.getColumnIndexOrThrow(it.name))) })
            }
        }.toList()
    }

    fun save(model: T) {
        val values = ContentValues()
        model.toList().forEach { param ->
            when (val v = param.value) {
                is ColumnValue.LongValue -> values.put(param.name, v.value)
                is ColumnValue.IntValue -> values.put(param.name, v.value)
                is ColumnValue.StringValue -> values.put(param.name, v.value)
                is ColumnValue.BooleanValue -> values.put(param.name, v.value)
            }
        }
        // A negative id means a new row: the insert's row id is written back, so saving the same
        // model again updates that row.
        if (model.idKey < 0) model.idKey = db.insert(name, null, values)
        else db.update(name, values, "_id = ?", arrayOf(model.idKey.toString()))
    }

    fun delete(model: T) {
        db.delete(name, "_id = ?", arrayOf(model.idKey.toString()))
    }
}
