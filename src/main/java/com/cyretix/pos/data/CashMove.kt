/*
 * Immutable record of one cash movement; a null shiftId leaves it unlinked to any shift.
 */
package com.cyretix.pos.data

data class CashMove(
    val id: Long,
    val shiftId: Long?,
    val kind: String,
    val amount: Long,
    val note: String,
    val at: Long,
    val staff: String
)
