package com.cyretix.pos.domain

import kotlin.math.abs
import kotlin.math.roundToLong

/** Uang = Long rupiah · pakai pemisah ribuan titik. */
object Money {
    fun rp(v: Long): String = (if (v < 0) "-Rp " else "Rp ") + dots(abs(v))
    fun dots(v: Long): String {
        // The minus sign is not a digit: -100000 gives "-100.000".
        if (v < 0) return "-" + dots(-v)
        val s = v.toString()
        val sb = StringBuilder()
        for (i in s.indices) {
            // Inserts a dot before every three digits counted from the right, e.g. 1234567 gives
            // "1.234.567".
            if (i > 0 && (s.length - i) % 3 == 0) sb.append('.')
            sb.append(s[i])
        }
        return sb.toString()
    }

    /** Parse "10.000" / "10,000" / "10000" → 10000. */
    fun parse(s: String): Long = s.filter { it.isDigit() }.take(13).toLongOrNull() ?: 0L

    /** Format jumlah kuantitas (bisa desimal): 6 → "6", 0.6 → "0.6". */
    fun qty(v: Double): String =
        if (v == v.roundToLong().toDouble()) v.roundToLong().toString()
        else String.format("%.2f", v).trimEnd('0').trimEnd('.', ',')
}
