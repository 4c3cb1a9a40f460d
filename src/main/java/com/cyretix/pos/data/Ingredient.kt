package com.cyretix.pos.data

/** Bahan baku: low bila stock <= minStock */
data class Ingredient(
    val id: Long,
    val name: String,
    val unit: String,
    val stock: Double,
    val minStock: Double,
    val costPerUnit: Double,  // harga per satuan
    val active: Boolean
) { val low: Boolean get() = stock <= minStock }
