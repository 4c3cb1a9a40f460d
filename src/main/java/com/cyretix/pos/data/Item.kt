package com.cyretix.pos.data

/** Satu produk menu. */
data class Item(
    val id: Long,
    val categoryId: Long?,
    val name: String,
    val price: Long,          // harga makan di tempat (dine-in), bawaan (rupiah)
    val priceTakeaway: Long,  // 0 = tidak diatur → pakai price
    val priceDelivery: Long,  // 0 = tidak diatur → pakai price
    val cost: Long,           // HPP
    val barcode: String,
    val active: Boolean,
    val sort: Int,
    val modifierGroups: List<Long>,  // ID grup modifier yang berlaku
    val askPrice: Boolean,    // true = tanya harga saat dipilih
    val discountable: Boolean,// true = bisa didiskon
    val printerId: Long?,     // printer tujuan item
    val soldOut: Boolean      // true = habis sementara
) {
    // Harga menurut tipe order (takeaway/delivery memakai harga dine-in bila tidak diatur sendiri)
    fun priceFor(type: OrderType): Long = when (type) {
        // Any priceTakeaway of zero or below falls back to price, e.g. price 5000 with
        // priceTakeaway 0 charges 5000, so an unset price never bills as free.
        OrderType.TAKEAWAY -> if (priceTakeaway > 0) priceTakeaway else price
        // Delivery follows the same fallback; every other order type always uses price.
        OrderType.DELIVERY -> if (priceDelivery > 0) priceDelivery else price
        else -> price
    }
}
