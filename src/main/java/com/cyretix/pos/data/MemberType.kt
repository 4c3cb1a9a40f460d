/*
 * Immutable data class holding a member type's id, name, discountPct, earnPer and pointValue,
 * compared by value.
 */
package com.cyretix.pos.data

data class MemberType(
    val id: Long,
    val name: String,
    val discountPct: Int,
    val earnPer: Long,
    val pointValue: Long
)
