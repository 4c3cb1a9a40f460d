/*
 * Holds one ingredient quantity and unit, tied to a nullable item id or modifier id.
 */
package com.cyretix.pos.data

data class RecipeLine(
    val id: Long,
    val itemId: Long?,
    val modifierId: Long?,
    val ingredientId: Long,
    val ingredientName: String,
    val unit: String,
    val qty: Double
)
