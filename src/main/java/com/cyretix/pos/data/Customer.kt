/*
 * Holds one customer record with an optional membership type, loyalty points, deposit balance,
 * spending total and visit count.
 */
package com.cyretix.pos.data

data class Customer(
    val id: Long,
    val name: String,
    val phone: String,
    val address: String,
    val note: String,
    val memberTypeId: Long?,
    val points: Long,
    val deposit: Long,
    val totalSpent: Long,
    val visits: Int
)
