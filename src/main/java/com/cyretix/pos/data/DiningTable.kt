/*
 * Describes one dining table with an optional group, seat count and sort order.
 */
package com.cyretix.pos.data

data class DiningTable(
    val id: Long,
    val groupId: Long?,
    val name: String,
    val seats: Int,
    val sort: Int
)
