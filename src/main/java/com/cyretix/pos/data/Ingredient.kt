package com.cyretix.pos.data

/** วัตถุดิบ: low เมื่อ stock <= minStock */
data class Ingredient(
    val id: Long,
    val name: String,
    val unit: String,
    val stock: Double,
    val minStock: Double,
    val costPerUnit: Double,  // ราคาต่อหน่วย
    val active: Boolean
) { val low: Boolean get() = stock <= minStock }
