/*
 * Reads typed values from query results by column name, and runs queries that return every row,
 * the first row, or one number. `cv` builds ordered column values for writes.
 */
package com.cyretix.pos.data

/** Typed cursor-read helpers. */
fun Cur.str(column: String) = getString(getColumnIndexOrThrow(column)) ?: ""
fun Cur.long(column: String) = getLong(getColumnIndexOrThrow(column))
fun Cur.int(column: String) = getInt(getColumnIndexOrThrow(column))
fun Cur.dbl(column: String) = getDouble(getColumnIndexOrThrow(column))
/**
 * Any nonzero stored integer reads as true.
 */
fun Cur.bool(column: String) = getInt(getColumnIndexOrThrow(column)) != 0
/**
 * Checks for SQL NULL before reading, so a missing value gives null rather than 0.
 */
fun Cur.longOrNull(column: String): Long? {
    val i = getColumnIndexOrThrow(column)
    return if (isNull(i)) null else getLong(i)
}

/**
 * Sizes the list to the row count, then maps each row in cursor order.
 */
inline fun <T> SqlDb.list(sql: String, vararg args: Any?, map: (Cur) -> T): List<T> {
    val c = Cur(query(sql, arrayOf(*args)))
    val out = ArrayList<T>(c.count)
    while (c.moveToNext()) out.add(map(c))
    return out
}

/**
 * Builds the full list and keeps its first element, so no rows gives null.
 */
inline fun <T> SqlDb.one(sql: String, vararg args: Any?, map: (Cur) -> T): T? =
    list(sql, *args, map = map).firstOrNull()

/**
 * No row, or NULL in the first column, returns 0, so an empty aggregate reads as zero.
 */
fun SqlDb.scalarLong(sql: String, vararg args: Any?): Long {
    val c = Cur(query(sql, arrayOf(*args)))
    return if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L
}

fun SqlDb.scalarDouble(sql: String, vararg args: Any?): Double {
    val c = Cur(query(sql, arrayOf(*args)))
    return if (c.moveToFirst() && !c.isNull(0)) c.getDouble(0) else 0.0
}

/** Builds column values; booleans become 0/1 and ints/floats are widened. */
fun cv(vararg pairs: Pair<String, Any?>): LinkedHashMap<String, Any?> =
    LinkedHashMap<String, Any?>().apply {
        // For example, true becomes 1L and 5 becomes 5L; other values pass through unchanged.
        for ((k, v) in pairs) put(k, when (v) { is Boolean -> if (v) 1L else 0L; is Int -> v.toLong(); is Float -> v.toDouble(); else -> v })
    }
