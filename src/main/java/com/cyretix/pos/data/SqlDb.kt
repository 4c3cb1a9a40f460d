/*
 * Declares the database operations the data code calls: queries returning Rows, inserts, updates
 * and deletes taking column-value maps, raw statements, and transactions returning the block's
 * result.
 */
package com.cyretix.pos.data

/**
 * Abstraksi tipis di atas SQLite.
 */
interface SqlDb {
    fun query(sql: String, args: Array<Any?> = emptyArray()): Rows
    fun insert(table: String, values: LinkedHashMap<String, Any?>, conflict: Conflict = Conflict.NONE): Long
    fun update(table: String, values: LinkedHashMap<String, Any?>, where: String, args: Array<Any?>): Int
    fun delete(table: String, where: String, args: Array<Any?>): Int
    fun exec(sql: String, args: Array<Any?> = emptyArray())
    fun <T> transaction(block: () -> T): T
    /** Default: tidak melakukan apa-apa. */
    fun checkpoint() {}
    fun close() {}
}
