/*
 * Immutable data class for one modifier, holding its groupId, name, price and sort value, compared
 * by value.
 */
package com.cyretix.pos.data

data class Modifier(
    val id: Long,
    val groupId: Long,
    val name: String,
    val price: Long,
    val sort: Int
)
