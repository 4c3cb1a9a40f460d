package com.cyretix.pos.data

/** Catatan pengeluaran. */
data class Expense(
    val id: Long, val category: String, val name: String,
    val amount: Long,            // rupiah
    val at: Long,                // epoch ms
    val staff: String,
    val note: String,
    val fromDrawer: Boolean      // true = dibayar dari laci kas
)
