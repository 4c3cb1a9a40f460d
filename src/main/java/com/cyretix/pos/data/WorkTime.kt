package com.cyretix.pos.data

/** Immutable snapshot of one clock-in/out row (derived fields computed from clockIn/clockOut/hourlyPay). */
data class WorkTime(
    val id: Long,
    val userId: Long,
    val userName: String,
    val clockIn: Long,
    val clockOut: Long?,
    val hourlyPay: Long
) {
    /**
     * A shift with no clockOut is measured up to now; partial minutes are dropped.
     */
    fun minutes(now: Long = System.currentTimeMillis()): Long = ((clockOut ?: now) - clockIn) / 60_000
    /**
     * Whole minutes only, e.g. 90 minutes at 1200 per hour gives 1800.
     */
    fun pay(now: Long = System.currentTimeMillis()): Long = minutes(now) * hourlyPay / 60
}
