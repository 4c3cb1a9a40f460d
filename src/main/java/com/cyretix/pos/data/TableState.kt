/*
 * Pairs one dining table with its open order's id, total, guest count, times and unsent flag.
 */
package com.cyretix.pos.data

data class TableState(
    val table: DiningTable,
    val orderId: Long?,
    val total: Long,
    val guests: Int,
    val openedAt: Long?,
    val hasUnsent: Boolean,
    val reservedAt: Long?,
    /** Blank unless given. */
    val waiter: String = "",
)
