package com.cyretix.pos.data

/** Baris item dalam pesanan + snapshot harga & HPP saat dicatat. */
data class OrderItem(
    val id: Long,
    val orderId: Long,
    val itemId: Long?,
    val name: String,
    val category: String,
    val price: Long,            // harga satuan saat dicatat
    val cost: Long,             // HPP satuan saat dicatat
    val qty: Int,
    val mods: List<ChosenMod>,
    val modTotal: Long,         // tambahan modifier per unit
    val note: String,
    val discAmt: Long,          // diskon per item
    val discountable: Boolean,
    val status: Int,
    val voidReason: String,
    val printerId: Long?,       // printer dapur tujuan snapshot (nullable)
    val staff: String,          // snapshot nama staff yang ambil
    val createdAt: Long,
) {
    // item berstatus 9 tidak ikut dihitung
    val lineTotal: Long get() = if (status == ItemStatus.VOID) 0L else (price + modTotal) * qty - discAmt
}
