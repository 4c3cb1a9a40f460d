/*
 * Formats epoch milliseconds, minute durations and percentages as display text, mostly in
 * Indonesian locale.
 */
package com.cyretix.pos.domain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Fmt {
    private val id = Locale.forLanguageTag("id-ID")
    fun dateTime(ms: Long): String = SimpleDateFormat("dd MMM yyyy HH:mm", id).format(Date(ms))
    fun date(ms: Long): String = SimpleDateFormat("EEE, dd MMM yyyy", id).format(Date(ms))
    fun shortDate(ms: Long): String = SimpleDateFormat("dd/MM/yy", id).format(Date(ms))
    fun time(ms: Long): String = SimpleDateFormat("HH:mm", id).format(Date(ms))
    /**
     * Locale.US with numeric fields only gives a fixed yyyyMMdd-HHmm stamp.
     */
    fun fileStamp(ms: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date(ms))
    /**
     * 125 minutes gives "2j 5m"; below 60 only minutes.
     */
    fun duration(minutes: Long): String =
        if (minutes < 60) "${minutes}m" else "${minutes / 60}j ${minutes % 60}m"
    /**
     * Whole values drop decimals: 10.0 gives "10%", 11.5 gives "11.5%".
     */
    fun pct(v: Double): String = if (v == kotlin.math.floor(v)) "${v.toLong()}%" else "$v%"
}
