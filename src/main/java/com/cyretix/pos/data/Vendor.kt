/*
 * Holds one vendor's identity and contact details as immutable values.
 */
package com.cyretix.pos.data

data class Vendor(
    val id: Long,
    val name: String,
    val contact: String,
    val phone: String,
    val address: String
)
