/*
 * Holds one sale as an immutable record: who and where it is for, its status and staff, the price
 * breakdown from subtotal through discount, service, tax, delivery fee and rounding to total, and
 * the payment, void and refund details. The only computed member is the display title, which is
 * picked by order type.
 */
package com.cyretix.pos.data

/** Data pesanan. */
data class Order(
    val id: Long,
    val number: String,
    val type: OrderType,
    val tableId: Long?,
    val tableName: String,
    val guests: Int,
    val customerId: Long?,
    val customerName: String,
    val customerPhone: String,
    val address: String,
    val tabName: String,
    val status: String,
    val waiter: String,
    val cashier: String,
    val createdAt: Long,
    val paidAt: Long?,
    val subtotal: Long,
    val discName: String,
    val discKind: Int,
    val discValue: Long,
    val discAmt: Long,
    val serviceRate: Double,
    val serviceAmt: Long,
    val taxRate: Double,
    val taxAmt: Long,
    val taxIncluded: Boolean,
    val deliveryFee: Long,
    val rounding: Long,
    val total: Long,
    val paid: Long,
    val change: Long,
    val cost: Long,
    val note: String,
    val deliveryStatus: Int,
    val driver: String,
    val voidReason: String,
    val voidedBy: String,
    val refundAmt: Long,
    val shiftId: Long?,
    val pointsEarned: Long,
) {
    /** Judul pesanan menurut tipenya; nama tab/pelanggan yang kosong diganti nomor pesanan. */
    val title: String get() = when (type) {
        // Dine-in has no fallback to the order number, so a blank table name yields "Meja " with
        // nothing after it.
        OrderType.DINE_IN -> "Meja $tableName"
        // ifBlank also treats whitespace-only text as empty: with tabName "  " and number "A12",
        // the title is "Tab A12".
        OrderType.TAB -> "Tab ${tabName.ifBlank { number }}"
        // The `when` has no else branch, so a new OrderType value needs its own branch here before
        // this compiles.
        OrderType.DELIVERY -> "Delivery ${customerName.ifBlank { number }}"
        OrderType.TAKEAWAY -> "Take away ${customerName.ifBlank { number }}"
    }

}
