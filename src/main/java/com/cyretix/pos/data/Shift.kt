/*
 * Holds one row of the shift table; closedAt is nullable, matching closed_at, which has no
 * default.
 */
package com.cyretix.pos.data

data class Shift(
    val id: Long, val openedAt: Long, val closedAt: Long?,
    val openedBy: String, val closedBy: String,
    val openingCash: Long, val cashSales: Long,
    val cashIn: Long, val cashOut: Long,
    val expected: Long, val counted: Long,
    val diff: Long, val note: String
)
