/*
 * Immutable data class for a modifier group, holding its name, minSel and maxSel limits and sort
 * value.
 */
package com.cyretix.pos.data

data class ModifierGroup(
    val id: Long,
    val name: String,
    val minSel: Int,
    val maxSel: Int,
    val sort: Int
)
