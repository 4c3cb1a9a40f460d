package com.cyretix.pos.data

/** รายการสินค้า 1 รายการ */
data class Item(
    val id: Long,
    val categoryId: Long?,
    val name: String,
    val price: Long,          // หน้าร้าน (dine-in) default (สตางค์)
    val priceTakeaway: Long,  // 0 = ไม่ได้ตั้ง → ใช้ price
    val priceDelivery: Long,  // 0 = ไม่ได้ตั้ง → ใช้ price
    val cost: Long,           // มูลค่าต้นทุน
    val barcode: String,
    val active: Boolean,
    val sort: Int,
    val modifierGroups: List<Long>,  // IDs ของกลุ่มตัวเลือกที่ใช้ได้
    val askPrice: Boolean,    // true = กดแล้วถามราคา
    val discountable: Boolean,// true = ใช้ส่วนลดได้
    val printerId: Long?,     // เครื่องพิมพ์ที่ส่งรายการไป
    val soldOut: Boolean      // true = หมดชั่วคราว
) {
    // ราคาตามประเภทบิล (takeaway/delivery default = ราคาหน้าร้าน ถ้าไม่ได้ตั้งราคาเอง)
    fun priceFor(type: OrderType): Long = when (type) {
        // Any priceTakeaway of zero or below falls back to price, e.g. price 5000 with
        // priceTakeaway 0 charges 5000, so an unset price never bills as free.
        OrderType.TAKEAWAY -> if (priceTakeaway > 0) priceTakeaway else price
        // Delivery follows the same fallback; every other order type always uses price.
        OrderType.DELIVERY -> if (priceDelivery > 0) priceDelivery else price
        else -> price
    }
}
