/*
 * Immutable category record with display color, sort order, active flag and an optional printer
 * id.
 */
package com.cyretix.pos.data

data class Category(
    val id: Long,
    val name: String,
    val color: String,
    val sort: Int,
    val printerId: Long?,
    val active: Boolean
)
