/*
 * Holds one purchase from a named vendor, with its total, note, staff and kind.
 */
package com.cyretix.pos.data

data class Purchase(
    val id: Long,
    val vendorName: String,
    val at: Long,
    val total: Long,
    val note: String,
    val staff: String,
    val kind: String
)
