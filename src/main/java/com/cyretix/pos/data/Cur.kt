/*
 * Wraps a Rows grid in a cursor-style reader. moveToNext advances a row position that starts
 * before the first row, getColumnIndexOrThrow gives column indices, and the typed getters read the
 * current row, turning null or unparsable values into zero.
 */
package com.cyretix.pos.data

import kotlin.math.floor

/** Hasil query berbentuk grid dengan API mirip android.database.Cursor
 *  (moveToNext / getColumnIndexOrThrow / getString / getLong / isNull). */
class Cur(private val rows: Rows) : AutoCloseable {
    private var pos = -1
    val count: Int get() = rows.data.size
    val columnCount: Int get() = rows.cols.size

    /**
     * At least one call must return true before any getter runs, because pos starts at -1.
     */
    fun moveToNext(): Boolean { pos++; return pos < rows.data.size }
    fun moveToFirst(): Boolean { pos = 0; return rows.data.isNotEmpty() }

    fun getColumnIndexOrThrow(name: String): Int {
        val i = rows.cols.indexOf(name)
        if (i < 0) throw IllegalArgumentException("Kolom '$name' tidak ada")
        return i
    }

    private fun valueAt(i: Int): Any? = rows.data[pos][i]
    fun isNull(i: Int): Boolean = valueAt(i) == null
    // Double bernilai bulat ditampilkan tanpa ".0"
    fun getString(i: Int): String? = valueAt(i)?.let { v ->
        if (v is Double) {
            // Whole finite doubles print without a fraction, so 12.0 gives "12" while 12.5 stays
            // "12.5".
            if (v == floor(v) && !v.isInfinite()) v.toLong().toString()
            else v.toString()
        } else v.toString()
    }
    fun getLong(i: Int): Long = when (val v = valueAt(i)) {
        null -> 0L
        is Number -> v.toLong()
        is String -> v.toLongOrNull() ?: v.toDoubleOrNull()?.toLong() ?: 0L
        else -> 0L
    }
    fun getInt(i: Int): Int = getLong(i).toInt()
    fun getDouble(i: Int): Double = when (val v = valueAt(i)) {
        null -> 0.0
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    override fun close() {}
}
