// Stand-in for Anko sqlite (not served by any registry here): only the members this app calls, written from its callers.
package org.jetbrains.anko.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * An open helper that shares one database among nested [use] calls and closes it when the
 * outermost one returns.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private var openCount = 0
    private var db: SQLiteDatabase? = null

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        openCount++
        return db ?: writableDatabase.also { db = it }
    }

    @Synchronized
    private fun closeDatabase() {
        if (--openCount == 0) {
            db?.close()
            db = null
        }
    }
}

/**
 * This stub has only the TEXT and BLOB types, and a type cannot take modifiers, unlike Anko, which
 * also offers INTEGER, REAL and NULL and joins modifiers such as PRIMARY_KEY onto a type with +.
 */
interface SqlType {
    val name: String
}

private class NamedSqlType(override val name: String) : SqlType {
    override fun toString() = name
}

val TEXT: SqlType = NamedSqlType("TEXT")
val BLOB: SqlType = NamedSqlType("BLOB")

private fun quote(name: String) = "`" + name.replace("`", "``") + "`"

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    require(columns.isNotEmpty()) { "createTable: table $tableName needs at least one column" }
    val cols = columns.joinToString(", ") { (column, type) -> "${quote(column)} ${type.name}" }
    execSQL("CREATE TABLE ${if (ifNotExists) "IF NOT EXISTS " else ""}${quote(tableName)} ($cols)")
}

fun SQLiteDatabase.createIndex(indexName: String, tableName: String, unique: Boolean = false, ifNotExists: Boolean = false, vararg columns: String) {
    require(columns.isNotEmpty()) { "createIndex: index $indexName needs at least one column" }
    val cols = columns.joinToString(", ") { quote(it) }
    execSQL("CREATE ${if (unique) "UNIQUE " else ""}INDEX ${if (ifNotExists) "IF NOT EXISTS " else ""}${quote(indexName)} ON ${quote(tableName)} ($cols)")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}${quote(tableName)}")
}
