/*
 * Wraps one SQLite connection on the given file as the app's SqlDb. Every public call takes the
 * same reentrant lock, so only one thread uses the connection at a time. The thread inside a
 * transaction block can still call query, insert and the rest. The constructor turns on WAL and a
 * busy timeout, then creates or migrates the schema before returning.
 */
package com.cyretix.pos.desktop

import com.cyretix.pos.data.Conflict
import com.cyretix.pos.data.Rows
import com.cyretix.pos.data.Schema
import com.cyretix.pos.data.SqlDb
import java.io.File
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.Types
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** SqlDb over a single SQLite JDBC connection in WAL mode, guarded by a lock. */
class JdbcSqlDb(private val file: File) : SqlDb {
    /**
     * Reentrant so that calls made from inside a transaction block, which already holds it, do not
     * deadlock.
     */
    private val lock = ReentrantLock()
    private val conn = DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}").also { c ->
        c.createStatement().use {
            it.execute("PRAGMA journal_mode=WAL")
            it.execute("PRAGMA busy_timeout=10000")
        }
    }
    /**
     * Nesting level of transaction calls, read and written only under the lock.
     */
    private var depth = 0

    init {
        lock.withLock {
            val version = conn.createStatement().use { st ->
                st.executeQuery("PRAGMA user_version").use { if (it.next()) it.getInt(1) else 0 }
            }
            when {
                // A fresh file gets the full schema. A version of 0 with the setting table already
                // present falls through to migrate(this, 0).
                version == 0 && !hasTable("setting") -> transaction { Schema.create(this) }
                version < Schema.VERSION -> transaction { Schema.migrate(this, version) }
            }
            // Runs on every open, stamping Schema.VERSION after create or migrate has committed.
            conn.createStatement().use { it.execute("PRAGMA user_version=${Schema.VERSION}") }
        }
    }

    private fun hasTable(name: String): Boolean = conn.prepareStatement(
        "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?").use {
        it.setString(1, name); it.executeQuery().use { r -> r.next() }
    }

    private fun bind(ps: PreparedStatement, args: Array<Any?>) {
        args.forEachIndexed { i, a ->
            val n = i + 1
            // Int is widened to Long and Boolean stored as 1 or 0. Any other non-null object is
            // written as its toString text.
            when (a) {
                null -> ps.setNull(n, Types.NULL)
                is Long -> ps.setLong(n, a)
                is Int -> ps.setLong(n, a.toLong())
                is Double -> ps.setDouble(n, a)
                is Float -> ps.setDouble(n, a.toDouble())
                is Boolean -> ps.setLong(n, if (a) 1L else 0L)
                else -> ps.setString(n, a.toString())
            }
        }
    }

    /**
     * Reads back the shapes bind writes, turning Int into Long and Float into Double. Byte-array
     * values come back as null.
     */
    private fun java.sql.ResultSet.nullableCol(i: Int): Any? = when (val v = getObject(i)) {
        null -> null
        is Int -> v.toLong()
        is Float -> v.toDouble()
        is ByteArray -> null
        else -> v
    }

    override fun query(sql: String, args: Array<Any?>): Rows = lock.withLock {
        conn.prepareStatement(sql).use { ps ->
            bind(ps, args)
            ps.executeQuery().use { rs ->
                val md = rs.metaData
                val cols = (1..md.columnCount).map { md.getColumnLabel(it) }
                val rows = ArrayList<Array<Any?>>()
                while (rs.next()) rows += Array(cols.size) { i -> rs.nullableCol(i + 1) }
                Rows(cols, rows)
            }
        }
    }

    override fun insert(table: String, values: LinkedHashMap<String, Any?>, conflict: Conflict): Long = lock.withLock {
        val verb = when (conflict) {
            Conflict.NONE -> "INSERT"
            Conflict.IGNORE -> "INSERT OR IGNORE"
            Conflict.REPLACE -> "INSERT OR REPLACE"
        }
        val keys = values.keys.toList()
        // With no columns the row gets DEFAULT VALUES. Otherwise there is one placeholder per key
        // in map order, so keys name,price give (name,price) VALUES (?,?).
        val sql = if (keys.isEmpty()) "$verb INTO $table DEFAULT VALUES"
        else "$verb INTO $table (${keys.joinToString(",")}) VALUES (${keys.joinToString(",") { "?" }})"
        conn.prepareStatement(sql).use { ps ->
            bind(ps, keys.map { values[it] }.toTypedArray())
            val affected = ps.executeUpdate()
            // Returns -1 when no row was inserted, as when IGNORE skips a conflicting row, without
            // reading last_insert_rowid.
            if (affected == 0) return@withLock -1L
        }
        conn.createStatement().use { st ->
            st.executeQuery("SELECT last_insert_rowid()").use { rs -> if (rs.next()) rs.getLong(1) else -1L }
        }
    }

    override fun update(table: String, values: LinkedHashMap<String, Any?>, where: String, args: Array<Any?>): Int = lock.withLock {
        // An empty map returns 0 without running any SQL.
        if (values.isEmpty()) return@withLock 0
        val keys = values.keys.toList()
        conn.prepareStatement("UPDATE $table SET ${keys.joinToString(",") { "$it=?" }} WHERE $where").use { ps ->
            bind(ps, (keys.map { values[it] } + args.toList()).toTypedArray())
            ps.executeUpdate()
        }
    }

    override fun delete(table: String, where: String, args: Array<Any?>): Int = lock.withLock {
        conn.prepareStatement("DELETE FROM $table WHERE $where").use { ps ->
            bind(ps, args); ps.executeUpdate()
        }
    }

    override fun exec(sql: String, args: Array<Any?>) {
        lock.withLock {
            conn.prepareStatement(sql).use { ps -> bind(ps, args); ps.execute() }
        }
    }

    override fun <T> transaction(block: () -> T): T = lock.withLock {
        // Only the outermost call turns off auto-commit and later commits or rolls back. Nested
        // calls just join its work.
        val outer = depth == 0
        if (outer) conn.autoCommit = false
        depth++
        try {
            val r = block()
            if (outer) conn.commit()
            r
        } catch (t: Throwable) {
            // A failing rollback is swallowed so the original throwable is the one rethrown.
            if (outer) runCatching { conn.rollback() }
            throw t
        } finally {
            depth--
            if (outer) conn.autoCommit = true
        }
    }

    override fun checkpoint() {
        // FULL mode writes the WAL contents back into the main database file.
        lock.withLock { conn.createStatement().use { it.execute("PRAGMA wal_checkpoint(FULL)") } }
    }

    override fun close() { lock.withLock { runCatching { conn.close() } } }
}
