package com.cyretix.pos.data

/**
 * methodId is nullable; methodName and methodType still describe the payment without it.
 */
data class Payment(
    val id: Long,
    val orderId: Long,
    val methodId: Long?,
    val methodName: String,      // snapshot nama metode saat itu
    val methodType: Int,
    val amount: Long,
    val tendered: Long,          // uang diterima (cash)
    val change: Long,
    val at: Long,
    val cashier: String,
)
