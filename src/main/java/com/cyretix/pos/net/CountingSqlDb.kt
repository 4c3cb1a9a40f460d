/*
 * Wraps a SqlDb and forwards every call to it. After each insert, update, delete or exec that
 * returns without throwing, it raises a version counter and runs the onChange callback. Queries,
 * transactions, checkpoint and close pass straight through and are not counted.
 */
package com.cyretix.pos.net

import com.cyretix.pos.data.Conflict
import com.cyretix.pos.data.Rows
import com.cyretix.pos.data.SqlDb
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicLong

class CountingSqlDb(
    private val inner: SqlDb,
    private val onChange: () -> Unit = {},
) : SqlDb {
    // Starts at the current epoch milliseconds and grows by one per counted write, so three
    // inserts add 3.
    val version = AtomicLong(System.currentTimeMillis())

    private fun changed() {
        version.incrementAndGet()
        onChange()
    }

    override fun query(sql: String, args: Array<Any?>): Rows = inner.query(sql, args)

    // The also block runs only after the inner call returns, so a throwing write leaves the
    // version unchanged.
    override fun insert(table: String, values: LinkedHashMap<String, Any?>, conflict: Conflict): Long =
        inner.insert(table, values, conflict).also { changed() }

    override fun update(table: String, values: LinkedHashMap<String, Any?>, where: String, args: Array<Any?>): Int =
        inner.update(table, values, where, args).also { changed() }

    override fun delete(table: String, where: String, args: Array<Any?>): Int =
        inner.delete(table, where, args).also { changed() }

    // If inner.exec throws, changed() is skipped.
    override fun exec(sql: String, args: Array<Any?>) {
        inner.exec(sql, args)
        changed()
    }

    override fun <T> transaction(block: () -> T): T = inner.transaction(block)

    override fun checkpoint() = inner.checkpoint()

    override fun close() = inner.close()
}
