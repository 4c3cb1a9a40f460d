package com.cyretix.pos.data

class Repo {

/**
 * Quantity is a Double, so fractional quantities fit; extra is 0 when omitted.
 */
data class Row(val label: String, val qty: Double, val amount: Long, val extra: Long = 0)
data class ShiftSummary(
    val shift: Shift, val cashSales: Long, val cashIn: Long, val cashOut: Long,
    val expected: Long, val byMethod: List<Pair<String, Long>>, val orders: Long, val total: Long
)

/** One payment with its method, amount and tendered sum. */
data class Tender(val method: PaymentMethod, val amount: Long, val tendered: Long)
}
