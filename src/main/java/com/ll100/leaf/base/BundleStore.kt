/*
 * Keeps bucket values as rows so they can be read back after the process restarts. write replaces
 * a bucket's rows, read deserializes them into a map, delete drops one bucket and clear drops
 * every bucket. Each method opens the database through helper.use.
 */
package com.ll100.leaf.base

import android.content.ContentValues
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * The buckets' values in bundles.sqlite, table bus_objects: one row per (bucket, name), the value
 * java-serialized in blob. Values that are not Serializable are not written.
 */
class BundleStore(private val helper: ManagedSQLiteOpenHelper) {
    /**
     * The old rows are deleted inside the same transaction as the inserts. A bucket therefore ends
     * with exactly this call's values, and if an insert or serialization throws, ending without
     * success rolls back and keeps the earlier rows.
     */
    fun write(bucket: String, values: Map<String, Any?>) {
        helper.use {
            beginTransaction()
            try {
                delete(TABLE, "bucket = ?", arrayOf(bucket))
                for ((name, value) in values) {
                    // A null value passes this check and is written as a serialized null, so read
                    // gives back the name with null.
                    if (value != null && value !is Serializable) continue
                    val row = ContentValues()
                    row.put("bucket", bucket)
                    row.put("layer", LAYER)
                    row.put("name", name)
                    row.put("blob", ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(value) } }.toByteArray())
                    insert(TABLE, null, row)
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    fun read(bucket: String): Map<String, Any?> {
        return helper.use {
            query(TABLE, arrayOf("name", "blob"), "bucket = ?", arrayOf(bucket), null, null, null).use { cursor ->
                val values = HashMap<String, Any?>()
                while (cursor.moveToNext()) {
                    // Every row is deserialized, so a blob that no longer reads back makes read
                    // throw.
                    values[cursor.getString(0)] = ObjectInputStream(ByteArrayInputStream(cursor.getBlob(1))).use { it.readObject() }
                }
                values
            }
        }
    }

    fun delete(bucket: String) {
        helper.use { delete(TABLE, "bucket = ?", arrayOf(bucket)) }
    }

    fun clear() {
        helper.use { delete(TABLE, null, null) }
    }

    companion object {
        private const val TABLE = "bus_objects"
        private const val LAYER = "extras"
    }
}
